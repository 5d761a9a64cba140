/*
 * Checks Friend.from, Friend.parseTags, catCounts and Ui's parseTime, relative, bytes and
 * humanTime by direct calls, with no server involved. The helpers build inputs: friend parses a
 * JSON literal, while at and daysAgo build times in the default time zone, so expected values hold
 * in any zone. Only relativeBuckets reads the live clock, so its inputs are offsets from now.
 */
package com.evlalia.taqucompanion

import com.evlalia.taqucompanion.data.CatCount
import com.evlalia.taqucompanion.data.Friend
import com.evlalia.taqucompanion.data.catCounts
import com.evlalia.taqucompanion.ui.Ui
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.YEAR
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers' fallbacks and Ui's time and size formatting. */
@RunWith(RobolectricTestRunner::class)
class FormatRulesTest {
    private fun friend(json: String) = Friend.from(JSONObject(json))

    /**
     * Calendar months are zero-based, so mo is shifted down by one. clear() zeroes every field
     * first, so at(2024, 3, 5) is midnight on 5 March with zero milliseconds.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int = 0, mi: Int = 0, s: Int = 0) =
        Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi, s) }.timeInMillis

    /** [n] calendar days before today at [h]:[m]. */
    private fun daysAgo(n: Int, h: Int, m: Int = 0) = Calendar.getInstance().apply {
        // add rolls across month ends, so daysAgo(1, ...) on 1 March lands on the last day of
        // February.
        add(DAY_OF_MONTH, -n); set(HOUR_OF_DAY, h); set(MINUTE, m); set(Calendar.SECOND, 0)
    }

    @Test fun friendFromFallbacks() {
        // A blank nickname falls back to the id, and an empty rapport stage falls back to
        // "initial". pinned 2 counts as true and 0 as false.
        val f = friend("""{"friend_id":"f9","nickname":" ","rapport_stage":"","pinned":2}""")
        assertEquals("f9" to "initial", f.nickname to f.rapportStage)
        assertTrue(f.pinned)
        assertFalse(friend("""{"friend_id":"f9","pinned":0}""").pinned)
    }

    @Test fun parseTagsFormats() {
        // A JSON array drops its blank entry. A broken array gives nothing rather than being
        // split. Plain text splits on both the ASCII and the full-width comma and drops empty
        // pieces.
        assertEquals(listOf("a", "b"), Friend.parseTags(""" ["a"," ","b"] """))
        assertEquals(emptyList<String>(), Friend.parseTags("[a, b"))
        assertEquals(listOf("a", "b", "c"), Friend.parseTags("a, b，,c"))
    }

    @Test fun catCountsSkipAndFallBack() {
        // The bare number is skipped. A missing count becomes 0, and the name falls back from
        // category to t. When both are empty, the fixed default name is used.
        val arr = JSONArray("""[1,{"category":"A","n":3},{"t":"B"},{"category":"","t":""}]""")
        assertEquals(listOf(CatCount("A", 3), CatCount("B", 0), CatCount("未分类", 0)), catCounts(arr))
    }

    @Test fun subtitleJoinsPresentParts() {
        // The blank occupation is left out, so only three parts are joined.
        assertEquals("上海 · 28岁 · 2km", friend("""{"city":"上海","age":"28","occupation":" ","distance":"2km"}""").subtitle)
    }

    @Test fun parseTimeLengthsAndStrictness() {
        val full = at(2024, 3, 5, 10, 20, 30)
        assertEquals(full, Ui.parseTime("2024-03-05 10:20:30"))
        // Surrounding spaces are trimmed. The expected value is the plain local time, so the
        // +08:00 offset and the fraction must be ignored rather than applied.
        assertEquals(full, Ui.parseTime(" 2024-03-05T10:20:30.123+08:00 "))
        assertEquals(at(2024, 3, 5, 10, 20), Ui.parseTime("2024-03-05 10:20"))
        assertEquals(at(2024, 3, 5), Ui.parseTime("2024-03-05"))
        // An impossible day and month 13 must give 0 instead of rolling over, and so must a blank
        // string.
        assertEquals(0L, Ui.parseTime("2024-02-30 10:00"))
        assertEquals(0L, Ui.parseTime("2024-13-05"))
        assertEquals(0L, Ui.parseTime("  "))
    }

    @Test fun relativeBuckets() {
        val now = System.currentTimeMillis()
        // 0 means no time and gives an empty string. 30 s ago is the shortest bucket, and 301 s
        // gives 301 / 60 = 5 minutes.
        assertEquals("", Ui.relative(0))
        assertEquals("刚刚", Ui.relative(now - 30_000))
        assertEquals("5 分钟前", Ui.relative(now - 301_000))
        assertEquals("昨天 22:05", Ui.relative(daysAgo(1, 22, 5).timeInMillis))
        assertEquals("3 天前", Ui.relative(daysAgo(3, 12).timeInMillis))
        // Ten days back, only the MM-dd tail is checked.
        val old = daysAgo(10, 12)
        val md = String.format("%02d-%02d", old.get(Calendar.MONTH) + 1, old.get(DAY_OF_MONTH))
        assertTrue(Ui.relative(old.timeInMillis).endsWith(md))
        val y = Calendar.getInstance().get(YEAR) - 1
        assertEquals("$y-06-15", Ui.relative(at(y, 6, 15, 12)))
        // A time two hours ahead is shown as plain HH:mm, formatted here in the same default zone.
        val future = now + 2 * 3_600_000
        assertEquals(SimpleDateFormat("HH:mm").format(future), Ui.relative(future))
    }

    @Test fun bytesUnitsAndRounding() {
        // Negative sizes clamp to 0 B. 1536 B is 1.5 KB but shows as 2 KB, so KB is rounded to a
        // whole number. 1,572,864 B = 1.5 × 1024 × 1024 keeps one decimal in MB.
        assertEquals("0 B", Ui.bytes(-1))
        assertEquals("1023 B", Ui.bytes(1023))
        assertEquals("1 KB", Ui.bytes(1024))
        assertEquals("2 KB", Ui.bytes(1536))
        assertEquals("1.5 MB", Ui.bytes(1_572_864))
    }

    @Test fun humanTimeFallsBackToRawHead() {
        // An unparsable value is trimmed and cut to its first 16 characters. A parsable one shows
        // only its date part.
        assertEquals("not-a-time: some", Ui.humanTime("  not-a-time: something long "))
        assertEquals("2020-01-02", Ui.humanTime("2020-01-02 03:04:05"))
    }
}
