/*
 * Builds a MomentPack from the "episodes" array and the "counts" object.
 */
package com.evlalia.taqucompanion.data

import org.json.JSONObject

/** 將回應 Json 轉成 Repo.MomentPack（episodes 名單 + counts 分類計數）。 */
internal object MomentsParser : (JSONObject) -> Repo.MomentPack {
    override fun invoke(j: JSONObject): Repo.MomentPack {
        val c = j.optJSONObject("counts")
        // Each key of "counts" maps to its int value, or 0 if it cannot be converted, so
        // {"a":2,"b":"x"} gives {a=2, b=0}.
        val counts = if (c == null) emptyMap<String, Int>() else
            c.keys().asSequence().associateWith { c.optInt(it, 0) }
        return Repo.MomentPack(Moment.list(j.optJSONArray("episodes")), counts)
    }
}
