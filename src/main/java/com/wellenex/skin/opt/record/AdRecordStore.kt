package com.wellenex.skin.opt.record

import android.content.Context
import app.record.AdRecordRuntime
import app.task.core.AppHolder

/** The ads that tasks have used, each with the time it was used; none while recording is off. */
object AdRecordStore {
    private val prefs get() = AppHolder.getContext().getSharedPreferences("ad_records", Context.MODE_PRIVATE)

    fun save(key: String?) {
        if (AdRecordRuntime.enabled && key != null) prefs.edit().putLong(key, System.currentTimeMillis()).apply()
    }

    fun delete(key: String?) {
        prefs.edit().remove(key).apply()
    }

    fun has(key: String?): Boolean {
        val time = prefs.getLong(key, 0)
        return AdRecordRuntime.enabled && time > 0 && System.currentTimeMillis() - time < AdRecordRuntime.timeoutSec * 1000
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
