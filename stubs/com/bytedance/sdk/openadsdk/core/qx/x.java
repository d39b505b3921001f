// Plain stand-in for the ad SDK's internal class (not the SDK's code).
package com.bytedance.sdk.openadsdk.core.qx;

import com.bytedance.sdk.openadsdk.core.k.ca;

import org.json.JSONObject;

public class x {
    /** The model's cache slot offset: "slot_offset" of its cache settings, 0 when absent. */
    public static long rh(ca model) {
        JSONObject setting = model.if_();
        return setting == null ? 0L : setting.optLong("slot_offset");
    }
}
