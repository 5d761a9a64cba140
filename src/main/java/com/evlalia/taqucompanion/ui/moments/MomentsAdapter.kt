/*
 * Renders a list of Moment records as cards in a RecyclerView, each with an emoji, a title, an
 * optional date, up to four hashtag chips, a horizontal row of numbered thumbnails and an optional
 * caption. ListAdapter diffs each new list against the old one with DIFF, and onBindViewHolder
 * passes every item to VH.bind, which fills the views and wires the copy, save and image
 * callbacks. Thumbnail cells are built in code and kept in the holder between binds, so rebinding
 * only adds or removes cells until the row matches the image count.
 */
package com.evlalia.taqucompanion.ui.moments

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.Moment
import com.evlalia.taqucompanion.databinding.ItemMomentBinding
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.PhotoLoader

/**
 * 「照片时刻」卡片：
 *  1. 多张缩略图左→右排列（横向）；每张左上角覆盖「1/2/3」序号，点开看大图
 *  2. 标题 + emoji + 发生日期，「复制文案 / 保存至相册」按钮
 *  3. 下方完整文案（可复制到粘贴板）
 */
class MomentsAdapter(
    private val onImageClick: (Moment, Int) -> Unit,  // (moment, index)
    private val onCopy: (Moment, View) -> Unit,
    private val onSaveAll: (Moment) -> Unit,
) : ListAdapter<Moment, MomentsAdapter.VH>(DIFF) {

    companion object {
        // 横向缩略图目标宽度（dp）；高度按 3:4 比例推出，配合 CROP 裁切填充
        private const val THUMB_W_DP = 116f

        /**
         * Moments with the same episode count as the same card, so an edited moment is rebound in
         * place rather than removed and reinserted; contents are compared with Moment's own
         * equality.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Moment>() {
            override fun areItemsTheSame(a: Moment, b: Moment) = a.episode == b.episode
            override fun areContentsTheSame(a: Moment, b: Moment) = a == b
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemMomentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))

    inner class VH(private val binding: ItemMomentBinding) : RecyclerView.ViewHolder(binding.root) {

        private val ctx get() = binding.root.context
        // 缩略图真实像素尺寸（dp→px）；在 init 里就能用到 ctx
        private val thumbW = Ui.dp(ctx, THUMB_W_DP).coerceAtLeast(1)
        private val thumbH = (thumbW * 4f / 3f).toInt().coerceAtLeast(1)

        fun bind(m: Moment) {
            binding.emoji.text = m.emoji
            binding.title.text = m.displayTitle

            val date = m.date.trim()
            binding.date.text = date
            // A date that is empty after trimming hides the view, so the header closes the gap.
            binding.date.visibility = if (date.isEmpty()) View.GONE else View.VISIBLE

            // 标签 chip（可能为空）
            renderTags(m)

            // 横向多图行
            renderImages(m)

            // 完整文案
            val caption = m.copyText.trim()
            binding.caption.text = caption
            binding.caption.visibility = if (caption.isEmpty()) View.GONE else View.VISIBLE

            // 「保存全部」只在有图时可用，按钮整体变灰做视觉区分
            val hasImage = m.images.isNotEmpty()
            binding.btnSave.isEnabled = hasImage
            binding.btnSave.alpha = if (hasImage) 1f else 0.45f

            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures this bind's moment and hasImage.
            binding.btnCopy.setOnClickListener { onCopy(m, binding.btnCopy) }
            // The hasImage check repeats the isEnabled guard inside the click handler itself.
            binding.btnSave.setOnClickListener { if (hasImage) onSaveAll(m) }
        }

        private fun renderTags(m: Moment) {
            // Chips from the moment this holder showed before must be cleared before the new ones
            // are added.
            binding.tagBar.removeAllViews()
            // Blank tags are dropped before the cap of four, so ["a", " ", "b"] gives two chips.
            val tags = m.tags.filter { it.isNotBlank() }.take(4)
            if (tags.isEmpty()) {
                binding.tagBar.visibility = View.GONE
                return
            }
            binding.tagBar.visibility = View.VISIBLE
            tags.forEachIndexed { i, t ->
                val chip = Ui.miniTag(ctx, if (t.startsWith("#")) t else "#$t")
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                if (i > 0) lp.leftMargin = Ui.dp(ctx, 6f)
                chip.layoutParams = lp
                binding.tagBar.addView(chip)
            }
        }

        private fun renderImages(m: Moment) {
            val need = m.images.size
            // 多删少补，复用子视图
            while (binding.imgRow.childCount > need) {
                binding.imgRow.removeViewAt(binding.imgRow.childCount - 1)
            }
            while (binding.imgRow.childCount < need) {
                binding.imgRow.addView(newThumb())
            }
            for (i in 0 until need) {
                val cell = binding.imgRow.getChildAt(i) as FrameLayout
                (cell.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                    lp.leftMargin = if (i > 0) Ui.dp(ctx, 8f) else 0
                    cell.layoutParams = lp
                }

                // These casts depend on newThumb adding the image first and the badge second.
                val img = cell.getChildAt(0) as ImageView
                val badge = cell.getChildAt(1) as TextView
                val im = m.images[i]
                // The image URL is resolved through ApiClient.absolute with App.prefs and loaded
                // at thumbW as the target width.
                PhotoLoader.load(img, ApiClient.absolute(App.prefs, im.url), thumbW)
                badge.text = (i + 1).toString()
                // The badge shows i + 1, but the callback receives the zero-based i.
                cell.setOnClickListener { onImageClick(m, i) }
            }
        }

        private fun newThumb(): FrameLayout {
            val cell = FrameLayout(ctx).apply {
                // Fixed pixel size, so every thumbnail has the same 3:4 frame.
                layoutParams = LinearLayout.LayoutParams(thumbW, thumbH)
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_photo_round)
                // Clips the cropped image to the outline of the rounded background.
                clipToOutline = true
                isClickable = true
                isFocusable = true
            }
            val img = ImageView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            cell.addView(img)
            val badge = TextView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    setMargins(Ui.dp(ctx, 5f), Ui.dp(ctx, 5f), 0, 0)
                }
                setTextColor(Color.WHITE)
                textSize = 10.5f
                setPadding(Ui.dp(ctx, 5f), Ui.dp(ctx, 1f), Ui.dp(ctx, 5f), Ui.dp(ctx, 1f))
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_thumb_badge)
            }
            // The badge is added after the image, so it draws on top of it in the top-start
            // corner.
            cell.addView(badge)
            return cell
        }
    }
}
