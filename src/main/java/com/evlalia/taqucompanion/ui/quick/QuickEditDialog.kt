/*
 * Builds a bottom sheet that edits the item's text and category when an item is given, or starts
 * empty to create a new phrase. Category chips are drawn at once from an empty list. They are
 * drawn again once the repository's categories load in the activity's lifecycle scope. Save trims
 * input, rejects blank text with a toast, and then creates or updates through App.repo; onSaved
 * runs only after a successful save and dismiss.
 */
package com.evlalia.taqucompanion.ui.quick

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.QuickItem
import com.evlalia.taqucompanion.databinding.DialogQuickEditBinding
import com.evlalia.taqucompanion.ui.Ui
import kotlinx.coroutines.launch

/** Create/edit a saved phrase, with a category picked from the existing library. */
object QuickEditDialog {

    fun show(activity: FragmentActivity, item: QuickItem?, onSaved: () -> Unit) {
        val dlg = BottomSheetDialog(activity)
        val b = DialogQuickEditBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)
        b.tvTitle.text = activity.getString(if (item == null) R.string.new_quick else R.string.edit_quick)
        if (item != null) {
            b.etText.setText(item.text)
            b.etCategory.setText(item.category)
        }

        // Captured by refreshCats and reassigned by the loading coroutine, so later redraws use
        // the loaded names.
        var categories: List<String> = emptyList()
        fun refreshCats() {
            val cur = b.etCategory.text?.toString().orEmpty().trim()
            // Each name is both chip label and value, and the field's current text marks the
            // selected chip. A tap writes the name, moves the cursor to its end and redraws so the
            // highlight follows.
            Ui.renderChips(b.catBar, categories.map { it to it }, cur) { name ->
                b.etCategory.setText(name); b.etCategory.setSelection(name.length); refreshCats()
            }
        }
        refreshCats()
        activity.lifecycleScope.launch {
            val pack = App.repo.quickCategories()
            // Example: 20 names with 2 blank leaves 18, of which the first 14 are kept.
            categories = pack.data.map { it.name }.filter { it.isNotBlank() }.take(14)
            if (categories.isNotEmpty()) refreshCats()
        }

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnSave.setOnClickListener {
            val text = b.etText.text?.toString().orEmpty().trim()
            // A blank or all-space category becomes "通用".
            val cat = b.etCategory.text?.toString().orEmpty().trim().ifBlank { "通用" }
            if (text.isBlank()) { Ui.toast(activity, activity.getString(R.string.text_required)); return@setOnClickListener }
            b.btnSave.isEnabled = false
            activity.lifecycleScope.launch {
                val pack = if (item == null) App.repo.quickCreate(text, cat)
                else App.repo.quickUpdate(item.id, mapOf("text" to text, "category" to cat))
                b.btnSave.isEnabled = true
                // On failure the sheet stays open with its input for a retry, and shows the
                // repository error or the generic save_failed text.
                if (pack.ok) { dlg.dismiss(); Ui.toast(activity, activity.getString(R.string.quick_saved)); onSaved() }
                else Ui.toast(activity, pack.error ?: activity.getString(R.string.save_failed))
            }
        }
        dlg.show()
    }
}
