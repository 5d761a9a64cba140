package com.evlalia.taqucompanion.ui.moments

import android.content.Context
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.util.GallerySaver
import com.evlalia.taqucompanion.util.PhotoLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * UI-layer convenience for Circle: saves episode shots to the local gallery, reusing the shared
 * [PhotoLoader] + [GallerySaver]. Returns counts plus a localized summary.
 */
object MomentSaver {

    /** Download + save [urls] to the gallery. Returns (saved, failed) counts. No-ops if empty. */
    suspend fun save(context: Context, episode: String, urls: List<String>): Pair<Int, Int> =
        withContext(Dispatchers.IO) {
            var ok = 0
            var fail = 0
            urls.forEachIndexed { index, url ->
                val bytes = PhotoLoader.fetchBytes(url)
                // Empty bytes count as a failure and nothing is written.
                if (bytes == null || bytes.isEmpty()) { fail++; return@forEachIndexed }
                // The number is 1-based and tied to the url's position, so a failed shot leaves a
                // gap instead of renumbering later ones.
                val name = GallerySaver.buildName(episode, index + 1, ".jpg")
                if (GallerySaver.save(context, bytes, name, "image/jpeg")) ok++ else fail++
            }
            ok to fail
        }

    /** Localized one-line result for the given saved/failed counts. */
    fun resultMessage(context: Context, ok: Int, fail: Int): String = when {
        // An empty url list gives (0, 0) and lands here, reporting failure.
        ok <= 0 -> context.getString(R.string.circle_save_failed)
        fail <= 0 && ok == 1 -> context.getString(R.string.circle_saved_one)
        fail <= 0 -> context.getString(R.string.circle_saved_n_fmt, ok)
        else -> context.getString(R.string.circle_save_partial_fmt, ok, fail)
    }
}
