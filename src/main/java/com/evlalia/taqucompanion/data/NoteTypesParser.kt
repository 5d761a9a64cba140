/*
 * Reads the "types" array as a list of strings, dropping blank entries.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject
import org.json.JSONArray

/** 備註類型的 Json→資料層轉成（types 字串陣列，略過空白項）。 */
internal object NoteTypesParser : (JSONObject) -> List<String> {
    override fun invoke(j: JSONObject): List<String> {
        val arr = j.optJSONArray("types") ?: JSONArray()
        // For example, ["a", " ", "b"] yields [a, b], and an absent array yields an empty list.
        return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
    }
}
