/*
 * Parses a moment from JSON with blank-tolerant defaults, and offers text getters that each pick
 * the first non-blank of three fields in a different order.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONArray
import org.json.JSONObject

/** 一条瞬间。[kind] 为 "dh" | "life"，对应 [MomentKind]。 */
data class Moment(
    val episode: String, val date: String, val title: String, val body: String,
    val emoji: String, val tags: List<String>, val caption: String, val captionPlain: String,
    val source: String, val kind: String = MomentKind.DH, val images: List<MomentImage>
) { val displayTitle get() = title.ifBlank { episode }
    /**
     * Prefers caption, so an empty caption with captionPlain "a" yields "a".
     */
    val copyText get() = caption.ifBlank { captionPlain.ifBlank { body } }
    /**
     * Prefers the plain forms and uses caption only when both captionPlain and body are blank.
     */
    val plainText get() = captionPlain.ifBlank { body.ifBlank { caption } }
    companion object {
        /**
         * A blank emoji becomes 📷 and a blank kind becomes MomentKind.DH; other strings default to
         * empty.
         */
        fun from(o: JSONObject) = Moment(
            o.str("episode"), o.str("date"), o.str("title"), o.str("body"),
            o.str("emoji").ifBlank { "📷" }, o.strList("tags"),
            o.str("caption"), o.str("caption_plain"), o.str("source"), o.str("kind").ifBlank { MomentKind.DH },
            MomentImage.list(o.optJSONArray("images"))
        )
        /**
         * Unlike MomentImage.list, a non-object entry throws through getJSONObject.
         */
        fun list(arr: JSONArray?): List<Moment> =
            if (arr == null) emptyList() else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
