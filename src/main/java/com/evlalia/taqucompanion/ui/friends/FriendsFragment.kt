/*
 * Shows a friend list fetched from App.repo, filtered by a sort key, a tag chip and a debounced
 * search box, and lets each row open a detail screen, an action sheet or a wealth editor. Every
 * refresh goes through load, which captures the query at launch and drops replies whose query no
 * longer matches; load also does nothing while order mode is on. Order mode fetches up to 500
 * unfiltered rows and attaches an ItemTouchHelper that swaps rows within the same pinned group.
 * Finishing sends the resulting id order to saveFriendOrder, and cancelling just reloads. Pin,
 * tag, note and wealth edits each reload quietly afterwards, and async paths check binding before
 * touching views because coroutines and dialogs can outlive the view.
 */
package com.evlalia.taqucompanion.ui.friends

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.Friend
import com.evlalia.taqucompanion.data.FriendTags
import com.evlalia.taqucompanion.databinding.FragmentFriendsBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.FriendDetailActivity
import com.evlalia.taqucompanion.ui.NoteSheetDialog
import com.evlalia.taqucompanion.ui.Sheet
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.CopyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FriendsFragment : BaseTabFragment() {

    private var binding: FragmentFriendsBinding? = null
    /**
     * Throws if read while binding is null, that is before onCreateView or after onDestroyView, so
     * callbacks that may run late check binding first.
     */
    private val b: FragmentFriendsBinding get() = binding!!

    internal lateinit var adapter: FriendsAdapter
    /**
     * Set only after a successful submit, so onResume does not start a second load on top of the
     * first one from onViewCreated.
     */
    internal var everLoaded = false

    /**
     * These three values go straight into repo.friends; an empty tag matches the "all" chip key,
     * and query holds the trimmed search text.
     */
    internal var sort = "recent"
    internal var tag = ""
    internal var query = ""

    // ── 置顶拖动排序 ─────────────────────────────────────────────
    // 进入排序模式后:SwipeRefresh 关,
    // ItemTouchHelper 拖动在当前列表中交换、实时 submitList;
    // 完成则保存当前 id 顺序,取消则丢弃重拉。
    private var orderMode = false
    private lateinit var touchHelper: ItemTouchHelper
    /**
     * Drag flags are UP or DOWN and swipe flags are 0, so rows only move vertically and never
     * swipe away.
     */
    private val dragCallback = object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
    ) {
        override fun isLongPressDragEnabled() = orderMode
        override fun onMove(
            rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
        ): Boolean {
            val from = vh.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
            // Swaps on a copy because the adapter's current list is read-only, then resubmits so
            // the diff animates the move. Dragging row 3 over row 2 swaps items 3 and 2, and a
            // longer drag arrives as a series of such swaps.
            val list = adapter.currentList.toMutableList()
            if (from !in list.indices || to !in list.indices) return false
            // 跨区拖拽无意义(区由 pinned 决定),拒绝
            if (list[from].pinned != list[to].pinned) return false
            val moved = list[from]
            list[from] = list[to]
            list[to] = moved
            adapter.submitList(list)
            return true
        }
        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
    }
    private var searchJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentFriendsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = FriendsAdapter(
            { openFriend(it) },
            { f, anchor -> showActions(f, anchor) },
            { editWealth(it) },
        )
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter

        b.swipe.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent)
        // Swipe is disabled in order mode, and load would bail anyway, so a drag order is never
        // overwritten here.
        b.swipe.setOnRefreshListener {
            if (!orderMode) load(showSpin = false)
        }

        touchHelper = ItemTouchHelper(dragCallback)

        renderFilters()

        b.btnAdd.setOnClickListener {
            AddFriendDialog.show(requireActivity()) { load(showSpin = false) }
        }
        b.btnSort.setOnClickListener { showSortSheet() }

        b.btnOrderDone.setOnClickListener { exitOrderMode(save = true) }
        b.btnOrderCancel.setOnClickListener { exitOrderMode(save = false) }

        // 防抖搜索:输入停 280ms 后才查
        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Comparing trimmed text to query means adding trailing spaces starts no search. query
            // changes at once, so any load already in flight for the old text discards its reply.
            override fun afterTextChanged(s: Editable?) {
                val v = s?.toString()?.trim().orEmpty()
                b.icClear.isVisible = v.isNotBlank()
                if (v == query) return
                query = v
                // Each keystroke cancels the pending job, so only the last edit in a burst reaches
                // load.
                searchJob?.cancel()
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(280)
                    load(false)
                }
            }
        })
        b.icClear.setOnClickListener { b.etSearch.setText("") }

        load(showSpin = true)
    }

    override fun onResume() {
        super.onResume()
        // 已加载过则静默刷新;排序中不刷新,保持拖拽顺序
        if (everLoaded && !orderMode) load(showSpin = false)
    }

    override fun onDestroyView() {
        searchJob?.cancel()
        // Detaches the drag helper and adapter before binding is cleared, so nothing keeps a
        // reference to the dead list.
        touchHelper.attachToRecyclerView(null)
        b.list.adapter = null  // 解绑列表
        binding = null
        super.onDestroyView()
    }

    private fun renderFilters() {
        Ui.renderChips(
            b.sortBar,
            listOf(
                "" to getString(R.string.ftag_all),
                "video" to getString(R.string.tag_video),
                "vip365" to getString(R.string.tag_vip365),
            ),
            tag
        ) {
            // Tapping the chip that is already selected does nothing. A new tag redraws the chips
            // so the check mark moves, jumps to the top and reloads with the spinner.
            if (it != tag) { tag = it; renderFilters(); b.list.scrollToPosition(0); load(showSpin = true) }
        }
    }

    private fun showSortSheet() {
        // 排序模式中不允许切换排序(会与拖拽顺序冲突)
        if (orderMode) {
            Ui.toast(requireContext(), getString(R.string.order_hint)); return
        }
        // The current sort gets a check prefix, and picking it again is a no-op.
        val items = listOf(
            "recent" to R.string.sort_recent,
            "score" to R.string.sort_score,
            "profile" to R.string.sort_profile,
            "messages" to R.string.sort_messages,
        ).map { (v, r) ->
            val label = getString(r)
            (if (v == sort) "✓ $label" else label) to {
                if (v != sort) { sort = v; b.list.scrollToPosition(0); load(showSpin = true) }
            }
        }
        Sheet.actions(requireContext(), getString(R.string.sort_title), items)
    }

    internal fun load(showSpin: Boolean) {
        // Dialog and sheet callbacks can call this after the view is gone; in order mode the search
        // box and the chips must not swap the full list being dragged for a filtered one.
        if (!isAdded || binding == null || orderMode) return
        // Captured before the suspend call so the reply can be compared with whatever the user has
        // typed since.
        val myQuery = query
        if (showSpin) b.loading.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = App.repo.friends(myQuery, sort, 0, tag)
                if (!isAdded || binding == null) return@launch
                // 过期响应不覆盖:用户已改了搜索词
                if (myQuery != query) return@launch
                adapter.submitList(r.data)
                everLoaded = true
                // The offline message is passed only when the data came from cache; otherwise
                // null.
                offline(r.fromCache, if (r.fromCache) getString(R.string.offline_keep) else null)
                val isEmpty = r.data.isEmpty()
                b.empty.isVisible = isEmpty
                // The error text is shown only when the list is empty, appended on a second line
                // after the empty message.
                b.empty.text = when {
                    !isEmpty -> ""
                    // 有错误时附带错误信息
                    r.error != null -> getString(R.string.empty_friends) + "\n" + r.error
                    else -> getString(R.string.empty_friends)
                }
            } catch (e: Throwable) {
                if (isAdded && binding != null) consumeError(e, b.root)
            } finally {
                // Runs on success, failure and early return alike, so the spinner and the refresh
                // indicator never stay on.
                if (binding != null) {
                    b.loading.isVisible = false
                    b.swipe.isRefreshing = false
                }
            }
        }
    }

    // ── 置顶拖动排序 ───────────────────────────────────────────────────

    private fun enterOrderMode() {
        // Guards against a second entry, for example if the sheet action is tapped twice.
        if (orderMode || !isAdded) return
        // 排序需要完整未筛列表:有搜索/筛选时提示先清空
        if (query.isNotBlank() || tag.isNotBlank()) {
            Ui.toast(requireContext(), getString(R.string.order_need_clear)); return
        }
        b.loading.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch {
            // 一次最多拉取 500 条
            val r = try { App.repo.friends("", sort, 0, "", 500) } catch (e: Throwable) {
                if (binding != null) { b.loading.isVisible = false; consumeError(e, b.root) }
                return@launch
            }
            if (binding == null) return@launch
            b.loading.isVisible = false
            if (r.error != null) {
                Ui.toast(requireContext(), getString(R.string.order_failed)); return@launch
            }
            // With fewer than two rows there is nothing to reorder.
            if (r.data.size < 2) {
                Ui.toast(requireContext(), getString(R.string.order_need_more)); return@launch
            }
            // 提交完整列表后再切顺序模式:确保 adapter 实际持有需要排序的数据
            adapter.submitList(r.data) {
                beginDragMode()
            }
        }
    }

    private fun beginDragMode() {
        if (binding == null) return
        orderMode = true
        // The adapter gets its own flag as well; the refresh gesture is disabled so a vertical
        // drag is not taken as pull-to-refresh.
        adapter.orderMode = true
        b.orderBar.isVisible = true
        b.swipe.isEnabled = false
        touchHelper.attachToRecyclerView(b.list)
        Ui.toast(requireContext(), getString(R.string.order_hint))
    }

    private fun exitOrderMode(save: Boolean) {
        if (!orderMode) return
        // Must be cleared before load is called below, or load would return at once and the list
        // would not refresh.
        orderMode = false
        adapter.orderMode = false
        b.swipe.isEnabled = true
        b.orderBar.isVisible = false
        touchHelper.attachToRecyclerView(null)
        if (!save) {
            // 取消:丢弃本地排列,重新加载
            load(showSpin = false); return
        }
        // currentList already reflects every swap submitted by onMove, so this is the on-screen
        // order.
        val ids = adapter.currentList.map { it.friendId }
        if (ids.size < 2) { load(showSpin = false); return }
        viewLifecycleOwner.lifecycleScope.launch {
            val r = App.repo.saveFriendOrder(ids)
            // The toast needs an attached context; load checks isAdded and binding itself.
            if (isAdded) {
                Ui.toast(requireContext(), getString(
                    if (r.error == null) R.string.order_saved else R.string.order_failed))
            }
            // 无论成败都重新加载
            load(showSpin = false)
        }
    }

    internal fun openFriend(f: Friend) {
        if (!isAdded) return
        startActivity(FriendDetailActivity.intent(requireContext(), f.friendId, f.nickname))
    }

    internal fun showActions(f: Friend, anchor: View) {
        if (!isAdded) return
        val act = requireActivity()
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += getString(R.string.act_open_detail) to { openFriend(f) }
        // The note dialog's two callback values are ignored; the list is simply reloaded.
        items += getString(R.string.note_edit) to { NoteSheetDialog.show(act, f.friendId, f.nickname, f.note, f.personType) { _, _ -> load(showSpin = false) } }
        items += getString(R.string.act_wealth) to { editWealth(f) }
        if (f.note.isNotBlank()) items += getString(R.string.act_copy_note) to {
            CopyUtil.copyAndNotify(act, f.note, anchor, getString(R.string.copied_note))
        }
        items += getString(R.string.act_copy_last_msg) to { copyLastIncoming(f, anchor) }
        // The label follows the current state, and togglePin requests the opposite of f.pinned.
        items += getString(if (f.pinned) R.string.act_unpin else R.string.act_pin) to { togglePin(f) }
        // 用户标签:已有则去掉,没有则加上,整组保存
        for (tk in FriendTags.ALL) {
            val has = tk in f.userTags
            val label = FriendTags.label(act, tk)
            items += (if (has) "✓ $label" else label) to {
                // With userTags [a], tapping b sends [a, b] and tapping a sends [], so the full
                // new list replaces the old one.
                val next = if (has) f.userTags - tk else f.userTags + tk
                applyTags(f, next)
            }
        }
        // 拖动排序入口
        items += getString(R.string.act_order) to { enterOrderMode() }
        Sheet.actions(act, f.nickname, items)
    }

    /** 切换置顶状态 */
    private fun togglePin(f: Friend) {
        if (!isAdded) return
        val act = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The toast text follows r.data, the pinned state the server returned, not the value
            // that was requested.
            val r = App.repo.pinFriend(f.friendId, !f.pinned)
            if (r.error != null) { Ui.toast(act, getString(R.string.pin_failed)); return@launch }
            Ui.toast(act, getString(if (r.data) R.string.pin_done else R.string.unpin_done))
            load(showSpin = false)
        }
    }

    /** 整组覆盖好友标签 */
    private fun applyTags(f: Friend, next: List<String>) {
        if (!isAdded) return
        val act = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val r = App.repo.saveFriendTags(f.friendId, next)
            if (r.error != null) { Ui.toast(act, getString(R.string.tags_failed)); return@launch }
            Ui.toast(act, getString(R.string.tags_updated))
            load(showSpin = false)
        }
    }

    internal fun editWealth(f: Friend) {
        if (!isAdded) return
        WealthDialog.show(requireActivity(), f.friendId, f.nickname, f.wealth) { load(showSpin = false) }
    }

    private fun copyLastIncoming(f: Friend, anchor: View) {
        val act = activity ?: return
        // If the row already holds an incoming last message, it is copied without a network call;
        // otherwise the messages are fetched.
        if (f.lastDir == "incoming" && f.lastMsg.isNotBlank()) {
            CopyUtil.copyAndNotify(act, f.lastMsg, anchor, getString(R.string.copied_last_msg))
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = App.repo.friendMessages(f.friendId)
                // lastOrNull scans from the end, picking the newest non-outgoing message with
                // content.
                val last = r.data.lastOrNull { !it.outgoing && it.content.isNotBlank() }
                if (last == null) Ui.toast(act, getString(R.string.detail_msg_empty))
                else CopyUtil.copyAndNotify(act, last.content, anchor, getString(R.string.copied_last_msg))
            } catch (e: Throwable) { consumeError(e, anchor) }
        }
    }
}
