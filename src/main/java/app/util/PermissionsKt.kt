package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

fun Context.isPermissionGranted(permission: String): Boolean {
    return U1.b_2.a(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * An empty array gives true.
 */
fun Context.hasAllPermissions(permissions: Array<String>): Boolean =
    permissions.all(::isPermissionGranted)

/**
 * A permission passes if it is granted or a rationale should be shown for it; an empty array gives
 * true.
 */
fun Activity.hasAllPermissionsOrRationale(askedPermissions: Array<String>): Boolean {
    return askedPermissions.all { permission ->
        shouldShowRationale(permission) || isPermissionGranted(permission)
    }
}

fun Activity.requestPermissions(permissions: Array<String>, requestType: Int) {
    T1.b_2.s(this, permissions, requestType)
}

fun Activity.shouldShowRationale(permission: String) =
    T1.b_2.t(this, permission)
