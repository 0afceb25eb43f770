package crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Each read calls getInstance(); nothing is cached on the receiver.
 */
val A5.a_2.crashlytics: FirebaseCrashlytics
  get() = FirebaseCrashlytics.getInstance()
