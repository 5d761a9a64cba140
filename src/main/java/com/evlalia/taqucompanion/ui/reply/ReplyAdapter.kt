/*
 * Shows ReplyEntry items as cards in a RecyclerView and passes taps and long-presses to the
 * caller's callbacks. ListAdapter diffs each submitted list with DIFF. onCreateViewHolder inflates
 * a card, and onBindViewHolder fills it through VH.bind.
 */
package com.evlalia.taqucompanion.ui.reply

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ReplyEntry
import com.evlalia.taqucompanion.databinding.ItemReplyBinding

class ReplyAdapter(
    private val onClick: (ReplyEntry, View) -> Unit,
    private val onLongClick: (ReplyEntry, View) -> Unit
) : ListAdapter<ReplyEntry, ReplyAdapter.VH>(DIFF) {

    inner class VH(private val binding: ItemReplyBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(e: ReplyEntry) {
            val ctx = binding.root.context
            binding.category.text = e.category
            binding.pin.visibility = if (e.pinned) View.VISIBLE else View.GONE
            // A zero or negative count hides the usage label.
            if (e.hitCount > 0) {
                binding.hits.text = "用过 ${e.hitCount} 次"; binding.hits.visibility = View.VISIBLE
            } else binding.hits.visibility = View.GONE
            binding.question.text = e.question
            binding.answer.text = e.answer
            // Only non-blank variants are counted, so ["a", " ", ""] gives 1 and shows the hint.
            val variantExtra = e.variants.count { it.isNotBlank() }
            if (variantExtra > 0) {
                binding.variantHint.text = ctx.getString(R.string.variant_hint_fmt, variantExtra)
                binding.variantHint.visibility = View.VISIBLE
            } else binding.variantHint.visibility = View.GONE
            // Card body and the explicit copy icon share the same onClick;
            // a long-press on the card goes to onLongClick.
            binding.root.setOnClickListener { onClick(e, binding.root) }
            // The icon passes the card root rather than itself, so both taps give the callback the
            // same view.
            binding.icCopy.setOnClickListener { onClick(e, binding.root) }
            // Returning true consumes the long-press, so no click fires after it.
            binding.root.setOnLongClickListener { onLongClick(e, binding.root); true }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        ItemReplyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ReplyEntry>() {
            // Identity is the id alone, so an edited entry with the same id animates as a change
            // rather than a remove and insert.
            override fun areItemsTheSame(a: ReplyEntry, b: ReplyEntry) = a.id == b.id
            // This compares every field that bind displays, so a change to any visible field
            // triggers a rebind.
            override fun areContentsTheSame(a: ReplyEntry, b: ReplyEntry) =
                a.answer == b.answer && a.question == b.question &&
                a.category == b.category && a.hitCount == b.hitCount &&
                a.pinned == b.pinned && a.variants == b.variants
        }
    }
}
