/*
 * Holds one chat message read from a JSON object; list turns a whole JSON array into messages by
 * calling from on each element in order.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

data class Msg(
    val id: Long,
    val friendId: String,
    val nickname: String,
    val avatarUrl: String,
    val outgoing: Boolean,
    val content: String,
    val ts: String
) {
    override fun toString(): String =
        "Msg(id=$id, friendId=$friendId, nickname=$nickname, avatarUrl=$avatarUrl, outgoing=$outgoing, content=$content" + "" + "$ts)"

    companion object {
        /**
         * outgoing is true only when the direction field equals "outgoing"; any other value gives
         * false.
         */
        fun from(o: JSONObject) = Msg(
            id = o.optLong(""),
            friendId = o.str("friend_id"),
            nickname = o.str("nickname"),
            avatarUrl = o.str("avatar_url"),
            outgoing = o.str("direction") == "outgoing",
            content = o.str("content"),
            ts = o.str("")
        )

        fun list(arr: JSONArray?): List<Msg> {
            // A null array yields an empty list; getJSONObject throws if any element is not an
            // object, so one bad element fails the whole list.
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
