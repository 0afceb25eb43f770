/*
 * Wraps AndroidX permission checks and requests as Context and Activity extensions. The batch
 * checks combine per-permission answers with all.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * An empty array gives true.
 */
fun Context.hasAllPermissions(permissions: Array<String>): Boolean =
    permissions.all(::isPermissionGranted)

/**
 * This is false as soon as one permission is neither granted nor flagged for a rationale.
 */
fun Activity.hasAllPermissionsOrRationale(askedPermissions: Array<String>): Boolean {
    return askedPermissions.all { permission ->
        shouldShowRationale(permission) || isPermissionGranted(permission)
    }
}

/**
 * requestType comes back as the request code in the activity's permission result callback.
 */
fun Activity.requestPermissions(permissions: Array<String>, requestType: Int) {
    ActivityCompat.requestPermissions(this, permissions, requestType)
}

fun Activity.shouldShowRationale(permission: String) =
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
