package com.garlaria.msgd

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.task.model.ProgressTaskModel
import com.wellenex.skin.opt.AdOptManager

/** Runs the next step of the task named by the "taskId" extra and shows the task in the title. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdOptManager.startRecord()
        val manager = AdOptManager(this)
        manager.observeTasks(::show)
        val taskId = intent.getStringExtra("taskId") ?: return
        manager.queryTask(taskId, true) {
            show(it)
            manager.runTaskNext(taskId, ::show)
        }
    }

    private fun show(task: ProgressTaskModel) {
        title = "${task.id} ${task.state} ${task.msg.orEmpty()}".trim()
    }
}
