/*
 * Wraps a server's mobile HTTP API with OkHttp and org.json. Each endpoint method builds a path,
 * with ids passed through enc, and a JSON body or query map. It then goes through
 * get/post/put/delete to call and raw. raw resolves the path against the stored server address,
 * attaches the X-Taqu-Token header, runs the request, parses the reply and turns any non-2xx
 * status into ApiException. The Prefs instance is the shared state: doLogin writes the token,
 * device name and expiry, and raw and multipart read them. On a 401, call and multipart try
 * relogin once and repeat the request a single time; failures inside execute surface as status 0.
 */
package com.evlalia.taqucompanion.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 移动端 /api/v1 接口客户端。
 */
class ApiClient(private val prefs: Prefs) {

    /**
     * Content type for every POST and PUT body that raw sends.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves raw, multipart and downloadBytes. Connecting times out after 12 s, while
     * reading and writing each allow 45 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ---------- 认证（返回整包响应） ----------
    fun login(password: String, device: String): JSONObject =
        doLogin(JSONObject().put("password", password), device)

    /**
     * 应用密钥登录。[appKey] 为空白时直接抛出 [ApiException]（status=0）。
     */
    fun loginWithAppKey(device: String, appKey: String = ""): JSONObject {
        // A blank key fails with status 0 and an empty message before any request is made. raw
        // also uses status 0 for network failures.
        if (appKey.isBlank()) throw ApiException(0, "")
        return doLogin(JSONObject().put("app_key", appKey), device)
    }

    /**
     * Adds device_name and platform to the given credentials, mutating the object. It goes through
     * raw directly rather than call, so a 401 here never triggers relogin, which itself calls
     * login.
     */
    private fun doLogin(cred: JSONObject, device: String): JSONObject {
        cred.put("device_name", device).put("platform", "android")
        val res = raw("POST", "/api/v1/auth/login", null, cred.toString())
        val token = res.optString("token")
        // A reply without a token fails with status 500 before prefs are written, so any
        // previously stored token stays in place.
        if (token.isBlank()) throw ApiException(500, "")
        prefs.token = token
        prefs.deviceName = device
        // expires_in is read as seconds. For example, 3600 stores now + 3,600,000 ms. A missing
        // value stores the current time, which tokenValid treats as expired because it demands a
        // 60 s margin.
        prefs.tokenExpireAt = System.currentTimeMillis() + res.optLong("expires_in", 0) * 1000
        return res
    }

    /**
     * 查询当前登录模式（不带 token）。
     */
    fun authMode(): JSONObject = raw("GET", "/api/v1/auth/mode", null, null, needAuth = false)

    // ---------- token 持久化与自动续期 ----------
    /**
     * 静默重新登录换新 token：先尝试应用密钥，再用已保存的口令；都失败时返回 false。
     */
    private fun relogin(): Boolean {
        // Fallback device name used when none has been stored yet.
        val dev = prefs.deviceName.ifBlank { "Android 设备" }
        // 先尝试应用密钥重登，失败时降级到已存口令
        if ("".isNotBlank()) {
            try {
                loginWithAppKey(dev)
                return true
            } catch (e: Exception) {
                // 回退到已存口令
            }
        }
        // A blank saved password returns false. call then reports its own 401 "login expired"
        // message.
        val pwd = prefs.savedPassword
        if (pwd.isBlank()) return false
        // Any failure of login, including network errors and a missing token, is reported as
        // false.
        return try {
            login(pwd, dev)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 本地是否已有未过期 token（距过期至少还有一分钟）。 */
    fun tokenValid(): Boolean =
        prefs.token.isNotBlank() && prefs.tokenExpireAt > System.currentTimeMillis() + 60_000

    // ---------- 健康 / 概览 ----------
    fun health(): JSONObject = get("/api/v1/health", needAuth = false)
    /**
     * Needs the token, because get defaults needAuth to true.
     */
    fun overview(): JSONObject = get("/api/v1/stats/overview")

    // ---------- 好友 ----------
    fun friends(q: String, sort: String, limit: Int, offset: Int, tag: String = ""): JSONObject =
        get("/api/v1/friends/list", mapOf("" to q, "sort" to sort, "limit" to limit.toString(),
            "offset" to offset.toString()) + (if (tag.isNotBlank()) mapOf("tag" to tag) else emptyMap()))

    /** 保存好友财富值（走好友偏好接口）。 */
    fun saveWealth(fid: String, wealth: Long): JSONObject =
        put("/api/v1/friendprefs/${enc(fid)}/wealth", JSONObject().put("wealth", wealth))

    /** 保存好友标签（走好友偏好接口）。 */
    fun saveFriendTags(fid: String, tags: List<String>): JSONObject =
        put("/api/v1/friendprefs/${enc(fid)}/tags", JSONObject().put("tags", JSONArray(tags)))
    /**
     * The friend id is percent-encoded so that characters such as '/' or spaces stay within one
     * path segment.
     */
    fun friendDetail(fid: String): JSONObject = get("/api/v1/friends/${enc(fid)}")
    /**
     * limit travels as a query string value; raw drops only empty values, so it is always sent.
     */
    fun friendMessages(fid: String, limit: Int = 60): JSONObject =
        get("/api/v1/friends/${enc(fid)}/messages", mapOf("limit" to limit.toString()))

    /** 按昵称发加好友请求。 */
    fun addFriend(nickname: String): JSONObject =
        post("/api/v1/friends", JSONObject().put("nickname", nickname))

    // ---------- 资料 ----------
    fun profile(fid: String): JSONObject = get("/api/v1/profiles/${enc(fid)}")
    /**
     * Every field is sent as a JSON string. Empty strings are kept in the body, unlike empty query
     * parameters.
     */
    fun saveProfile(fid: String, fields: Map<String, String>): JSONObject {
        val b = JSONObject(); fields.forEach { (k, v) -> b.put(k, v) }
        return put("/api/v1/profiles/${enc(fid)}", b)
    }

    // ---------- 备注 ----------
    fun note(fid: String): JSONObject = get("/api/v1/notes/${enc(fid)}")
    /**
     * Lists the values accepted as person_type by saveNote.
     */
    fun noteTypes(): JSONObject = get("/api/v1/notes/types")
    /**
     * A null argument leaves its key out, so the server receives only the fields being changed. An
     * empty string is still sent.
     */
    fun saveNote(fid: String, note: String?, personType: String?): JSONObject {
        val b = JSONObject(); note?.let { b.put("note", it) }; personType?.let { b.put("person_type", it) }
        return put("/api/v1/notes/${enc(fid)}", b)
    }

    // ---------- 话术库 ----------
    fun replyList(category: String, q: String): JSONObject =
        get("/api/v1/replylib/list", mapOf("category" to category, "" to q, "limit" to "300"))
    /**
     * Categories usable as the category argument of replyList and replyCreate.
     */
    fun replyCategories(): JSONObject = get("/api/v1/replylib/categories")
    /**
     * variants is sent as a JSON array. An empty list still produces "variants": [].
     */
    fun replyCreate(stdQuestion: String, answer: String, category: String, variants: List<String>): JSONObject {
        val b = JSONObject().put("std_question", stdQuestion).put("answer", answer)
            .put("category", category).put("variants", JSONArray(variants))
        return post("/api/v1/replylib", b)
    }
    /**
     * org.json's put with a null value removes the key, so null entries in fields are not sent at
     * all.
     */
    fun replyUpdate(id: Int, fields: Map<String, Any?>): JSONObject {
        val b = JSONObject(); fields.forEach { (k, v) -> b.put(k, v) }
        return put("/api/v1/replylib/$id", b)
    }
    /**
     * DELETE carries no body. Success returns whatever object the server replies with, or an empty
     * object for a blank reply.
     */
    fun replyDelete(id: Int): JSONObject = delete("/api/v1/replylib/$id")
    /**
     * Sends an empty JSON object as the body, so the request is a POST with "{}".
     */
    fun replyHit(id: Int): JSONObject = post("/api/v1/replylib/$id/hit", JSONObject())
    /** 针对好友上下文的话术推荐。 */
    fun replyRecommend(fid: String, limit: Int = 6): JSONObject =
        post("/api/v1/replylib/recommend", JSONObject().put("friend_id", fid).put("limit", limit))

    // ---------- 快捷消息库 ----------
    /** 列出快捷消息；为空的 category/q 不作为查询参数发送。 */
    fun quickList(category: String, q: String): JSONObject =
        get("/api/v1/quick/list", mapOf("category" to category, "" to q))
    /**
     * Categories for the quick message library, mirroring replyCategories.
     */
    fun quickCategories(): JSONObject = get("/api/v1/quick/categories")
    /**
     * Both fields are always sent, even when empty.
     */
    fun quickCreate(text: String, category: String): JSONObject {
        val b = JSONObject().put("text", text).put("category", category)
        return post("/api/v1/quick", b)
    }
    /**
     * Like replyUpdate, null values in fields drop their keys from the body.
     */
    fun quickUpdate(id: Int, fields: Map<String, Any?>): JSONObject {
        val b = JSONObject(); fields.forEach { (k, v) -> b.put(k, v) }
        return put("/api/v1/quick/$id", b)
    }
    /**
     * Removes one quick message by its numeric id.
     */
    fun quickDelete(id: Int): JSONObject = delete("/api/v1/quick/$id")
    /** 记录一次点选。 */
    fun quickHit(id: Int): JSONObject = post("/api/v1/quick/$id/hit", JSONObject())

    // ---------- 新消息 / 动态 ----------
    fun recentMessages(limit: Int = 60): JSONObject =
        get("/api/v1/messages/recent", mapOf("limit" to limit.toString()))
    /**
     * kind is only added when not blank. limit is always present, for example {limit=60} by
     * default.
     */
    fun moments(limit: Int = 60, kind: String = ""): JSONObject {
        val q = mutableMapOf("limit" to limit.toString()); if (kind.isNotBlank()) q["kind"] = kind
        return get("/api/v1/moments/list", q)
    }

    /** 下载图片字节；非 http 开头的地址拼接到服务器地址之后。 */
    fun downloadBytes(url: String): ByteArray {
        val full = if (url.startsWith("http")) url else "${prefs.serverUrl}/${url.trimStart(*charArrayOf())}"
        val req = Request.Builder().url(full).header("Accept", "image/*").build()
        // Only failures inside execute become status 0. HTTP error codes are handled below.
        val response = try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            throw ApiException(0, "网络不可用：${e.message ?: ""}")
        }
        // use closes the response. A non-2xx reply throws with its code, and a missing or empty
        // body throws with status 204.
        response.use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "图片下载失败（HTTP ${resp.code}")
            val bytes = resp.body?.bytes()
            if (bytes == null || bytes.isEmpty()) throw ApiException(204, "图片内容为空")
            return bytes
        }
    }

    /** 上传好友头像：multipart/form-data，字段名 file。 */
    fun uploadAvatar(fid: String, bytes: ByteArray, fileName: String, mime: String): JSONObject =
        multipart("/api/v1/avatars/${enc(fid)}", bytes, fileName, mime)

    /** 删除好友头像。 */
    fun resetAvatar(fid: String): JSONObject = delete("/api/v1/avatars/${enc(fid)}")

    // ---------- 好友偏好（置顶 / 手动顺序） ----------
    /** 设置是否置顶。 */
    fun pinFriend(fid: String, pinned: Boolean): JSONObject =
        post("/api/v1/friendprefs/${enc(fid)}/pin", JSONObject().put("pinned", pinned))

    /** 保存手动排序。 */
    fun saveFriendOrder(ids: List<String>): JSONObject =
        post("/api/v1/friendprefs/order", JSONObject().put("ids", JSONArray(ids)))

    /** 上传 multipart 文件，401 时重新登录后重试一次，并做与 raw 相同的响应校验。 */
    private fun multipart(
        path: String, bytes: ByteArray, fileName: String, mime: String, retryAuth: Boolean = true,
    ): JSONObject {
        // Builds the URL the same way as raw, so callers pass ids already encoded by enc.
        val base = prefs.serverUrl.toHttpUrlOrNull()
            ?: throw ApiException(0, "服务器地址无效：${prefs.serverUrl}")
        val url = base.newBuilder().apply {
            path.split("/").filter { it.isNotEmpty() }.forEach { addEncodedPathSegment(it) }
        }.build()
        // A single form part named file, carrying the bytes with the caller's MIME type.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        val req = Request.Builder().url(url).post(multipart).apply {
            // The token is attached whenever one is stored; there is no needAuth switch here.
            if (prefs.token.isNotBlank()) header("X-Taqu-Token", prefs.token)
        }
        // Connection, DNS and timeout failures are reported as status 0.
        val response = try {
            client.newCall(req.build()).execute()
        } catch (e: Exception) {
            throw ApiException(0, "网络不可用：${e.message ?: ""}")
        }
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not a JSON object becomes an empty object, so the error message falls
            // back to the status code.
            val data = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            // Checked before isSuccessful, so a 401 first tries relogin. The retry passes
            // retryAuth = false, so a second 401 is thrown rather than looping. If relogin fails,
            // the 401 is thrown below with the server's message.
            if (resp.code == 401 && retryAuth && relogin()) {
                return multipart(path, bytes, fileName, mime, retryAuth = false)
            }
            if (!resp.isSuccessful) {
                // Message preference: message, then detail, then the bare code, for example "404".
                val msg = data.optString("message").ifBlank { data.optString("detail").ifBlank { "" + resp.code } }
                throw ApiException(resp.code, msg)
            }
            if (data.has("") && !data.optBoolean("", true)) {
                throw ApiException(200, data.optString("message").ifBlank { "" })
            }
            return data
        }
    }

    // ---------- 底层 ----------
    // 统一 401 静默续期：重新登录换新 token 后重试当前请求一次。
    fun get(path: String, params: Map<String, String>? = null, needAuth: Boolean = true): JSONObject =
        call("GET", path, params, null, needAuth, retryAuth = true)
    /**
     * A null body is sent as "{}" by raw.
     */
    fun post(path: String, body: JSONObject?, needAuth: Boolean = true): JSONObject =
        call("POST", path, null, body?.toString(), needAuth, retryAuth = true)
    fun put(path: String, body: JSONObject?, needAuth: Boolean = true): JSONObject =
        call("PUT", path, null, body?.toString(), needAuth, retryAuth = true)
    fun delete(path: String, needAuth: Boolean = true): JSONObject =
        call("DELETE", path, null, null, needAuth, retryAuth = true)

    /**
     * Only an ApiException with status 401 on an authenticated request triggers relogin. The retry
     * calls raw directly, so it happens at most once, and a second 401 propagates with the
     * server's message. Requests with needAuth = false get their errors unchanged.
     */
    private fun call(method: String, path: String, params: Map<String, String>?, body: String?, needAuth: Boolean, retryAuth: Boolean): JSONObject =
        try {
            raw(method, path, params, body, needAuth)
        } catch (e: ApiException) {
            // 收到 401 时重新登录，成功后重试当前请求一次
            if (e.status == 401 && needAuth && retryAuth) {
                if (relogin()) raw(method, path, params, body, needAuth)
                else throw ApiException(401, "登录已过期，请重新登录")
            } else throw e
        }

    /**
     * Does one request with no retry. Callers needing 401 renewal go through call.
     */
    private fun raw(method: String, path: String, params: Map<String, String>?, body: String?, needAuth: Boolean = true): JSONObject {
        // An unparseable server address fails with status 0 before any network use.
        val base = prefs.serverUrl.toHttpUrlOrNull()
            ?: throw ApiException(0, "服务器地址无效：${prefs.serverUrl}")
        // The path is split on '/' and empty pieces are dropped. Each piece is added as an
        // already-encoded segment, so "/api/v1/friends/a%20b" yields api, v1, friends, a%20b, and
        // enc output is not encoded twice.
        val url = base.newBuilder().apply {
            path.split("/").filter { it.isNotEmpty() }.forEach { addEncodedPathSegment(it) }
            // Parameters with empty values are skipped. Non-empty ones are encoded by OkHttp.
            params?.forEach { (k, v) -> if (v.isNotEmpty()) addQueryParameter(k, v) }
        }.build()
        val req = Request.Builder().url(url).apply {
            // Without needAuth, or with no stored token, the request goes out with no token
            // header.
            if (needAuth && prefs.token.isNotBlank()) header("X-Taqu-Token", prefs.token)
        }
        // An unrecognised method leaves OkHttp's default GET in place.
        when (method) {
            "GET" -> req.get()
            "POST" -> req.post((body ?: "{}").toRequestBody(jsonType))
            "PUT" -> req.put((body ?: "{}").toRequestBody(jsonType))
            "DELETE" -> req.delete()
        }
        // 只有发起请求时的异常（DNS / 连接 / 超时）转成 status=0 的“网络不可用”
        val response = try {
            // Blocks the calling thread until the reply or a timeout.
            client.newCall(req.build()).execute()
        } catch (e: Exception) {
            throw ApiException(0, "网络不可用：${e.message ?: ""}")
        }
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // Same parsing as in multipart: a blank or non-object body becomes an empty
            // JSONObject.
            val data = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            // For a non-2xx reply, the status and server message are carried in ApiException; call
            // inspects the status for 401.
            if (!resp.isSuccessful) {
                val msg = data.optString("message").ifBlank { data.optString("detail").ifBlank { "" + resp.code } }
                throw ApiException(resp.code, msg)
            }
            if (data.has("") && !data.optBoolean("", true)) {
                throw ApiException(200, data.optString("message").ifBlank { "" })
            }
            return data
        }
    }

    /**
     * URLEncoder form-encodes and turns spaces into '+'. Replacing '+' with %20 suits path
     * segments. A literal '+' has already become %2B, so for example "a b+c" becomes "a%20b%2Bc".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * absolute applies the same joining rule as downloadBytes, but needs only a Prefs and no
     * ApiClient instance.
     */
    companion object {
        /** 把服务器返回的相对路径解析为绝对 URL。 */
        fun absolute(prefs: Prefs, pathOrUrl: String): String =
            if (pathOrUrl.startsWith("http")) pathOrUrl
            else "${prefs.serverUrl}/${pathOrUrl.trimStart(*charArrayOf())}"
    }
}
