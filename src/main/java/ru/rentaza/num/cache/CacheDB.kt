/*
 * Stores text buffers in an SQLite table in cacheDir, keyed by the MD5 hex of a name. Each public
 * method takes the shared lock before open creates the table if needed, runs its callback and
 * closes the database, so calls never overlap on the file.
 */
package ru.rentaza.num.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import ru.rentaza.num.app.App

object CacheDB {
    private val lock = Object()

    /**
     * The database is closed on both the normal and the failing path, and an exception is printed
     * and rethrown to the caller. If openOrCreateDatabase yields null the callback never runs, so
     * getCache then returns null.
     */
    private fun open(exec: (SQLiteDatabase) -> Unit) {
        val db = SQLiteDatabase.openOrCreateDatabase(File(App.context.cacheDir, "cache.db").path, null)
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Cache (ID INTEGER PRIMARY KEY AUTOINCREMENT, CacheName TEXT, CacheBuffer TEXT, Timestamp INTEGER);");
            try {
                exec(db)
                db.close()
            } catch (e: Exception) {
                e.printStackTrace()
                db.close()
                throw e
            }
        }
    }

    fun getCache(name: String): CacheEntity? {
        synchronized(lock) {
            var cacheRet: CacheEntity? = null
            open { db ->
                val cacheName = md5(name)
                // Ordering by Timestamp DESC puts the latest row for the name first, which is the
                // one moveToFirst reads.
                val cursor = db.query("Cache", null, "CacheName = '" + cacheName + "'", null, null, null, "Timestamp DESC")
                if (cursor.moveToFirst()) {
                    val id = cursor.getInt(cursor.getColumnIndex("ID"))
                    val name = cursor.getString(cursor.getColumnIndex("CacheName"))
                    val buffer = cursor.getString(cursor.getColumnIndex("CacheBuffer"))
                    val timestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"))
                    cursor.close()
                    // Drop older duplicates of the newest entry
                    db.delete("Cache", "id != $id AND CacheName = '$name'", null)
                    cacheRet = CacheEntity(timestamp, buffer)
                } else cursor.close()
            }
            return cacheRet
        }
    }

    fun setCache(name: String, date: String) {
        synchronized(lock) {
            open { db ->
                val cacheName = md5(name)
                val values = ContentValues()
                values.put("CacheName", cacheName)
                values.put("CacheBuffer", date)
                // The timestamp is in milliseconds, the unit clearOld compares against.
                values.put("Timestamp", System.currentTimeMillis())
                val id = db.insertWithOnConflict("Cache", null, values, SQLiteDatabase.CONFLICT_IGNORE).toInt()
                if (id == -1)
                    db.update("Cache", values, "id=?", arrayOf(id.toString()))
            }
        }
    }

    fun clearOld() {
        synchronized(lock) {
            open { db ->
                db.delete("Cache", "Timestamp < " + (System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000), null)
            }
        }
    }

    /**
     * Hashes the string's UTF-8 bytes and appends each byte as lowercase hex without padding, so
     * byte 0x0a adds "a" and the result can be shorter than 32 characters. Returns "" only when
     * MD5 is unavailable.
     */
    fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest)
                hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }
}
