/*
 * Models one friend record read from org.json objects and derives display text from it. A
 * JSONArray of friend objects goes through list, which maps each element through from. from reads
 * each field by its snake_case key and applies fallbacks. subtitle and tagList are computed on
 * every access rather than stored. parseTags accepts either a JSON array string or a
 * comma-separated string.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only friendId through profileCompleted lack defaults; the other fields default to empty, zero or
 * false, so a constructor call may leave them out.
 */
data class Friend(
    val friendId: String,
    val nickname: String,
    val avatarUrl: String,
    val lastActive: String,
    val relationshipScore: Double,
    val rapportStage: String,
    val profileCompleted: Int,
    val age: String = "",
    val city: String = "",
    val occupation: String = "",
    val tags: String = "",
    val distance: String = "",
    val onlineStatus: String = "",
    val height: String = "",
    val weight: String = "",
    val note: String = "",
    val personType: String = "",
    val totalTurns: Int = 0,
    val msgCnt: Int = 0,
    val lastMsg: String = "",
    val lastDir: String = "",
    val lastMsgAt: String = "",
    val pinned: Boolean = false,
    val userTags: List<String> = emptyList(),
    val wealth: Long = 0,
) {
    /** 副标题：城市·年龄·职业·距离 */
    val subtitle: String
        get() = listOfNotNull(
            city.takeIf { it.isNotBlank() },
            age.takeIf { it.isNotBlank() }?.let { "${it}岁" },
            occupation.takeIf { it.isNotBlank() },
            distance.takeIf { it.isNotBlank() },
        ).joinToString(" · ")

    /**
     * The tags string is parsed again on every read, and userTags is a separate list that is not
     * merged in here.
     */
    val tagList: List<String> get() = parseTags(tags)

    companion object {
        /**
         * 解析标签字段：
         *  - 以 "[" 开头 → 按 JSON 数组反序列化，失败时返回空列表
         *  - 其他 → 按半角/全角逗号拆分
         */
        fun parseTags(raw: String): List<String> {
            // Returning early keeps a blank or whitespace-only input from being split into pieces.
            if (raw.isBlank()) return emptyList()
            val trimmed = raw.trim()
            if (trimmed.startsWith("[")) {
                // For example, ["a",""] gives [a] because blank elements are dropped. A parse
                // error gives an empty list and does not fall back to comma splitting.
                return try {
                    val arr = JSONArray(trimmed)
                    (0 until arr.length()).mapNotNull { arr.optString(it, "").takeIf { s -> s.isNotBlank() } }
                } catch (_: Exception) { emptyList() }
            }
            // For example, "a, b，,c" splits on both comma forms, then trimming and dropping empty
            // pieces leaves [a, b, c].
            return trimmed.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }
        }

        // A blank nickname falls back to the friend id, and a blank rapport_stage becomes initial.
        // pinned is true for any nonzero value, and a missing wealth key gives 0.
        fun from(o: JSONObject) = Friend(
            friendId = o.str("friend_id"),
            nickname = o.str("nickname").ifBlank { o.str("friend_id") },
            avatarUrl = o.str("avatar_url"),
            lastActive = o.str("last_active"),
            relationshipScore = o.dbl("relationship_score"),
            rapportStage = o.str("rapport_stage").ifBlank { "initial" },
            profileCompleted = o.int("profile_completed"),
            age = o.str("age"),
            city = o.str("city"),
            occupation = o.str("occupation"),
            tags = o.str("tags"),
            distance = o.str("distance"),
            onlineStatus = o.str("online_status"),
            height = o.str("height"),
            weight = o.str("weight"),
            note = o.str("note"),
            personType = o.str("person_type"),
            totalTurns = o.int("total_turns"),
            msgCnt = o.int("msg_cnt"),
            lastMsg = o.str("last_msg"),
            lastDir = o.str("last_dir"),
            lastMsgAt = o.str("last_msg_at"),
            pinned = o.int("pinned") != 0,
            userTags = o.strList("user_tags"),
            wealth = o.optLong("wealth", 0),
        )
        // A null array gives an empty list, and getJSONObject throws if any element is not an
        // object.
        fun list(arr: JSONArray?): List<Friend> =
            if (arr == null) emptyList() else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
