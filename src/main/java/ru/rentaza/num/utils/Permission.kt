/*
 * Checks one runtime permission. If it is not granted, it starts the system request at once and
 * reports false without waiting for the user's answer.
 */
package ru.rentaza.num.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Checks a runtime permission and, when it is missing, asks the user for it. */
object Permission {
    private const val REQUEST_CODE = 1001

    /**
     * False only means the permission was missing at this call. The request it starts answers
     * later through the activity's permission result, with code 1001 for every permission.
     */
    private fun isGranted(activity: Activity, permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
        return false
    }

    fun isRecordAudioPermissionGranted(activity: Activity): Boolean =
        isGranted(activity, Manifest.permission.RECORD_AUDIO)

    fun isReadStoragePermissionGranted(activity: Activity): Boolean =
        isGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)

    fun isWriteStoragePermissionGranted(activity: Activity): Boolean =
        isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
