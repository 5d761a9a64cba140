/*
 * Holds the two friend tag keys, lists them in ALL, and turns a key into its localized display
 * name through the given Context.
 */
package com.evlalia.taqucompanion.data

import android.content.Context
import com.evlalia.taqucompanion.R

/**
 * 好友标签清单。
 * [label] 把内部 key 译成本地化展示名（R.string.tag_*），未知 key 原样返回。
 */
object FriendTags {
    const val VIDEO = "video"
    const val VIP365 = "vip365"

    val ALL = listOf(VIDEO, VIP365)

    fun label(ctx: Context, key: String): String = when (key) {
        VIDEO -> ctx.getString(R.string.tag_video)
        VIP365 -> ctx.getString(R.string.tag_vip365)
        else -> key
    }
}
