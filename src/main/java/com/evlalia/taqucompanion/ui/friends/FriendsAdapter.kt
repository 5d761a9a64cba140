/*
 * Renders the friend list as a RecyclerView ListAdapter: each submitted list is diffed with DIFF,
 * and each visible row is filled by VH.bind from one Friend. Row taps, long presses and taps on
 * the wealth figure go back through the three constructor callbacks, so the adapter changes no
 * data itself. The mutable orderMode flag is read when a long press happens, so the host can
 * switch modes without rebinding rows.
 */
package com.evlalia.taqucompanion.ui.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.Friend
import com.evlalia.taqucompanion.data.FriendTags
import com.evlalia.taqucompanion.databinding.ItemFriendBinding
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.AvatarLoader

/**
 * 好友列表。
 *
 * 每行：头像[＋置顶标] · 昵称 + 身份胶囊 · 富婆值 ｜ 副标题 · 标签×3 ｜
 *       自定义标签 ｜ 最后消息一行 · 「备注：xxx」一行 ｜ 时间。
 */
class FriendsAdapter(
    private val onClick: (Friend) -> Unit,
    private val onLongClick: (Friend, View) -> Unit,
    private val onWealthClick: (Friend) -> Unit
) : ListAdapter<Friend, FriendsAdapter.VH>(DIFF) {

    /** 排序模式下置 true —— 此时不响应长按菜单。 */
    var orderMode: Boolean = false

    /**
     * Holders are recycled, so bind sets each view's text, visibility and listeners both ways on
     * every call; a branch that only showed a view would leave it visible for the next friend
     * bound here.
     */
    inner class VH(private val b: ItemFriendBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(f: Friend) {
            AvatarLoader.load(b.avatar, ApiClient.absolute(App.prefs, f.avatarUrl), f.nickname)
            b.name.text = f.nickname
            // 置顶标记与置顶卡片背景。
            b.icPin.visibility = if (f.pinned) View.VISIBLE else View.GONE
            b.root.setBackgroundResource(if (f.pinned) R.drawable.bg_card_pinned else R.drawable.bg_card)

            // 身份标签（personType）：空值不显示。
            b.pill.text = f.personType
            b.pill.visibility = if (f.personType.isBlank()) View.GONE else View.VISIBLE
            // 富婆值，点击可修改。
            b.score.text = b.score.context.getString(R.string.wealth_fmt, Ui.amount(f.wealth))
            b.score.visibility = View.VISIBLE
            b.score.setOnClickListener { onWealthClick(f) }
            // 最后消息时间，没有则用最后活跃时间。
            b.time.text = Ui.humanTime(f.lastMsgAt.ifBlank { f.lastActive })

            // 副标题 = 副标题文字 → 前 3 个标签（圆点分隔）。
            val parts = ArrayList<String>(2)
            // Example: subtitle "Shanghai" with tags a, b, c, d gives "Shanghai  ·  a · b · c";
            // with neither, the text is empty and the view is hidden below.
            if (f.subtitle.isNotBlank()) parts.add(f.subtitle)
            val tagStr = f.tagList.take(3)
            if (tagStr.isNotEmpty()) parts.add(tagStr.joinToString(" · "))
            b.subtitle.text = parts.joinToString("  ·  ")
            b.subtitle.visibility = if (b.subtitle.text.isBlank()) View.GONE else View.VISIBLE

            // 用户自定义标签（flagBar）。
            renderFlags(f)

            // 最后消息预览（自己发的加「我：」前缀，对方发的原样）。
            val msg = f.lastMsg.trim()
            if (msg.isBlank()) b.lastMsg.visibility = View.GONE
            else { b.lastMsg.visibility = View.VISIBLE; b.lastMsg.text = if (f.lastDir == "outgoing") "我：$msg" else msg }

            // The text is cleared as well as hidden, so a recycled row keeps no stale note.
            val note = f.note.trim()
            b.note.text = if (note.isBlank()) "" else "备注：$note"
            b.note.visibility = if (note.isNotBlank()) View.VISIBLE else View.GONE

            b.root.setOnClickListener { onClick(f) }
            // Returning false in order mode leaves the long press unconsumed and onLongClick is
            // never called; orderMode is checked at press time, not at bind time.
            b.root.setOnLongClickListener { if (orderMode) false else { onLongClick(f, b.root); true } }
        }

        /** 用户自定义标签 chips：紧凑的小号胶囊排成一行。 */
        private fun renderFlags(f: Friend) {
            // Chips are rebuilt on every bind, and clearing first keeps a recycled row from
            // stacking the previous friend's chips. Each userTags entry becomes one chip labelled
            // through FriendTags.label.
            b.flagBar.removeAllViews()
            if (f.userTags.isEmpty()) { b.flagBar.visibility = View.GONE; return }
            b.flagBar.visibility = View.VISIBLE
            val ctx = b.flagBar.context
            for (k in f.userTags) {
                val tv = TextView(ctx).apply {
                    text = FriendTags.label(ctx, k)
                    textSize = 10.5f
                    setTextColor(ContextCompat.getColor(ctx, R.color.brand_primary))
                    background = ContextCompat.getDrawable(ctx, R.drawable.bg_pill_soft)
                    setPadding(Ui.dp(ctx, 7f), Ui.dp(ctx, 2f), Ui.dp(ctx, 7f), Ui.dp(ctx, 3f))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { rightMargin = Ui.dp(ctx, 6f) }
                }
                b.flagBar.addView(tv)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemFriendBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Friend>() {
            // Identity is friendId alone, so a friend whose listed fields change keeps its row and
            // is rebound in place.
            override fun areItemsTheSame(a: Friend, b: Friend) = a.friendId == b.friendId
            // Only the fields compared here trigger a rebind; a Friend that differs in any other
            // property counts as unchanged and its row keeps the old display.
            override fun areContentsTheSame(a: Friend, b: Friend) =
                a.nickname == b.nickname && a.avatarUrl == b.avatarUrl && a.lastMsg == b.lastMsg &&
                a.lastMsgAt == b.lastMsgAt && a.lastDir == b.lastDir && a.note == b.note &&
                a.personType == b.personType && a.relationshipScore == b.relationshipScore &&
                a.tags == b.tags && a.city == b.city && a.age == b.age && a.occupation == b.occupation &&
                a.distance == b.distance && a.msgCnt == b.msgCnt && a.pinned == b.pinned &&
                a.userTags == b.userTags && a.wealth == b.wealth && a.lastActive == b.lastActive
        }
    }
}
