/*
 * Walks the task state machine through AdOptManager, TaskStore and the test server. Most tests
 * save a task in a given state, call runTaskNext through next and wait for the answered states,
 * which are TaskState ordinals as text. serverState first sets a task's state on the server and
 * waits for the reply, so the later step sees that state. The last two tests call
 * AdTaskStatusChecker directly to check how it decides between installs, files and server status
 * codes.
 */
package com.garlaria.msgd

import android.content.Intent
import android.os.Looper
import app.task.core.model.AdStatusInfo
import app.task.core.model.TaskInfo
import app.task.model.CheckTaskUpdateState
import app.task.model.ProgressTaskModel
import app.task.model.TaskResultList
import com.wellenex.skin.opt.AdOptManager
import com.wellenex.skin.opt.adtask.AdTaskStatusChecker
import com.wellenex.skin.opt.adtask.TaskQueryApi
import com.wellenex.skin.opt.adtask.TaskUpdateApi
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.opt.state.TaskState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class TaskFlowTest : ServerTest() {
    private fun serverState(taskId: String, state: TaskState) {
        var done = false
        TaskUpdateApi.updateState(taskId, state.value) { done = true }
        await { done }
    }

    @Test
    fun queryTaskRefreshesFromTheServerOrAnswersFromTheStore() {
        val manager = AdOptManager(launch().get())
        val answers = mutableListOf<ProgressTaskModel>()
        TaskStore.save(TaskInfo("1001", TaskState.DOWNLOAD_END, appName = "Old"))
        // answers[0] comes from the store, so it carries only the saved state and appName;
        // answers[1] keeps state 5 but takes the rewards and app name from the server.
        manager.queryTask("1001", false) { answers += it }
        await { answers.size == 1 }
        manager.queryTask("1001", true) { answers += it }
        await { answers.size == 2 }
        assertEquals(ProgressTaskModel("1001", "5", null, null, null, null, "Old", null), answers[0])
        assertEquals(ProgressTaskModel("1001", "5", "50", "2", "30", null, "Demo One", null), answers[1])
        // The refresh also saved the server's download URL.
        assertEquals(url + "apk/com.example.one.apk", TaskStore.getTask("1001")!!.downloadUrl)
    }

    @Test
    fun observersSeeEachChangeAndTheWholeList() {
        val manager = AdOptManager(launch().get())
        val changes = mutableListOf<String>()
        val lists = mutableListOf<TaskResultList>()
        manager.observeTasks { if (it.id in setOf("a", "b")) changes += "${it.id} ${it.state}" }
        manager.observeTaskResults { lists += it }
        // Three saves give three changes and three lists: b saved with no state shows as 0,
        // NOTHING, and the last list holds each task once, at its newest state.
        TaskStore.save(TaskInfo("a", TaskState.PREPA_DOWNLOAD))
        TaskInfo("b").also(TaskStore::save).updateState(TaskState.DOWNLOAD_ING)
        await { lists.size == 3 }
        assertEquals(listOf("a 1", "b 0", "b 3"), changes)
        assertEquals(listOf("a 1", "b 3"), lists.last().list.map { "${it.id} ${it.state}" })
    }

    @Test
    fun missingTaskEndsInError() {
        // An id the server does not know ends at once in 10, TASK_ERROR_END.
        val states = next("none")
        await { states.isNotEmpty() }
        assertEquals("10", states.single().state)
    }

    @Test
    fun readyTaskDownloadsItsUrlOrFails() {
        val activity = launch().get()
        val saved = mutableListOf<String?>()
        AdOptManager(activity).observeTasks { if (it.id == "1001") saved += it.state }
        TaskStore.save(TaskInfo("1001", TaskState.PREPA_DOWNLOAD, downloadUrl = url + "apk/com.example.one.apk"))
        next("1001", activity)
        await { "5" in saved }
        // Repeated saves are collapsed here, and the order must be 1, 3, 5: ready, downloading,
        // downloaded.
        assertEquals(listOf("1", "3", "5"), saved.distinct())
        val apk = File(app.filesDir, "apk/com.example.one.apk")
        // The download lands in filesDir/apk under the URL's last path segment.
        assertEquals(apk.path, TaskStore.getTask("1001")!!.manualPath)
        assertTrue(apk.isFile)

        // A URL the server cannot serve ends in 10.
        TaskStore.save(TaskInfo("1002", TaskState.PREPA_DOWNLOAD, downloadUrl = url + "apk/none.apk"))
        val failed = next("1002")
        await { failed.lastOrNull()?.state == "10" }
    }

    @Test
    fun downloadedTaskOpensTheInstallerUntilItsRetriesRunOut() {
        val apk = File(app.filesDir, "t.apk").apply { writeText("apk") }
        TaskStore.save(TaskInfo("install", TaskState.DOWNLOAD_END, manualPath = apk.path))
        val activity = launch().get()
        // Five runs each open the package installer on the saved APK; the sixth run ends in 10.
        repeat(5) {
            next("install", activity)
            var opened: Intent? = null
            await { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
            assertEquals("application/vnd.android.package-archive", opened!!.type)
        }
        val states = next("install", activity)
        await { states.isNotEmpty() }
        assertEquals("10", states.single().state)
    }

    /** The step machine's clock is Robolectric's only where its package is instrumented. */
    @Test
    @Config(instrumentedPackages = ["com.wellenex.skin.opt"])
    fun installedTaskOpensTheAppAndCountsOnlyALongEnoughVisit() {
        // The task's package is this app, so opening it starts an activity in this package.
        TaskStore.save(TaskInfo("1001", TaskState.INSTALL_END, packageName = app.packageName))
        val controller = launch()
        fun visit(seconds: Long): ProgressTaskModel {
            val states = next("1001", controller.get())
            await { shadowOf(app).nextStartedActivity?.component?.packageName == app.packageName }
            // Pausing, advancing the looper clock and resuming stand for the time spent in the
            // opened app.
            controller.pause()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            controller.resume()
            await { states.isNotEmpty() }
            return states.last()
        }
        // Ten seconds keeps state 6 with the too-short message; sixteen seconds is enough and
        // gives 7, OPEN_END.
        val short = visit(10)
        assertEquals("6" to "体验不足15秒，请重新打开体验", short.state to short.msg)
        assertEquals("7", visit(16).state)
    }

    @Test
    fun openedTaskTakesTheServersStatus() {
        // With the server at RETENTION_END, an OPEN_END task takes the server's status and answers
        // 8.
        serverState("1002", TaskState.RETENTION_END)
        TaskStore.save(TaskInfo("1002", TaskState.OPEN_END))
        val states = next("1002")
        await { states.isNotEmpty() }
        assertEquals("8", states.last().state)
    }

    @Test
    fun endedTaskOnTheServerEndsWithItsMessage() {
        // A TASK_NORMAL_END on the server ends a downloading task in 10, and the last message is
        // the server's end message.
        serverState("1003", TaskState.TASK_NORMAL_END)
        TaskStore.save(TaskInfo("1003", TaskState.DOWNLOAD_ING))
        val states = next("1003")
        await { states.any { it.state == "10" } }
        assertEquals("任务已结束", states.last().msg)
    }

    /**
     * The !! needs checkAdStatus to call back before it returns.
     */
    private fun check(state: TaskState, packageName: String?, manualPath: String?, sdkPath: String?): CheckTaskUpdateState {
        var result: CheckTaskUpdateState? = null
        AdTaskStatusChecker.checkAdStatus(AdStatusInfo("1002", packageName, manualPath, sdkPath, state)) { result = it }
        return result!!
    }

    @Test
    fun statusCheckPutsTheInstallFirstThenTheFiles() {
        val apk = File(app.filesDir, "t.apk").apply { writeText("apk") }.path
        // An installed package wins: a DOWNLOAD_END task becomes INSTALL_END.
        assertEquals(CheckTaskUpdateState(true, TaskState.INSTALL_END), check(TaskState.DOWNLOAD_END, app.packageName, null, null))
        // With the package not installed and manualPath missing, the result is an error unless
        // sdkPath exists, in which case DOWNLOAD_END is kept.
        assertEquals(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END), check(TaskState.DOWNLOAD_END, "gone", "/none", null))
        assertEquals(CheckTaskUpdateState(true, TaskState.DOWNLOAD_END), check(TaskState.DOWNLOAD_END, "gone", "/none", apk))
        // A downloading task with no files is still accepted.
        assertEquals(CheckTaskUpdateState(true, TaskState.DOWNLOAD_ING), check(TaskState.DOWNLOAD_ING, "gone", "/none", null))
        // An OPEN_END task whose package is gone is an error.
        assertEquals(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END), check(TaskState.OPEN_END, "gone", null, null))
    }

    @Test
    fun serverStatusesThreeAndFourAreSavedOrTheErrorReported() {
        TaskStore.save(TaskInfo("1002", TaskState.INSTALL_END))
        fun update(state: TaskState, packageName: String, status: String) =
            runBlocking { AdTaskStatusChecker.updateStatusSuspend(AdStatusInfo("1002", packageName, null, null, state), status) }
        // Status 4 with the package installed answers and saves OPEN_END for an OPEN_END task and
        // RETENTION_END for an INSTALL_END task.
        assertEquals(CheckTaskUpdateState(true, TaskState.OPEN_END), update(TaskState.OPEN_END, app.packageName, "4"))
        await { TaskStore.getTask("1002")!!.state == TaskState.OPEN_END }
        assertEquals(CheckTaskUpdateState(true, TaskState.RETENTION_END), update(TaskState.INSTALL_END, app.packageName, "4"))
        await { TaskStore.getTask("1002")!!.state == TaskState.RETENTION_END }

        // Status 3 with the package gone is an error, and the server's status for the task must
        // become 6, polled until it does.
        assertEquals(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END), update(TaskState.OPEN_END, "gone", "3"))
        var status = 0
        await {
            TaskQueryApi.queryStatus(TaskInfo("1002")) { status = it!!.data!!.status }
            status == 6
        }
    }
}
