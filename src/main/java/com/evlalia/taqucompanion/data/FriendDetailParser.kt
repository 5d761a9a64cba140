/*
 * Splits a friend-detail response into the friend, its raw rapport object and its messages.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 親人詳情的 Json→資料層轉成（Triple(friend, rapport, msgs)）。 */
internal object FriendDetailParser : (JSONObject) -> Triple<Friend, JSONObject, List<Msg>> {
    override fun invoke(j: JSONObject): Triple<Friend, JSONObject, List<Msg>> {
        // A missing "friend" or "rapport" object is replaced by an empty JSONObject instead of
        // null.
        val f = Friend.from(j.optJSONObject("friend") ?: JSONObject())
        val rap = j.optJSONObject("rapport") ?: JSONObject()
        return Triple(f, rap, Msg.list(j.optJSONArray("messages")))
    }
}
