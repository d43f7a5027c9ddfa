package app.task.config

import android.content.Context
import app.task.core.AppHolder
import java.util.Properties

/**
 * The settings shipped in assets/config.properties; a value saved in the "config" preferences
 * takes their place, which is how a run points the app at another task server.
 */
object ConfigStore {
    private val shipped by lazy {
        Properties().apply { AppHolder.getContext().assets.open("config.properties").use { load(it) } }
    }

    fun getConfig(key: String): String? =
        AppHolder.getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, null)
            ?: shipped.getProperty(key)
}
