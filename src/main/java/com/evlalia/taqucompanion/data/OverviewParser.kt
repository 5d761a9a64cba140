/*
 * Passes the overview response through unchanged, so callers read its fields directly.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 總覽的 Json 原樣回傳。 */
internal object OverviewParser : (JSONObject) -> JSONObject {
    override fun invoke(j: JSONObject): JSONObject = j
}
