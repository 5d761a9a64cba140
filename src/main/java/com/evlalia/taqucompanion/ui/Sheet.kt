/*
 * Builds and shows a bottom-sheet dialog that lists one object's actions, with an optional
 * one-line title above them. Rows are plain TextViews with 1dp dividers between them, padding from
 * Ui.dp and a background from Ui.ripple. Tapping a row closes the sheet and then runs that row's
 * callback. Labels containing the delete or exit words are drawn in the warning colour.
 */
package com.evlalia.taqucompanion.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.R

/**
 * 动作面板：把"同一个对象的一组操作"集中到一个底部弹层。
 */
object Sheet {

    fun actions(context: Context, title: String?, items: List<Pair<String, () -> Unit>>) {
        // An empty list shows nothing at all, even if a title is given, so no empty sheet can
        // appear.
        if (items.isEmpty()) return
        val dlg = BottomSheetDialog(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // A null or blank title leaves out the header. A long title is cut to one line with a
        // trailing ellipsis.
        if (!title.isNullOrBlank()) {
            val header = TextView(context).apply {
                text = title
                textSize = 13f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(ContextCompat.getColor(context, R.color.on_surface_dim))
                setPadding(Ui.dp(context, 20f), Ui.dp(context, 16f),
                    Ui.dp(context, 20f), Ui.dp(context, 8f))
            }
            root.addView(header)
        }
        // A divider goes before every row except the first, so n items give n-1 dividers; for
        // example, 3 actions give 2 dividers.
        items.forEachIndexed { i, (label, action) ->
            if (i > 0) root.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(context, 1f)
                )
                setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            })
            // 破坏性操作染成警示色
            val danger = label.contains("删除") || label.contains("退出")
            val row = TextView(context).apply {
                text = label
                textSize = 15.5f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(ContextCompat.getColor(
                    context, if (danger) R.color.brand_warn else R.color.on_surface))
                setPadding(Ui.dp(context, 20f), Ui.dp(context, 15f),
                    Ui.dp(context, 20f), Ui.dp(context, 15f))
                isClickable = true
                isFocusable = true
                // Ui.ripple can return null, and then the row has no touch feedback background.
                background = Ui.ripple(context)
                setOnClickListener {
                    // The sheet is dismissed before the action runs, so the callback runs after
                    // the sheet has already started closing.
                    dlg.dismiss()
                    action()
                }
            }
            root.addView(row)
        }
        dlg.setContentView(root)
        dlg.show()
    }
}
