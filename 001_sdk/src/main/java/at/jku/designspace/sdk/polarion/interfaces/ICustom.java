/*
 * Key-value pair for a custom field; unlike its siblings, it is not an IArtifact.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import java.util.Map;

public interface ICustom {
	public abstract String getKey();
	public abstract Object getValue();
	public abstract Map<String, Object> asJSON();
}
