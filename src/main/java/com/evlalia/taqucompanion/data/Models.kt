/*
 * Shared JSON readers that turn missing or null fields into empty or zero defaults, plus a parser
 * for arrays of category counts.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

// ==== 共用的小工具（各 model 文件复用）====
internal fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key, "")
internal fun JSONObject.int(key: String) = optInt(key, 0)
internal fun JSONObject.dbl(key: String) = optDouble(key, 0.0)
/**
 * Blank entries are skipped, so the result can be shorter than the JSON array; a missing or
 * non-array key gives an empty list.
 */
internal fun JSONObject.strList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    val out = ArrayList<String>(arr.length())
    for (j in 0 until arr.length()) {
        val s = arr.optString(j, ""); if (s.isNotBlank()) out.add(s)
    }
    return out
}

fun catCounts(arr: JSONArray?): List<CatCount> {
    if (arr == null) return emptyList()
    // Entries that are not JSON objects are dropped instead of failing the whole list.
    return (0 until arr.length()).mapNotNull { k ->
        val o = arr.optJSONObject(k) ?: return@mapNotNull null
        // The label falls back from category to t to 未分类, so {"t":"x","n":3} gives CatCount("x",
        // 3); a missing n counts as 0.
        CatCount(o.optString("category", "").ifBlank { o.optString("t", "").ifBlank { "未分类" } }, o.int("n"))
    }
}
