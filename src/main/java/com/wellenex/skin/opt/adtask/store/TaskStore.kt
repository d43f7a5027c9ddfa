/*
 * Persists tasks in one SQLite table keyed by taskId, with one text column for each name in
 * TaskInfo.COLUMNS. A save replaces any row with the same id, then calls each observer on the
 * saving thread. The database is opened on first use and opened again whenever AppHolder's context
 * changes, so each Application gets its own handle.
 */
package com.wellenex.skin.opt.adtask.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.task.core.AppHolder
import app.task.core.model.TaskInfo
import java.util.concurrent.CopyOnWriteArrayList

object TaskStore {
    private const val TABLE = "task"

    private class Helper(context: Context) : SQLiteOpenHelper(context, "tasks.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE (${TaskInfo.COLUMNS.joinToString { "$it TEXT" }}, PRIMARY KEY (taskId))")
        }

        /**
         * The schema is built only in onCreate, so an existing tasks.db keeps the columns it was
         * created with.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var opened: Pair<Context, SQLiteDatabase>? = null

    private val db: SQLiteDatabase
        @Synchronized get() {
            val context = AppHolder.getContext()
            // The context is compared by identity; a different Application object opens a new
            // handle.
            return opened?.takeIf { it.first === context }?.second
                ?: Helper(context).writableDatabase.also { opened = context to it }
        }

    /** Told of every saved task. */
    val observers = CopyOnWriteArrayList<(TaskInfo) -> Unit>()

    fun getTask(taskId: String?): TaskInfo? = taskId?.let { query("taskId = ?", arrayOf(it)).firstOrNull() }

    fun getTasks(): List<TaskInfo> = query(null, null)

    private fun query(selection: String?, args: Array<String>?): List<TaskInfo> =
        db.query(TABLE, null, selection, args, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) TaskInfo.from { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }

    fun save(task: TaskInfo) {
        val values = ContentValues()
        TaskInfo.COLUMNS.zip(task.values()).forEach { (column, value) -> values.put(column, value) }
        // Writes under the object lock, the same lock the @Synchronized db getter takes.
        synchronized(this) { db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) }
        observers.forEach { it(task) }
    }
}
