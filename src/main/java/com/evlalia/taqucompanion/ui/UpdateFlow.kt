/*
 * Runs an in-app self-update from a Fragment: check asks UpdateManager in the view lifecycle
 * scope, and a non-null UpdateInfo leads to a confirmation dialog, an install-permission gate, a
 * progress dialog during download, and finally UpdateManager.install. A null result means the app
 * is already on the latest version. The optional tag and row let the caller show status text and
 * block repeated taps. After each suspending call the code re-checks isAdded, because the fragment
 * may have detached in the meantime.
 */
package com.evlalia.taqucompanion.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.update.UpdateInfo
import com.evlalia.taqucompanion.update.UpdateManager

import kotlinx.coroutines.launch

/** 应用内自更新的 UI 流程：检查 → 有新版则弹框确认 → 下载（带进度）→ 安装 */
object UpdateFlow {

    /** 检查更新。tag/row 可传入“我的”页的版本标签/整行，用于更新状态与防重复点击 */
    fun check(fragment: Fragment, tag: TextView? = null, row: View? = null) {
        tag?.setText(R.string.me_version_checking)
        // The row is disabled before the coroutine starts and re-enabled in finally, so it comes
        // back after success, failure, or the early return below.
        row?.isEnabled = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val info = UpdateManager.check(fragment.requireContext(), App.prefs.serverUrl)
                // requireContext would throw once the fragment is detached, so the coroutine stops
                // here.
                if (!fragment.isAdded) return@launch
                if (info == null) {
                    tag?.setText(R.string.me_version_latest)
                    Ui.toast(fragment.requireContext(), fragment.getString(R.string.me_version_latest))
                } else {
                    tag?.setText(R.string.me_version_new)
                    showUpdateDialog(fragment, info)
                }
            } catch (e: Throwable) {
                if (fragment.isAdded) {
                    // On failure the tag falls back to the generic update label instead of staying
                    // on "checking".
                    tag?.setText(R.string.me_update)
                    Ui.toast(fragment.requireContext(), fragment.getString(R.string.update_check_failed))
                }
            } finally {
                row?.isEnabled = true
            }
        }
    }

    private fun showUpdateDialog(fragment: Fragment, info: UpdateInfo) {
        val ctx = fragment.requireContext()
        // The size line is added only when size > 0, and the changelog gets a blank-line separator
        // only if text comes before it; for example, size 0 with changelog "Fixes" gives just
        // "Fixes". If both are missing, the default description is used.
        val msg = buildString {
            if (info.size > 0) append("安装包大小：").append(Ui.bytes(info.size))
            if (info.changelog.isNotBlank()) {
                if (isNotEmpty()) append("\n\n"); append(info.changelog)
            }
            if (isEmpty()) append(ctx.getString(R.string.me_update_desc))
        }
        AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.update_found_title, info.versionName))
            .setMessage(msg)
            .setNegativeButton(R.string.update_later, null)
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(fragment, info) }
            .show()
    }

    private fun startUpdate(fragment: Fragment, info: UpdateInfo) {
        val ctx = fragment.requireContext()
        // Without install permission the flow ends after offering the settings screen; nothing
        // resumes it, so the user has to tap update again.
        if (!UpdateManager.canInstall(ctx)) {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.me_update)
                .setMessage(R.string.update_need_permission)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.update_goto_settings) { _, _ ->
                    UpdateManager.openInstallPermission(ctx)
                }
                .show()
            return
        }
        downloadAndInstall(fragment, info)
    }

    private fun downloadAndInstall(fragment: Fragment, info: UpdateInfo) {
        // An Activity is needed for runOnUiThread, so a detached fragment silently skips the
        // update.
        val ctx = fragment.activity ?: return
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A maximum of 100 lets the download percentage be assigned to the bar directly.
            max = 100; progress = 0
        }
        val tip = TextView(ctx).apply {
            text = ctx.getString(R.string.update_downloading, 0)
            textSize = 13.5f
            setTextColor(ContextCompat.getColor(ctx, R.color.on_surface_dim))
        }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 22f), Ui.dp(ctx, 10f), Ui.dp(ctx, 22f), 0)
            addView(tip); addView(bar)
        }
        val dlg = AlertDialog.Builder(ctx)
            .setTitle(R.string.update_now)
            .setView(box)
            .setCancelable(false)
            .create()
        // The dialog is not cancelable, so only the code below closes it.
        dlg.show()

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val apk = UpdateManager.download(ctx, info) { pct ->
                    ctx.runOnUiThread {
                        // Progress updates are dropped once the dialog is gone.
                        if (dlg.isShowing) { bar.progress = pct; tip.text = ctx.getString(R.string.update_downloading, pct) }
                    }
                }
                // The dialog is dismissed before the isAdded check, so it does not linger after
                // the fragment detaches.
                if (dlg.isShowing) dlg.dismiss()
                if (!fragment.isAdded) return@launch
                Ui.toast(ctx, ctx.getString(R.string.update_install_hint))
                UpdateManager.install(ctx, apk)
            } catch (e: Throwable) {
                if (dlg.isShowing) dlg.dismiss()
                if (fragment.isAdded) Ui.toast(ctx, ctx.getString(R.string.update_download_failed))
            }
        }
    }
}
