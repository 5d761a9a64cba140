/*
 * Turns the "friends" array into friends; an absent key passes null to Friend.list.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 親人列表的 Json→資料層轉成。 */
internal object FriendsParser : (JSONObject) -> List<Friend> {
    override fun invoke(j: JSONObject): List<Friend> = Friend.list(j.optJSONArray("friends"))
}
