// Plain stand-in for the ad SDK's internal class (not the SDK's code): an ad request.
package com.bytedance.sdk.openadsdk.dw.lu.lu;

public class cl {
    private final String cacheKey;

    public cl(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /** The key the request's model is cached under. */
    public String p() {
        return cacheKey;
    }
}
