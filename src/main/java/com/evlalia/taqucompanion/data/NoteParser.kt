/*
 * Extracts the note text and the person type from the "note" object.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 備註的 Json→資料層轉成（{note:{...}} → (note, personType)）。 */
internal object NoteParser : (JSONObject) -> Pair<String, String> {
    override fun invoke(j: JSONObject): Pair<String, String> {
        val n = j.optJSONObject("note") ?: JSONObject()
        // A missing object or field yields an empty string in that slot of the Pair.
        return n.optString("note", "") to n.optString("person_type", "")
    }
}
