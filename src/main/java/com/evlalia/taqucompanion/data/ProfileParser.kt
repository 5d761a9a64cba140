/*
 * Builds a Profile from the "profile" object, which is null when the key is absent.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 個人資料的 Json→資料層轉成。 */
internal object ProfileParser : (JSONObject) -> Profile {
    override fun invoke(j: JSONObject): Profile = Profile.from(j.optJSONObject("profile"))
}
