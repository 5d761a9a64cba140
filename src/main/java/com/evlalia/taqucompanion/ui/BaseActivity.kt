package com.evlalia.taqucompanion.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

/**
 * 应用了“界面字体大小”的 Activity 基类。
 *
 * 在 attachBaseContext 里把 context 的 [Configuration.fontScale] 换掉，以统一覆盖字号。
 *
 * 字号来源为 SharedPreferences 的 font_scale（同步读取，onCreate 之前就得拿到）。
 * 为 <= 0 或 1.0f 时不改 context，走系统默认。
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val sp = newBase.getSharedPreferences("taqu_companion", Context.MODE_PRIVATE)
        // getFloat throws if font_scale was stored as another type; any failure falls back to the
        // system default scale.
        val scale = try {
            sp.getFloat("font_scale", 1.0f)
        } catch (e: Exception) {
            1.0f
        }
        if (scale <= 0f || scale == 1.0f) {
            super.attachBaseContext(newBase)
            return
        }
        // Copy the configuration so the shared resources configuration is not mutated; only
        // fontScale differs.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = scale
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
