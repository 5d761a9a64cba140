/*
 * Holds a friend's profile as plain strings and builds one from a JSON object whose snake_case
 * keys map onto the fields, such as friend_id to friendId and online_status to onlineStatus.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

data class Profile(
    val friendId: String,
    val nickname: String = "",
    val age: String = "",
    val city: String = "",
    val occupation: String = "",
    val signature: String = "",
    val interests: String = "",
    val tags: String = "",
    val distance: String = "",
    val onlineStatus: String = "",
    val height: String = "",
    val weight: String = "",
    val bio: String = "",
    val updatedAt: String = "",
) {
    companion object {
        /**
         * A null object yields a profile with an empty friendId and every other field at its
         * empty-string default, so callers always get a Profile rather than null.
         */
        fun from(o: JSONObject?): Profile {
            if (o == null) return Profile(friendId = "")
            return Profile(
                friendId = o.str("friend_id"),
                nickname = o.str("nickname"),
                age = o.str("age"),
                city = o.str("city"),
                occupation = o.str("occupation"),
                signature = o.str("signature"),
                interests = o.str("interests"),
                tags = o.str("tags"),
                distance = o.str("distance"),
                onlineStatus = o.str("online_status"),
                height = o.str("height"),
                weight = o.str("weight"),
                bio = o.str("bio"),
                updatedAt = o.str("updated_at"),
            )
        }
    }
}
