/*
 * Models a quick-reply text item and converts JSON into it, with list calling from once per array
 * element, keeping array order.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

data class QuickItem(
    val id: Int,
    val uid: String,
    val text: String,
    val category: String,
    val pinned: Boolean,
    val sortOrder: Int,
    val useCount: Int,
) {
    companion object {
        fun from(o: JSONObject) = QuickItem(
            id = o.int("id"),
            uid = o.str("uid"),
            text = o.str("text"),
            category = o.str("category").ifBlank { "通用" },
            pinned = o.int("pinned") == 1,
            sortOrder = o.int("sort_order"),
            useCount = o.int("use_count"),
        )

        fun list(arr: JSONArray?): List<QuickItem> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
