/*
 * Shows a searchable, category-filtered list of saved replies from App.repo, with copy, edit, pin
 * and delete actions. onViewCreated wires up the list, swipe refresh, search box and add button,
 * then calls loadCategories and load. Both of those launch coroutines in the view lifecycle scope
 * and return early once the fragment is detached or the binding is cleared. load snapshots
 * category and query before its request and drops any result whose filters changed meanwhile, so a
 * slow stale response cannot overwrite a newer one. loadCategories may switch to a default
 * category once each time pendingDefaultCategory is set, which happens on creation and whenever
 * the fragment is shown again.
 */
package com.evlalia.taqucompanion.ui.reply

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ReplyEntry
import com.evlalia.taqucompanion.databinding.FragmentReplyBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.Sheet
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.CopyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReplyFragment : BaseTabFragment() {

    private var _b: FragmentReplyBinding? = null
    /**
     * Throws once onDestroyView has set _b to null, which is why every coroutine checks isAdded
     * and _b before touching the binding.
     */
    private val b get() = _b!!

    var category = ""
    var query = ""
    private var searchJob: Job? = null
    /**
     * While true, the next categories result may replace category with the default one; it is
     * cleared as soon as that check runs.
     */
    private var pendingDefaultCategory = true
    /**
     * Set only after a successful submit, so onResume does not reload before the first load from
     * onViewCreated has finished.
     */
    var everLoaded = false

    lateinit var adapter: ReplyAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentReplyBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = ReplyAdapter(
            onClick = { e, anchor -> copyReply(e, anchor) },
            onLongClick = { e, anchor -> showActions(e, anchor) }
        )
        b.list.layoutManager = LinearLayoutManager(requireContext()); b.list.adapter = adapter
        b.swipe.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent)
        b.swipe.setOnRefreshListener { loadCategories(); load(false) }
        b.fab.setOnClickListener { ReplyEditDialog.show(requireActivity(), null) { load(false) } }

        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val cur = s?.toString()?.trim() ?: ""
                b.icClear.visibility = if (cur.isNotBlank()) View.VISIBLE else View.GONE
                // Comparing the trimmed text means that typing only a trailing space does not
                // start a new search.
                if (cur == query) return
                query = cur
                // Debounce: each change cancels the pending job, so only text left unchanged for
                // 280 ms triggers a load.
                searchJob?.cancel()
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(280); load(false)
                }
            }
        })
        // Setting empty text fires afterTextChanged, which clears query and schedules the reload.
        b.icClear.setOnClickListener { b.etSearch.setText("") }

        loadCategories(); load(true)
    }

    override fun onResume() { super.onResume(); if (everLoaded) load(false) }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // onHiddenChanged can run when there is no view, so the binding is checked first.
        if (!hidden && isAdded && _b != null) {
            pendingDefaultCategory = true; loadCategories()
        }
    }

    override fun onDestroyView() { searchJob?.cancel(); b.list.adapter = null; _b = null; super.onDestroyView() }

    fun loadCategories() {
        if (!isAdded || _b == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            val pack = App.repo.replyCategories()
            if (!isAdded || _b == null) return@launch
            if (pendingDefaultCategory) {
                pendingDefaultCategory = false
                val def = getString(R.string.reply_default_category)
                // If no category has the default name, hit is "" (all categories), and the list
                // reloads only when this differs from the current category.
                val hit = pack.data.find { it.name == def }?.name ?: ""
                if (hit != category) { category = hit; b.list.scrollToPosition(0); load(true) }
            }
            // The first chip has the value "" and the "all" label; each other chip shows its name
            // and count, e.g. "Work(3)" for three entries.
            val options = ArrayList<Pair<String, String>>(pack.data.size + 1)
            options.add("" to getString(R.string.all))
            for (c in pack.data) options.add(c.name to "${c.name}(${c.count})")
            Ui.renderChips(b.catBar, options, category) { v ->
                if (v != category) { category = v; loadCategories(); b.list.scrollToPosition(0); load(true) }
            }
        }
    }

    fun load(spinner: Boolean) {
        if (!isAdded || _b == null) return
        val wantCategory = category; val wantQuery = query
        if (spinner) b.loading.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val pack = App.repo.replies(wantCategory, wantQuery)
                if (!isAdded || _b == null) return@launch
                // E.g. a request for query "a" that returns after the user typed "ab" is discarded
                // here, and the later request for "ab" fills the list.
                if (wantCategory != category || wantQuery != query) return@launch   // 过期请求丢弃
                adapter.submitList(pack.data); everLoaded = true
                offline(pack.fromCache, if (pack.fromCache) getString(R.string.offline_keep) else null)
                val empty = pack.data.isEmpty()
                b.empty.visibility = if (empty) View.VISIBLE else View.GONE
                // Any repository error is appended to the empty message on a second line.
                if (empty) b.empty.text = getString(R.string.empty_reply) + (if (pack.error != null) "\n${pack.error}" else "")
            } catch (e: Throwable) {
                if (isAdded && _b != null) consumeError(e, b.root)
            } finally {
                // Runs even when a stale result was discarded, so the spinner and the refresh
                // indicator always stop.
                if (_b != null) { b.loading.visibility = View.GONE; b.swipe.isRefreshing = false }
            }
        }
    }

    fun copyReply(e: ReplyEntry, anchor: View) {
        val act = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val variant = App.repo.replyHit(e.id)
            // A non-blank variant from replyHit is copied with its own notice; a null or blank
            // variant falls back to the stored answer.
            val text = if (!variant.isNullOrBlank()) variant else e.answer
            val msg = if (!variant.isNullOrBlank()) getString(R.string.copied_variant) else null
            CopyUtil.copyAndNotify(act, text, anchor, msg)
            // A reload runs whenever replyHit returned non-null, even if it was blank.
            if (variant != null) load(false)
        }
    }

    fun showActions(e: ReplyEntry, anchor: View) {
        val act = activity ?: return
        val items = ArrayList<Pair<String, () -> Unit>>(5)
        items.add(getString(R.string.edit) to { ReplyEditDialog.show(act, e) { load(false) } })
        // e.pinned is the value from when the sheet opened; the update sends the opposite as 0 or
        // 1.
        val pinLabel = getString(if (e.pinned) R.string.unpin else R.string.pin)
        items.add(pinLabel to {
            viewLifecycleOwner.lifecycleScope.launch {
                val r = App.repo.replyUpdate(e.id, mapOf("pinned" to if (e.pinned) 0 else 1))
                if (r.ok) { Ui.toast(act, getString(if (e.pinned) R.string.unpinned else R.string.pinned)); load(false) }
                else Ui.toast(act, r.error ?: getString(R.string.save_failed))
            }
        })
        items.add(getString(R.string.reply_copy_question) to { CopyUtil.copyAndNotify(act, e.question, anchor) })
        items.add(getString(R.string.reply_copy_answer) to { CopyUtil.copyAndNotify(act, e.answer, anchor) })
        items.add(getString(R.string.delete) to {
            AlertDialog.Builder(act).setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        val r = App.repo.replyDelete(e.id)
                        // Categories are reloaded too, because the chip counts include the deleted
                        // entry.
                        if (r.ok) { Ui.toast(act, getString(R.string.deleted)); loadCategories(); load(false) }
                        else Ui.toast(act, r.error ?: getString(R.string.save_failed))
                    }
                }.show()
        })
        Sheet.actions(act, e.question, items)
    }
}
