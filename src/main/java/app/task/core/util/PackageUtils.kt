/*
 * Reports whether a package is installed; a null name or a failed lookup means false.
 */
package app.task.core.util

import app.task.core.AppHolder

object PackageUtils {
    fun isInstalled(packageName: String?): Boolean =
        packageName != null && runCatching { AppHolder.getContext().packageManager.getPackageInfo(packageName, 0) }.isSuccess
}
