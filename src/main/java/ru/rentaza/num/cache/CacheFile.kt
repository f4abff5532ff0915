/*
 * Keeps one cache entry per name as a Gson JSON file in cacheDir, named by CacheDB.md5 plus
 * ".cache". setCache overwrites that file with a fresh timestamp, and getCache reads it back into
 * a CacheEntity, both under one lock.
 */
package ru.rentaza.num.cache

import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlin.io.readText
import ru.rentaza.num.app.App

object CacheFile {
    private val lock = Object()

    private fun open(name: String, exec: (CacheFileEntity) -> Unit) {
        // A missing file makes FileInputStream throw, so getCache reports absence through an
        // exception rather than null.
        val f = FileInputStream(File(App.context.cacheDir, CacheDB.md5(name) + ".cache"))
        val text = f.bufferedReader(Charset.defaultCharset()).readText()
        f.close()
        val cfe = Gson().fromJson<CacheFileEntity>(text, CacheFileEntity::class.java)
        exec(cfe)
    }

    private fun save(name: String, exec: () -> CacheFileEntity) {
        val cfe = exec()
        val text = Gson().toJson(cfe)
        val f = FileOutputStream(File(App.context.cacheDir, CacheDB.md5(name) + ".cache"))
        f.write(text.toByteArray())
        f.close()
    }

    fun getCache(name: String): CacheEntity? {
        synchronized(lock) {
            var cacheRet: CacheEntity? = null
            open(name) { cfe ->
                cacheRet = CacheEntity(cfe.Timestamp, cfe.CacheBuffer)
            }
            return cacheRet
        }
    }

    fun setCache(name: String, date: String) {
        synchronized(lock) {
            // The stored CacheName is the plain name; only the file name is hashed.
            save(name) {
                CacheFileEntity(name, date, System.currentTimeMillis())
            }
        }
    }

}
