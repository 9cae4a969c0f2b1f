/*
 * Opens the SQLite file "meipu.db" at schema version 20 and makes sure its only table, trace_data,
 * exists. Each row is one location sample tied to an order and route: coordinates, bearing,
 * altitude, accuracy, speed, provider and time. onCreate and onUpgrade run the same CREATE TABLE
 * IF NOT EXISTS, so an upgrade from any older version keeps existing rows and only adds the table
 * when it is missing.
 */
package cn.dorvazo.chuxing.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * 数据库帮助类，连接到当前数据库中。
 * 这里连接时移除了CursorFactory的创建方法
 */
class DatabaseHelper : SQLiteOpenHelper {
    /**
     * Passing null as the CursorFactory gives the default cursor type.
     */
    constructor(context: Context) : super(context, DATABASE_NAME, null, DATABASE_VERSION)

    companion object {
        // Raising this runs onUpgrade on existing installs, which leaves an existing trace_data
        // table and its columns unchanged.
        const val DATABASE_VERSION = 20
        const val DATABASE_NAME = "meipu.db"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        Log.e("DatabaseHelper  ", "onCreate")
        // 创建表
        db?.run {
            // 创建行程数据表
            execSQL("CREATE TABLE IF NOT EXISTS trace_data (_id INTEGER PRIMARY KEY,order_id INTEGER,route_id TEXT,lat REAL,lon REAL,bearing REAL,alt REAL,acc REAL,speed REAL,provider TEXT,time INTEGER)")
        }

    }

    // 升级数据库表
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.e("DatabaseHelper  ", "onUpgrade,old:$oldVersion,new:$newVersion")
        // 创建行程数据表（不存在时）
        db?.run {
            // IF NOT EXISTS makes this a no-op when the table is already present.
            execSQL("CREATE TABLE IF NOT EXISTS trace_data (_id INTEGER PRIMARY KEY,order_id INTEGER,route_id TEXT,lat REAL,lon REAL,bearing REAL,alt REAL,acc REAL,speed REAL,provider TEXT,time INTEGER)")
        }
    }

    // 版本比较新的时候执行
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
