/*
 * Checks the ad side of the task flow against a local task server: the record settings, and how a
 * PREPA_DOWNLOAD task uses whatever ad is cached. Each flow test caches an ad, saves the task,
 * runs runTaskNext and polls the main looper until the last answered state matches. Assertions
 * then read AdRecordStore and TaskStore to see what the flow recorded, saved and downloaded.
 */
package com.garlaria.msgd

import android.content.pm.PackageInfo
import android.os.Looper
import app.task.core.model.TaskInfo
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.chelun.support.ad.data.OooO00o
import com.chelun.support.ad.model.OooO0OO
import com.wellenex.skin.opt.AdOptManager
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.opt.record.AdRecordStore
import com.wellenex.skin.opt.state.TaskState
import com.wellenex.skin.videocache.RewardVideoTask
import com.wellenex.skin.videocache.VideoCacheManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdTest : ServerTest() {
    /**
     * The message expected whenever a ready task ends up with no usable ad.
     */
    private val noContent = "暂无下载内容，请稍后再试"

    @Test
    fun recordsFollowTheSettings() {
        val config = app.getSharedPreferences("config", 0)
        // With only api_url set, recording must be on and the timeout above zero, or has would be
        // false.
        AdOptManager.startRecord()
        AdRecordStore.save("a")
        assertTrue(AdRecordStore.has("a"))

        // A blank enable value still leaves recording on, and the timeout text day must read as
        // 86400 seconds.
        config.edit().putString("ad_record_enable", " ").putString("ad_record_time_out_sec", "day").commit()
        assertEquals(86400L, AdOptManager.getRecordTimeOutSec())
        AdOptManager.startRecord()
        assertTrue(AdRecordStore.has("a"))

        // A zero timeout makes every record stale, because has needs the record's age to be below
        // timeoutSec * 1000.
        config.edit().putString("ad_record_time_out_sec", "0").commit()
        AdOptManager.startRecord()
        assertFalse(AdRecordStore.has("a"))

        // Enable 0 turns recording off, so save writes nothing and has answers false.
        config.edit().putString("ad_record_enable", "0").remove("ad_record_time_out_sec").commit()
        AdOptManager.startRecord()
        AdRecordStore.save("b")
        assertFalse(AdRecordStore.has("b"))

        // Recording is on again after the settings are cleared, so a must be missing because
        // clearRecords removed it.
        config.edit().clear().commit()
        AdOptManager.startRecord()
        AdOptManager.clearRecords()
        assertFalse(AdRecordStore.has("a"))
    }

    /**
     * Builds an OooO0OO with the given bundle, download URL and saved file path.
     */
    private fun ad(bundle: String, downloadUrl: String?, savePath: String? = null) = OooO0OO().apply {
        adBundle = bundle
        adName = "Ad"
        adDownloadUrl = downloadUrl
        this.savePath = savePath
    }

    /** Runs the ready task with the ad cached, if any, until the task reaches the state. */
    private fun runWith(taskId: String, ad: Any?, state: String) = run {
        // The ad is cached before the task is saved and run, so the flow can find it.
        ad?.let(VideoCacheManager::add)
        TaskStore.save(TaskInfo(taskId, TaskState.PREPA_DOWNLOAD))
        next(taskId).also { states -> await { states.lastOrNull()?.state == state } }.last()
    }

    @Test
    fun cachedAdIsSubmittedRecordedAndDownloaded() {
        // State 5 is DOWNLOAD_END: the ad's APK is fetched from the test server, and its bundle is
        // now recorded.
        runWith("1002", ad("com.example.ad", url + "apk/com.example.ad.apk"), "5")
        assertTrue(AdRecordStore.has("com.example.ad"))
        val task = TaskStore.getTask("1002")!!
        assertEquals("com.example.ad", task.packageName)
        assertTrue(File(task.manualPath!!).isFile)
    }

    @Test
    fun submittedAdIsNotDownloadedWhenInstalledOrSaved() {
        // The ad names this app's own package, which is installed, so the task goes to 6,
        // INSTALL_END, with no download.
        runWith("1002", ad(app.packageName, "http://ads/app.apk"), "6")
        val saved = File(app.filesDir, "saved.apk").apply { writeText("apk") }
        // An ad whose savePath already exists reaches 5 without a manual download, so manualPath
        // stays null.
        runWith("1003", ad("com.example.saved", "http://ads/saved.apk", saved.path), "5")
        assertEquals(null, TaskStore.getTask("1003")!!.manualPath)
    }

    @Test
    fun refusedOrMissingAdLeavesTheTaskReady() {
        val saved = File(app.filesDir, "saved.apk").apply { writeText("apk") }
        // An ad without a download URL leaves the task at 1 with the no-content message, and its
        // saved file must then be deleted.
        assertEquals(noContent, runWith("1002", ad("com.example.nourl", null, saved.path), "1").msg)
        await { !saved.exists() }

        // Even after local records are cleared, a second task given the same ad bundle must stay
        // at 1 with the no-content message.
        runWith("1002", ad("com.example.ad", url + "apk/com.example.ad.apk"), "5")
        AdOptManager.clearRecords()
        assertEquals(noContent, runWith("1003", ad("com.example.ad", url + "apk/com.example.ad.apk"), "1").msg)
        // With nothing cached, the task also stays at 1.
        assertEquals(noContent, runWith("1001", null, "1").msg)
    }

    @Test
    fun rewardVideoIsBoundAndTrackedThroughItsDownload() {
        // A hand-built reward video ad that keeps whatever download listener the flow registers
        // and reports a package and an app name.
        val ad = object : TTRewardVideoAd {
            var listener: TTAppDownloadListener? = null
            override fun setDownloadListener(listener: TTAppDownloadListener?) {
                this.listener = listener
            }
            override fun getMediaExtraInfo() = mapOf<String, Any>("package_name" to "com.example.video", "app_name" to "Video")
        }
        val wrapper = OooO00o(ad)
        VideoCacheManager.add(RewardVideoTask(wrapper))
        TaskStore.save(TaskInfo("1002", TaskState.PREPA_DOWNLOAD))
        val states = next("1002")
        await { ad.listener != null }
        // Showing the ad must move the task to 2, PLAY_VIDEO.
        wrapper.show()
        await { states.lastOrNull()?.state == "2" }

        val apk = File(app.filesDir, "video.apk").apply { writeText("part") }
        // Download events carrying the APK path must move the task to 3 and save the package and
        // the SDK path.
        ad.listener!!.onDownloadActive(0, 0, apk.path, "Video")
        ad.listener!!.onDownloadActive(100, 4, apk.path, "Video")
        await { states.last().state == "3" }
        val task = TaskStore.getTask("1002")!!
        assertEquals("com.example.video" to apk.path, task.packageName to task.sdkPath)

        val pm = shadowOf(app.packageManager)
        // Once the archive has a parseable package, a one-second looper step lets the periodic
        // check run; the task must reach 5, and then 6 after the package is installed.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = "com.example.video" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { states.last().state == "5" }
        pm.installPackage(PackageInfo().apply { packageName = "com.example.video" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { states.last().state == "6" }
    }
}
