/*
 * Wraps a read: it fetches, caches the raw JSON, stamps the sync time and returns the parsed
 * result as a Pack, and other failures go to offlineFallback with the cache key.
 */
package com.evlalia.taqucompanion.data

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * 讀操作共用骨架：先上網、寫快取、標同步時間，失敗降級顯示快取；401 與取消照拋。
 */
internal suspend fun Repo.guard(
    block: suspend () -> JSONObject,
    cacheKey: String?,
    parse: (JSONObject) -> Any,
    fallback: Any,
): Any = try {
    val j = block()
    // A null cacheKey skips caching.
    cacheKey?.let { cache.put(it, j.toString()) }
    prefs.lastSyncAt = System.currentTimeMillis()
    // A parse error is caught too, after the cache has already been written.
    Repo.Pack(parse(j))
} catch (e: Exception) {
    if (e is ApiException && e.status == 401) throw e      // 401 不降級到快取
    if (e is CancellationException) throw e               // 取消不是失敗
    offlineFallback(cacheKey, fallback, parse, e.message ?: "请求失败")
}
