package com.evlalia.taqucompanion.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 资料板头像加载器：内存 LRU + 磁盘缓存。
 *
 * - 先显示首字母占位，再异步换成图片
 * - 同一 URL 只下载一次（内存或磁盘任一命中）；失败会记入黑名单，避免反复请求坏链接
 * - 捕获异常，单张头像失败不影响整页
 */
object AvatarLoader {

    /** 内存缓存上限（字节） */
    private const val MAX_MEM_BYTES = 12 * 1024 * 1024

    /**
     * Entries are weighed by bitmap byte count, so the 12 MiB cap limits pixel memory rather than
     * the number of avatars.
     */
    private val mem = object : LruCache<String, Bitmap>(MAX_MEM_BYTES) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var diskDir: File? = null

    private val failed = HashSet<String>()

    fun init(cacheDir: File) {
        diskDir = File(cacheDir, "avatars").apply { mkdirs() }
    }

    /**
     * 给一个头像控件绑定加载。
     * @param name 用于首字母占位（通常是姓名）
     * @param url  头像 URL；空则只显示占位
     */
    fun load(view: AvatarView, url: String?, name: String) {
        view.bindInitial(name)
        // A download still running for the view's previous person checks this before binding.
        view.tag = url
        if (url.isNullOrBlank()) return
        // The URL's hash code is both the memory key and the disk file name "<key>.img".
        val key = url.hashCode().toString()

        // A recycled cached bitmap is not drawn; loading continues as if the cache had missed.
        mem.get(key)?.let { if (!it.isRecycled) { view.bindBitmap(it); return } }
        if (synchronized(failed) { failed.contains(key) }) return

        pool.execute {
            // Disk is tried before the network; download stores the raw bytes on disk before
            // decoding them. A network error (timeout, no connection) is not recorded as failed.
            val bmp = try { readFromDisk(key) ?: download(url) } catch (_: IOException) { return@execute }
            if (bmp != null) {
                mem.put(key, bmp)
                // The view is bound on the main thread, not on a pool thread, and only if it still
                // shows this URL.
                main.post { if (view.tag == url) view.bindBitmap(bmp) }
            } else synchronized(failed) { failed.add(key) }
        }
    }

    /**
     * This is null until init() has run, so disk reads and writes are skipped until then.
     */
    private fun fileOf(key: String) = diskDir?.let { File(it, "$key.img") }

    private fun readFromDisk(key: String): Bitmap? = try {
        val f = fileOf(key)
        if (f != null && f.exists() && f.length() > 0) BitmapFactory.decodeFile(f.absolutePath) else null
    } catch (_: Exception) { null }

    private fun download(url: String): Bitmap? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000
            c.readTimeout = 20000
            c.instanceFollowRedirects = true
            c.setRequestProperty("Accept", "image/*")
            // A non-2xx status returns null, which load() records in the failed set until clear().
            if (c.responseCode !in 200..299) return null
            val bytes = c.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return null
            // A failed disk write is ignored, and the decoded bitmap is still returned.
            try { fileOf(url.hashCode().toString())?.writeBytes(bytes) } catch (_: Exception) {}
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            try { c.disconnect() } catch (_: Exception) {}
        }
    } catch (e: IOException) { throw e } catch (_: Exception) { null }

    /** 清空所有头像缓存（磁盘 + 内存 + 失败名单）。 */
    fun clear() {
        mem.evictAll()
        synchronized(failed) { failed.clear() }
        try { diskDir?.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /** 磁盘缓存总字节数。 */
    fun diskSize(): Long = try {
        diskDir?.listFiles()?.sumOf { it.length() } ?: 0L
    } catch (_: Exception) { 0L }
}
