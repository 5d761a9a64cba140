/*
 * Puts text on the clipboard under the label "taqu" and records each successful copy through
 * App.prefs.pushCopyHistory. copyAndNotify ignores blank text, stops after a failure toast if
 * setting the clip throws, then gives haptic feedback and a version-dependent toast, and may move
 * the task to the back. copySilently skips all feedback and reports any exception as false.
 */
package com.evlalia.taqucompanion.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R

/** 统一的复制工具（带轻提示 + 震动 + 留痕）。 */
object CopyUtil {

    /**
     * 复制文本并给反馈；成功后（若开启）自动退到后台。
     * @param message null 用默认「已复制」；传入则换成自定义轻提示
     */
    fun copyAndNotify(activity: Activity, text: String, anchor: View? = null, message: String? = null) {
        if (text.isBlank()) return
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        try {
            cm.setPrimaryClip(ClipData.newPlainText("taqu", text))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.copy_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the anchor's feedback ignores the global haptic setting.
        if (anchor != null) anchor.performHapticFeedback(
            HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
        else activity.window?.decorView?.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        // Reached only after the clip was set, so failed copies never enter the history.
        App.prefs.pushCopyHistory(text)
        // Android 13+ 系统自带剪贴板提示，只在需要自定义文案时再补一个
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(activity, message ?: activity.getString(R.string.copied), Toast.LENGTH_SHORT).show()
        } else if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
        if (App.prefs.copyThenBack) activity.moveTaskToBack(true)
    }

    /** 仅复制、不提示。返回是否成功。 */
    fun copySilently(context: Context, text: String): Boolean {
        // Unlike copyAndNotify, blank text is not rejected here.
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("taqu", text))
            // A throw here also returns false although the clipboard already holds the text.
            App.prefs.pushCopyHistory(text)
            true
        } catch (_: Exception) { false }
    }
}
