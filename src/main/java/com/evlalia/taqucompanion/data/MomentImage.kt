/*
 * Reads image entries from JSON into MomentImage, giving zero or empty defaults for any missing
 * field.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

/** 一条瞬间里的图。 */
data class MomentImage(val idx: Int, val file: String, val label: String, val url: String, val bytes: Long) {
    companion object {
        fun from(o: JSONObject) = MomentImage(o.int("idx"), o.str("file"), o.str("label"), o.str("url"), o.optLong("bytes", 0))
        /**
         * Entries that are not JSON objects are dropped rather than failing the list.
         */
        fun list(arr: JSONArray?): List<MomentImage> =
            if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::from) }
    }
}
