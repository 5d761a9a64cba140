package com.evlalia.taqucompanion.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Save an image (raw bytes) into the system gallery — a shared "他趣圈"
 * album under Pictures.
 *
 *  - Android 10+ (scoped storage): MediaStore + RELATIVE_PATH, no permission.
 *  - Older versions: direct File in a public dir + media scan;
 *    needs WRITE_EXTERNAL_STORAGE (see [needsLegacyPermission]).
 */
object GallerySaver {

    const val ALBUM = "他趣圈"

    /** True on API < 29, where saving requires the WRITE_EXTERNAL_STORAGE grant. */
    fun needsLegacyPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Save [bytes] as [displayName] into the shared album. Returns success. */
    fun save(context: Context, bytes: ByteArray, displayName: String, mime: String): Boolean {
        // Empty input is rejected before any MediaStore row or file is created.
        if (bytes.isEmpty()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveModern(context, bytes, displayName, mime)
            } else {
                saveLegacy(context, bytes, displayName)
            }
        } catch (_: Exception) {
            false
        }
    }

    /** taqu_<episode>_<idx>_<yyyyMMdd_HHmmss>.<ext> — a leading dot in ext is dropped. */
    fun buildName(episode: String, index: Int, ext: String = ".jpg"): String {
        // Characters other than letters, digits, '.', '_' and '-' become '_'; e.g. buildName("ep
        // 1", 2, ".png") gives "taqu_ep_1_2_<ts>.png". An empty episode becomes "moment".
        val safe = episode.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "moment" }
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val e = ext.removePrefix(".").ifBlank { "jpg" }
        return "taqu_${safe}_${index}_$ts.$e"
    }

    private fun saveModern(context: Context, bytes: ByteArray, name: String, mime: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ALBUM)
            // IS_PENDING = 1 keeps the row hidden from other apps until the bytes are written; it
            // is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = try {
            // A null stream from openOutputStream counts as a failed write.
            resolver.openOutputStream(uri)?.use { it.write(bytes); it.flush(); true } ?: false
        } catch (_: Exception) {
            false
        }
        if (!written) {
            // Remove the half-created row so a failed write leaves no empty gallery entry; the
            // result stays false even if the delete throws.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            return false
        }
        // Publish the entry; a failure here still counts as saved.
        try {
            val done = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (_: Exception) {}
        return true
    }

    /**
     * getExternalStoragePublicDirectory is deprecated from API 29 on, and this path is only taken
     * below it.
     */
    @Suppress("DEPRECATION")
    private fun saveLegacy(context: Context, bytes: ByteArray, name: String): Boolean {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val dir = File(pictures, ALBUM)
        if (!dir.exists() && !dir.mkdirs()) return false
        var target = File(dir, name)
        var n = 1
        // Tries numbered suffixes _1 through _99 while a file with the candidate name exists.
        while (target.exists() && n < 100) {
            target = File(dir, name.replaceFirst(Regex("(\\.[A-Za-z0-9]+)$"), "_${n}$1"))
            n++
        }
        return try {
            FileOutputStream(target).use { it.write(bytes) }
            // Make it appear in the gallery without a full media rescan.
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
            true
        } catch (_: Exception) {
            false
        }
    }
}
