/*
 * Drives the More tab, the Me sub page and the in-app update through TcKit against a FakeApi
 * started with a valid token when each test instance is built. Sub pages are found by fragment
 * tag, and each step is awaited through an expected toast, dialog text or started activity. The
 * update tests share updateNow, which serves version 2 with a three-byte package and confirms the
 * dialog. The package is expected at updates/update-2.apk under the app's files dir.
 */
package com.evlalia.taqucompanion

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.evlalia.taqucompanion.ui.LoginActivity
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 13, 15 and 16: the More tab, the Me sub page and the in-app update. */
@RunWith(RobolectricTestRunner::class)
class MeMoreUpdateJobsTest {
    private val api = FakeApi().start()
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File(app.filesDir, "updates/update-2.apk")

    @After fun stop() = api.server.shutdown()

    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * A missing tag counts as not shown.
     */
    private fun shown(tag: String) = TcKit.main.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    private fun me(): View {
        TcKit.open(R.id.nav_more, "tab_more").findViewById<View>(R.id.rowMe).performClick()
        return TcKit.page("sub_me")
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test fun moreOpensSubPagesShowsVersionAndChecksUpdate() {
        // version_code 1 matches the version the tab shows, so the check reports it as up to date.
        api.json("GET", "/api/v1/app/update", """{"version_code":1,"version_name":"1.0.0"}""")
        val v = TcKit.open(R.id.nav_more, "tab_more")
        assertEquals("版本 1.0.0（1）", text(v, R.id.tvMoreVersion))
        v.findViewById<View>(R.id.rowQuick).performClick()
        TcKit.idle()
        // Opening a sub page hides the More tab, and back returns to it before the next row is
        // tapped.
        assertTrue(shown("sub_quick") && !shown("tab_more"))
        TcKit.main.onBackPressedDispatcher.onBackPressed()
        v.findViewById<View>(R.id.rowMe).performClick()
        TcKit.idle()
        assertTrue(shown("sub_me") && !shown("sub_quick"))
        TcKit.main.onBackPressedDispatcher.onBackPressed()
        v.findViewById<View>(R.id.rowMoreUpdate).performClick()
        toast("已是最新版本")
        assertEquals("已是最新版本", text(v, R.id.tvMoreUpdateTag))
    }

    @Test fun meOverviewSyncHistoryCacheAndLogout() {
        api.json("GET", "/api/v1/stats/overview", """{"friends":3,"messages":40,"replylib":7,"quick":9}""")
        api.json("POST", "/api/v1/auth/logout", "{}")
        // Seeds one history entry and an old package file, so both clear actions have something to
        // remove.
        App.prefs.pushCopyHistory("旧话")
        File(app.filesDir, "updates").mkdirs()
        apk.writeText("old")
        var v = me()
        waitUntil { text(v, R.id.nFriends) == "3" }
        assertEquals(listOf("40", "7", "9"), listOf(R.id.nMessages, R.id.nReply, R.id.nQuick).map { text(v, it) })
        assertEquals("● 已连接", text(v, R.id.tvStatus))
        assertEquals("上次同步：刚刚", text(v, R.id.tvLastSync))
        v.findViewById<View>(R.id.btnSync).performClick()
        toast("同步完成")
        // Sync fetches the overview again, which makes two requests.
        assertEquals(2, api.requests("GET", "/api/v1/stats/overview").size)
        // A font size change recreates the page while a sync is still running: no crash.
        api.on("GET", "/api/v1/stats/overview") { Thread.sleep(500); "{}" }
        v.findViewById<View>(R.id.btnSync).performClick()
        TcKit.click(v.findViewById(R.id.fontBar), "偏大")
        Thread.sleep(800)
        waitUntil { true }
        // The page is looked up again because the font change replaced the old views.
        v = TcKit.page("sub_me")
        TcKit.click(v.findViewById(R.id.historyBox), "旧话")
        assertEquals("旧话", TcKit.clip())
        v.findViewById<View>(R.id.btnClearHistory).performClick()
        TcKit.confirm()
        assertTrue(App.prefs.copyHistory().isEmpty() && v.findViewById<ViewGroup>(R.id.historyBox).childCount == 0)
        // The old package file counts toward the cache size, so clearing must bring it to zero and
        // delete the file.
        assertTrue(App.repo.cacheSize() > 0)
        v.findViewById<View>(R.id.rowClearCache).performClick()
        TcKit.confirm()
        assertTrue(App.repo.cacheSize() == 0L && !apk.exists())
        v.findViewById<View>(R.id.rowLogout).performClick()
        TcKit.confirm()
        var next: Intent? = null
        waitUntil { shadowOf(TcKit.main).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        // Logout must post exactly once, clear the token and open LoginActivity.
        assertEquals(1, api.requests("POST", "/api/v1/auth/logout").size)
        assertEquals("", App.prefs.token)
    }

    @Test fun meCopyBackImeAndFontSize() {
        // Two enabled input methods, with 甲 as the default. The permission grant lets the page
        // write the default setting directly.
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(
            InputMethodInfo("com.a", "com.a.Ime", "甲", null), InputMethodInfo("com.b", "com.b.Ime", "乙", null)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.a/.Ime")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val v = me()
        assertEquals("当前：甲", text(v, R.id.tvImeNow))
        TcKit.click(v.findViewById(R.id.imeBar), "乙")
        // The chosen input method is written as its package/.Class id.
        assertEquals("com.b/.Ime", Settings.Secure.getString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        assertEquals("已切换到 乙", ShadowToast.getTextOfLatestToast())
        v.findViewById<View>(R.id.swCopyBack).performClick()
        assertTrue(App.prefs.copyThenBack)
        val old = TcKit.main
        TcKit.click(v.findViewById(R.id.fontBar), "偏大")
        // 偏大 maps to 1.15. Applying it recreates the activity: TcKit.main becomes a new instance
        // carrying the scale in its configuration.
        assertEquals(1.15f, App.prefs.fontScale)
        assertNotSame(old, TcKit.main)
        assertEquals(1.15f, TcKit.main.resources.configuration.fontScale)
    }

    /** Serves a newer version whose package has [md5], taps update in More and taps "update now". */
    private fun updateNow(md5: String, canInstall: Boolean = true) {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall) // a static: set it every time
        // The package body is the three bytes PKG, which matches size 3. The url is relative to
        // the server.
        api.json("GET", "/files/app.apk", "PKG")
        api.json("GET", "/api/v1/app/update", """{"version_code":2,"version_name":"1.1.0","url":"files/app.apk",
            "size":3,"md5":"$md5","changelog":"修复","force":false}""")
        TcKit.open(R.id.nav_more, "tab_more").findViewById<View>(R.id.rowMoreUpdate).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.let { d -> shows(d, "发现新版本 1.1.0") } == true }
        TcKit.confirm()
    }

    private fun shows(d: Dialog, text: String) = TcKit.texts(d.window!!.decorView).any { it.text.toString() == text }
    /**
     * The lowercase hex MD5 of those three bytes, the form the update reply carries.
     */
    private val goodMd5 = MessageDigest.getInstance("MD5").digest("PKG".toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun updateDownloadsVerifiesAndStartsInstaller() {
        updateNow(goodMd5)
        var next: Intent? = null
        waitUntil { shadowOf(TcKit.main).nextStartedActivity?.also { next = it } != null }
        // The installer intent is ACTION_VIEW with the package MIME type and a content URI, and
        // the file holds the served bytes.
        assertEquals(Intent.ACTION_VIEW, next!!.action)
        assertEquals("application/vnd.android.package-archive", next!!.type)
        assertEquals("content", next!!.data!!.scheme)
        assertEquals("PKG", apk.readText())
    }

    @Test fun updateWithoutInstallPermissionAsksForIt() {
        updateNow(goodMd5, canInstall = false)
        assertTrue(shows(ShadowDialog.getLatestDialog(), "需要允许“安装未知应用”才能更新，现在去设置吗？"))
        // Without install permission a settings prompt appears, and no download is made.
        assertTrue(api.requests("GET", "/files/app.apk").isEmpty())
    }

    @Test fun updateWithWrongMd5FailsAndDeletesFile() {
        // Thirty-two zeros is a well-formed digest that does not match. The package is downloaded
        // once, fails the check, and the file is deleted.
        updateNow("0".repeat(32))
        toast("下载失败，请稍后再试")
        assertEquals(1, api.requests("GET", "/files/app.apk").size)
        assertFalse(apk.exists())
    }
}
