package com.wellenex.skin.opt.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.task.core.util.PackageUtils
import java.io.File

/**
 * Watches the APK at a path once told it is ready, each second, and reports each change on the
 * main thread: 2 downloading, 3 finished, 4 paused, 5 failed, 6 installed.
 */
class AppDownloadTracker(private val context: Context, private val onAction: (Int) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var apkPath: String? = null

    fun getApkPath(): String? = apkPath

    fun setApkPath(path: String?) {
        apkPath = path
    }

    fun notifyReady() {
        handler.post { check(-1, 0) }
    }

    private fun check(lastSize: Long, lastAction: Int) {
        val file = File(apkPath ?: return)
        val packageName = context.packageManager.getPackageArchiveInfo(file.path, 0)?.packageName
        val size = file.length()
        val action = when {
            PackageUtils.isInstalled(packageName) -> 6
            packageName != null -> 3
            !file.exists() -> 5
            size > lastSize -> 2
            else -> 4
        }
        if (action != lastAction) onAction(action)
        if (action < 5) handler.postDelayed({ check(size, action) }, 1000)
    }
}
