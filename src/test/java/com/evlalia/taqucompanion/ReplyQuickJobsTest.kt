/*
 * Covers the reply library tab and the quick-phrases sub page, each against FakeApi routes
 * registered before the page opens. replyPage and quickPage stub categories, the list, and PUT and
 * DELETE for one entry (id 7 or 5), then return the page view. Tests then tap rows, long-press
 * into the action sheet, confirm dialogs, and inspect the recorded requests and their JSON bodies.
 * TcKit holds the shared steps. It keeps the MainActivity controller in ctl, which each open
 * replaces, so main always means the most recently opened activity. Its helpers idle the main
 * looper after UI actions so posted fragment work and dialogs are in place before the next
 * assertion.
 */
package com.evlalia.taqucompanion

import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 10 and 14: the reply library tab and the quick phrases sub page. */
@RunWith(RobolectricTestRunner::class)
class ReplyQuickJobsTest {
    /**
     * This is a per-test server; routes are registered before open so the first loads find them.
     */
    private val api = FakeApi().start()
    private val r = "/api/v1/replylib"
    private val q = "/api/v1/quick"

    @After fun stop() = api.server.shutdown()

    private fun replyPage(): View {
        // Two categories with n=1 and n=2 become the chips 开场(1) and 常用(2), after the fixed 全部
        // chip.
        api.json("GET", "$r/categories", """{"categories":[{"category":"开场","n":1},{"category":"常用","n":2}]}""")
        api.json("GET", "$r/list", """{"entries":[{"id":7,"std_question":"在吗","answer":"在的","variants":["在呢"],"pinned":0}]}""")
        // PUT and DELETE on the single entry answer {}, so pin, edit and delete succeed.
        for (m in listOf("PUT", "DELETE")) api.json(m, "$r/7", "{}")
        return TcKit.open(R.id.nav_reply, "tab_reply")
    }

    @Test fun replyLibraryBrowseCopyPinDelete() {
        // The hit route answers with variant 在呢, and the tap must copy that variant instead of the
        // answer 在的.
        api.json("POST", "$r/7/hit", """{"variant":"在呢"}""")
        val v = replyPage()
        val list = v.findViewById<RecyclerView>(R.id.list)
        // Waits until some list fetch has carried category=常用, which happens here without any chip
        // being clicked.
        waitUntil { api.requests("GET", "$r/list").any { it.requestUrl!!.queryParameter("category") == "常用" } }
        assertEquals(listOf("全部", "开场(1)", "常用(2)"), TcKit.labels(v.findViewById(R.id.catBar)))
        TcKit.row(list).performClick()
        waitUntil { TcKit.clip() == "在呢" }
        v.findViewById<EditText>(R.id.etSearch).setText("在")
        waitUntil { api.last("GET", "$r/list").requestUrl!!.queryParameter("") == "在" }
        TcKit.sheet(TcKit.row(list), "置顶")
        waitUntil { api.requests("PUT", "$r/7").isNotEmpty() }
        // The entry starts with pinned 0, so the pin action must send 1.
        assertEquals(1, TcKit.body(api.last("PUT", "$r/7")).getInt("pinned"))
        TcKit.sheet(TcKit.row(list), "复制问题")
        assertEquals("在吗", TcKit.clip())
        TcKit.sheet(TcKit.row(list), "删除")
        // Delete goes through a confirmation dialog, accepted here with its positive button.
        TcKit.confirm()
        waitUntil { api.requests("DELETE", "$r/7").isNotEmpty() }
    }

    @Test fun replyEditSendsVariantArrayAndCreateNeedsAnswer() {
        api.json("POST", r, "{}")
        val v = replyPage()
        TcKit.sheet(TcKit.row(v.findViewById(R.id.list)), "编辑")
        val d = ShadowDialog.getLatestDialog()
        // The empty line between 甲 and 乙 must be dropped: the PUT carries exactly two items in
        // variants_json.
        d.findViewById<EditText>(R.id.etVariants).setText("甲\n\n乙")
        d.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { api.requests("PUT", "$r/7").isNotEmpty() }
        val put = TcKit.body(api.last("PUT", "$r/7"))
        assertEquals("""["甲","乙"]""", put.getJSONArray("variants_json").toString())
        // A field that was not edited keeps its stored value, so answer stays 在的.
        assertEquals("在的", put.getString("answer"))
        v.findViewById<View>(R.id.fab).performClick()
        val c = ShadowDialog.getLatestDialog()
        // The first save with an empty answer must show the 请填写回复内容 toast.
        c.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("请填写回复内容", ShadowToast.getTextOfLatestToast())
        c.findViewById<EditText>(R.id.etAnswer).setText("好的")
        c.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { api.requests("POST", r).isNotEmpty() }
        assertEquals("好的", TcKit.body(api.last("POST", r)).getString("answer"))
    }

    /**
     * Quick phrases sit behind the more tab's rowQuick entry, so this opens more first and then
     * returns the view of the sub_quick fragment.
     */
    private fun quickPage(): View {
        api.json("GET", "$q/categories", """{"categories":[{"category":"问候","n":1}]}""")
        // Item 5 starts pinned, so its sheet offers 取消置顶, and that action must send pinned 0.
        api.json("GET", "$q/list", """{"items":[{"id":5,"text":"你好呀","category":"问候","pinned":1}]}""")
        for (m in listOf("PUT", "DELETE")) api.json(m, "$q/5", "{}")
        val more = TcKit.open(R.id.nav_more, "tab_more")
        more.findViewById<View>(R.id.rowQuick).performClick()
        return TcKit.page("sub_quick")
    }

    @Test fun quickPhrasesBrowseCopyPinDelete() {
        api.json("POST", "$q/5/hit", "{}")
        val v = quickPage()
        val list = v.findViewById<RecyclerView>(R.id.list)
        waitUntil { TcKit.labels(v.findViewById(R.id.catBar)) == listOf("全部", "问候(1)") }
        TcKit.click(v.findViewById(R.id.catBar), "问候(1)")
        waitUntil { api.last("GET", "$q/list").requestUrl!!.queryParameter("category") == "问候" }
        v.findViewById<EditText>(R.id.etSearch).setText("你")
        waitUntil { api.last("GET", "$q/list").requestUrl!!.queryParameter("") == "你" }
        TcKit.row(list).performClick()
        assertEquals("你好呀", TcKit.clip())
        // A tap copies the phrase at once and then reports the use to the hit endpoint.
        waitUntil { api.requests("POST", "$q/5/hit").isNotEmpty() }
        TcKit.sheet(TcKit.row(list), "取消置顶")
        waitUntil { api.requests("PUT", "$q/5").isNotEmpty() }
        assertEquals(0, TcKit.body(api.last("PUT", "$q/5")).getInt("pinned"))
        // Clearing the clipboard makes the next assertion prove the sheet's copy action rather
        // than the earlier tap.
        TcKit.clipboard().clearPrimaryClip()
        TcKit.sheet(TcKit.row(list), "复制内容")
        assertEquals("你好呀", TcKit.clip())
        TcKit.sheet(TcKit.row(list), "删除")
        TcKit.confirm()
        waitUntil { api.requests("DELETE", "$q/5").isNotEmpty() }
    }

    @Test fun quickEditAndCreateNeedsText() {
        api.json("POST", q, "{}")
        val v = quickPage()
        TcKit.sheet(TcKit.row(v.findViewById(R.id.list)), "编辑")
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.etText).setText("你好")
        d.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { api.requests("PUT", "$q/5").isNotEmpty() }
        // The whole body string is compared, so any extra field or a different key order fails.
        assertEquals("""{"text":"你好","category":"问候"}""", TcKit.body(api.last("PUT", "$q/5")).toString())
        v.findViewById<View>(R.id.fab).performClick()
        val c = ShadowDialog.getLatestDialog()
        c.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast())
        c.findViewById<EditText>(R.id.etText).setText("新的")
        c.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { api.requests("POST", q).isNotEmpty() }
        // A new phrase with no category chosen is sent with category 通用.
        assertEquals("""{"text":"新的","category":"通用"}""", TcKit.body(api.last("POST", q)).toString())
    }
}

/** Shared UI steps of these job tests. */
internal object TcKit {
    /**
     * Assigned by open; because it is lateinit, main and page fail if called before any open.
     */
    lateinit var ctl: ActivityController<MainActivity>
    val main: MainActivity get() = ctl.get()

    /**
     * Runs every task queued on Robolectric's paused main looper, so posted fragment transactions,
     * dialogs and adapter updates take effect.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the main screen and picks a bottom tab; returns that page's view. */
    fun open(navId: Int, tag: String): View {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = navId
        return page(tag)
    }

    /**
     * Idles first so the tab's fragment transaction is committed before the lookup by tag; a
     * missing tag throws.
     */
    fun page(tag: String): View { idle(); return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView() }

    /**
     * Waits until the adapter holds position i, idles so the RecyclerView lays that row out, then
     * returns its item view; a position that is not laid out throws on the null holder.
     */
    fun row(list: RecyclerView, i: Int = 0): View {
        waitUntil { list.adapter!!.itemCount > i }
        idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Collects text views depth-first in child order, which is the order labels and click see them
     * in.
     */
    fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun labels(g: ViewGroup) = texts(g).map { it.text.toString() }

    /**
     * Clicks the first TextView whose text equals text exactly; first throws
     * NoSuchElementException if none matches.
     */
    fun click(root: View, text: String) { texts(root).first { it.text.toString() == text }.performClick(); idle() }

    /** Long-presses [row] and picks [label] in the action sheet. */
    fun sheet(row: View, label: String) {
        // The long press is expected to make the action sheet the latest dialog, and the label is
        // then searched for in that dialog's whole window.
        row.performLongClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, label)
    }

    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun clipboard(): ClipboardManager = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    /**
     * Returns null when the clipboard is empty, as it is after clearPrimaryClip.
     */
    fun clip() = clipboard().primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Reads a clone so the recorded body stays readable for later calls on the same request.
     */
    fun body(req: RecordedRequest) = JSONObject(req.body.clone().readUtf8())
}
