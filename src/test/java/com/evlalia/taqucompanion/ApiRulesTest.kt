package com.evlalia.taqucompanion

import com.evlalia.taqucompanion.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the session jobs: ApiClient, RepoGuard with Repo's offline fallback, Cache, Prefs' copy history. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val api = FakeApi().start()
    private val x = "/api/v1/x"

    @After fun down() = api.server.shutdown()

    private fun fails(block: () -> Unit) = assertThrows(ApiException::class.java) { block() }

    // ---- ApiClient ----

    @Test fun a401ReloginsOnceAndRetriesOnce() {
        App.prefs.savedPassword = "pw"
        api.json("GET", x, """{"message":"still"}""", 401)
        api.json("POST", "/api/v1/auth/login", """{"token":"t2","expires_in":60}""")
        val e = fails { App.api.get(x) }
        assertEquals(401, e.status)
        assertEquals(2, api.requests("GET", x).size)
        assertEquals(1, api.requests("POST", "/api/v1/auth/login").size)
        assertEquals("t2", api.last("GET", x).getHeader("X-Taqu-Token"))
    }

    @Test fun a401WithoutSavedPasswordFailsWithoutLogin() {
        api.json("GET", x, "{}", 401)
        assertEquals(401, fails { App.api.get(x) }.status)
        assertTrue(api.requests("POST", "/api/v1/auth/login").isEmpty())
        assertEquals(1, api.requests("GET", x).size)
    }

    @Test fun networkFailureIsOfflineStatus0() {
        api.server.shutdown()
        val e = fails { App.api.get(x) }
        assertEquals(0, e.status)
        assertTrue(e.offline)
    }

    @Test fun errorMessageFromMessageThenDetailThenStatus() {
        api.json("GET", "/api/v1/m", """{"message":"m1","detail":"d1"}""", 400)
        api.json("GET", "/api/v1/d", """{"detail":"d2"}""", 422)
        api.on("GET", "/api/v1/s", 503) { "oops" }
        assertEquals("m1", fails { App.api.get("/api/v1/m") }.message)
        assertEquals("d2", fails { App.api.get("/api/v1/d") }.message)
        val e = fails { App.api.get("/api/v1/s") }
        assertEquals("503", e.message)
        assertFalse(e.offline)
    }

    @Test fun tokenValidNeedsAMinuteLeft() {
        val now = System.currentTimeMillis()
        App.prefs.tokenExpireAt = now + 90_000
        assertTrue(App.api.tokenValid())
        App.prefs.tokenExpireAt = now + 30_000
        assertFalse(App.api.tokenValid())
        App.prefs.token = ""
        App.prefs.tokenExpireAt = now + 3_600_000
        assertFalse(App.api.tokenValid())
    }

    @Test fun emptyQueryValuesAreNotSent() {
        api.json("GET", "/api/v1/friends/list", "{}")
        App.api.friends("", "recent", 10, 0)
        val url = api.last("GET", "/api/v1/friends/list").requestUrl!!
        assertEquals(setOf("sort", "limit", "offset"), url.queryParameterNames)
        assertEquals("recent", url.queryParameter("sort"))
    }

    // ---- RepoGuard + Repo's offline fallback ----

    private val fl = "/api/v1/friends/list"
    private val one = """{"friends":[{"friend_id":"f1","nickname":"Ann"}]}"""

    @Test fun failedReadUsesCacheAndCarriesError() = runBlocking {
        api.json("GET", fl, one)
        val fresh = App.repo.friends("", "recent", 0, "")
        assertTrue(fresh.ok && !fresh.fromCache)
        api.json("GET", fl, """{"message":"down"}""", 500)
        val r = App.repo.friends("", "recent", 0, "")
        assertTrue(r.fromCache)
        assertEquals("down", r.error)
        assertEquals("Ann", r.data.single().nickname)
    }

    @Test fun failedReadWithoutCacheGivesFallbackAndError() = runBlocking {
        api.json("GET", fl, """{"message":"down"}""", 500)
        val r = App.repo.friends("", "score", 0, "")
        assertFalse(r.fromCache)
        assertEquals("down", r.error)
        assertTrue(r.data.isEmpty())
    }

    @Test fun a401IsNotSwallowedByTheCache() {
        api.json("GET", fl, one)
        runBlocking { App.repo.friends("", "recent", 0, "") }
        api.json("GET", fl, "{}", 401)
        val e = fails { runBlocking { App.repo.friends("", "recent", 0, "") } }
        assertEquals(401, e.status)
    }

    // ---- Cache ----

    private val cache get() = App.repo.cache

    @Test fun keysWithSameSafeNameShareAFile() {
        cache.put("a/b", "{\"v\":1}")
        assertEquals("{\"v\":1}", cache.get("a_b"))
        cache.remove("a_b")
        assertNull(cache.get("a/b"))
    }

    @Test fun filesOfFourBytesOrFewerReadAsMissing() {
        cache.put("k", "null")
        assertNull(cache.get("k"))
        cache.put("k", "[1,2]")
        assertEquals("[1,2]", cache.get("k"))
    }

    @Test fun sizeAndClear() {
        cache.put("p", "12345")
        cache.put("q", "1234567")
        assertEquals(12L, App.repo.cacheSize())
        App.repo.clearCache()
        assertEquals(0L, App.repo.cacheSize())
        assertNull(cache.get("p"))
    }

    // ---- Prefs: copy history ----

    @Test fun copyHistoryNewestFirstAndDuplicatesMoveToFront() {
        listOf("a", "b", "c", "a").forEach(App.prefs::pushCopyHistory)
        assertEquals(listOf("a", "c", "b"), App.prefs.copyHistory())
    }

    @Test fun copyHistoryCappedAt30() {
        (1..31).forEach { App.prefs.pushCopyHistory("t$it") }
        val h = App.prefs.copyHistory()
        assertEquals(30, h.size)
        assertEquals("t31", h.first())
        assertEquals("t2", h.last())
    }

    @Test fun blankCopyIsIgnored() {
        App.prefs.pushCopyHistory("x")
        App.prefs.pushCopyHistory("  ")
        assertEquals(listOf("x"), App.prefs.copyHistory())
    }
}
