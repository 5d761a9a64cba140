/*
 * Reads recommended replies from the "candidates" array, using the same ReplyEntry mapping as
 * RepliesParser.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 推薦回覆的 Json→資料層轉成。 */
internal object ReplyRecommendParser : (JSONObject) -> List<ReplyEntry> {
    override fun invoke(j: JSONObject): List<ReplyEntry> =
        ReplyEntry.list(j.optJSONArray("candidates"))
}
