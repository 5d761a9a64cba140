/*
 * Shows a bottom sheet for editing one friend's wealth value, prefilled with the current amount,
 * and saves it through App.repo.saveWealth in a coroutine on the activity's lifecycleScope. On
 * success it shows a toast, closes the sheet and hands the repository's value to onSaved. On
 * failure it shows a toast and stays open.
 */
package com.evlalia.taqucompanion.ui.friends

import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.DialogWealthBinding
import com.evlalia.taqucompanion.ui.Ui

import kotlinx.coroutines.launch

object WealthDialog {
    fun show(
        activity: FragmentActivity,
        fid: String,
        name: String,
        current: Long,
        onSaved: (Long) -> Unit
    ) {
        val dlg = BottomSheetDialog(activity)
        val b = DialogWealthBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)
        b.tvSubtitle.text = name
        b.etWealth.setText(current.toString())
        b.etWealth.setSelection(b.etWealth.text?.length ?: 0)

        // The save button and keyboard Done both call submit, and this flag drops a second call
        // while a save is running.
        var saving = false
        fun submit() {
            if (saving) return
            // Blank or unparsable text saves as 0 ("abc" gives 0); only a parsed negative such as
            // "-5" is rejected.
            val v = (b.etWealth.text?.toString() ?: "").trim().toLongOrNull() ?: 0L
            if (v < 0) {
                Ui.toast(activity, activity.getString(R.string.wealth_invalid))
                return
            }
            saving = true
            b.btnSave.isEnabled = false
            activity.lifecycleScope.launch {
                val pack = App.repo.saveWealth(fid, v)
                // The saving state is reset whatever the outcome, so a failed save can be retried.
                saving = false
                b.btnSave.isEnabled = true
                // The coroutine belongs to the activity, not the dialog, so it can end after the
                // sheet is cancelled. This check skips the toast and callback once the activity is
                // closing.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                when {
                    pack.error != null -> Ui.toast(activity, activity.getString(R.string.wealth_failed))
                    else -> {
                        Ui.toast(activity, activity.getString(R.string.wealth_done))
                        dlg.dismiss()
                        // onSaved receives pack.data from the repository, not the typed value v.
                        onSaved(pack.data)
                    }
                }
            }
        }

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnSave.setOnClickListener { submit() }
        b.etWealth.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        dlg.setOnShowListener {
            b.etWealth.requestFocus()
            dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dlg.show()
    }
}
