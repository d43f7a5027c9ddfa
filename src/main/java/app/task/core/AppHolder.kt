/*
 * Stores the running Application at onCreate so code without a Context can reach it.
 */
package app.task.core

import android.app.Application
import android.content.Context

class AppHolder : Application() {
    companion object {
        private lateinit var app: Application

        fun getContext(): Context = app
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
