/*
 * Builds the Http and Catalogue singletons in onCreate and hands them out through get(), which
 * works only after onCreate has run.
 */
package dev.branenex.globalradio

import android.app.Application
import dev.branenex.globalradio.data.Catalogue
import dev.branenex.globalradio.data.Http

/**
 * Hand-rolled service locator. One instance per process; its dependencies are
 * constructed eagerly in [onCreate].
 */
class App : Application() {

    lateinit var http: Http
        private set
    lateinit var catalogue: Catalogue
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The version name falls back to "0" if the package lookup throws or yields null.
        val ua = "GlobalRadio-Android/${
            runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "0"
        } (+https://tuner.example)"
        http = Http(cacheDir, ua)
        // Catalogue takes the Http instance, so it must be built after it.
        catalogue = Catalogue(http, assets)
    }

    companion object {
        @Volatile private var instance: App? = null
        fun get(): App = requireNotNull(instance) { "App not created" }
    }
}
