/*
 * Turns the "categories" array into category counts through the shared catCounts helper.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 快捷分類的 Json→資料層轉成。 */
internal object QuickCategoriesParser : (JSONObject) -> List<CatCount> {
    override fun invoke(j: JSONObject): List<CatCount> = catCounts(j.optJSONArray("categories"))
}
