/*
 * Shows quick-access items in a grid filtered by a category chip and a search string, fetching
 * both from App.repo in coroutines tied to the view lifecycle. The fields category and query hold
 * the shared filter state: chip taps and debounced text changes update them, then call load, which
 * snapshots them and discards any response whose filter has changed meanwhile. loadCategories
 * rebuilds the chip bar with per-category counts and runs again after edits, deletes and chip
 * changes. Each coroutine rechecks isAdded and _binding after its repository call, because the
 * view may be gone by then.
 */
package com.evlalia.taqucompanion.ui.quick

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.QuickItem
import com.evlalia.taqucompanion.databinding.FragmentQuickBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.Sheet
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.CopyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/** Quick Access — category chips + search + grid. Copying records a hit; the item's action sheet
 *  offers edit/pin/copy/delete. FAB adds a new quick access. States: loading / empty / error. */
class QuickFragment : BaseTabFragment() {

    private var _binding: FragmentQuickBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the !! operator.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: QuickAdapter
    /**
     * An empty string means no category filter and matches the value of the first "all" chip built
     * in loadCategories.
     */
    private var category = ""
    private var query = ""
    /**
     * Becomes true only after a load submits data, so the onResume that follows onViewCreated does
     * not send a second request while the first load(true) is still pending.
     */
    var everLoaded = false
    private var searchJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentQuickBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = QuickAdapter(
            { q, anchor -> copyItem(q, anchor) },
            { q, anchor -> showActions(q, anchor) },
        )
        // The column count is computed once, when the view is created.
        binding.list.layoutManager = GridLayoutManager(requireContext(), columns())
        binding.list.adapter = adapter

        binding.swipe.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent)
        binding.swipe.setOnRefreshListener { loadCategories(); load(false) }

        binding.fab.setOnClickListener {
            QuickEditDialog.show(requireActivity(), null) { loadCategories(); load(false) }
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val now = s?.toString()?.trim().orEmpty()
                binding.icClear.visibility = if (now.isEmpty()) View.GONE else View.VISIBLE
                // Edits that trim to the same text, such as adding a trailing space, do not
                // restart the search.
                if (now == query) return
                query = now
                // Cancelling the pending job means only the last change within 280 ms triggers a
                // reload.
                searchJob?.cancel()
                // Debounce: reload only after typing pauses
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(280)
                    load(false)
                }
            }
        })
        binding.icClear.setOnClickListener { binding.etSearch.setText("") }

        loadCategories()
        load(true)
    }

    override fun onResume() {
        super.onResume()
        if (everLoaded) load(false)
    }

    /**
     * The pending debounced search is cancelled and the adapter detached before the binding is
     * cleared.
     */
    override fun onDestroyView() { searchJob?.cancel(); binding.list.adapter = null; _binding = null; super.onDestroyView() }

    private fun columns(): Int {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // Width is in dp. For example, 412 / 190 = 2.17 gives 2 columns and 800 / 190 = 4.21 gives
        // 4, while 300 dp gives 1, which is raised to 2.
        return max(2, (width / 190f).toInt()).coerceAtMost(4)
    }

    private fun loadCategories() {
        if (!isAdded || _binding == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            val res = App.repo.quickCategories()
            if (!isAdded || _binding == null) return@launch
            val options = ArrayList<Pair<String, String>>()
            options += "" to getString(R.string.all)
            // Each chip's value is the bare category name and its label appends the count, for
            // example a name Work with count 5 shows as "Work(5)".
            for (c in res.data) options += c.name to "${c.name}(${c.count})"
            Ui.renderChips(binding.catBar, options, category) { v ->
                if (v == category) return@renderChips
                category = v
                // The chips are rebuilt so the new selection is passed to renderChips. The list
                // scrolls to the top and the skeleton shows because the content is replaced.
                loadCategories()
                binding.list.scrollToPosition(0)
                load(true)
            }
        }
    }

    private fun load(showSkeleton: Boolean) {
        if (!isAdded || _binding == null) return
        // The filter is captured before suspending so the check after the call can detect a
        // change.
        val wantCat = category; val wantQ = query
        if (showSkeleton) binding.loading.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = App.repo.quicks(wantCat, wantQ)
                if (!isAdded || _binding == null) return@launch
                // Drop results for a filter that has since changed
                if (wantCat != category || wantQ != query) return@launch

                adapter.submitList(res.data)
                everLoaded = true
                offline(res.fromCache, if (res.fromCache) getString(R.string.offline_keep) else null)

                val empty = res.data.isEmpty()
                binding.empty.visibility = if (empty) View.VISIBLE else View.GONE
                // The repository error text is shown only under the empty message, never over a
                // non-empty list.
                if (empty) binding.empty.text =
                    if (res.error != null) getString(R.string.empty_quick) + "\n" + res.error
                    else getString(R.string.empty_quick)
            } catch (t: Throwable) {
                if (isAdded && _binding != null) consumeError(t, binding.root)
            } finally {
                // The finally block also runs on cancellation, so it guards only on _binding
                // before touching views.
                if (_binding != null) {
                    binding.loading.visibility = View.GONE
                    binding.swipe.isRefreshing = false
                }
            }
        }
    }

    private fun copyItem(q: QuickItem, anchor: View) {
        val act = activity ?: return
        CopyUtil.copyAndNotify(act, q.text, anchor)
        // The hit is recorded in the background after copying and its result is ignored.
        viewLifecycleOwner.lifecycleScope.launch { App.repo.quickHit(q.id) }
    }

    private fun showActions(q: QuickItem, anchor: View) {
        val act = activity ?: return
        val items = ArrayList<Pair<String, () -> Unit>>()
        items += getString(R.string.edit) to {
            QuickEditDialog.show(act, q) { loadCategories(); load(false) }
        }
        items += (if (q.pinned) getString(R.string.unpin) else getString(R.string.pin)) to {
            viewLifecycleOwner.lifecycleScope.launch {
                // The flag is flipped from the item captured when the sheet opened: a pinned item
                // sends 0, an unpinned one sends 1.
                val res = App.repo.quickUpdate(q.id, mapOf("pinned" to if (q.pinned) 0 else 1))
                if (res.ok) { Ui.toast(act, getString(if (q.pinned) R.string.unpinned else R.string.pinned)); load(false) }
                else Ui.toast(act, res.error ?: getString(R.string.save_failed))
            }
        }
        items += getString(R.string.act_copy_text) to { CopyUtil.copyAndNotify(act, q.text, anchor) }
        items += getString(R.string.delete) to {
            AlertDialog.Builder(act)
                .setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        val res = App.repo.quickDelete(q.id)
                        // Categories are reloaded here as well as the list, since a delete changes
                        // the chip counts.
                        if (res.ok) { Ui.toast(act, getString(R.string.deleted)); loadCategories(); load(false) }
                        else Ui.toast(act, res.error ?: getString(R.string.save_failed))
                    }
                }
                .show()
        }
        // The sheet title is at most the first 30 characters of the item's text.
        Sheet.actions(act, q.text.take(30), items)
    }
}
