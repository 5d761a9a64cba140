/*
 * Runs LoginActivity under Robolectric against a FakeApi started with or without a valid token. It
 * covers password login, the silent entry attempted on open, and the server address field with its
 * connection test. Each test sets its routes and prefs before opening the activity, because the
 * silent attempt starts during creation. Outcomes are read from started activities, toasts,
 * App.prefs and the form's error and enabled states.
 */
package com.evlalia.taqucompanion

import android.view.View
import com.evlalia.taqucompanion.ui.LoginActivity
import com.evlalia.taqucompanion.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-3: password login, silent entry, server address and connection test; LoginActivity's address rules. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private lateinit var api: FakeApi
    private val prefs get() = App.prefs

    @After fun down() = api.server.shutdown()

    private fun open(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Opens login with no usable token; the silent attempt fails and the form is left for the user. */
    private fun openManual(): LoginActivity = open().also { a -> waitUntil { a.b.btnLogin.isEnabled } }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a later call sees only
     * newer starts.
     */
    private fun startedMain(a: LoginActivity) =
        shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name

    /**
     * The count is taken before the action, so an earlier toast cannot end the wait.
     */
    private fun toastAfter(n: Int): String {
        waitUntil { ShadowToast.shownToastCount() > n }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * expires_in 3600 seconds keeps tokenValid true right after login.
     */
    private fun okLogin() = api.json("POST", "/api/v1/auth/login", """{"token":"t2","expires_in":3600}""")

    private fun login(a: LoginActivity, pwd: String) {
        a.b.etPwd.setText(pwd)
        a.b.btnLogin.performClick()
    }

    @Test fun manifestLaunchesLoginScreenThroughApp() {
        api = FakeApi().start(loggedIn = false)
        // The launcher entry must be LoginActivity, built with the App class and the app theme.
        val launch = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertTrue(a.application is App)
        assertEquals(R.style.Theme_TaQuCompanion, a.applicationInfo.theme)
        assertEquals(a.getString(R.string.login_btn), a.b.btnLogin.text.toString())
    }

    @Test fun passwordLoginRememberedOpensMain() {
        api = FakeApi().start(loggedIn = false); okLogin()
        val a = openManual()
        login(a, "pw1")
        waitUntil { startedMain(a) }
        // With remember left as it is by default, the sent password is also saved.
        assertEquals("pw1", JSONObject(api.last("POST", "/api/v1/auth/login").body.readUtf8()).getString("password"))
        assertEquals("t2", prefs.token)
        assertTrue(App.api.tokenValid())
        assertEquals("pw1", prefs.savedPassword)
    }

    @Test fun passwordLoginNotRememberedKeepsNoPassword() {
        api = FakeApi().start(loggedIn = false); okLogin()
        val a = openManual()
        // One click unchecks remember, so no password is kept.
        a.b.cbRemember.performClick()
        login(a, "pw1")
        waitUntil { startedMain(a) }
        assertEquals("", prefs.savedPassword)
        assertEquals(false, prefs.rememberMe)
    }

    @Test fun emptyPasswordAsksForIt() {
        api = FakeApi().start(loggedIn = false); okLogin()
        val a = openManual()
        // A blank password sets the field error locally, and no request is sent.
        login(a, "  ")
        assertEquals(a.getString(R.string.login_need_pwd), a.b.tilPwd.error)
        assertTrue(api.requests("POST", "/api/v1/auth/login").isEmpty())
    }

    @Test fun wrongPasswordShowsServerMessage() {
        api = FakeApi().start(loggedIn = false)
        // On 401 the server's message appears as both the toast and the field error. The button is
        // enabled again, and nothing is started.
        api.json("POST", "/api/v1/auth/login", """{"message":"密码错误"}""", 401)
        val a = openManual()
        val n = ShadowToast.shownToastCount()
        login(a, "bad")
        assertEquals("密码错误", toastAfter(n))
        assertEquals("密码错误", a.b.tilPwd.error)
        assertTrue(a.b.btnLogin.isEnabled)
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test fun silentEntryWithValidTokenOpensMainAtOnce() {
        api = FakeApi().start(loggedIn = true)
        // A token valid for an hour opens Main during setup, before any request is made.
        assertTrue(startedMain(open()))
        assertTrue(api.seen.isEmpty())
    }

    @Test fun silentEntryWithSavedPasswordLogsIn() {
        api = FakeApi().start(loggedIn = false); okLogin()
        // A saved password and no token make the silent attempt log in with it.
        prefs.savedPassword = "saved"
        val a = open()
        waitUntil { startedMain(a) }
        assertEquals("saved", JSONObject(api.last("POST", "/api/v1/auth/login").body.readUtf8()).getString("password"))
        assertEquals("t2", prefs.token)
    }

    @Test fun silentEntryFailureShowsManualHint() {
        api = FakeApi().start(loggedIn = false)
        api.json("POST", "/api/v1/auth/login", """{"message":"no"}""", 401)
        prefs.savedPassword = "stale"
        val a = open()
        // toastAfter(0) works because no toast came before. The rejected saved password ends in
        // the fixed autofail toast and the manual hint.
        assertEquals(a.getString(R.string.login_autofail), toastAfter(0))
        assertEquals(View.VISIBLE, a.b.tvManualHint.visibility)
        assertTrue(a.b.btnLogin.isEnabled)
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test fun advancedServerFieldAndConnectionTest() {
        api = FakeApi().start(loggedIn = false)
        api.json("GET", "/api/v1/health", """{"db":true,"counts":{"friends":3,"quick":5}}""")
        prefs.token = "kept"
        val a = openManual()
        a.b.btnAdvanced.performClick()
        assertEquals(View.VISIBLE, a.b.serverBox.visibility)
        assertEquals(a.getString(R.string.login_advanced_hide), a.b.btnAdvanced.text.toString())
        // The success text joins the friends and quick counts from the health reply.
        val ok = a.getString(R.string.login_ok_fmt, "好友 3 · 短语 5")
        // a blank field keeps the stored address
        a.b.etServer.setText("")
        var n = ShadowToast.shownToastCount()
        a.b.btnTest.performClick()
        assertEquals(ok, toastAfter(n))
        // the same address with a trailing slash is trimmed and keeps the token
        a.b.etServer.setText(api.url + "/")
        n = ShadowToast.shownToastCount()
        a.b.btnTest.performClick()
        assertEquals(ok, toastAfter(n))
        // The stored address has no trailing slash. The token survives because the address is
        // unchanged.
        assertEquals(api.url, prefs.serverUrl)
        assertEquals("kept", prefs.token)
        // Both tests reached the same server.
        assertEquals(2, api.requests("GET", "/api/v1/health").size)
    }

    @Test fun connectionTestToBadAddressFailsAndDropsToken() {
        api = FakeApi().start(loggedIn = false)
        prefs.token = "old"
        val a = openManual()
        a.b.btnAdvanced.performClick()
        a.b.etServer.setText("not a server")
        val n = ShadowToast.shownToastCount()
        a.b.btnTest.performClick()
        // The format with an empty argument gives the fixed prefix, trimmed, so only the toast's
        // start is compared whatever error text follows.
        val fail = a.getString(R.string.login_fail_fmt, "")
        assertTrue(toastAfter(n).startsWith(fail.trim()))
        // The bad address is still stored, and the token is cleared.
        assertEquals("not a server", prefs.serverUrl)
        assertEquals("", prefs.token)
        assertTrue(a.b.btnTest.isEnabled)
    }
}
