/*
 * Shows a bottom-sheet dialog for editing one friend's note and category. Saving goes through
 * App.repo.saveNote, and the saved values are passed to onSaved. Category chips start from a
 * built-in list and are swapped for the repository's list once App.repo.noteTypes() returns a
 * non-empty one. Both repository calls run in the activity's lifecycleScope, so they are tied to
 * the activity rather than to the dialog. When the dialog shows, the sheet is forced open. If an
 * anchor is given, the sheet is also resized after layout.
 */
package com.evlalia.taqucompanion.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.SheetNoteBinding
import kotlinx.coroutines.launch

/**
 * 底部弹出的备注面板（原生 BottomSheet）：编辑备注/分类，
 * 保存成功后通过 onSaved 回调让原页面就地更新。保存期间禁用保存按钮。
 */
object NoteSheetDialog {

    /**
     * @param topAnchor 顶部锚点：设了以后面板上边缘对齐锚点底部，
     *   不设则保持 BottomSheet 默认高度
     */
    fun show(
        activity: FragmentActivity, friendId: String, friendName: String,
        initialNote: String, initialType: String,
        topAnchor: View? = null,
        onSaved: (note: String, personType: String) -> Unit = { _, _ -> },
    ) {
        val dlg = BottomSheetDialog(activity)
        val b = SheetNoteBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)

        val noteStr = activity.getString(R.string.note_edit)
        b.tvTitle.text = if (friendName.isBlank()) noteStr else "$friendName · $noteStr"
        b.tvTitle.ellipsize = TextUtils.TruncateAt.END

        b.etNote.setText(initialNote)
        b.etType.setText(initialType)

        // 分类：chip 列表以数据源为准，拉不到或为空时用内置兜底
        var types = FALLBACK_TYPES
        // The current type text is read again on every render, so the chip matching the field is
        // the one marked. The click handler calls this again after writing the chip's text, so the
        // mark moves to the chosen chip.
        fun refreshTypes() {
            val current = b.etType.text?.toString()?.trim().orEmpty()
            Ui.renderChips(b.typeBar, types.map { it to it }, current) { t ->
                b.etType.setText(t)
                b.etType.setSelection(t.length)
                refreshTypes()
            }
        }
        refreshTypes()
        activity.lifecycleScope.launch {
            val r = App.repo.noteTypes()
            // Only the data is checked, not r.ok. An empty result leaves the fallback chips in
            // place.
            if (r.data.isNotEmpty()) {
                types = r.data
                refreshTypes()
            }
        }

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnSave.setOnClickListener {
            val noteText = b.etNote.text?.toString()?.trim().orEmpty()
            val typeText = b.etType.text?.toString()?.trim().orEmpty()
            // The button is disabled before the launch so a second tap can't start another save.
            // It is re-enabled on success and on failure.
            b.btnSave.isEnabled = false
            activity.lifecycleScope.launch {
                val r = App.repo.saveNote(friendId, noteText, typeText)
                b.btnSave.isEnabled = true
                if (r.ok) {
                    dlg.dismiss()
                    Ui.toast(activity, activity.getString(R.string.note_saved))
                    // The callback gets the pair returned by the repository, not the raw typed
                    // text.
                    onSaved(r.data.first, r.data.second)
                } else {
                    Ui.toast(activity, r.error ?: activity.getString(R.string.save_failed))
                }
            }
        }

        // 直接展开；有锚点时面板高度限制为锚点底部到容器底部的空间，
        // 但不低于 240dp 的最小高度（空间不够时允许盖住锚点一部分）。
        dlg.setOnShowListener {
            val sheet = dlg.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet) ?: return@setOnShowListener
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            val anchor = topAnchor ?: return@setOnShowListener
            // Posting delays the sizing until after layout, so the heights and screen positions
            // are measured values.
            sheet.post {
                val container = sheet.parent as? View ?: return@post
                val loc = IntArray(2)
                container.getLocationOnScreen(loc)
                val at = IntArray(2)
                anchor.getLocationOnScreen(at)
                val anchorBottom = at[1] + anchor.height
                val minH = (240 * activity.resources.displayMetrics.density).toInt()
                // Example: the container is 2000px tall at screen y 100, and the anchor's bottom
                // is at 700. That gives 2000 - (700 - 100) = 1400. At density 3, minH is 720, so
                // an anchor bottom at 1800 (giving 300) is raised to 720.
                val maxH = maxOf(container.height - (anchorBottom - loc[1]), minH)
                behavior.maxHeight = maxH
                // root 撑满面板，note 编辑区用 weight 填满剩余空间
                b.root.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                (b.etNote.layoutParams as? LinearLayout.LayoutParams)?.let {
                    // A zero height with weight 1 makes the note field take whatever space the
                    // other rows leave.
                    it.height = 0
                    it.weight = 1f
                    b.etNote.layoutParams = it
                }
                // The sheet is given exactly maxH, so the MATCH_PARENT root fills it. The state is
                // set to expanded again after this resize.
                sheet.layoutParams = sheet.layoutParams.also { it.height = maxH }
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dlg.show()
    }

    private val FALLBACK_TYPES = listOf("重点跟进", "已付费", "潜力", "闲聊", "待观察", "已冷")
}
