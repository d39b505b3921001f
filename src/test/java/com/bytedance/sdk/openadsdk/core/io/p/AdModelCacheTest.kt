/*
 * Tests a per-ad-type store of ad models: each test puts a model in with y(Request, model, true)
 * and reads it back by key and slot, and a read with true takes the entry out. The @After step
 * empties the caches for types 0, 3, 7 and 8, the only distinct instances these tests reach, so no
 * entry outlives its test.
 */
package com.bytedance.sdk.openadsdk.core.io.p

import com.bytedance.sdk.openadsdk.core.k.ca
import com.bytedance.sdk.openadsdk.dw.lu.lu.cl as Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdModelCacheTest {
    // the store's slot: the current three-hour bucket (plus the model's offset)
    private val slot get() = System.currentTimeMillis() / 1000 / 3600 / 3

    /**
     * The setting is spliced in raw, so with {"save_type":1} the JSON reads
     * {"id":"ad-1","cache_time":600,"cache_setting":{"save_type":1}}. The 1234 and tag-a set here
     * are what the first test expects back from jz() and pa().
     */
    private fun model(setting: String? = null, cacheTime: Long = 600) =
        ca(JSONObject("""{"id":"ad-1","cache_time":$cacheTime${setting?.let { ",\"cache_setting\":$it" } ?: ""}}"""))
            .apply { h(1234L); v("tag-a") }

    // the stand-in keeps the two flags the load sets without getters
    private fun flag(m: ca, name: String) = ca::class.java.getDeclaredField(name).apply { isAccessible = true }.get(m)

    @After
    fun clear() = listOf(0, 3, 7, 8).forEach { p.y(it).y() }

    @Test
    fun storedModelLoadsBackMarkedAsCached() {
        val cache = p.y(3)
        cache.y(Request("k1"), model(), true)
        val loaded = cache.y("k1", false, slot)!!
        assertEquals("ad-1", loaded.kv().getString("id"))
        assertEquals(true, flag(loaded, "fromCache"))
        assertEquals(101, flag(loaded, "source"))
        assertEquals(1234L, loaded.jz())
        assertEquals("tag-a", loaded.pa())
    }

    @Test
    fun typesThreeSevenEightHaveTheirOwnCacheAndTheRestShareOne() {
        val own = listOf(3, 7, 8).map { p.y(it) }
        assertEquals(3, own.toSet().size)
        own.forEach { assertNotSame(p.y(0), it) }
        assertSame(own[1], p.y(7))
        // Every other type, even a negative or large one, gives the type-0 instance.
        listOf(1, 5, -1, 100).forEach { assertSame(p.y(0), p.y(it)) }

        p.y(3).y(Request("k"), model(), true)
        listOf(7, 8, 0).forEach { assertNull(p.y(it).y("k", false, slot)) }
        p.y(1).y(Request("k"), model(), true)
        // Types 1 and 5 share the type-0 instance, so what is stored through one is found through
        // the other.
        assertNotNull(p.y(5).y("k", false, slot))
    }

    @Test
    fun saveTypeOneIsNeitherStoredNorCacheable() {
        val cache = p.y(0)
        val noSave = model("""{"save_type":1}""")
        // save_type 1 and a null model both count as not cacheable, and such a model is not
        // stored.
        assertFalse(p.y(noSave))
        assertFalse(p.y(null as ca?))
        cache.y(Request("k"), noSave, true)
        assertNull(cache.y("k", false, slot))

        for (m in listOf(model(), model("""{"save_type":0}"""), model("""{"save_type":2}"""))) {
            assertTrue(p.y(m))
            cache.y(Request("k"), m, true)
            assertNotNull(cache.y("k", true, slot))
        }
        // A null request or a null model must not throw, and a null model leaves n unstored.
        cache.y(null, model(), true)
        cache.y(Request("n"), null, true)
        assertNull(cache.y("n", false, slot))
    }

    @Test
    fun slotOffsetAndLifetimeInSeconds() {
        val cache = p.y(8)
        cache.y(Request("k"), model("""{"slot_offset":2}""", cacheTime = 1), true)
        Thread.sleep(20) // well within 1 s
        // slot_offset 2 files the entry two slots ahead, so only slot + 2 finds it; the 1-second
        // cache_time has not run out after 20 ms.
        assertNotNull(cache.y("k", false, slot + 2))
        assertNull(cache.y("k", false, slot))
    }

    @Test
    fun removeTakeAndClear() {
        val cache = p.y(7)
        listOf("a", "b", "c", "d").forEach { cache.y(Request(it), model(), true) }
        // y and lu with a single key each drop that entry.
        cache.y("a")
        assertNull(cache.y("a", false, slot))
        cache.lu("b")
        assertNull(cache.y("b", false, slot))
        // Reading with true returns the entry and removes it, so the next read of c misses.
        assertNotNull(cache.y("c", true, slot))
        assertNull(cache.y("c", false, slot))
        assertNotNull(cache.y("d", false, slot))
        cache.y()
        assertNull(cache.y("d", false, slot))
    }
}
