// Stand-in for the artifact API: a custom field of a Polarion work item.
package artifactapi.polarion;

import java.util.Map;

public interface ICustom {
    String getKey();

    Object getValue();

    Map<String, Object> asJSON();
}
