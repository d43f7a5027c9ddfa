package com.garlaria.msgd

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.wellenex.skin.opt.adtask.TaskQueryApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's host for a run (not a test): Robolectric starts MainActivity with the task id given as
 * -DtaskId, against the task server that the settings name, and prints its title as the task moves.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("taskId", System.getProperty("taskId", "1001"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        var shown: CharSequence? = null
        TaskQueryApi.observeTasks {
            Handler(Looper.getMainLooper()).post {
                controller.get().title.takeIf { it != shown }?.let { println(it.also { shown = it }) }
            }
        }
        controller.setup()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
