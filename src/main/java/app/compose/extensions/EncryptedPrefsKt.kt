/*
 * Extension accessors for one encrypted preferences file. openEncryptedPrefs builds the file with
 * an AES256 master key. The getters and setters read and write fixed keys on whatever
 * SharedPreferences they are called on, so values are encrypted only when callers use the instance
 * returned by openEncryptedPrefs. Keys that are absent read as false, 0 or null. Clearing either
 * removes single keys or wipes the whole file.
 */
package app.compose.extensions

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.core.AppPart
import app.core.ConfettiPreferences
import app.util.putBoolean
import app.util.putInt
import app.util.putString
import app.util.removeKey
import java.util.UUID

/**
 * Later calls reuse the master key kept in the Android keystore, so values written earlier can
 * still be decrypted. The file name must match the one clearEncryptedPrefs opens.
 */
public fun Context.openEncryptedPrefs(): SharedPreferences = EncryptedSharedPreferences.create(
    "encryptedSharedPrefs",
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    applicationContext,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)

/**
 * Erases all values in the encrypted preferences file.
 */
public fun Context.clearEncryptedPrefs() {
    // Opens the same file name as plain preferences, so clearing removes the stored encrypted
    // entries without decrypting them. apply writes the change in the background.
    getSharedPreferences("encryptedSharedPrefs", Context.MODE_PRIVATE).edit().clear().apply()
}

public fun SharedPreferences.getAppUserRegistered(): Boolean =
    getBoolean("appUserRegistered", false)

public fun SharedPreferences.setAppUserRegistered(value: Boolean) =
    putBoolean("appUserRegistered", value)

public fun SharedPreferences.getOrCreateAppGuid(): String {
    var appGuid: String = getString("appGUID", "")!!
    // An absent key reads as the empty default, which counts as blank, so a random UUID is created
    // and stored. Every later call returns that stored value, and a value of only whitespace is
    // also replaced.
    if (appGuid.isBlank()) {
        appGuid = UUID.randomUUID().toString()
        putString("appGUID", appGuid)
    }
    return appGuid
}

public fun SharedPreferences.isAppPartEnabled(appPart: AppPart): Boolean =
    ConfettiPreferences.isShown(this, appPart)

public fun SharedPreferences.setAppPart(appPart: AppPart, value: Boolean) =
    ConfettiPreferences.setShown(this, appPart, value)

public fun SharedPreferences.clearAppPart() =
    removeKey(ConfettiPreferences.getPrefsKey())

public fun SharedPreferences.getIsOnboardingShown(): Boolean =
    getBoolean("isOnboardingShown", false)

public fun SharedPreferences.setIsOnboardingShown(value: Boolean) =
    putBoolean("isOnboardingShown", value)

public fun SharedPreferences.getIsPriviRiaOnboardingShown(): Boolean =
    getBoolean("isPriviRiaOnboardingShown", false)

public fun SharedPreferences.setIsPriviRiaOnboardingShown(value: Boolean) =
    putBoolean("isPriviRiaOnboardingShown", value)

public fun SharedPreferences.getIsNormezoOnboardingShown(): Boolean =
    getBoolean("isNormezoOnboardingShown", false)

public fun SharedPreferences.setIsNormezoOnboardingShown(value: Boolean) =
    putBoolean("isNormezoOnboardingShown", value)

public fun SharedPreferences.getIsPopupManageProfileDataShown(): Boolean =
    getBoolean("isPopupManageProfileDataShown", false)

public fun SharedPreferences.setIsPopupManageProfileDataShown(value: Boolean) =
    putBoolean("isPopupManageProfileDataShown", value)

public fun SharedPreferences.getIsUserTypeMigrated(): Boolean =
    getBoolean("isUserTypeMigrated", false)

public fun SharedPreferences.setIsUserTypeMigrated(value: Boolean) =
    putBoolean("isUserTypeMigrated", value)

/**
 * Reads 0 when the count was never set or has been cleared.
 */
public fun SharedPreferences.getNotificationsUnreadCount(): Int =
    getInt("notificationsUnreadCount", 0)

public fun SharedPreferences.setNotificationsUnreadCount(count: Int) =
    putInt("notificationsUnreadCount", count)

public fun SharedPreferences.clearNotificationsUnreadCount() =
    removeKey("notificationsUnreadCount")

/**
 * Null means no token is stored, either because it was never set or because clearFirebasePushToken
 * removed it.
 */
public fun SharedPreferences.getFirebasePushToken(): String? =
    getString("firebasePushToken", null)

public fun SharedPreferences.setFirebasePushToken(token: String) =
    putString("firebasePushToken", token)

public fun SharedPreferences.clearFirebasePushToken() =
    removeKey("firebasePushToken")
