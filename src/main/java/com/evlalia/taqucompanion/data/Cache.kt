package com.evlalia.taqucompanion.data

import android.content.Context
import java.io.File

/**
 * Simple disk cache. One JSON file per key under filesDir/api_cache.
 * Values are stored as the raw string passed to [put].
 */
class Cache(context: Context) {
    /**
     * The mkdirs result is ignored; if it fails, later file errors are caught inside each method.
     */
    private val dir = File(context.filesDir, "api_cache").apply { mkdirs() }

    /** Maps a key to its file; characters outside [A-Za-z0-9_.-] become "_". */
    private fun fileOf(key: String): File {
        // Distinct keys can share a file: "a/b" and "a_b" both map to "a_b.json".
        val safe = key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json"
        return File(dir, safe)
    }

    fun put(key: String, json: String) {
        try {
            val f = fileOf(key)
            f.writeText(json)
            Index.remember(dir, key, f.length())
        } catch (_: Exception) {
            // Disk errors are non-fatal; we just miss a cache write.
        }
    }

    fun get(key: String): String? {
        return try {
            val f = fileOf(key)
            // Files of 4 bytes or fewer count as missing, so a stored "null" or "[]" reads back as
            // null.
            if (!f.exists() || f.length() <= 4L) null else f.readText()
        } catch (_: Exception) { null }
    }

    fun remove(key: String) {
        try { val f = fileOf(key); if (f.exists()) f.delete() } catch (_: Exception) {}
    }

    fun clear() {
        try { dir.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /** Total size of the cached files in bytes. */
    fun sizeBytes(): Long = try {
        dir.listFiles()?.sumOf { it.length() } ?: 0L
    } catch (_: Exception) { 0L }

    // Called after each write; currently does nothing.
    private object Index {
        fun remember(dir: File, key: String, size: Long) {
        }
    }
}
