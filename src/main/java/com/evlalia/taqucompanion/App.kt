/*
 * Builds the process-wide singletons once in onCreate and exposes them through companion
 * properties that other code reads after startup.
 */
package com.evlalia.taqucompanion

import android.app.Application
import android.content.Context
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.Prefs
import com.evlalia.taqucompanion.data.Repo
import com.evlalia.taqucompanion.util.AvatarLoader
import com.evlalia.taqucompanion.util.PhotoLoader

/** Shared singletons for the process. */
class App : Application() {
    companion object {
        /**
         * Reading any of these before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App; private set
        lateinit var prefs: Prefs; private set
        lateinit var repo: Repo; private set
        lateinit var api: ApiClient; private set
        fun ctx(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        // Prefs is created first because Repo and ApiClient both take it.
        repo = Repo(this, prefs)
        api = ApiClient(prefs)
        AvatarLoader.init(cacheDir)
        PhotoLoader.init(cacheDir)
    }
}
