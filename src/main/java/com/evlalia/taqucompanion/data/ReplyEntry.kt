/*
 * Turns JSON records from the Q&A entries table into immutable ReplyEntry values, replacing blank
 * text fields with defaults. list walks a JSONArray and passes each element to from, so every
 * entry gets the same defaults.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一条回复条目（对应问答库 entries 表字段）
 * - question:    标准问题/问法
 * - answer:      答案正文
 * - aliases:     相似问题
 * - variants:    更多变体
 * - category:    分类
 * - status:      状态标签（为空时视为 active）
 * - hitCount:    命中次数
 * - quality:     质量分
 * - pinned:      是否置顶（1/0）
 */
data class ReplyEntry(
    val id: Int,
    val uid: String,
    val question: String,
    val answer: String,
    val aliases: List<String>,
    val variants: List<String>,
    val category: String,
    val status: String,
    val hitCount: Int,
    val quality: Int,
    val pinned: Boolean,
) {
    companion object {
        fun from(o: JSONObject): ReplyEntry {
            val id = o.int("id")
            val uid = o.str("uid")

            // The question is never blank after this: a blank std_question becomes a placeholder
            // label.
            val q = o.str("std_question").ifBlank { "（未指定问题）" }
            val a = o.str("answer")

            val aliases = o.strList("aliases")
            val variants = o.strList("variants")

            // A blank category falls back to the "未分类" bucket.
            val category = o.str("category").ifBlank { "未分类" }

            // status：空就当 active
            val status = o.str("status").ifBlank { "active" }

            val hitCount = o.int("hit_count")
            val quality = o.int("quality")
            // Only exactly 1 counts as pinned, so 0, 2 or -1 all give false.
            val pinned = o.int("pinned") == 1

            return ReplyEntry(
                id = id,
                uid = uid,
                question = q,
                answer = a,
                aliases = aliases,
                variants = variants,
                category = category,
                status = status,
                hitCount = hitCount,
                quality = quality,
                pinned = pinned
            )
        }

        fun list(arr: JSONArray?): List<ReplyEntry> {
            // A null array gives an empty list instead of failing.
            if (arr == null) return emptyList()
            val out = ArrayList<ReplyEntry>(arr.length())
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // list.
                out.add(from(arr.getJSONObject(i)))
            }
            return out
        }
    }
}
