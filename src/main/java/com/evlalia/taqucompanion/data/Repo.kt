/*
 * Wraps every server call the pages make in a Pack, so a caller gets data plus an optional error
 * instead of an exception. Reads hand a cache key, a default, a parser and the network call to
 * read, which moves to the IO dispatcher and lets guard choose between fresh and stored data.
 * offlineFallback re-parses a stored response when one exists. Writes hand a default and a block
 * to write, which turns any thrown exception into that default with a message. Login state lives
 * in prefs: login stores or clears the password that autoLogin falls back to.
 */
package com.evlalia.taqucompanion.data

import android.content.Context
import com.evlalia.taqucompanion.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据仓库：各页面经由它读写服务器，全部在 IO 线程执行。
 * 读操作走 [guard]（成功写快取，失败降级到快取）；写操作失败时把错误放进 [Pack.error]，不抛出。
 */
class Repo(context: Context, val prefs: Prefs) {

    val cache = Cache(context)

    /** App 先建 Repo 再建 ApiClient，所以用到时才取。 */
    private val api: ApiClient get() = App.api

    /** 一次请求的结果：[data] 总有值；失败时 [error] 带原因，取自快取时 [fromCache] 为 true。 */
    data class Pack<T>(val data: T, val error: String? = null, val fromCache: Boolean = false) {
        /**
         * Depends only on error, so a pack served from the cache is not ok even though its data is
         * usable, because offlineFallback always passes a message.
         */
        val ok: Boolean get() = error == null
    }

    /** 瞬间列表与各 kind 的条数。 */
    data class MomentPack(val items: List<Moment>, val counts: Map<String, Int>)

    /** 网络失败时：快取里有上次的响应就重新解析并标记 fromCache，否则给 [fallback]；两种都带错误信息。 */
    internal fun offlineFallback(
        cacheKey: String?, fallback: Any, parse: (JSONObject) -> Any, message: String,
    ): Pack<Any> {
        /**
         * A null key skips the lookup, so the result is the fallback with the message.
         */
        val cached = cacheKey?.let { cache.get(it) }
        if (cached != null) {
            try {
                return Pack(parse(JSONObject(cached)), message, fromCache = true)
            } catch (_: Exception) {
                // 快取损坏时同样回退到 fallback
            }
        }
        return Pack(fallback, message)
    }

    /**
     * The result of guard is cast back to Pack<T> without a check; the parse and fallback handed
     * to it are both typed T.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : Any> read(
        cacheKey: String, fallback: T, parse: (JSONObject) -> T, block: () -> JSONObject,
    ): Pack<T> = withContext(Dispatchers.IO) { guard({ block() }, cacheKey, parse, fallback) as Pack<T> }

    /**
     * Any Exception from block yields the caller's fallback with a message. For example, a failed
     * saveWealth(fid, 500) returns data 500 with an error.
     */
    private suspend fun <T> write(fallback: T, block: () -> T): Pack<T> = withContext(Dispatchers.IO) {
        try {
            Pack(block())
        } catch (e: Exception) {
            // A null message would leave error null and make ok true, so a fixed text is used in
            // its place.
            Pack(fallback, e.message ?: "请求失败")
        }
    }

    // ---------- 登录 ----------
    /** 口令登录；按“记住登录”保存或清掉口令，供之后静默重登。 */
    suspend fun login(pwd: String, device: String): Pack<Boolean> = write(false) {
        api.login(pwd, device)
        // Runs only after api.login has returned. With rememberMe off the stored password becomes
        // empty, which makes autoLogin skip its password step.
        prefs.savedPassword = if (prefs.rememberMe) pwd else ""
        true
    }

    /** 静默登录，顺序与 ApiClient 的续期相同：先应用密钥，再已存口令。不抛出。 */
    suspend fun autoLogin(): Boolean = withContext(Dispatchers.IO) {
        val dev = prefs.deviceName.ifBlank { "Android 设备" }
        try {
            api.loginWithAppKey(dev)
            // Leaves the whole lambda with true, so the stored password is not tried when the app
            // key works.
            return@withContext true
        } catch (_: Exception) {
            // 回退到已存口令
        }
        val pwd = prefs.savedPassword
        // With a blank password, && short-circuits to false and no request is sent.
        pwd.isNotBlank() && try {
            api.login(pwd, dev)
            true
        } catch (_: Exception) {
            false
        }
    }

    // ---------- 读 ----------
    suspend fun friends(q: String, sort: String, offset: Int, tag: String, limit: Int = 200) =
        read("friends_${sort}_${tag}_${offset}_${limit}_${q.hashCode()}", emptyList(), FriendsParser) {
            // The key above encodes every argument, with the query hashed. Sort "recent", tag "",
            // offset 0 and the default limit give friends_recent__0_200_ followed by the hash.
            // Here limit is passed before offset.
            api.friends(q, sort, limit, offset, tag)
        }

    /**
     * The fallback is built from an empty JSONObject, so a failed first load still yields a
     * Friend, an empty object and an empty list.
     */
    suspend fun friendDetail(fid: String) =
        read("friend_$fid", Triple(Friend.from(JSONObject()), JSONObject(), emptyList()), FriendDetailParser) {
            api.friendDetail(fid)
        }

    suspend fun friendMessages(fid: String) =
        read("messages_$fid", emptyList(), FriendMessagesParser) { api.friendMessages(fid) }

    suspend fun profile(fid: String) = read("profile_$fid", Profile(friendId = fid), ProfileParser) { api.profile(fid) }

    suspend fun noteTypes() = read("note_types", emptyList(), NoteTypesParser) { api.noteTypes() }

    suspend fun overview() = read("overview", JSONObject(), OverviewParser) { api.overview() }

    suspend fun quicks(category: String, q: String) =
        read("quick_${category.hashCode()}_${q.hashCode()}", emptyList(), QuicksParser) { api.quickList(category, q) }

    suspend fun quickCategories() = read("quick_categories", emptyList(), QuickCategoriesParser) { api.quickCategories() }

    suspend fun replies(category: String, q: String) =
        read("reply_${category.hashCode()}_${q.hashCode()}", emptyList(), RepliesParser) { api.replyList(category, q) }

    suspend fun replyCategories() = read("reply_categories", emptyList(), ReplyCategoriesParser) { api.replyCategories() }

    suspend fun moments(limit: Int = 60, kind: String = "") =
        read("moments_${kind}_$limit", MomentPack(emptyList(), emptyMap()), MomentsParser) { api.moments(limit, kind) }

    // ---------- 好友写操作 ----------
    /** 返回 (friend_id, action)；已存在时 action 为 "exists"。 */
    suspend fun addFriend(nickname: String) = write("" to "") {
        val j = api.addFriend(nickname)
        j.str("friend_id") to j.str("action")
    }

    suspend fun saveNote(fid: String, note: String, personType: String) =
        write("" to "") { NoteParser(api.saveNote(fid, note, personType)) }

    suspend fun saveProfile(fid: String, fields: Map<String, String>) =
        write(Profile(friendId = fid)) { ProfileParser(api.saveProfile(fid, fields)) }

    /**
     * The server's wealth is used when present. Otherwise, or when the call fails, data is the
     * value sent, so only ok marks a failure.
     */
    suspend fun saveWealth(fid: String, wealth: Long) =
        write(wealth) { api.saveWealth(fid, wealth).optLong("wealth", wealth) }

    /**
     * The trailing Unit makes the block's type match the Unit fallback, whatever the api call
     * returns.
     */
    suspend fun saveFriendTags(fid: String, tags: List<String>) = write(Unit) { api.saveFriendTags(fid, tags); Unit }

    /** 返回服务器上的置顶结果。 */
    suspend fun pinFriend(fid: String, pinned: Boolean) =
        write(pinned) { api.pinFriend(fid, pinned).optBoolean("pinned", pinned) }

    suspend fun saveFriendOrder(ids: List<String>) = write(Unit) { api.saveFriendOrder(ids); Unit }

    /** 返回服务器给的新头像地址。 */
    suspend fun uploadAvatar(fid: String, bytes: ByteArray, fileName: String, mime: String) =
        write<String?>(null) { api.uploadAvatar(fid, bytes, fileName, mime).str("avatar_url") }

    suspend fun resetAvatar(fid: String) = write<String?>(null) { api.resetAvatar(fid).str("avatar_url") }

    // ---------- 快捷消息 ----------
    suspend fun quickCreate(text: String, category: String) = write(Unit) { api.quickCreate(text, category); Unit }

    /**
     * fields go out as given; unlike replyUpdate, list values are not turned into JSON arrays
     * here.
     */
    suspend fun quickUpdate(id: Int, fields: Map<String, Any?>) = write(Unit) { api.quickUpdate(id, fields); Unit }

    suspend fun quickDelete(id: Int) = write(Unit) { api.quickDelete(id); Unit }

    suspend fun quickHit(id: Int) = write(Unit) { api.quickHit(id); Unit }

    // ---------- 话术库 ----------
    suspend fun replyCreate(question: String, answer: String, category: String, variants: List<String>) =
        write(Unit) { api.replyCreate(question, answer, category, variants); Unit }

    /** 列表值转成 JSON 数组再发（JSONObject.put 会把 List 存成它的 toString）。 */
    suspend fun replyUpdate(id: Int, fields: Map<String, Any?>) = write(Unit) {
        // For example, a variants entry of listOf("a", "b") is sent as the array ["a","b"]; other
        // values pass through unchanged.
        api.replyUpdate(id, fields.mapValues { (_, v) -> if (v is List<*>) JSONArray(v) else v }); Unit
    }

    suspend fun replyDelete(id: Int) = write(Unit) { api.replyDelete(id); Unit }

    /** 记一次使用；返回服务器挑的变体文本，没有或失败时为 null。 */
    suspend fun replyHit(id: Int): String? = write<String?>(null) {
        // A blank variant becomes null, and .data below drops the error, so the caller sees the
        // same null for a failure and for no variant.
        api.replyHit(id).str("variant").takeIf { it.isNotBlank() }
    }.data

    // ---------- 快取 ----------
    fun cacheSize(): Long = cache.sizeBytes()

    fun clearCache() = cache.clear()
}
