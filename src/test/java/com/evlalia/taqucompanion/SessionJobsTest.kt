/*
 * Exercises session-wide behaviour of MainActivity: the offline banner over a cached friends list,
 * and silent re-login when a request gets 401. It also covers the return to LoginActivity when
 * that re-login fails too, and bottom navigation with back handling across sub pages. Each test
 * starts its own FakeApi, so api is lateinit and must be set at the top of every test before down
 * shuts it. The token tests first put a saved password into App.prefs so a re-login can be
 * attempted.
 */
package com.evlalia.taqucompanion

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.ui.LoginActivity
import com.evlalia.taqucompanion.ui.MainActivity
import com.evlalia.taqucompanion.ui.friends.FriendsFragment
import com.evlalia.taqucompanion.ui.me.MeFragment
import com.evlalia.taqucompanion.ui.moments.MomentsFragment
import com.evlalia.taqucompanion.ui.more.MoreFragment
import com.evlalia.taqucompanion.ui.quick.QuickFragment
import com.evlalia.taqucompanion.ui.reply.ReplyFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 17-19: offline cache with banner, expired token, bottom navigation and back. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * lateinit: every test must assign it first, or down fails.
     */
    private lateinit var api: FakeApi
    private val friends = """{"friends":[{"friend_id":"f1","nickname":"Ann"}]}"""

    @After fun down() = api.server.shutdown()

    private fun list(a: MainActivity) = a.findViewById<RecyclerView>(R.id.list)

    @Test fun offlineShowsCachedFriendsWithBanner() {
        api = FakeApi().start()
        api.json("GET", "/api/v1/friends/list", friends)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // The stub has one friend, so a count of 1 means the first load finished.
        waitUntil { list(a).adapter!!.itemCount == 1 }
        val banner = a.findViewById<TextView>(R.id.offlineBanner)
        assertEquals(View.GONE, banner.visibility)
        // With the server shut down, the reload cannot connect.
        api.server.shutdown()
        c.pause().resume() // the user comes back: the list reloads
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.offline_keep), banner.text.toString())
        // The earlier row stays, because the failed reload keeps the cached list.
        assertEquals(1, list(a).adapter!!.itemCount)
    }

    @Test fun expiredTokenReloginsSilentlyAndRetries() {
        api = FakeApi().start()
        App.prefs.savedPassword = "pw"
        api.json("GET", "/api/v1/friends/list", friends)
        // Answers 401 to every non-auth request that carries tok and adds it to seen, so the count
        // below includes the rejected fetch. Requests with any other token go to the fake's
        // routes.
        api.server.dispatcher = object : Dispatcher() { // the old token "tok" has expired
            override fun dispatch(request: RecordedRequest) =
                if (request.getHeader("X-Taqu-Token") == "tok" && "auth" !in request.path!!)
                    MockResponse().setResponseCode(401).also { api.seen += request }
                else api.dispatch(request)
        }
        api.json("POST", "/api/v1/auth/login", """{"token":"new","expires_in":3600}""")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { list(a).adapter!!.itemCount == 1 }
        // The re-login must reuse the savedPassword pw.
        assertEquals("pw", JSONObject(api.last("POST", "/api/v1/auth/login").body.readUtf8()).getString("password"))
        // Two fetches: the one rejected with 401, and the retry with the new token.
        assertEquals(2, api.requests("GET", "/api/v1/friends/list").size)
        assertEquals("new", App.prefs.token)
    }

    @Test fun expiredTokenWithFailedReloginReturnsToLogin() {
        api = FakeApi().start()
        App.prefs.savedPassword = "pw"
        // Both the list and the login answer 401, so the re-login cannot recover.
        api.json("GET", "/api/v1/friends/list", "{}", 401)
        api.json("POST", "/api/v1/auth/login", """{"message":"bad"}""", 401)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // Keeps the first started intent, since nextStartedActivity removes it from the queue.
        waitUntil { shadowOf(a).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertTrue(a.isFinishing)
        // Both stored credentials are cleared to empty strings.
        assertEquals("", App.prefs.savedPassword)
        assertEquals("", App.prefs.token)
    }

    @Test fun bottomNavSubPagesAndBack() {
        api = FakeApi().start()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Idles, then returns the class of the one visible fragment; single throws if none or
        // several are shown, so tabs that are not selected must stay hidden.
        fun shown(): Class<*> {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return a.supportFragmentManager.fragments.single { !it.isHidden }.javaClass
        }
        fun back() = a.onBackPressedDispatcher.onBackPressed()
        assertEquals(FriendsFragment::class.java, shown())
        nav.selectedItemId = R.id.nav_reply
        assertEquals(ReplyFragment::class.java, shown())
        nav.selectedItemId = R.id.nav_circle
        assertEquals(MomentsFragment::class.java, shown())
        nav.selectedItemId = R.id.nav_more
        assertEquals(MoreFragment::class.java, shown())
        // rowQuick opens a sub page while the more tab stays selected.
        a.findViewById<View>(R.id.rowQuick).performClick()
        assertEquals(QuickFragment::class.java, shown())
        assertEquals(R.id.nav_more, nav.selectedItemId)
        back()
        assertEquals(MoreFragment::class.java, shown())
        a.findViewById<View>(R.id.rowMe).performClick()
        assertEquals(MeFragment::class.java, shown())
        // The first back returns from MeFragment to MoreFragment, and the second returns from the
        // more tab to the friends tab.
        back()
        back()
        assertEquals(FriendsFragment::class.java, shown())
        assertEquals(R.id.nav_friends, nav.selectedItemId)
        assertTrue(!a.isFinishing)
        // Back on the start tab, with nothing stacked, finishes the activity.
        back()
        assertTrue(a.isFinishing)
    }
}
