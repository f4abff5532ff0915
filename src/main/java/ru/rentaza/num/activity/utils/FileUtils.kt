/*
 * Reads and writes text files in a NUM folder on shared storage: Documents/NUM on API 30 and
 * later, otherwise the storage root. On failure these functions show a toast with the exception
 * message instead of throwing.
 */
package ru.rentaza.num.activity.utils

import android.os.Build
import android.os.Environment
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import ru.rentaza.num.app.App

val DIR = if (Build.VERSION.SDK_INT >= 30) {
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/NUM/")
} else {
    File(Environment.getExternalStorageDirectory().toString() + "/NUM/").absoluteFile
}

fun writeFile(fileName: String, buf: String): Boolean {
    if (!DIR.exists())
        DIR.mkdirs()
    try {
        val f = File(DIR, fileName)
        f.writeText(buf)
        return true
    } catch (e: Exception) {
        e.message?.let { App.toast(it) }
    }
    return false
}

fun loadFile(fileName: String): String {
    if (!DIR.exists())
        // An empty string comes back both for a missing folder and for a failed read, so callers
        // cannot tell either apart from an empty file.
        return ""
    val f = File(DIR, fileName)
    try {
        return f.readText()
    } catch (e: Exception) {
        e.message?.let { App.toast(it) }
    }
    return ""
}
