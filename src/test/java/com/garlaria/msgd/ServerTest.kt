package com.garlaria.msgd

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.task.model.ProgressTaskModel
import com.sun.net.httpserver.HttpServer
import com.wellenex.skin.opt.AdOptManager
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh task server stand-in that the app's settings point at. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: HttpServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val url get() = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun startServer() {
        server = TaskServer.start(0)
        app.getSharedPreferences("config", 0).edit().putString("api_url", url).commit()
    }

    @After
    fun stopServer() = server.stop(0)

    fun launch(taskId: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("taskId", taskId)).setup()

    /** The models that runTaskNext answers for the task, as they come. */
    fun next(taskId: String, activity: FragmentActivity = launch().get()) =
        mutableListOf<ProgressTaskModel>().also { states -> AdOptManager(activity).runTaskNext(taskId) { states += it } }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not met")
    }
}
