/*
 * Shows the "me" tab: server address, the copy-then-back switch, font-scale and input-method
 * chips, version and update row, cache size, recent copy history and counts from the repository
 * overview. onViewCreated wires the listeners and renders every section once, and onResume
 * re-renders the input method, version, history and cache, since these can change while the app is
 * in the background. Each render helper returns early once the binding is gone. Coroutines run in
 * the view lifecycle scope and check isAdded and the binding again after suspending, before they
 * touch any view.
 */
package com.evlalia.taqucompanion.ui.me

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.FragmentMeBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.ui.UpdateFlow
import com.evlalia.taqucompanion.update.UpdateManager
import com.evlalia.taqucompanion.util.AvatarLoader
import com.evlalia.taqucompanion.util.CopyUtil
import com.evlalia.taqucompanion.util.ImeUtil
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs

class MeFragment : BaseTabFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws if it is read outside that
     * window, which is why the helpers test _b first.
     */
    private var _b: FragmentMeBinding? = null
    private val b get() = _b!!

    // 字号：key=倍率，label 走资源。偏小 0.85 / 偏大 1.3
    private val fontOptions = listOf(
        "0.85" to R.string.font_small,
        "1.0" to R.string.font_normal,
        "1.15" to R.string.font_large,
        "1.3" to R.string.font_xlarge
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.tvServer.text = App.prefs.serverUrl
        b.swCopyBack.isChecked = App.prefs.copyThenBack
        b.swCopyBack.setOnCheckedChangeListener { _, checked -> App.prefs.copyThenBack = checked }

        b.btnSync.setOnClickListener { syncNow() }
        b.rowUpdate.setOnClickListener { UpdateFlow.check(this, b.tvUpdateTag, b.rowUpdate) }
        b.rowClearCache.setOnClickListener { confirmClearCache() }
        b.rowLogout.setOnClickListener { confirmLogout() }
        // After clearing, the history is rendered again so the empty label shows at once.
        b.btnClearHistory.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.clear_history_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.clear_recent) { _, _ ->
                    App.prefs.clearCopyHistory(); renderHistory()
                }.show()
        }

        renderFontChips()
        renderImeChips()
        renderVersion()
        renderCacheLabel()
        renderHistory()
        loadOverview()
    }

    override fun onResume() {
        super.onResume()
        // 回到前台时刷新输入法、版本、历史与缓存状态
        if (_b != null) { renderImeChips(); renderVersion(); renderHistory(); renderCacheLabel() }
    }

    override fun onDestroyView() {
        // Nulled before super so delayed posts and coroutines that finish later see no binding and
        // skip their view updates.
        _b = null
        super.onDestroyView()
    }

    /**
     * 键盘选择：列出已启用输入法 + 当前生效，点选切换。
     */
    private fun renderImeChips() {
        if (_b == null) return
        val ctx = requireContext()
        val enabled = ImeUtil.enabled(ctx)
        val current = ImeUtil.currentId(ctx)
        // Prefers the label of the matching enabled entry and otherwise asks ImeUtil for the
        // current label; a blank name is shown as a dash.
        val curName = enabled.firstOrNull { it.id == current }?.label ?: ImeUtil.currentLabel(ctx)
        b.tvImeNow.text = getString(R.string.ime_now_fmt, curName.ifBlank { "—" })
        // The warning row is visible only while ImeUtil reports no permission.
        b.tvImeWarn.visibility = if (ImeUtil.hasPermission(ctx)) View.GONE else View.VISIBLE
        if (enabled.isEmpty()) {
            // 没有已启用的输入法：清空旧 chip
            b.imeBar.removeAllViews()
            return
        }
        // Chips are keyed by input-method id and labelled by name, with the current id selected;
        // tapping the chip that is already active does nothing.
        Ui.renderChips(b.imeBar, enabled.map { it.id to it.label }, current) { picked ->
            if (picked == ImeUtil.currentId(requireContext())) return@renderChips
            // 切换失败时兜底弹出系统 picker
            if (!ImeUtil.switchTo(requireContext(), picked)) {
                ImeUtil.showPicker(requireContext())
                return@renderChips
            }
            // Falls back to an empty name if the picked id is no longer in the list captured when
            // the chips were built.
            val pickedName = enabled.firstOrNull { it.id == picked }?.label ?: ""
            Ui.toast(requireContext(), getString(R.string.ime_switched_fmt, pickedName))
            // 300ms 后刷新一次当前态
            b.root.postDelayed({ if (_b != null) renderImeChips() }, 300)
        }
    }

    private fun renderFontChips() {
        if (_b == null) return
        val cur = App.prefs.fontScale
        // Picks the option nearest the stored scale, so a stored 1.2 gives distances 0.35, 0.2,
        // 0.05 and 0.1 and highlights "1.15".
        val key = fontOptions.minByOrNull { abs(it.first.toFloat() - cur) }?.first ?: "1.0"
        Ui.renderChips(b.fontBar, fontOptions.map { it.first to getString(it.second) }, key) { v ->
            val scale = v.toFloatOrNull() ?: 1f
            // Compares with the exact stored value, so with 1.2 stored, tapping the highlighted
            // "1.15" still saves 1.15 and recreates the activity so the new scale takes effect.
            if (scale == App.prefs.fontScale) return@renderChips
            App.prefs.fontScale = scale
            activity?.recreate()
        }
    }

    private fun renderVersion() {
        if (_b == null) return
        val ctx = requireContext()
        b.tvUpdateValue.text = "${getString(R.string.me_update)} · ${
            getString(R.string.me_version_fmt, UpdateManager.currentVersionName(ctx), UpdateManager.currentVersionCode(ctx))
        }"
        // Existing tag text is kept, so a resume does not reset whatever the update row already
        // shows.
        if (b.tvUpdateTag.text.isNullOrBlank()) b.tvUpdateTag.text = getString(R.string.me_update)
    }

    private fun renderCacheLabel() {
        if (_b == null) return
        // Sums the repository cache and the avatar disk cache, and Ui.bytes formats the total.
        val bytes = App.repo.cacheSize() + AvatarLoader.diskSize()
        b.tvCacheValue.text = getString(R.string.me_cache_fmt, Ui.bytes(bytes))
    }

    private fun renderHistory() {
        if (_b == null) return
        // Keeps only the first eight entries; the box is emptied first so repeated renders on
        // resume do not stack rows.
        val items = App.prefs.copyHistory().take(8)
        b.historyBox.removeAllViews()
        b.tvHistoryEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        val ctx = requireContext()
        items.forEach { text ->
            val row = TextView(ctx).apply {
                this.text = text
                textSize = 13.5f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(ContextCompat.getColor(ctx, R.color.on_surface))
                setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 10f), Ui.dp(ctx, 10f), Ui.dp(ctx, 10f))
                background = Ui.ripple(ctx)
                isClickable = true
                // Tapping a row copies its text again through CopyUtil, with the row passed as the
                // view.
                setOnClickListener { CopyUtil.copyAndNotify(requireActivity(), text, this) }
            }
            b.historyBox.addView(row)
        }
    }

    private fun syncNow() {
        if (_b == null) return
        // The button stays disabled until the finally block, so a second tap cannot start an
        // overlapping sync; it is re-enabled only if the view still exists.
        b.btnSync.isEnabled = false
        b.btnSync.text = getString(R.string.me_syncing)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                loadOverviewInternal()
                Ui.toast(requireContext(), getString(R.string.me_sync_done))
            } catch (t: Throwable) {
                // Errors go to consumeError only while the fragment is attached and its view
                // alive.
                if (isAdded && _b != null) consumeError(t, b.root)
            } finally {
                if (_b != null) { b.btnSync.isEnabled = true; b.btnSync.text = getString(R.string.me_sync_now) }
            }
        }
    }

    private fun loadOverview() {
        if (_b == null) return
        // Same load as syncNow but silent: no button state and no success toast.
        viewLifecycleOwner.lifecycleScope.launch {
            try { loadOverviewInternal() }
            catch (t: Throwable) { if (isAdded && _b != null) consumeError(t, b.root) }
        }
    }

    private suspend fun loadOverviewInternal() {
        val p = App.repo.overview()
        // The view may have been destroyed while overview() was suspended, so nothing is written
        // after that.
        if (!isAdded || _b == null) return
        val d = p.data
        // optInt gives 0 for missing or non-numeric keys, so absent counts show as 0.
        b.nFriends.text = d.optInt("friends", 0).toString()
        b.nMessages.text = d.optInt("messages", 0).toString()
        b.nReply.text = d.optInt("replylib", 0).toString()
        b.nQuick.text = d.optInt("quick", 0).toString()

        // Data served from cache is shown as disconnected in the warning colour, and fresh data as
        // connected.
        b.tvStatus.text = "● ${getString(if (p.fromCache) R.string.me_disconnected else R.string.me_connected)}"
        b.tvStatus.setTextColor(
            ContextCompat.getColor(requireContext(), if (p.fromCache) R.color.brand_warn else R.color.brand_ok)
        )
        val last = App.prefs.lastSyncAt
        // A lastSyncAt of zero or less is treated as never synced.
        b.tvLastSync.text = if (last <= 0) getString(R.string.me_never_sync)
        else getString(R.string.me_last_sync_fmt, Ui.relative(last))

        // The offline state gets the keep message only when the data came from cache, and null
        // otherwise.
        offline(p.fromCache, if (p.fromCache) getString(R.string.offline_keep) else null)
    }

    private fun confirmClearCache() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.me_cache_desc)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.me_clear_cache) { _, _ ->
                App.repo.clearCache()
                AvatarLoader.clear()
                UpdateManager.purgeDownloads(requireContext())
                renderCacheLabel()
                Ui.toast(requireContext(), getString(R.string.me_cache_cleared))
            }.show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.logout_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.me_logout) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Any failure of the logout request is ignored, so a relogin is requested
                    // either way; with no host activity nothing further happens.
                    try { App.api.post("/api/v1/auth/logout", JSONObject()) }
                    catch (e: Exception) { }
                    hostActivity?.requireRelogin()
                }
            }.show()
    }
}
