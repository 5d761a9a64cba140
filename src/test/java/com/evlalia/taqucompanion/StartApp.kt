/*
 * Logs in through LoginActivity against a running stub server and hands the started intent to a
 * fresh MainActivity. It then waits for the first list rows, prints every visible text, and writes
 * a PNG screenshot of the window. The server URL, password and output path come from system
 * properties with defaults. NATIVE graphics mode makes root.draw produce real pixels.
 */
package com.evlalia.taqucompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlalia.taqucompanion.ui.LoginActivity
import com.evlalia.taqucompanion.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, against the stub server (stubs/server.py): README's start
 * command. Not part of the test run. Properties: stub.url (default http://127.0.0.1:8787),
 * stub.password (default taqu123), screenshot (default target/main-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w380dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        App.prefs.serverUrl = System.getProperty("stub.url", "http://127.0.0.1:8787")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Waits for the button to become enabled before typing and clicking.
        waitUntil { login.b.btnLogin.isEnabled }
        login.b.etPwd.setText(System.getProperty("stub.password", "taqu123"))
        login.b.btnLogin.performClick()
        // The 15 s timeouts allow for a real server, and the intent is captured into started
        // because nextStartedActivity returns it only once.
        waitUntil(15_000) { shadowOf(login).nextStartedActivity?.also { started = it } != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
        waitUntil(15_000) { (list.adapter?.itemCount ?: 0) > 0 }
        // A fixed 1.5 s pause measured on the wall clock.
        val settle = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > settle } // lets the avatars arrive
        val root = main.window.decorView
        println("== main screen ==")
        printTexts(root)
        // Measures and lays out again at the current size before drawing, so the bitmap matches
        // the window's dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File(System.getProperty("screenshot", "target/main-screen.png")).absoluteFile
        // The quality value 100 has no effect on lossless PNG output.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    /**
     * Written from inside the wait lambda in start.
     */
    private var started: android.content.Intent? = null

    private fun printTexts(v: View) {
        // Hidden or gone subtrees are skipped whole, and blank TextViews print nothing.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
