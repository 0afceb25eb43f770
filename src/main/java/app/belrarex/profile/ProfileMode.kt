package app.belrarex.profile

/** Whether the intro-week profile form creates a new account or edits the logged-in user. */
enum class ProfileMode { Create, Edit }
