/*
 * Draws a round avatar that is either a photo or a colored circle with one character. bindInitial
 * and bindBitmap only set the bitmap, initial and bgColor fields and call invalidate; onDraw reads
 * them, clips to a circle of half the smaller side, then covers the view with the bitmap or paints
 * the placeholder. bindInitial always drops the bitmap, so the photo must be bound after it.
 */
package com.evlalia.taqucompanion.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.min

/**
 * 圆形头像控件：无头像时显示「按姓名哈希取色 + 首字」，有头像时圆形裁剪、居中铺满显示。
 */
class AvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var bitmap: Bitmap? = null
    private var initial: String = ""
    private var bgColor: Int = PALETTE[0]
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val matrix = Matrix()

    /** 显示占位：姓名首字 + 姓名哈希取色（同一人头像颜色恒定）。 */
    fun bindInitial(name: String) {
        val n = name.trim()
        // A blank name shows "?"; otherwise only the first char of the trimmed name is kept.
        initial = if (n.isEmpty()) "?" else n.substring(0, 1)
        bgColor = colorFor(n)
        bitmap = null
        invalidate()
    }

    /** 显示真实头像（null 回退占位）。 */
    fun bindBitmap(b: Bitmap?) {
        bitmap = b
        // A null bitmap keeps the current initial; if an earlier bind already cleared it, onDraw
        // shows "?".
        if (b != null) initial = ""
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val r = min(w, h) / 2f
        val cx = w / 2f
        val cy = h / 2f

        canvas.save()
        path.reset()
        path.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.clipPath(path)

        val bmp = bitmap
        if (bmp != null && !bmp.isRecycled) {
            // The larger ratio covers the whole view and crops the overflow: a 200x100 bitmap in a
            // 100x100 view gets scale 1 and is shifted by -50 on x.
            val scale = maxOf(w / bmp.width, h / bmp.height)
            matrix.reset()
            matrix.setScale(scale, scale)
            matrix.postTranslate(
                (w - bmp.width * scale) / 2f,
                (h - bmp.height * scale) / 2f
            )
            canvas.drawBitmap(bmp, matrix, paint)
        } else {
            // 占位：底色圆 + 白色首字
            paint.reset()
            paint.isAntiAlias = true
            paint.color = bgColor
            canvas.drawCircle(cx, cy, r, paint)
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = r * 1.02f
            paint.isFakeBoldText = true
            paint.isAntiAlias = true
            val fm = paint.fontMetrics
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down and centers the glyph on cy.
            canvas.drawText(
                initial.ifBlank { "?" }, cx,
                cy - (fm.ascent + fm.descent) / 2f, paint
            )
        }
        canvas.restore()
    }

    companion object {
        /** 头像配色板。 */
        private val PALETTE = intArrayOf(
            0xFF2A5BD7.toInt(), 0xFF12B5A5.toInt(), 0xFFC8922B.toInt(),
            0xFF7A5AF8.toInt(), 0xFFE0574A.toInt(), 0xFF2E9E5B.toInt(),
            0xFF0F8AC0.toInt(), 0xFFB4553F.toInt()
        )

        /**
         * Rolling 31-multiplier hash, so a seed always maps to the same color; "A" hashes to 65,
         * and 65 % 8 = 1 picks the second color.
         */
        fun colorFor(seed: String): Int {
            if (seed.isEmpty()) return PALETTE[0]
            var h = 0
            for (ch in seed) h = 31 * h + ch.code
            return PALETTE[abs(h) % PALETTE.size]
        }
    }
}
