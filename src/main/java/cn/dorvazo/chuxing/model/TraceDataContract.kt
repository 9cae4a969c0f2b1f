/*
 * Defines the SQLite table for stored trace points, along with helpers that insert one point and
 * purge old ones. TraceData names the table and its columns. SQL_CREATE_ENTRIES and
 * addTraceLocation build on those same column constants, although the create statement spells out
 * the table name literally. All helpers do nothing when given a null database.
 */
package cn.dorvazo.chuxing.model

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

object TraceDataContract {
    object TraceData : BaseColumns {
        const val TABLE_NAME = "trace_data"
        const val COLUMN_NAME_ORDER_ID = "order_id"
        const val COLUMN_NAME_ROUTE_ID = "route_id"
        const val COLUMN_NAME_LAT = "lat"
        const val COLUMN_NAME_LON = "lon"
        const val COLUMN_NAME_BEARING = "bearing"
        const val COLUMN_NAME_ALT = "alt"
        const val COLUMN_NAME_ACC = "acc"
        const val COLUMN_NAME_SPEED = "speed"
        const val COLUMN_NAME_PROVIDER = "provider"
        const val COLUMN_NAME_TIME = "time"
    }

    /**
     * The cutoff is now minus day × 86,400,000 ms, so the default of 7 removes rows with a time
     * older than 604,800,000 ms ago. The number is embedded in the WHERE clause, which is why the
     * argument array is empty.
     */
    fun cleanData(db: SQLiteDatabase?, day: Int = 7) {
        db?.delete(TraceData.TABLE_NAME, "${TraceData.COLUMN_NAME_TIME} < ${System.currentTimeMillis() - 1000L * 60 * 60 * 24 * day}", arrayOf())
    }

    /**
     * Writes one row per call; SQLite assigns _id because INTEGER PRIMARY KEY aliases the rowid.
     */
    fun addTraceLocation(db: SQLiteDatabase?, data: TraceLocation) {
        val values = ContentValues().apply {
            put(TraceData.COLUMN_NAME_ORDER_ID, data.orderId)
            put(TraceData.COLUMN_NAME_ROUTE_ID, data.routeId)
            put(TraceData.COLUMN_NAME_LAT, data.lat)
            put(TraceData.COLUMN_NAME_LON, data.lon)
            put(TraceData.COLUMN_NAME_BEARING, data.bearing)
            put(TraceData.COLUMN_NAME_ALT, data.alt)
            put(TraceData.COLUMN_NAME_ACC, data.acc)
            put(TraceData.COLUMN_NAME_SPEED, data.speed)
            put(TraceData.COLUMN_NAME_PROVIDER, data.provider)
            put(TraceData.COLUMN_NAME_TIME, data.time)
        }
        db?.insert(TraceData.TABLE_NAME, null, values)
    }

    /**
     * IF NOT EXISTS makes running this on an existing database leave the table and its rows
     * untouched.
     */
    const val SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS trace_data (" +
        "_id INTEGER PRIMARY KEY," +
        "${TraceData.COLUMN_NAME_ORDER_ID} INTEGER," +
        "${TraceData.COLUMN_NAME_ROUTE_ID} TEXT," +
        "${TraceData.COLUMN_NAME_LAT} REAL," +
        "${TraceData.COLUMN_NAME_LON} REAL," +
        "${TraceData.COLUMN_NAME_BEARING} REAL," +
        "${TraceData.COLUMN_NAME_ALT} REAL," +
        "${TraceData.COLUMN_NAME_ACC} REAL," +
        "${TraceData.COLUMN_NAME_SPEED} REAL," +
        "${TraceData.COLUMN_NAME_PROVIDER} TEXT," +
        "${TraceData.COLUMN_NAME_TIME} INTEGER)"
}
