/*
 * Keeps settings, the login token and its expiry, a saved password and a copy history in one
 * private SharedPreferences file, each property bound to its own key with a default when absent.
 * Every setter writes with apply, so the disk write is asynchronous, but later reads on the same
 * preferences see the new value at once. The copy history is stored as a JSON array string that is
 * read and rewritten whole on each change.
 */
package com.evlalia.taqucompanion.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** 持久化设置与令牌。 */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("taqu_companion", Context.MODE_PRIVATE)

    /**
     * The setter strips surrounding whitespace before storing; the getter falls back to
     * DEFAULT_SERVER when nothing is stored.
     */
    var serverUrl: String
        get() = sp.getString(K_SERVER, DEFAULT_SERVER)?.trimEnd(*charArrayOf()) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString(K_SERVER, v.trim().trimEnd(*charArrayOf())).apply()

    var token: String
        get() = sp.getString(K_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(K_TOKEN, v).apply()

    /**
     * Reads 0 when no expiry has been saved.
     */
    var tokenExpireAt: Long
        get() = sp.getLong(K_EXPIRE, 0L)
        set(v) = sp.edit().putLong(K_EXPIRE, v).apply()

    var deviceName: String
        get() = sp.getString(K_DEVICE, "") ?: ""
        set(v) = sp.edit().putString(K_DEVICE, v).apply()

    var savedPassword: String
        get() = sp.getString(K_PWD, "") ?: ""
        set(v) = sp.edit().putString(K_PWD, v).apply()

    /**
     * Defaults to true until explicitly turned off.
     */
    var rememberMe: Boolean
        get() = sp.getBoolean(K_REMEMBER, true)
        set(v) = sp.edit().putBoolean(K_REMEMBER, v).apply()

    var copyThenBack: Boolean
        get() = sp.getBoolean(K_COPY_BACK, false)
        set(v) = sp.edit().putBoolean(K_COPY_BACK, v).apply()

    var fontScale: Float
        get() = sp.getFloat(K_FONT, 1f)
        set(v) = sp.edit().putFloat(K_FONT, v).apply()

    var lastSyncAt: Long
        get() = sp.getLong(K_LAST_SYNC, 0L)
        set(v) = sp.edit().putLong(K_LAST_SYNC, v).apply()

    // —— 复制历史（最新在前） ——
    fun copyHistory(): List<String> {
        val raw = sp.getString(K_HISTORY, "[]") ?: "[]"
        val out = ArrayList<String>()
        // A stored value that is not a JSON array gives an empty list; a failure partway through
        // keeps the items already read.
        try {
            val a = JSONArray(raw); for (i in 0 until a.length()) out.add(a.getString(i))
        } catch (_: Exception) {
        }
        return out
    }

    fun pushCopyHistory(text: String) {
        if (text.isBlank()) return
        // Removing the old copy and reinserting at index 0 moves a repeat to the front: pushing
        // "b" onto ["a","b","c"] gives ["b","a","c"].
        val list = copyHistory().toMutableList()
        list.remove(text)
        list.add(0, text)
        // Caps the history at 30 entries by dropping the oldest from the end.
        while (list.size > 30) list.removeAt(list.size - 1)
        val a = JSONArray(); list.forEach { a.put(it) }
        sp.edit().putString(K_HISTORY, a.toString()).apply()
    }

    fun clearCopyHistory() = sp.edit().putString(K_HISTORY, "[]").apply()

    /**
     * Removes only the token, expiry, saved password and last sync time; the server, device name,
     * switches, font scale and history stay.
     */
    fun clearAll() =
        sp.edit().remove(K_TOKEN).remove(K_EXPIRE).remove(K_PWD).remove(K_LAST_SYNC).apply()

    companion object {
        const val DEFAULT_SERVER = "https://companion.example"
        private const val K_SERVER = "server_url"
        private const val K_TOKEN = "token"
        private const val K_EXPIRE = "token_expire"
        private const val K_DEVICE = "device_name"
        private const val K_PWD = "saved_password"
        private const val K_REMEMBER = "remember_me"
        private const val K_COPY_BACK = "copy_then_back"
        private const val K_FONT = "font_scale"
        private const val K_LAST_SYNC = "last_sync"
        private const val K_HISTORY = "copy_history"
    }
}
