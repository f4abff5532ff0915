/*
 * Persists CacheEntity values as JSON files under the app cache directory, one file per name,
 * named by the name's MD5 hex. getCache and setCache log and swallow failures, so a broken read
 * looks like a miss and a failed write is lost. One shared lock serialises all file reads and
 * writes.
 */
package ru.rentaza.num.cache

import android.util.Log

import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.security.MessageDigest

import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Utils

object CacheStorage {
    private val storagePath = File(App.context.cacheDir, "storage")
    private val lock = Any()

    init {
        try {
            // Создание директории, если её нет
            storagePath.mkdirs()
        } catch (e: Exception) {
            Log.e("CacheStorage", "Failed to create storage directory", e)
        }
    }

    // Получение данных из кеша
    fun getCache(name: String): CacheEntity? {
        return try {
            read(name)
        } catch (e: Exception) {
            Log.e("CacheStorage", "Error reading cache for $name", e)
            // Any read or parse error becomes null, which Cache.get treats as a miss and reloads.
            null
        }
    }

    // Сохранение данных в кеш
    fun setCache(name: String, data: CacheEntity?) {
        try {
            if (data != null) {
                write(name, data)
            }
        } catch (e: Exception) {
            Log.e("CacheStorage", "Error writing cache for $name", e)
        }
    }

    // Очистка старых файлов, старше 30 дней
    fun clearOld() {
        // listFiles gives null if the directory is missing or unreadable, and then nothing is
        // cleared.
        val files = storagePath.listFiles() ?: return
        for (file in files) {
            // The lock is taken per file so reads and writes can run between files; one bad file
            // is logged and the loop continues.
            synchronized(lock) {
                try {
                    val cache = read(file)
                    if (cache != null && isCacheExpired(cache)) {
                        file.delete()
                        Log.d("CacheStorage", "Deleted expired cache: ${file.name}")
                    }
                } catch (e: Exception) {
                    Log.e("CacheStorage", "Error clearing old cache for ${file.name}", e)
                }
            }
        }
    }

    // Чтение данных из файла по имени
    private fun read(name: String): CacheEntity? {
        val file = File(storagePath, "${getMd5(name)}.cache")
        // The existence check is outside the lock; a missing file is a miss, not an error.
        if (!file.exists()) return null
        synchronized(lock) {
            val data = FileInputStream(file).use { inputStream ->
                InputStreamReader(inputStream, Charset.defaultCharset()).buffered().readText()
            }
            return Utils.getJson(data, CacheEntity::class.java)
        }
    }

    // Чтение данных из файла напрямую
    private fun read(file: File): CacheEntity? {
        synchronized(lock) {
            val data = FileInputStream(file).use { inputStream ->
                InputStreamReader(inputStream, Charset.defaultCharset()).buffered().readText()
            }
            return Utils.getJson(data, CacheEntity::class.java)
        }
    }

    // Запись данных в файл
    private fun write(name: String, data: CacheEntity) {
        // Serialised before taking the lock so only the file write is held under it; the whole
        // file is overwritten.
        val jsonData = Gson().toJson(data)
        val file = File(storagePath, "${getMd5(name)}.cache")
        synchronized(lock) {
            FileOutputStream(file).use { outputStream ->
                outputStream.write(jsonData.toByteArray())
            }
        }
    }


    // Проверка, истек ли срок действия кеша (30 дней)
    private fun isCacheExpired(cacheEntity: CacheEntity): Boolean {
        // 30 days is 2,592,000,000 ms; an entry stored at 0 expires once the clock passes that.
        val expiryTimeInMillis = cacheEntity.timestamp + 30 * 24 * 60 * 60 * 1000L
        return System.currentTimeMillis() > expiryTimeInMillis
    }

    private fun getMd5(input: String): String {
        return hashString(input, "MD5")
    }

    private fun hashString(input: String, algorithm: String): String {
        return MessageDigest
            .getInstance(algorithm)
            .digest(input.toByteArray())
            .fold("", { str, it -> str + "%02x".format(it) })
    }
}
