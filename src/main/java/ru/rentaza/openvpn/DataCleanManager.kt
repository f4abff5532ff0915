package ru.rentaza.openvpn

import android.content.Context
import java.io.File

object DataCleanManager {
    /** Empties the app's cache folders, so a profile is loaded fresh. */
    fun cleanApplicationData(context: Context) {
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach(File::deleteRecursively)
        }
    }
}
