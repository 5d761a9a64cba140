/*
 * Shows a bottom-sheet dialog that creates a new reply entry or edits an existing one, prefilled
 * from the entry when editing. Category chips are first drawn from an empty list, then redrawn
 * once the repository returns categories; tapping a chip writes its name into the category field.
 * Saving trims the inputs and requires an answer, then calls create or update depending on whether
 * an entry was given. The dialog closes and calls onSaved only when the result is ok.
 */
package com.evlalia.taqucompanion.ui.reply

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ReplyEntry
import com.evlalia.taqucompanion.databinding.DialogReplyEditBinding
import com.evlalia.taqucompanion.ui.Ui
import kotlinx.coroutines.launch

/**
 * 话术新建/编辑弹窗（标准问题 / 回复文本 / 分类 / 变体问题）。
 * 新建 → replyCreate；编辑 → replyUpdate；成功后关闭并回调。
 */
object ReplyEditDialog {

    /** entry == null 表示新建，否则为编辑 */
    fun show(activity: FragmentActivity, entry: ReplyEntry?, onSaved: () -> Unit) {
        val dlg = BottomSheetDialog(activity)
        val b = DialogReplyEditBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)

        b.tvTitle.text = activity.getString(if (entry == null) R.string.new_reply else R.string.edit_reply)
        entry?.let {
            b.etQuestion.setText(it.question)
            b.etAnswer.setText(it.answer)
            b.etCategory.setText(it.category)
            // Blank variants are dropped and the rest are joined one per line, which matches how
            // the save step splits them.
            b.etVariants.setText(it.variants.filter { v -> v.isNotBlank() }.joinToString("\n"))
        }

        // 分类快捷芯片，点选写入分类输入框
        var cats = emptyList<String>()
        fun refreshCats() {
            // The current field text is read on each redraw, so the highlighted chip follows what
            // was last typed or tapped.
            val curCat = b.etCategory.text?.toString()?.trim().orEmpty()
            Ui.renderChips(
                b.catBar,
                cats.map { it to it },
                curCat
            ) { n ->
                b.etCategory.setText(n)
                b.etCategory.setSelection(n.length)
                refreshCats()   // 高亮刷新
            }
        }
        refreshCats()

        // 拉取话术分类，渲染快捷芯片
        activity.lifecycleScope.launch {
            val resp = App.repo.replyCategories()
            // Keeps at most 14 non-blank names; if none remain, the empty chip bar drawn earlier
            // is left as it is.
            cats = resp.data.map { it.name }.filter { it.isNotBlank() }.take(14)
            if (cats.isNotEmpty()) refreshCats()
        }

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnSave.setOnClickListener {
            val question = b.etQuestion.text?.toString()?.trim().orEmpty()
            val answer = b.etAnswer.text?.toString()?.trim().orEmpty()
            val category = b.etCategory.text?.toString()?.trim().orEmpty().ifBlank { "未分类" }
            // Splits on newlines and drops blank lines, so "a\n \nb " becomes ["a", "b"].
            val variants = b.etVariants.text?.toString().orEmpty()
                .split("\n").map { it.trim() }.filter { it.isNotBlank() }
            // Only the answer is required; an empty question is still saved.
            if (answer.isBlank()) { Ui.toast(activity, activity.getString(R.string.answer_required)); return@setOnClickListener }

            // Disabling the button blocks double submits while the request runs; it is re-enabled
            // on both success and failure.
            b.btnSave.isEnabled = false
            activity.lifecycleScope.launch {
                val r = if (entry == null) {
                    App.repo.replyCreate(question, answer, category, variants)
                } else {
                    App.repo.replyUpdate(entry.id, mapOf(
                        "std_question" to question,
                        "answer" to answer,
                        "category" to category,
                        "variants_json" to variants
                    ))
                }
                b.btnSave.isEnabled = true
                if (r.ok) {
                    dlg.dismiss()
                    Ui.toast(activity, activity.getString(R.string.reply_saved))
                    onSaved()
                } else {
                    // Falls back to the generic failure text when the result carries no error
                    // message.
                    Ui.toast(activity, r.error ?: activity.getString(R.string.save_failed))
                }
            }
        }
        dlg.show()
    }
}
