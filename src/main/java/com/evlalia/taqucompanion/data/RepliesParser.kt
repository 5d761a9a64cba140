/*
 * Turns the "entries" array into reply entries, passing null when the key is absent.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 回覆列表的 Json→資料層轉成。 */
internal object RepliesParser : (JSONObject) -> List<ReplyEntry> {
    override fun invoke(j: JSONObject): List<ReplyEntry> = ReplyEntry.list(j.optJSONArray("entries"))
}
