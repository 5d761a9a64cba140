/*
 * Turns the "items" array into quick items; an absent key passes null to QuickItem.list.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 快捷項目的 Json→資料層轉成。 */
internal object QuicksParser : (JSONObject) -> List<QuickItem> {
    override fun invoke(j: JSONObject): List<QuickItem> =
        QuickItem.list(j.optJSONArray("items"))
}
