package app.core

import app.session.UserRole as SessionUserRole
import app.session.UserSession

/**
 * The kind of account a user has. The session stores [value], which is also the user type the API
 * reports; the login request sends the constant's name as its scope.
 */
enum class UserRole(val value: String) {
    Member("member"),

    Alumnus("alumnus"),

    BelraRexUser("belraRexUser");

    companion object {
        var roleListener: (() -> Unit)? = null

        private var role: UserRole = Member

        fun getCurrentRole(): UserRole = role

        // Notifies the listener whenever the role is set
        fun setCurrentRole(value: UserRole) {
            role = value

            // Runs after the new value is stored, on every assignment, even when the role is
            // unchanged.
            roleListener?.invoke()
        }

        fun refreshRoleFromProfile() {
            setCurrentRole(if (!AppConfig.settings.isMemberOnly && AppConfig.settings.isAlumnusEnabled) Alumnus else Member)
        }

        fun refreshRoleFromAuth() {
            // A logged-in session's role takes precedence over the config flags.
            if (UserSession.isLoggedInAsAny(Member, Alumnus)) {
                setCurrentRole(if (UserSession.isLoggedInAlumnus) Alumnus else Member)
            } else {
                refreshRoleFromProfile()
            }
        }
    }
}
