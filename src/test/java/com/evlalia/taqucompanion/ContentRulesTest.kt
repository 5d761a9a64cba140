package com.evlalia.taqucompanion

import com.evlalia.taqucompanion.data.Moment
import com.evlalia.taqucompanion.data.MomentImage
import com.evlalia.taqucompanion.data.MomentsParser
import com.evlalia.taqucompanion.data.QuickItem
import com.evlalia.taqucompanion.data.ReplyEntry
import com.evlalia.taqucompanion.ui.moments.MomentSaver
import com.evlalia.taqucompanion.util.GallerySaver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules under jobs 10-12 and 14: parser fallbacks, gallery file names and save summaries. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
    private fun j(s: String) = JSONObject(s)

    @Test fun replyEntryFallbacksAndPinnedOnlyWhenOne() {
        val e = ReplyEntry.from(j("""{"std_question":"  ","category":"","pinned":2}"""))
        assertEquals("（未指定问题）", e.question)
        assertEquals("未分类", e.category)
        assertFalse(e.pinned)
        assertTrue(ReplyEntry.from(j("""{"pinned":1}""")).pinned)
    }

    @Test fun quickItemBlankCategoryAndPinned() {
        val i = QuickItem.from(j("""{"text":"t","category":" ","pinned":-1}"""))
        assertEquals("通用", i.category)
        assertFalse(i.pinned)
        assertTrue(QuickItem.from(j("""{"pinned":1}""")).pinned)
    }

    @Test fun momentDefaultsAndTextPreference() {
        val m = Moment.from(j("""{"emoji":" ","kind":"","caption":"c","caption_plain":"p","body":"b"}"""))
        assertEquals("📷", m.emoji)
        assertEquals("dh", m.kind)
        assertEquals("c" to "p", m.copyText to m.plainText)
        val body = Moment.from(j("""{"body":"b","kind":"life"}"""))
        assertEquals("b" to "b", body.copyText to body.plainText)
        assertEquals("life", body.kind)
        assertEquals("c", Moment.from(j("""{"caption":"c"}""")).plainText)
    }

    @Test fun imageListSkipsNonObjectsButMomentListFails() {
        assertEquals(listOf("u"), MomentImage.list(JSONArray("""[1,{"url":"u"},"x"]""")).map { it.url })
        val thrown = runCatching { Moment.list(JSONArray("""[{"episode":"e"},1]""")) }.exceptionOrNull()
        assertTrue(thrown is JSONException)
    }

    @Test fun momentsParserCounts() {
        val p = MomentsParser(j("""{"episodes":[{"episode":"e"}],"counts":{"life":3,"dh":"x"}}"""))
        assertEquals(mapOf("life" to 3, "dh" to 0), p.counts)
        assertEquals("e", p.items.single().episode)
        assertTrue(MomentsParser(j("{}")).let { it.counts.isEmpty() && it.items.isEmpty() })
    }

    @Test fun galleryNameIsSafe() {
        assertTrue(GallerySaver.buildName("ep 1/#", 2, ".png").matches(Regex("taqu_ep_1___2_\\d{8}_\\d{6}\\.png")))
        assertTrue(GallerySaver.buildName("", 1, "").matches(Regex("taqu_moment_1_\\d{8}_\\d{6}\\.jpg")))
    }

    @Test fun saveResultMessages() {
        val c = RuntimeEnvironment.getApplication()
        assertEquals("保存失败", MomentSaver.resultMessage(c, 0, 0))
        assertEquals("已保存到相册", MomentSaver.resultMessage(c, 1, 0))
        assertEquals("已保存 3 张到相册", MomentSaver.resultMessage(c, 3, 0))
        assertEquals("已保存 1 张，2 张失败", MomentSaver.resultMessage(c, 1, 2))
    }
}
