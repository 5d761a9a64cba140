/*
 * Drives the moments tab and the moment viewer under Robolectric against a FakeApi mock server.
 * Its dispatcher is wrapped so paths under /img/ return the png bytes and every other path falls
 * through to the fake's own routes. Each test registers a moments list with serve, opens the tab
 * through TcKit, clicks refresh, copy and save controls, and waits for the resulting toast or
 * clipboard text. Saved images land in the saved streams, which are prepared for five MediaStore
 * content URIs before any test runs, so savedPngs can count them and compare each one byte for
 * byte with png. The last test swaps the dispatcher again so PhotoLoader meets a 404 link and a
 * dropped connection.
 */
package com.evlalia.taqucompanion

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evlalia.taqucompanion.ui.moments.MomentViewerActivity
import com.evlalia.taqucompanion.util.PhotoLoader
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11 and 12: the moments tab and the moment viewer. */
@RunWith(RobolectricTestRunner::class)
class MomentsJobsTest {
    /**
     * A fresh FakeApi is started for every test, since JUnit builds one test-class instance per
     * test method; stop shuts its server down afterwards.
     */
    private val api = FakeApi().start()
    private val path = "/api/v1/moments/list"

    /**
     * These are the bytes every /img/ request returns, and savedPngs demands that each saved
     * stream equals them exactly.
     */
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    /**
     * This is a thread-safe list because the save code may open these streams off the test thread
     * while savedPngs reads the list.
     */
    private val saved = CopyOnWriteArrayList<ByteArrayOutputStream>()

    init { // MediaStore rows write to these (closing a real descriptor fails on this JDK); /img/ serves the PNG
        val cr = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // Five URIs are prepared; the tests here save two and three images.
        for (i in 1..5) cr.registerOutputStreamSupplier(Uri.parse("content://media/external/images/media/$i")) {
            ByteArrayOutputStream().also { saved += it }
        }
        // The dispatcher wraps the fake's routing instead of replacing it, so list responses still
        // come from the api.json registrations.
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/img/")) MockResponse().setBody(Buffer().write(png))
                else api.dispatch(request)
        }
    }

    @After fun stop() = api.server.shutdown()

    /**
     * Count and content are checked together: n = 3 fails if a fourth stream was opened or if any
     * stream differs from png.
     */
    private fun savedPngs(n: Int) = assertTrue(saved.size == n && saved.all { it.toByteArray().contentEquals(png) })

    /** Answers the list with episode [ep] holding two relative image URLs (served as a 1x1 PNG). */
    private fun serve(ep: String) {
        // The counts become the tab labels, life 1 and dh 3, which the first test asserts. The
        // image URLs are relative, so they only hit the /img/ branch once resolved against the
        // server. Calling serve again with a new ep changes what the next list fetch returns,
        // which is how a refresh sees new content.
        api.json("GET", path, """{"episodes":[{"episode":"$ep","title":"T","caption":"文案",
            "images":[{"url":"img/1.png"},{"url":"img/2.png"}]}],"counts":{"life":1,"dh":3}}""")
    }

    /**
     * Polls until the latest toast matches, since refresh and save finish after background work.
     */
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The first refresh, with the same episode e1 still served, must report nothing new; after
     * serve("e2") the second must report an update.
     */
    @Test fun momentsTabsRefreshCopyAndSaveAll() {
        serve("e1")
        val v = TcKit.open(R.id.nav_circle, "tab_circle")
        val list = v.findViewById<RecyclerView>(R.id.list)
        TcKit.row(list)
        // The first load asks for kind=life before any tab is clicked.
        assertEquals("life", api.last("GET", path).requestUrl!!.queryParameter("kind"))
        val tabs = v.findViewById<ViewGroup>(R.id.tabBar)
        waitUntil { TcKit.labels(tabs) == listOf("生活 1", "话题 3") }
        TcKit.click(tabs, "话题 3")
        // The old rows are cleared by a background diff, so the dh load's end is awaited first.
        waitUntil { v.findViewById<View>(R.id.loading).visibility == View.GONE }
        TcKit.row(list) // the dh list is shown before refreshing compares against it
        assertEquals("dh", api.last("GET", path).requestUrl!!.queryParameter("kind"))
        val refresh = v.findViewById<View>(R.id.btnRefresh)
        refresh.performClick()
        toast("已经是最新内容")
        serve("e2")
        refresh.performClick()
        toast("已更新到最新")
        TcKit.row(list).findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("文案", TcKit.clip())
        TcKit.row(list).findViewById<View>(R.id.btnSave).performClick()
        toast("已保存 2 张到相册")
        // Two images per episode give exactly two streams.
        savedPngs(2)
    }

    /**
     * Clicking the second thumbnail (index 1) must open the viewer on that image, shown as 2 / 2.
     */
    @Test fun viewerIndexBarsCopyAndSave() {
        serve("e1")
        val v = TcKit.open(R.id.nav_circle, "tab_circle")
        val thumbs = TcKit.row(v.findViewById(R.id.list)).findViewById<ViewGroup>(R.id.imgRow)
        thumbs.getChildAt(1).performClick()
        // Under Robolectric the click only records an intent, so the viewer is built from it by
        // hand.
        val intent = shadowOf(TcKit.main).nextStartedActivity
        val a = Robolectric.buildActivity(MomentViewerActivity::class.java, intent).setup().get()
        assertEquals("2 / 2", a.findViewById<TextView>(R.id.index).text.toString())
        // ViewPager2 holds its pages in an internal RecyclerView at child 0, which lets TcKit.row
        // reach page 1.
        val pages = a.findViewById<ViewPager2>(R.id.pager).getChildAt(0) as RecyclerView
        val photo = TcKit.row(pages, 1).findViewById<View>(R.id.photo)
        // One tap hides both bars, and a second tap shows them again.
        photo.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.topBar).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomBar).visibility)
        photo.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottomBar).visibility)
        a.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("文案", TcKit.clip())
        assertEquals("文案已复制", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.btnSaveOne).performClick()
        toast("已保存到相册")
        a.findViewById<View>(R.id.btnSaveAll).performClick()
        toast("已保存 2 张到相册")
        // Three in total: one from save-one plus two from save-all.
        savedPngs(3)
    }

    /**
     * The fragment is removed from inside an adapter observer, so the diff's result arrives for a
     * view that is gone. The test passes if the final TcKit.idle() completes without an exception.
     */
    @Test fun leavingBeforeRefreshCommitsIsQuiet() {
        serve("e1")
        val v = TcKit.open(R.id.nav_circle, "tab_circle")
        val list = v.findViewById<RecyclerView>(R.id.list)
        TcKit.row(list)
        val adapter = list.adapter!!
        var left = false
        // The user leaves the tab once the new list is dispatched, before the diff's callback runs.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // This guard stops repeated inserts from removing the fragment more than once.
                if (left) return
                left = true
                val fm = TcKit.main.supportFragmentManager
                // commitNow makes the fragment go away before the observer returns, not on a later
                // looper pass.
                fm.beginTransaction().remove(fm.findFragmentByTag("tab_circle")!!).commitNow()
            }
        })
        serve("e2")
        v.findViewById<View>(R.id.btnRefresh).performClick()
        waitUntil { left }
        TcKit.idle()
    }

    /**
     * Calls PhotoLoader directly. The first half checks that a failed URL clears a reused slot;
     * the second checks that a dropped connection is tried again.
     */
    @Test fun photoSlotClearsOnDeadLinkAndRetriesAfterDrop() {
        // Set to false later to let /img/flaky succeed on the next load.
        var down = true
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val answer = api.dispatch(request) // records it; /img/dead has no route, so 404
                return when {
                    request.path == "/img/dead" -> answer
                    request.path == "/img/flaky" && down -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    else -> MockResponse().setBody(Buffer().write(png))
                }
            }
        }
        val app = RuntimeEnvironment.getApplication()
        val seen = { p: String -> api.seen.any { it.path == p } }
        val slot = ImageView(app)
        // The dead link goes to a throwaway view while slot gets a valid photo, so a stale
        // drawable exists to be cleared.
        PhotoLoader.load(ImageView(app), "${api.url}/img/dead", 100)
        PhotoLoader.load(slot, "${api.url}/img/ok", 100)
        waitUntil { slot.drawable != null && seen("/img/dead") }
        // A fixed pause after the request is seen, giving the loader time to handle the 404 before
        // slot is rebound.
        Thread.sleep(300)
        // A row rebound to a photo that already failed shows no photo, not the last row's.
        PhotoLoader.load(slot, "${api.url}/img/dead", 100)
        // This is checked at once, with no wait, so the clearing must happen synchronously inside
        // load.
        assertNull(slot.drawable)
        // A dropped connection is not a dead link: the next bind loads the photo.
        val flaky = ImageView(app)
        PhotoLoader.load(flaky, "${api.url}/img/flaky", 100)
        waitUntil { seen("/img/flaky") }
        // Lets the dropped connection fail in the loader before down is cleared.
        Thread.sleep(300)
        down = false
        // This uses the same URL as the failed load; a drawable appearing shows the drop was not
        // remembered as a dead link.
        PhotoLoader.load(flaky, "${api.url}/img/flaky", 100)
        waitUntil { flaky.drawable != null }
    }
}
