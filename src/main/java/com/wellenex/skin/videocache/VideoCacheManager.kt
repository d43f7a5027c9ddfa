package com.wellenex.skin.videocache

import com.chelun.support.ad.business.OooO.OooO_2

/** The ad tasks that the ad SDKs have loaded and no task has taken yet. */
object VideoCacheManager {
    private val tasks = mutableListOf<Any>()

    @Synchronized
    fun add(task: Any) {
        tasks.add(task)
    }

    @Synchronized
    fun take(filter: (Any) -> Boolean): Any? = tasks.firstOrNull(filter)?.also { tasks.remove(it) }

    fun addListener(task: RewardVideoTask, listener: OooO_2) {
        task.adWrapper.setListener(listener)
    }
}
