package com.galrilor.app.policy

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the assistants have done through the bridge - a short on-device history,
 * newest first.
 *
 * Kept for 30 days, then pruned on each write: it is a recent-history screen,
 * not an archive. Stored in its own database.
 */
object ActivityLog {

    class Entry(
        val time: Long,
        val assistant: String,
        val tool: String,
        /** The app the action touched; "" when it targeted no app. */
        val app: String,
        val result: String,
        val asked: Boolean,
        val detail: String?,
    )

    /**
     * 30 days in ms, 2,592,000,000.
     */
    private const val KEEP_MS = 30L * 24 * 60 * 60 * 1000

    @Volatile private var helper: Helper? = null
    private fun db(context: Context): SQLiteDatabase {
        // Double-checked so only one Helper is ever built; applicationContext keeps the singleton
        // from holding an Activity.
        if (helper == null) synchronized(this) {
            if (helper == null) helper = Helper(context.applicationContext)
        }
        return helper!!.writableDatabase
    }

    fun add(context: Context, assistant: String, tool: String, app: String,
            result: String, asked: Boolean = false, detail: String? = null) {
        val db = db(context)
        // A row's time is when it was written, so pruning ages entries from insertion.
        db.insert("activity", null, ContentValues().apply {
            put("time", System.currentTimeMillis())
            put("assistant", assistant); put("tool", tool); put("app", app)
            put("result", result); put("asked", if (asked) 1 else 0); put("detail", detail)
        })
        // Prune here on the write path: no scheduler, and it runs exactly when
        // there is something new to make room for.
        db.delete("activity", "time < ?", arrayOf((System.currentTimeMillis() - KEEP_MS).toString()))
    }

    /** Newest first. */
    fun recent(context: Context, limit: Int = 100): List<Entry> {
        val out = ArrayList<Entry>()
        // The index on time serves both this DESC ordering and the prune in add; the limit goes in
        // as a string.
        db(context).query("activity", null, null, null, null, null, "time DESC", "$limit").use { c ->
            while (c.moveToNext()) out += Entry(
                c.getLong(c.getColumnIndexOrThrow("time")),
                c.getString(c.getColumnIndexOrThrow("assistant")),
                c.getString(c.getColumnIndexOrThrow("tool")),
                c.getString(c.getColumnIndexOrThrow("app")),
                c.getString(c.getColumnIndexOrThrow("result")),
                c.getInt(c.getColumnIndexOrThrow("asked")) == 1,
                c.getString(c.getColumnIndexOrThrow("detail")),
            )
        }
        return out
    }

    /** Successful calls of the listed device tools since the start of the
     *  current local day. */
    fun countToday(context: Context): Int {
        // Midnight in the device's default time zone, so the count resets at local midnight, not
        // UTC.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Only rows whose result is exactly 'ok' and whose tool is in this fixed list are counted;
        // a new device tool must be added here to count.
        db(context).rawQuery(
            "SELECT COUNT(*) FROM activity WHERE time >= ? AND result = 'ok' AND tool IN " +
                "('get_screen','tap','long_press','swipe','scroll','type_text','press_key'," +
                "'open_app','list_apps','get_notifications')", arrayOf(start.toString()),
        ).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun toJson(context: Context, limit: Int = 100): JSONArray = JSONArray().apply {
        for (e in recent(context, limit)) put(JSONObject().apply {
            put("time", e.time); put("assistant", e.assistant); put("tool", e.tool)
            put("app", e.app); put("result", e.result); put("asked", e.asked)
            // A null detail leaves the key out instead of writing a JSON null.
            e.detail?.let { put("detail", it) }
        })
    }

    private class Helper(context: Context)
        : SQLiteOpenHelper(context, "assistant-activity.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE activity (time INTEGER NOT NULL, assistant TEXT NOT NULL, tool TEXT NOT NULL,
                app TEXT NOT NULL, result TEXT NOT NULL, asked INTEGER NOT NULL, detail TEXT)""")
            db.execSQL("CREATE INDEX activity_time ON activity (time)")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
    }
}
