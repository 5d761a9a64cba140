package com.evlalia.taqucompanion.util

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import java.util.Locale

/** Reads the enabled Input Method list (no permission) and switches the
 *  active IME via WRITE_SECURE_SETTINGS. */
object ImeUtil {

    /** Friendly labels for IMEs, keyed by package name. */
    private val FRIENDLY = mapOf(
        "com.osfans.trime" to "同文输入法（五笔）",
    )

    data class Item(val id: String, val label: String, val isCurrent: Boolean)

    fun hasPermission(ctx: Context): Boolean = try {
        ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) { false }

    private fun imm(ctx: Context) =
        ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    fun currentId(ctx: Context): String = try {
        // Holds the flattened component id of the active IME. Any failure reads as "", which
        // callers treat as no current IME.
        Settings.Secure.getString(ctx.contentResolver, "default_input_method").orEmpty()
    } catch (_: Exception) { "" }

    fun enabled(ctx: Context): List<Item> {
        val mgr = imm(ctx) ?: return emptyList()
        val cur = currentId(ctx)
        val out = mutableListOf<Item>()
        val seen = mutableSetOf<String>()
        // An exception mid-iteration keeps the items collected so far.
        try {
            for (m in mgr.enabledInputMethodList) {
                val id = m.id ?: continue
                // Skip blank ids and duplicates; the first occurrence wins.
                if (id.isBlank() || !seen.add(id)) continue
                out += Item(id, labelOf(ctx, m), id == cur)
            }
        } catch (_: Exception) { }
        return out
    }

    /** Label of the currently active IME, for display. */
    fun currentLabel(ctx: Context): String {
        val cur = currentId(ctx)
        if (cur.isBlank()) return ""
        // If the current IME is not in the enabled list, fall back to a name derived from its id.
        return enabled(ctx).firstOrNull { it.id == cur }?.label ?: shortName(cur)
    }

    private fun labelOf(ctx: Context, m: InputMethodInfo): String {
        FRIENDLY[m.packageName]?.let { return it }
        return try {
            // Fall back to a name derived from the IME id when the label is blank.
            val l = m.loadLabel(ctx.packageManager)?.toString()?.trim().orEmpty()
            l.ifBlank { shortName(m.id ?: "") }
        } catch (_: Exception) { shortName(m.id ?: "") }
    }

    private fun shortName(id: String): String {
        // E.g. "com.osfans.trime/.TrimeImeService" gives package "com.osfans.trime" and then
        // "Trime".
        val pkg = ComponentName.unflattenFromString(id)?.packageName ?: id.substringBefore('/')
        return pkg.substringAfterLast('.').ifBlank { pkg }.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /** Switch the system-wide IME. Returns true on success. */
    fun switchTo(ctx: Context, id: String): Boolean {
        if (id.isBlank() || !hasPermission(ctx)) return false
        // Already active, so no write is needed and this counts as success.
        if (id == currentId(ctx)) return true
        return try {
            Settings.Secure.putString(ctx.contentResolver, "default_input_method", id)
            // Success means the setting reads back as the requested id.
            currentId(ctx) == id
        } catch (_: Exception) { false }
    }

    /** Let the user pick via the system chooser. */
    fun showPicker(ctx: Context) {
        try { imm(ctx)?.showInputMethodPicker() } catch (_: Exception) { }
    }

    /** Open the system Input Method settings page. */
    fun openSettings(ctx: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
            ctx.startActivity(
                Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) { }
    }
}
