/*
 * Wraps the application's settings JSON and answers two lookups from it: whether a named service
 * is switched on, and which dynamic links domain is set.
 */
package re.notifica;

import org.json.JSONObject;

/**
 * The application's settings as the push API gives them.
 */
public class NotificareApplicationInfo {

    private final JSONObject json;

    public NotificareApplicationInfo(JSONObject json) {
        this.json = json;
    }

    public boolean hasService(String service) {
        JSONObject services = json.optJSONObject("services");
        // A missing services object or a missing entry both count as off.
        return services != null && services.optBoolean(service, false);
    }

    public String getDynamicLinksDomain() {
        return json.optString("dynamicLinksDomain", null);
    }
}
