package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import java.util.Map;

/**
 * Interface representing a custom field.
 */
public interface ICustom{
	
	public String getKey();
	
	/**
	 * The value is untyped, so callers must check its type before casting.
	 */
	public Object getValue();
	
	public Map<String, Object> asJSON();
}
