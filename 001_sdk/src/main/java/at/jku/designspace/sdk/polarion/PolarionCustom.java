package at.jku.designspace.sdk.polarion;

import artifactapi.polarion.ICustom;

import java.util.HashMap;
import java.util.Map;

/**
 * One custom field of a work item: a key and its value, read from a customFields entry.
 */
public class PolarionCustom implements ICustom {

    private final String key;
    private final Object value;

    public PolarionCustom(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("key", getKey());
        properties.put("value", getValue());
        return properties;
    }
}
