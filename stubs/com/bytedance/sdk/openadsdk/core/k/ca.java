// Plain stand-in for the ad SDK's internal class (not the SDK's code): the ad model, backed by its JSON.
package com.bytedance.sdk.openadsdk.core.k;

import org.json.JSONObject;

public class ca {
    private final JSONObject json;
    private long createdTime;
    private String tag;
    private boolean fromCache;
    private int source;

    public ca(JSONObject json) {
        this.json = json;
    }

    /** The whole model as JSON; y_2.y builds the model back from it. */
    public JSONObject kv() {
        return json;
    }

    /** Cache settings ("save_type", "slot_offset"), or null when the model has none. */
    public JSONObject if_() {
        return json.optJSONObject("cache_setting");
    }

    /** Cache lifetime in seconds. */
    public long mm() {
        return json.optLong("cache_time");
    }

    /** Created time, epoch milliseconds. */
    public long jz() {
        return createdTime;
    }

    public void h(long createdTime) {
        this.createdTime = createdTime;
    }

    /** Tag the model was loaded with. */
    public String pa() {
        return tag;
    }

    public void v(String tag) {
        this.tag = tag;
    }

    /** Marks the model as read from the cache. */
    public void i(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /** Where the model came from (101 = the cache). */
    public void ws(int source) {
        this.source = source;
    }
}
