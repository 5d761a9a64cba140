/*
 * Shows a bottom sheet where the user types one name and adds a friend through App.repo.addFriend.
 * The Add button and the keyboard's Done action both call the same local submit function. Submit
 * uses a shared saving flag and a disabled button to keep a single request in flight. On success
 * it shows a toast that says either "already exists" or "added", closes the sheet and calls
 * onDone.
 */
package com.evlalia.taqucompanion.ui.friends

import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.DialogAddFriendBinding
import com.evlalia.taqucompanion.ui.Ui
import kotlinx.coroutines.launch

/** 添加兔友：底部弹窗输入一个昵称。 */
object AddFriendDialog {

    fun show(activity: FragmentActivity, onDone: () -> Unit) {
        val dlg = BottomSheetDialog(activity)
        val b = DialogAddFriendBinding.inflate(activity.layoutInflater)
        dlg.setContentView(b.root)
        // This flag is read by both entry points into submit. It is reset once the repository call
        // returns, whatever the result.
        var saving = false

        fun submit() {
            if (saving) return
            // A null text becomes "" before trimming, so a name made only of spaces is rejected as
            // empty.
            val name = b.etName.text?.toString().orEmpty().trim()
            if (name.isEmpty()) {
                Ui.toast(activity, activity.getString(R.string.add_friend_hint)); return
            }
            saving = true
            b.btnAdd.isEnabled = false
            activity.lifecycleScope.launch {
                val r = App.repo.addFriend(name)
                saving = false
                b.btnAdd.isEnabled = true
                // If the activity is finishing or destroyed when the call returns, no toast,
                // dismiss or onDone happens.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                if (r.error != null) {
                    Ui.toast(activity, activity.getString(R.string.add_friend_failed))
                    return@launch
                }
                val (fid, action) = r.data
                // Only the exact action "exists" picks the exists message. Any other value is
                // reported as a new friend.
                val id = if (action == "exists") R.string.add_friend_exists else R.string.add_friend_done
                // A blank returned id falls back to the typed name in the message. For example,
                // fid "" and name "Mia" shows "Mia".
                Ui.toast(activity, activity.getString(id, fid.ifBlank { name }))
                dlg.dismiss()
                onDone()
            }
        }

        b.btnCancel.setOnClickListener { dlg.dismiss() }
        b.btnAdd.setOnClickListener { submit() }
        b.etName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }
        // Focus and the resize mode are applied once the sheet is visible, so the window resizes
        // when the keyboard opens.
        dlg.setOnShowListener {
            b.etName.requestFocus()
            dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dlg.show()
    }
}
