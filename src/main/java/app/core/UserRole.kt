package app.core

import app.session.UserRole as SessionUserRole
import app.session.UserSession

enum class UserRole {
    ALUMNUS,

    MEMBER;

    companion object {
        var roleListener: (() -> Unit)? = null

        // Notifies the listener whenever the role is set
        var role: UserRole = MEMBER
            set(value) {
                field = value

                // Runs after the new value is stored, on every assignment, even when the role is
                // unchanged.
                roleListener?.invoke()
            }

        fun refreshRoleFromProfile() {
            role = if (!AppConfig.settings.isMemberOnly && AppConfig.settings.isAlumnusEnabled) ALUMNUS else MEMBER
        }

        fun refreshRoleFromAuth() {
            // A logged-in session's role takes precedence over the config flags.
            if (UserSession.isLoggedInAsAny(SessionUserRole.Member, SessionUserRole.Alumnus)) {
                role = if (UserSession.isAlumnus) ALUMNUS else MEMBER
            } else {
                refreshRoleFromProfile()
            }
        }
    }
}
