/*
 * Maps the "categories" array to category counts through catCounts, just as QuickCategoriesParser
 * does.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 回覆分類的 Json→資料層轉成。 */
internal object ReplyCategoriesParser : (JSONObject) -> List<CatCount> {
    override fun invoke(j: JSONObject): List<CatCount> = catCounts(j.optJSONArray("categories"))
}
