/*
 * Adds a `crashlytics` property to `Firebase` that returns the `FirebaseCrashlytics` instance.
 */
package crashlytics

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics

val Firebase.crashlytics: FirebaseCrashlytics
  get() = FirebaseCrashlytics.getInstance()
