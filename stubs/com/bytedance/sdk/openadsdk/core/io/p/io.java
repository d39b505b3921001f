// Plain stand-in for the ad SDK's internal class (not the SDK's code): the in-memory store behind p.
package com.bytedance.sdk.openadsdk.core.io.p;

import java.util.HashMap;
import java.util.Map;

public class io {
    /** One cached model: its encoded payload, created time, tag and lifetime. */
    public static class cl {
        public final String lu;
        public final long y;
        public final long expireMillis;
        public final String io;

        public cl(String payload, long createdTime, long expireMillis, String tag) {
            this.lu = payload;
            this.y = createdTime;
            this.expireMillis = expireMillis;
            this.io = tag;
        }
    }

    private static final class Entry {
        final cl value;
        final long slot;
        final long savedAt = System.currentTimeMillis();

        Entry(cl value, long slot) {
            this.value = value;
            this.slot = slot;
        }

        /** Live while in the given slot and within its lifetime (a lifetime of 0 or less never runs out). */
        boolean liveIn(long timeSlot) {
            return slot == timeSlot
                    && (value.expireMillis <= 0 || System.currentTimeMillis() - savedAt < value.expireMillis);
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final Map<String, String> strings = new HashMap<>();

    /** Each cache type gets its own instance and so its own store. */
    public io(int type) {
    }

    /** Stores the entry in the slot; flag = overwrite: when false, a live entry already there is kept. */
    public synchronized void y(String key, cl value, boolean flag, long timeSlot) {
        Entry old = entries.get(key);
        if (flag || old == null || !old.liveIn(timeSlot)) {
            entries.put(key, new Entry(value, timeSlot));
        }
    }

    /** An entry of another slot or past its lifetime is dropped; flag = take: remove the entry once read. */
    public synchronized cl y(String key, boolean flag, long timeSlot) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        boolean live = entry.liveIn(timeSlot);
        if (!live || flag) {
            entries.remove(key);
        }
        return live ? entry.value : null;
    }

    /** Removes the cached model. */
    public synchronized void y(String key) {
        entries.remove(key);
    }

    /** Removes the raw string. */
    public synchronized void cl(String key) {
        strings.remove(key);
    }

    /** Removes both the cached model and the raw string. */
    public synchronized void lu(String key) {
        entries.remove(key);
        strings.remove(key);
    }

    public synchronized void y(String key, String value) {
        strings.put(key, value);
    }

    /** flag = overwrite: when false, a string already there is kept. */
    public synchronized void y(String key, String value, boolean flag) {
        if (flag || !strings.containsKey(key)) {
            strings.put(key, value);
        }
    }

    /** Clears everything. */
    public synchronized void y() {
        entries.clear();
        strings.clear();
    }
}
