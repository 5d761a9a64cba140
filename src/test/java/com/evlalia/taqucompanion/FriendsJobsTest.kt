/*
 * Drives MainActivity under Robolectric against a FakeApi whose list route prints the mutable rows
 * on every request. Each test may add rows or install write handlers that edit those rows, so the
 * reload after an action shows the saved state. up() starts the server before each test, and
 * start() then builds the activity and waits for the first list load. Actions go through the
 * long-press sheet: act long-presses a row and taps a label in the latest dialog. Assertions read
 * recorded request bodies or the rebound row views.
 */
package com.evlalia.taqucompanion

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.ui.LoginActivity
import com.evlalia.taqucompanion.ui.MainActivity
import java.time.Duration
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4-6: the friends list, adding a friend, and the long-press actions sheet. */
@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {
    private lateinit var api: FakeApi
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.list)

    /** The server's rows; write handlers change them, so a reload shows the new state. */
    private val rows = mutableListOf(JSONObject("""{"friend_id":"f1","nickname":"Amy"}"""))
    /**
     * amy is rows[0], edited in place, so both the list route and the write handlers see the same
     * object.
     */
    private val amy get() = rows[0]

    @Before fun up() {
        api = FakeApi().start()
        // Interpolating the list prints [a, b] with each JSONObject as JSON, which is itself a
        // valid JSON array.
        api.on("GET", LIST) { """{"friends":$rows}""" }
    }

    @After fun down() = api.server.shutdown()

    private fun loads() = api.requests("GET", LIST)
    /**
     * Reads query parameter k of the latest list load. The search term travels under the empty
     * name, so last("") reads it.
     */
    private fun last(k: String) = loads().last().requestUrl!!.queryParameter(k)
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Clicks the first TextView in the latest dialog showing exactly that label. The !! fails the
     * test at once if the label is missing.
     */
    private fun tap(label: String) = dialog().window!!.decorView.byText(label)!!.performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun clip() = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    private fun row(i: Int = 0): View {
        // After the adapter holds row i, one more idle lets the RecyclerView lay out, so the
        // holder exists when it is looked up.
        waitUntil { list.adapter!!.itemCount > i }
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun rowText(id: Int, i: Int = 0) = row(i).findViewById<TextView>(id).text.toString()

    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the first request keeps later loads() counts aligned with user actions.
        waitUntil { loads().isNotEmpty() }
    }

    /** Long-presses row [i] and taps the sheet row labelled [label]. */
    private fun act(label: String, i: Int = 0) {
        row(i).performLongClick()
        tap(label)
    }

    private fun body(method: String, path: String) = api.last(method, path).json()
    /**
     * clone() reads a copy of the body buffer, so the same request can be read again later.
     */
    private fun RecordedRequest.json() = JSONObject(body.clone().readUtf8())

    @Test fun listLoadsThenSearchTagSortAndPullReload() {
        start()
        assertEquals("Amy", rowText(R.id.name))
        // recent is the expected default sort before any choice.
        assertEquals("recent", last("sort"))
        main.findViewById<EditText>(R.id.etSearch).setText("ab")
        waitUntil { last("") == "ab" }
        main.findViewById<View>(R.id.sortBar).byText("视频")!!.performClick()
        waitUntil { last("tag") == "video" }
        main.findViewById<View>(R.id.btnSort).performClick()
        tap("富婆值最高")
        waitUntil { last("sort") == "score" }
        // Changing the sort must keep the earlier search and tag in the query.
        assertEquals("ab", last(""))
        assertEquals("video", last("tag"))
        val n = loads().size
        val swipe = main.findViewById<ViewGroup>(R.id.swipe)
        // Action codes 0, 2 and 1 are DOWN, MOVE and UP. The gesture presses at y 10, drags to 60
        // and then to 900, and releases at 900, a long downward pull.
        for ((a, y) in listOf(0 to 10f, 2 to 60f, 2 to 900f, 1 to 900f)) // down, drag down, up
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 50f, y, 0))
        // Robolectric steps the spinner's Animation but never calls View.onAnimationEnd, where
        // SwipeRefreshLayout calls onRefresh; a drawn frame would call it.
        val spinner = swipe.children.first { it.animation != null }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        waitUntil { loads().size > n }
    }

    @Test fun emptyListShowsEmptyText() {
        // With no rows, the list route returns an empty friends array.
        rows.clear()
        start()
        val empty = main.findViewById<TextView>(R.id.empty)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.empty_friends), empty.text.toString())
    }

    @Test fun addFriendByNickname() {
        // The handler answers exists for Bob and created for anyone else, so one route covers both
        // toasts.
        api.on("POST", "/api/v1/friends") {
            val n = it.json().getString("nickname")
            """{"friend_id":"id_$n","action":"${if (n == "Bob") "exists" else "created"}"}"""
        }
        start()
        fun add(name: String) {
            main.findViewById<View>(R.id.btnAdd).performClick()
            dialog().findViewById<EditText>(R.id.etName).setText(name)
            dialog().findViewById<View>(R.id.btnAdd).performClick()
        }
        // A blank name is rejected locally with the hint toast, and no POST is sent.
        add("  ")
        assertEquals(main.getString(R.string.add_friend_hint), toast())
        assertTrue(api.requests("POST", "/api/v1/friends").isEmpty())
        val n = loads().size
        add("Amy")
        // A create must give both the toast and a fresh list load.
        waitUntil { toast() == "已添加 id_Amy" && loads().size > n }
        add("Bob")
        waitUntil { toast() == "id_Bob 已在好友列表里" }
    }

    @Test fun noteFromSheetIsSavedAndShownInRow() {
        api.on("PUT", "/api/v1/notes/f1") {
            val b = it.json()
            // The note and type are copied into Amy's row so the following reload renders them.
            // The reply echoes the sent body under note.
            amy.put("note", b.getString("note")).put("person_type", b.getString("person_type"))
            """{"note":$b}"""
        }
        start()
        act("编辑备注")
        dialog().findViewById<EditText>(R.id.etNote).setText("likes tea")
        dialog().findViewById<EditText>(R.id.etType).setText("潜力")
        dialog().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { toast() == main.getString(R.string.note_saved) }
        // The row must show what was saved (job 6: "the list shows the new state").
        waitUntil { rowText(R.id.note) == "备注：likes tea" }
    }

    @Test fun wealthFromSheetIsSavedAndShownInRow() {
        api.on("PUT", "/api/v1/friendprefs/f1/wealth") {
            // Stores the sent wealth in the row and replies with an empty object.
            amy.put("wealth", it.json().getLong("wealth")); "{}"
        }
        start()
        act("修改富婆值")
        dialog().findViewById<EditText>(R.id.etWealth).setText("500")
        dialog().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { rowText(R.id.score) == "富婆值 500" }
    }

    @Test fun copyNoteAndLastIncomingMessage() {
        // Amy's row already holds her last incoming message, so it must be copied without a
        // messages request. Bo's last one is outgoing, so his is fetched. In that reply the
        // expected result is new, the last incoming entry in array order.
        amy.put("note", "tea").put("last_dir", "incoming").put("last_msg", "hi")
        rows += JSONObject("""{"friend_id":"f2","nickname":"Bo","last_dir":"outgoing","last_msg":"mine"}""")
        api.json("GET", "/api/v1/friends/f2/messages", """{"messages":[{"direction":"incoming","content":"old"},
            {"direction":"incoming","content":"new"},{"direction":"outgoing","content":"me"}]}""")
        start()
        act("复制备注")
        assertEquals("tea", clip())
        act("复制对方最后一条")
        assertEquals("hi", clip())
        assertTrue(api.requests("GET", "/api/v1/friends/f1/messages").isEmpty())
        act("复制对方最后一条", 1)
        // This copy waits on a request, so the clipboard is polled.
        waitUntil { clip() == "new" }
    }

    @Test fun pinThenUnpin() {
        api.on("POST", "/api/v1/friendprefs/f1/pin") {
            val p = it.json().getBoolean("pinned")
            // pinned is stored as 1 or 0 for the list, and the boolean is echoed back.
            amy.put("pinned", if (p) 1 else 0); """{"pinned":$p}"""
        }
        start()
        act("置顶")
        waitUntil { row().findViewById<View>(R.id.icPin).visibility == View.VISIBLE }
        // The request body must carry a JSON boolean, not 1.
        assertEquals(true, body("POST", "/api/v1/friendprefs/f1/pin").get("pinned"))
        assertEquals("已置顶", toast())
        act("取消置顶")
        waitUntil { row().findViewById<View>(R.id.icPin).visibility == View.GONE }
        assertEquals("已取消置顶", toast())
    }

    @Test fun userTagToggleSendsWholeList() {
        // Amy starts with one user tag. Each PUT must carry the whole resulting list: first both
        // tags, then only the one left.
        amy.put("user_tags", JSONArray().put("video"))
        api.on("PUT", "/api/v1/friendprefs/f1/tags") {
            amy.put("user_tags", it.json().getJSONArray("tags")); "{}"
        }
        start()
        act("年会员")
        waitUntil { (row().findViewById<ViewGroup>(R.id.flagBar)).childCount == 2 }
        assertEquals("""["video","vip365"]""", body("PUT", "/api/v1/friendprefs/f1/tags")["tags"].toString())
        // Tags already set show a ✓ prefix in the sheet, and tapping one removes it.
        act("✓ 视频")
        waitUntil { (row().findViewById<ViewGroup>(R.id.flagBar)).childCount == 1 }
        assertEquals("""["vip365"]""", body("PUT", "/api/v1/friendprefs/f1/tags")["tags"].toString())
    }

    @Test fun orderModeSavesOnScreenOrder() {
        rows += JSONObject("""{"friend_id":"f2","nickname":"Bo"}""")
        // The full list fetched for order mode comes in another order than the first page.
        api.on("GET", LIST) {
            // limit=500 marks the full fetch for order mode. It is answered reversed so the screen
            // order differs from the first page.
            val all = if (it.requestUrl!!.queryParameter("limit") == "500") rows.reversed() else rows
            """{"friends":$all}"""
        }
        api.json("POST", "/api/v1/friendprefs/order", "{}")
        start()
        act("调整顺序")
        waitUntil { main.findViewById<View>(R.id.orderBar).visibility == View.VISIBLE }
        // Bo on top shows the full list replaced the page.
        assertEquals("Bo", rowText(R.id.name))
        // Typing a search while dragging must not swap the full list for a search result.
        val before = loads().size
        main.findViewById<EditText>(R.id.etSearch).setText("Amy")
        // The main clock is advanced and IO threads get time, so a load started by the typed text
        // would have been recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(300)
        // A single looper pass that also rethrows any main-thread crash.
        waitUntil { true }
        assertEquals(before, loads().size)
        main.findViewById<View>(R.id.btnOrderDone).performClick()
        waitUntil { toast() == main.getString(R.string.order_saved) }
        // Ids must follow the screen order, Bo before Amy.
        assertEquals("""["f2","f1"]""", body("POST", "/api/v1/friendprefs/order")["ids"].toString())
    }

    @Test fun orderModeExpiredTokenGoesToLogin() {
        start()
        // The first page must be shown before the route is switched to 401.
        row()
        api.on("GET", LIST, 401) { """{"message":"expired"}""" }
        act("调整顺序")
        waitUntil { shadowOf(main).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        // After the 401 redirects to login, the loading view must be hidden again.
        assertEquals(View.GONE, main.findViewById<View>(R.id.loading).visibility)
    }

    private companion object {
        const val LIST = "/api/v1/friends/list"
    }
}
