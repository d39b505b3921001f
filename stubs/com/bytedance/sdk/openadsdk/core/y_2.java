// Plain stand-in for the ad SDK's internal class (not the SDK's code).
package com.bytedance.sdk.openadsdk.core;

import com.bytedance.sdk.openadsdk.core.k.ca;

import org.json.JSONObject;

public class y_2 {
    /** Builds the model from its JSON, the inverse of ca.kv(). */
    public static ca y(JSONObject json) {
        return new ca(json);
    }
}
