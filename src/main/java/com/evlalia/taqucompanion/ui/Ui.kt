/*
 * Holds UI helpers shared across screens: Toast and Snackbar wrappers that ignore blank messages,
 * dp conversion, number and byte formatting, single-select chip rows, ripple backgrounds, small
 * tag views and sort-key constants. Timestamps go through humanTime, which calls parseTime and
 * then relative. relative uses startOfDay, timeOfDay and dayOf to pick a label. A parse failure
 * gives 0, and relative and humanTime both treat 0 as having no time.
 */
package com.evlalia.taqucompanion.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.evlalia.taqucompanion.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 跨页面复用的 UI 工具：提示、筛选标签、以及"人话"化的时间/字节格式。
 */
object Ui {

    fun toast(c: Context, msg: String) {
        if (msg.isNotBlank()) Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }

    fun snack(v: View?, msg: String, actionText: String? = null, action: (() -> Unit)? = null) {
        // A null anchor view or a blank message shows nothing.
        if (v == null || msg.isBlank()) return
        val bar = Snackbar.make(v, msg, Snackbar.LENGTH_LONG)
        // The action button is added only when both the text and the callback are given.
        if (actionText != null && action != null) bar.setAction(actionText) { action() }
        bar.show()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 1dp at density 2.75 gives 3.25, which
     * becomes 3.
     */
    fun dp(c: Context, v: Float): Int =
        (v * c.resources.displayMetrics.density + 0.5f).toInt()

    // ───────────────────────── 时间 ─────────────────────────

    /** 把各种来源的时间字符串解析成毫秒；解析不了返回 0。 */
    fun parseTime(raw: String): Long {
        val s0 = raw.trim()
        if (s0.isEmpty()) return 0L
        // Replacing 'T' lets ISO-style strings match the patterns. Cutting to 19 characters drops
        // fractional seconds and zone suffixes. The pattern is chosen by length: 19 or more
        // characters includes seconds, 16 to 18 includes minutes, and anything shorter is date
        // only.
        val s = s0.replace('T', ' ').let { if (it.length >= 19) it.substring(0, 19) else it }
        val pattern = when {
            s.length >= 19 -> "yyyy-MM-dd HH:mm:ss"
            s.length >= 16 -> "yyyy-MM-dd HH:mm"
            else -> "yyyy-MM-dd"
        }
        try {
            val f = SimpleDateFormat(pattern, Locale.CHINA)
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            f.isLenient = false
            // A null result or any exception gives 0. A time exactly at the epoch also gives 0 and
            // cannot be told apart from a failure.
            return f.parse(s)?.time ?: 0L
        } catch (_: Exception) {}
        return 0L
    }

    private const val MIN = 60_000L
    private const val HOUR = 60 * MIN
    private const val DAY = 24 * HOUR

    /**
     * Gives local midnight in the default time zone for the day that contains ms.
     */
    private fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun timeOfDay(ms: Long) = SimpleDateFormat("HH:mm", Locale.CHINA).format(ms)

    /**
     * The year is left out when the time falls in the current calendar year.
     */
    private fun dayOf(ms: Long): String {
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        return if (cal.get(Calendar.YEAR) == thisYear)
            SimpleDateFormat("MM-dd", Locale.CHINA).format(ms)
        else
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(ms)
    }

    /** 毫秒时间戳 → 人话相对时间（刚刚 / 5 分钟前 / 昨天 20:10 / 3 天前 / 06-14）。 */
    fun relative(ms: Long): String {
        if (ms <= 0L) return ""
        val now = System.currentTimeMillis()
        val diff = now - ms
        // Future times show only the clock time.
        if (diff < 0L) return timeOfDay(ms)
        // This counts calendar-day boundaries, not 24-hour spans. For example, at 01:30, a time of
        // 23:50 the day before is 100 minutes ago and 1 day back, so it reads "昨天 23:50".
        val days = ((startOfDay(now) - startOfDay(ms)) / DAY).toInt()
        return when {
            diff < MIN -> "刚刚"
            // Integer division rounds down, so 119 seconds shows as 1 minute.
            diff < HOUR -> "${diff / MIN} 分钟前"
            days <= 0 -> timeOfDay(ms)
            days == 1 -> "昨天 ${timeOfDay(ms)}"
            days in 2..6 -> "$days 天前"
            else -> dayOf(ms)
        }
    }

    /** 把原始时间串格式化成相对时间；解析不了则回退原串截断。 */
    fun humanTime(raw: String): String {
        val ms = parseTime(raw)
        // If parsing fails, the trimmed raw string is shown, cut to 16 characters.
        return if (ms > 0) relative(ms) else raw.trim().take(16)
    }

    /**
     * A blank input shows the placeholder instead of going through parsing.
     */
    fun humanTimeOrDash(raw: String, empty: String = "—"): String =
        if (raw.isBlank()) empty else humanTime(raw)

    // ───────────────────────── 字节 / 标签 ─────────────────────────

    fun bytes(n: Long): String = when {
        // Negative sizes are shown as 0 B.
        n <= 0L -> "0 B"
        n < 1024L -> "$n B"
        // KB has no decimals and is rounded. For example, 1536 gives "2 KB", and 1048575 gives
        // "1024 KB" because it is still below the MB threshold. Formatting uses the default
        // locale.
        n < 1024L * 1024L -> String.format("%.0f KB", n / 1024.0)
        else -> String.format("%.1f MB", n / (1024.0 * 1024.0))
    }

    /**
     * Values of zero or below give an empty string. Otherwise there is one decimal, so 3.14 gives
     * "3.1".
     */
    fun score(v: Double): String = if (v <= 0.0) "" else String.format("%.1f", v)

    /**
     * The grouping separator follows the default locale; for example, 1234567 gives "1,234,567" in
     * English-style locales.
     */
    fun amount(v: Long): String = String.format("%,d", v)

    // ───────────────────────── 筛选标签组 ─────────────────────────

    /**
     * 渲染一排筛选标签，单选：点亮当前项，回调选中的 key。
     * items: [(key, 显示文字)...]
     */
    fun renderChips(
        container: LinearLayout,
        items: List<Pair<String, String>>,
        selectedKey: String,
        onPick: (String) -> Unit,
    ) {
        // Every call rebuilds the whole row. onPick does not move the highlight, so the caller
        // must call this again with the new selectedKey.
        container.removeAllViews()
        val ctx = container.context
        val padH = dp(ctx, 14f)
        val padV = dp(ctx, 7f)
        for ((key, label) in items) {
            val tv = TextView(ctx).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(padH, padV, padH, padV)
                val active = key == selectedKey
                setTextColor(ContextCompat.getColor(
                    ctx, if (active) R.color.brand_primary else R.color.on_surface_dim))
                setBackground(ContextCompat.getDrawable(
                    ctx, if (active) R.drawable.bg_pill_soft else R.drawable.bg_chip))
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { rightMargin = dp(ctx, 8f) }
                // Tapping the chip that is already active still calls onPick.
                setOnClickListener { onPick(key) }
            }
            container.addView(tv)
        }
    }

    // ───────────────────────── 点击水波 ─────────────────────────

    fun ripple(ctx: Context): Drawable? = try {
        val tv = TypedValue()
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        // A resourceId of 0 means the attribute did not resolve to a drawable resource, so null is
        // returned. Any exception also gives null.
        if (tv.resourceId != 0) ContextCompat.getDrawable(ctx, tv.resourceId) else null
    } catch (e: Exception) {
        null
    }

    /**
     * gold only changes the text colour. Both kinds use the same soft pill background.
     */
    fun miniTag(ctx: Context, text: String, gold: Boolean = false): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 11.5f
        setPadding(dp(ctx, 8f), dp(ctx, 3f), dp(ctx, 8f), dp(ctx, 3f))
        setTextColor(ContextCompat.getColor(
            ctx, if (gold) R.color.brand_gold else R.color.brand_primary))
        setBackground(ContextCompat.getDrawable(ctx, R.drawable.bg_pill_soft))
    }

    // 排序维度常量
    const val SORT_SCORE = "score"
    const val SORT_RECENT = "recent"
    const val SORT_PROFILE = "profile"
    const val SORT_MESSAGES = "messages"
    const val SORT_NAME = "name"
}
