/*
 * Turns the response's "messages" array into messages; an absent key hands Msg.list null.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 親人訊息的 Json→資料層轉成（該親人的訊息列表）。 */
internal object FriendMessagesParser : (JSONObject) -> List<Msg> {
    override fun invoke(j: JSONObject): List<Msg> = Msg.list(j.optJSONArray("messages"))
}
