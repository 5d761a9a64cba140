package com.evlalia.taqucompanion.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lightweight lazy photo loader.
 *
 * Caches raw image bytes on disk (cacheDir/photos, keyed by URL hash) and keeps a
 * small in-memory LruCache of DECODED bitmaps keyed by "width|url" — one entry per
 * (photo, display size). Network runs on a small worker pool; decode is done on demand.
 */
object PhotoLoader {

    // 24 MB of decoded bitmaps.
    private const val MAX_MEM_BYTES = 24 * 1024 * 1024

    private val mem = object : LruCache<String, Bitmap>(MAX_MEM_BYTES) {
        // The limit counts bitmap bytes, not entries.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    @Volatile private var diskDir: File? = null
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    // Keys whose fetch (an error status or empty body) or decode already failed — skip
    // re-fetching (and re-failing) on scroll/rebind instead of hammering the network for a dead link.
    private val failed = HashSet<String>()

    // Serialises disk cache writes.
    private val bytesLock = Any()

    fun init(cacheDir: File) {
        val d = File(cacheDir, "photos")
        d.mkdirs()
        diskDir = d
    }

    /** Load [url] (or blank) into [view]; [targetWidthPx] caps decoded size. */
    fun load(view: ImageView, url: String?, targetWidthPx: Int) {
        // The tag is set before any early return, so a pending post for the previous URL is
        // dropped. A blank URL leaves the tag as "".
        view.tag = url ?: ""
        if (url.isNullOrBlank()) {
            view.setImageDrawable(null)
            return
        }
        val key = "$targetWidthPx|$url"
        mem.get(key)?.let {
            if (!it.isRecycled) { view.setImageBitmap(it); return }
        }
        // The previous item's photo is cleared first. This exact (photo, size) already
        // failed — stop; never touch the network for it again.
        view.setImageDrawable(null)
        if (isFailed(key)) return

        pool.execute {
            // Failures are recorded per width and URL, so the same URL at another width is still
            // tried. A network error (timeout, no connection) is not recorded, so a rebind tries
            // again.
            val bytes = try { bytesOf(url) } catch (_: IOException) { return@execute } ?: run { markFailed(key); return@execute }
            val bmp = decode(bytes, targetWidthPx) ?: run { markFailed(key); return@execute }
            mem.put(key, bmp)
            main.post {
                // The view may have been rebound while the fetch ran, so only the URL it still
                // shows is set. The tag holds the URL, not the width.
                if (view.tag == url) view.setImageBitmap(bmp)
            }
        }
    }

    /** Synchronous bytes fetch (cached on disk). Call off the main thread. */
    fun fetchBytes(url: String): ByteArray? = try { bytesOf(url) } catch (_: IOException) { null }

    private fun isFailed(key: String): Boolean = synchronized(failed) { key in failed }

    private fun markFailed(key: String): Boolean = synchronized(failed) { failed.add(key) }

    private fun fileOf(url: String): File? =
        diskDir?.let { File(it, "${url.hashCode()}.img") }

    private fun bytesOf(url: String): ByteArray? {
        // Disk cache first.
        val f = fileOf(url)
        // A zero-length or unreadable cached file is treated as missing and fetched again.
        if (f != null && f.exists() && f.length() > 0) {
            // Read under the write lock, so a file another thread is still writing is not read short.
            try { return synchronized(bytesLock) { f.readBytes() } } catch (_: Exception) { /* refetch */ }
        }
        // Network.
        val data = httpGet(url) ?: return null
        // Without init, f is null, and data is returned but never cached.
        synchronized(bytesLock) {
            try {
                f?.parentFile?.mkdirs()
                f?.writeBytes(data)
            } catch (_: Exception) { /* cache is best-effort */ }
        }
        return data
    }

    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 25_000

    private fun httpGet(url: String): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                instanceFollowRedirects = true
                setRequestProperty("Accept", "image/*")
                setRequestProperty("User-Agent", "taqu-companion")
            }
            if (conn.responseCode !in 200..299) return null
            // An empty body counts as a failure, like a non-2xx status.
            conn.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() }
        } catch (e: IOException) { throw e } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    private fun decode(bytes: ByteArray, targetWidthPx: Int): Bitmap? {
        // Bounds pass.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Bytes that are not a decodable image leave no size here. They return null and the key is
        // marked failed.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        // Power-of-two sample so the decoded bitmap is ~targetWidthPx wide (saves memory).
        var sample = 1
        val want = if (targetWidthPx > 0) targetWidthPx else opts.outWidth
        // Halves while the result stays at least want wide. Example: 2000 px source, want 300:
        // 1000 and 500 pass, 250 fails, so sample is 4 (about 500 px wide).
        while (opts.outWidth / (sample * 2) >= want) sample *= 2

        val real = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565 // half the memory of ARGB_8888
        }
        // Running out of memory while decoding is treated as "no photo", not a crash.
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /** Clear in-memory and on-disk caches. */
    fun clear() {
        mem.evictAll()
        // Emptying the failed set lets dead links be tried again.
        synchronized(failed) { failed.clear() }
        try { diskDir?.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /** Approximate on-disk cache size in bytes. */
    fun diskSize(): Long = try {
        diskDir?.listFiles()?.sumOf { it.length() } ?: 0L
    } catch (_: Exception) { 0L }
}
