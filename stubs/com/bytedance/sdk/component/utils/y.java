// Plain stand-in for the ad SDK's internal class (not the SDK's code): payloads stay plain, no cipher.
package com.bytedance.sdk.component.utils;

public class y {
    /** Encodes a payload for the cache: kept as is. */
    public static String cl(String text) {
        return text;
    }

    /** Decodes a cached payload: kept as is. */
    public static String lu(String text) {
        return text;
    }
}
