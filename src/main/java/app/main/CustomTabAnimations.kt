package app.main

/** Window animations of a Custom Tab: the tab fades in over the app on open and out again on close. */
object CustomTabAnimations {
    val openEnter = android.R.anim.fade_in
    val openExit = android.R.anim.fade_out
    val closeEnter = android.R.anim.fade_in
    val closeExit = android.R.anim.fade_out
}
