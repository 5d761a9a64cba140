/*
 * Shows a bottom sheet prefilled with one friend's profile fields and, on Save, sends the trimmed
 * text of every field to App.repo.saveProfile as a map keyed by field name. The save runs in the
 * activity's lifecycleScope. On success it closes the sheet, shows a toast and passes the returned
 * profile to onSaved. On failure it leaves the sheet open.
 */
package com.evlalia.taqucompanion.ui.detail

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.Profile
import com.evlalia.taqucompanion.databinding.DialogProfileEditBinding
import com.evlalia.taqucompanion.ui.Ui
import kotlinx.coroutines.launch

/**
 * 编辑某个好友资料的底部弹窗：保存成功后把新资料回传给 [onSaved]。
 */
object ProfileEditDialog {

    fun show(activity: FragmentActivity, friendId: String, p: Profile, onSaved: (Profile) -> Unit) {
        val dlg = BottomSheetDialog(activity)
        val b = DialogProfileEditBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)

        b.etNickname.setText(p.nickname)
        b.etAge.setText(p.age)
        b.etCity.setText(p.city)
        b.etOccupation.setText(p.occupation)
        b.etHeight.setText(p.height)
        b.etWeight.setText(p.weight)
        b.etTags.setText(p.tags)
        b.etSignature.setText(p.signature)
        b.etInterests.setText(p.interests)
        b.etBio.setText(p.bio)

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnSave.setOnClickListener {
            // Every field is sent, including unchanged ones. A field left blank is sent as an
            // empty string rather than being left out.
            val fields = mapOf(
                "nickname" to b.etNickname.text.toString().trim(),
                "age" to b.etAge.text.toString().trim(),
                "city" to b.etCity.text.toString().trim(),
                "occupation" to b.etOccupation.text.toString().trim(),
                "height" to b.etHeight.text.toString().trim(),
                "weight" to b.etWeight.text.toString().trim(),
                "tags" to b.etTags.text.toString().trim(),
                "signature" to b.etSignature.text.toString().trim(),
                "interests" to b.etInterests.text.toString().trim(),
                "bio" to b.etBio.text.toString().trim(),
            )
            // Disabling Save until the call returns stops a second tap from starting a parallel
            // save of the same fields.
            b.btnSave.isEnabled = false
            activity.lifecycleScope.launch {
                val pk = App.repo.saveProfile(friendId, fields)
                // The button is re-enabled for both outcomes, so a failed save can be retried
                // without reopening the sheet.
                b.btnSave.isEnabled = true
                if (pk.ok) {
                    dlg.dismiss()
                    Ui.toast(activity, activity.getString(R.string.profile_saved))
                    // The callback gets the profile returned by the repository, not one rebuilt
                    // from the typed text.
                    onSaved(pk.data)
                } else {
                    // The repository's own error text is shown when present. The generic
                    // save_failed string is used only when error is null.
                    Ui.toast(activity, pk.error ?: activity.getString(R.string.save_failed))
                }
            }
        }
        dlg.show()
    }
}
