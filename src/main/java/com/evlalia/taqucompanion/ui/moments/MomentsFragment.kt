/*
 * Shows a list of moments split into two tabs keyed "life" and "dh", loading each tab through
 * App.repo and putting per-tab counts into the chip labels. onViewCreated wires the adapter,
 * swipe-to-refresh and the refresh button, then renders the tabs and loads. Tab picks, onResume,
 * swipes and the button all go through load, which drops a result if the tab changed while it was
 * fetching. Saving a moment's images first passes a storage-permission check, which parks the
 * deferred save in pendingAction until the permission result returns.
 */
package com.evlalia.taqucompanion.ui.moments

import android.Manifest
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.Moment
import com.evlalia.taqucompanion.databinding.FragmentMomentsBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.CopyUtil
import com.evlalia.taqucompanion.util.GallerySaver

import kotlinx.coroutines.launch

/** Moments：按 kind（life / dh）分 tab 的动态列表，tab 上带条数。 */
class MomentsFragment : BaseTabFragment() {

    /**
     * Only set between onCreateView and onDestroyView; b throws outside that window, so async
     * paths test _b before touching views.
     */
    private var _b: FragmentMomentsBinding? = null
    private val b get() = _b!!
    private lateinit var adapter: MomentsAdapter

    /**
     * Kind of the visible tab; load captures it up front and compares it later to discard stale
     * responses.
     */
    private var currentKind = "life"
    /**
     * Per-kind totals from the last response that carried any; a missing kind counts as 0 in
     * labels and in the empty hint.
     */
    private var counts: Map<String, Int> = emptyMap()
    /**
     * Set after the first successful load, so onResume does not repeat the initial load started in
     * onViewCreated.
     */
    private var everLoaded = false

    /** 存储权限申请结果回来后要执行的操作（批量保存到相册时用）。 */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Registered as a property initializer because the launcher must exist before the fragment
     * starts. The pending action is cleared before it runs, so a later result cannot replay it; a
     * denial only shows a toast.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val a = pendingAction; pendingAction = null
        if (granted) a?.invoke() else Ui.toast(App.ctx(), App.ctx().getString(R.string.circle_need_permission))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMomentsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = MomentsAdapter(::openViewer, ::copyCaption, ::saveAll)
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter
        b.list.setHasFixedSize(false)

        b.swipe.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent)
        // No overlay spinner here because the swipe indicator already shows progress; load's
        // finally block turns it off.
        b.swipe.setOnRefreshListener { load(showSpin = false) }
        b.btnRefresh.setOnClickListener { refreshInPlace() }  // 手动刷新，不改 tab/角标

        renderTabs()
        load(showSpin = true)
    }

    /** 切回前台 → 静默刷新，保持当前滚动位置 */
    override fun onResume() {
        super.onResume()
        if (everLoaded) load(showSpin = false, keepScroll = true)
    }

    override fun onDestroyView() {
        // The adapter is detached before the binding is dropped so the list no longer references
        // it after the view goes away.
        b.list.adapter = null
        _b = null
        super.onDestroyView()
    }

    // -- tabs --
    private fun renderTabs() {
        if (!isAdded || _b == null) return
        val items = listOf(
            "life" to tabLabel("life", R.string.circle_tab_life),
            "dh" to tabLabel("dh", R.string.circle_tab_dh)
        )
        // The current kind marks the selected chip; a click goes to pickTab.
        Ui.renderChips(b.tabBar, items, currentKind) { kind -> pickTab(kind) }
    }

    private fun tabLabel(kind: String, @StringRes nameRes: Int): String {
        val n = counts[kind] ?: 0
        val name = getString(nameRes)
        // With counts["life"] = 3 the label is the name plus " 3"; with 0 or no entry it is the
        // bare name.
        return if (n > 0) "$name $n" else name
    }

    private fun pickTab(kind: String) {
        // Tapping the tab that is already selected does nothing.
        if (!isAdded || _b == null || kind == currentKind) return
        currentKind = kind
        renderTabs()
        adapter.submitList(emptyList())   // 切走 → 清空防上一个的条目串屏
        b.emptyBox.visibility = GONE
        load(showSpin = true)
    }

    // -- load --
    /**
     * @param showSpin 切 tab 等主动加载给 spinner
     * @param keepScroll 加载后恢复当前滚动位置
     * @param notify 查完用 Toast 告知有无更新
     */
    private fun load(showSpin: Boolean, keepScroll: Boolean = false, notify: Boolean = false) {
        if (!isAdded || _b == null) return
        val kind = currentKind
        if (showSpin) b.loading.visibility = VISIBLE
        // 保持位置：记首个可见条目 + 偏移
        val lm0 = b.list.layoutManager as? LinearLayoutManager
        // Without keepScroll, or on an empty list, this is NO_POSITION and no restore happens.
        val firstPos = if (keepScroll && lm0 != null) lm0.findFirstVisibleItemPosition() else RecyclerView.NO_POSITION
        // Offset of the first visible row inside the padding, e.g. row top 40 with paddingTop 16
        // gives 24 for scrollToPositionWithOffset.
        val firstTop = if (firstPos != RecyclerView.NO_POSITION)
            (lm0?.findViewByPosition(firstPos)?.top ?: 0) - b.list.paddingTop else 0
        // Taken before the fetch so the toast can compare the old list with the new one.
        val oldFingerprint = if (notify) fingerprint(adapter.currentList) else ""
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = App.repo.moments(kind = kind)
                if (!isAdded || _b == null || kind != currentKind) return@launch   // 切走了丢弃
                val items = r.data.items
                // 提交后恢复滚动位置
                adapter.submitList(items) {
                    // The diff commits later, when the view may already be gone.
                    val lm = _b?.list?.layoutManager as? LinearLayoutManager
                    // Requiring > 0 skips both NO_POSITION (-1) and position 0, where no restore
                    // is needed.
                    if (firstPos > 0 && lm != null)
                        lm.scrollToPositionWithOffset(firstPos, firstTop)
                }
                everLoaded = true
                // 手动刷新 → 告知有无新动态（离线缓存不提示）
                if (notify && !r.fromCache) {
                    // Any change in order, episode or image URL counts as new; other fields do
                    // not.
                    val changed = fingerprint(items) != oldFingerprint
                    Ui.toast(App.ctx(), getString(if (changed) R.string.circle_refreshed_new else R.string.circle_refreshed_same))
                }
                // 顺手刷新 tab 条数
                if (r.data.counts.isNotEmpty()) { counts = r.data.counts; renderTabs() }
                // A cached result passes the offline_keep text, a live result passes null.
                offline(r.fromCache, if (r.fromCache) getString(R.string.offline_keep) else null)
                // 概览统计：总期数 + 总图数
                val empty = items.isEmpty()
                b.tvCircleStat.visibility = if (empty) GONE else VISIBLE
                if (!empty) {
                    // Three moments with 2, 0 and 4 images give circle_count_fmt(3, 6).
                    val totalImages = items.sumOf { m -> m.images.size }
                    b.tvCircleStat.text = getString(R.string.circle_count_fmt, items.size, totalImages)
                }
                // 空态按 kind 区分文案
                b.list.visibility = if (empty) GONE else VISIBLE
                b.emptyBox.visibility = if (empty) VISIBLE else GONE
                if (empty) {
                    b.empty.text = getString(emptyTitleRes(kind))
                    b.emptyHint.text = emptyHintText(kind, r.error)
                }
            } catch (t: Throwable) {
                // Errors reach consumeError only while the view still exists.
                if (isAdded && _b != null) consumeError(t, b.root)
            } finally {
                // If the tab changed, the newer load owns the spinner, so this stale one leaves it
                // alone.
                if (_b != null && kind == currentKind) { b.loading.visibility = GONE; b.swipe.isRefreshing = false }
            }
        }
    }

    /** 手动刷新：图标转一圈 + 原地刷新（保持滚动位置），结束告知有无更新 */
    private fun refreshInPlace() {
        if (!isAdded || _b == null) return
        // One 500 ms turn, purely visual and not tied to when the load finishes.
        val spin = ObjectAnimator.ofFloat(b.btnRefresh, "rotation", 0f, 360f).apply { duration = 500 }
        spin.start()
        load(showSpin = false, keepScroll = true, notify = true)
    }

    /** 「刷新」对比用指纹：所有条目的 episode + 各图 url 拼成串比较 */
    private fun fingerprint(items: List<Moment>): String =
        items.joinToString("|") { m -> m.episode + "#" + m.images.joinToString(",") { it.url } }

    /** 按 kind 给空态标题 */
    private fun emptyTitleRes(kind: String): Int =
        if (kind == "life") R.string.circle_empty_life else R.string.circle_empty_dh

    /** 空态提示：基础句 + 另一 kind 还有几条动态 + 错误原因 */
    private fun emptyHintText(kind: String, err: String?): String {
        val other = if (kind == "life") "dh" else "life"
        val otherName = getString(if (other == "life") R.string.circle_tab_life else R.string.circle_tab_dh)
        val otherCount = counts[other] ?: 0
        val sb = StringBuilder(getString(R.string.circle_empty_hint))
        // Lines are the base sentence, then the other tab's count if above 0, then the error if
        // non-null, joined by newlines.
        if (otherCount > 0) sb.append("\n").append(getString(R.string.circle_other_hint_fmt, otherName, otherCount))
        if (err != null) sb.append("\n").append(err)
        return sb.toString()
    }

    // -- callbacks --
    private fun openViewer(m: Moment, index: Int) {
        // When the fragment is detached there is no activity, and the tap is ignored.
        val a = activity ?: return
        MomentViewerActivity.start(a, m, index)
    }

    private fun copyCaption(m: Moment, anchor: View) {
        val a = activity ?: return
        CopyUtil.copyAndNotify(a, m.copyText, anchor, getString(R.string.circle_caption_copied))
    }

    /** 保存全部：把该条所有图片逐张保存到系统相册 */
    private fun saveAll(m: Moment) {
        // Image URLs are made absolute using App.prefs before saving.
        val urls = m.images.map { ApiClient.absolute(App.prefs, it.url) }
        // A moment without images returns early, so no permission prompt appears.
        if (urls.isEmpty()) return
        withStoragePermission { doSave(m.episode, urls) }
    }

    private fun doSave(episode: String, urls: List<String>) {
        val c = App.ctx()
        Ui.toast(c, c.getString(R.string.circle_saving))
        // Runs in the view lifecycle scope, so destroying the view cancels the save and its result
        // toast.
        viewLifecycleOwner.lifecycleScope.launch {
            // The save returns counts of saved and failed images, which resultMessage turns into
            // one toast.
            val (ok, fail) = MomentSaver.save(c, episode, urls)
            Ui.toast(c, MomentSaver.resultMessage(c, ok, fail))
        }
    }

    /** 需要旧版存储权限且尚未授予时先申请；否则直接执行 */
    private fun withStoragePermission(action: () -> Unit) {
        val a = activity ?: return
        // A request is needed only when GallerySaver reports that the legacy permission applies
        // and it is not yet granted.
        val needs = GallerySaver.needsLegacyPermission() &&
                ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
        // Only one deferred action is held; a second request before the result arrives replaces
        // the first.
        if (!needs) action() else { pendingAction = action; permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
    }
}
