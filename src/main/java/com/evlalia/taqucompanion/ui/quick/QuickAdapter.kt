package com.evlalia.taqucompanion.ui.quick

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.data.QuickItem
import com.evlalia.taqucompanion.databinding.ItemQuickBinding

/**
 * The quick-reply list: each row shows the text, a pin mark when pinned and the use count.
 * Tap and long-press are passed to [onClick] and [onLongClick] with the row view.
 */
class QuickAdapter(
    private val onClick: (QuickItem, View) -> Unit,
    private val onLongClick: (QuickItem, View) -> Unit,
) : ListAdapter<QuickItem, QuickAdapter.VH>(DIFF) {

    /**
     * Inner so rows can reach the adapter's click callbacks.
     */
    inner class VH(private val b: ItemQuickBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(q: QuickItem) {
            b.text.text = q.text
            // The pin mark is present exactly when pinned.
            b.pin.visibility = if (q.pinned) View.VISIBLE else View.GONE
            // Both branches set visibility because recycled rows keep the previous item's state.
            if (q.useCount > 0) { b.count.text = "用过 ${q.useCount} 次"; b.count.visibility = View.VISIBLE }
            else b.count.visibility = View.GONE
            b.root.setOnClickListener { onClick(q, b.root) }
            // Returning true consumes the long-press so the tap listener does not also fire.
            b.root.setOnLongClickListener { onLongClick(q, b.root); true }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemQuickBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<QuickItem>() {
            // Matching rows by id lets an edit animate as a change instead of remove plus insert.
            override fun areItemsTheSame(a: QuickItem, b: QuickItem) = a.id == b.id
            // Only these fields trigger a rebind. sortOrder is compared though not shown, so a
            // reorder also rebinds.
            override fun areContentsTheSame(a: QuickItem, b: QuickItem) =
                a.text == b.text && a.category == b.category && a.pinned == b.pinned &&
                    a.useCount == b.useCount && a.sortOrder == b.sortOrder
        }
    }
}
