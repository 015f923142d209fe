/*
 * Contract for a category, extending IArtifact and returned in arrays by
 * IPolarionArtifact.getCategories; asJSON exposes its fields as a string-keyed map.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface ICategory extends IArtifact{
	public abstract String getDescription();
	public abstract String getId();
	public abstract String getName();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
