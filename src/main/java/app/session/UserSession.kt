package app.session

import app.core.AppContextProvider
import app.core.UserRole
import app.core.EventBus2
import app.util.AppStorage
import app.compose.extensions.clearAppPart
import app.compose.extensions.clearNotificationsUnreadCount
import app.normezo.NormezoSession
import app.shop.ShopOrder
import app.data.request.LogoutEvent
import app.util.putString
import app.util.removeKey
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.login.LoginRequest

/**
 * Stores and manages the session state of the user, backed by shared preferences.
 */
object UserSession {
    /** A lazily loaded value that is read, written and deleted through the given functions. */
    class StoredValue<T>(
        private val defaultValue: T?,
        private val getValueFunc: () -> T?,
        private val setValueFunc: (T?) -> Unit,
        private val deleteValueFunc: () -> Unit
    ) {
        /**
         * Only get() sets loaded. Before the first get(), a set() is still followed by one storage
         * read that overwrites the cached value.
         */
        private var loaded = false
        private var value: T? = defaultValue

        fun clear() {
            // The cache is reset before deletion. If loaded is already true, get() then returns
            // defaultValue without rereading storage.
            value = defaultValue
            deleteValueFunc.invoke()
        }

        /**
         * Once loaded, the cached value is returned, even when it is null, and storage is not read
         * again.
         */
        fun get(): T? {
            if (!loaded) {
                value = getValueFunc.invoke()
                loaded = true
            }
            return value
        }

        fun set(newValue: T?) {
            value = newValue
            setValueFunc(newValue)
        }
    }

    private val accessTokenStore = StoredValue<String?>(
        defaultValue = null,
        getValueFunc = { AppContextProvider.sessionPreferences().getString("accessToken", null) },
        setValueFunc = { AppContextProvider.sessionPreferences().putString("accessToken", it) },
        deleteValueFunc = { AppContextProvider.sessionPreferences().removeKey("accessToken") }
    )

    private val currentMemberIdStore = StoredValue<String?>(
        defaultValue = null,
        getValueFunc = { AppContextProvider.sessionPreferences().getString("currentMemberId", null) },
        setValueFunc = { AppContextProvider.sessionPreferences().putString("currentMemberId", it) },
        deleteValueFunc = { AppContextProvider.sessionPreferences().removeKey("currentMemberId") }
    )

    private val userFullNameStore = StoredValue<String?>(
        defaultValue = null,
        getValueFunc = { AppContextProvider.sessionPreferences().getString("userFullName", null) },
        setValueFunc = { AppContextProvider.sessionPreferences().putString("userFullName", it) },
        deleteValueFunc = { AppContextProvider.sessionPreferences().removeKey("userFullName") }
    )

    /**
     * Unlike the other values, user type is kept in app preferences rather than session
     * preferences.
     */
    private val userTypeStore = StoredValue<String?>(
        defaultValue = null,
        getValueFunc = { AppContextProvider.appPreferences().getString("userType", null) },
        setValueFunc = { AppContextProvider.appPreferences().putString("userType", it) },
        deleteValueFunc = { AppContextProvider.appPreferences().removeKey("userType") }
    )

    /**
     * The latest login request, used by [cancelLogin].
     */
    private var pendingLogin: NetworkRequest? = null

    val accessToken get() = accessTokenStore.get()

    val userType get() = userTypeStore.get()

    /**
     * Null when no type is stored or when the stored string matches no role value.
     */
    val userTypeEnum get() = UserRole.entries.firstOrNull { userType == it.value }

    /**
     * Login state depends only on the token. The user type is not checked.
     */
    fun isLoggedIn() = accessToken != null

    /**
     * Checks only the stored type, not whether a token exists.
     */
    val isLoggedInAlumnus get() = isUserType(UserRole.Alumnus)

    fun setAccessToken(accessToken: String?) = accessTokenStore.set(accessToken)

    fun setCurrentMemberId(currentMemberId: String?) = currentMemberIdStore.set(currentMemberId)

    fun setUserFullName(userFullName: String?) = userFullNameStore.set(userFullName)

    /**
     * Roles are stored by their value string. The login request receives the role name instead.
     */
    fun setUserType(userType: UserRole?) = userTypeStore.set(userType?.value)

    fun cancelLogin() {
        pendingLogin?.cancel()
    }

    /**
     * Returns true if the user is logged in as [userType].
     */
    fun isLoggedInAs(userType: UserRole) = isLoggedIn() && this.userType == userType.value

    /**
     * Returns true if the user is logged in as one of the specified user roles.
     */
    fun isLoggedInAsAny(vararg userType: UserRole) = isLoggedIn() && isAnyUserType(*userType)

    /**
     * Returns true if the stored user type is [userType].
     */
    fun isUserType(userType: UserRole) = this.userType == userType.value

    /**
     * Returns true if the stored user type is one of the specified user roles.
     */
    fun isAnyUserType(vararg userType: UserRole) = userTypeEnum.let { type ->
        type != null && userType.any { type == it }
    }

    /**
     * Logout and clear the session.
     *
     * Unsets the user type, clears the stored session values and related caches and
     * posts a [LogoutEvent].
     */
    fun logout() {
        // User type goes through set(null) instead of clear(), unlike the three session values
        // below.
        setUserType(null)
        val ctx = AppContextProvider.appPreferences()
        ctx.clearNotificationsUnreadCount()
        ctx.clearAppPart()
        accessTokenStore.clear()
        currentMemberIdStore.clear()
        userFullNameStore.clear()

        // In-memory state is reset after the stored values. The event is posted last, so these
        // stores are already cleared when it goes out.
        CurrentUserLoader.clear()
        ShopOrder.clear()
        AppStorage.reset(AppContextProvider.context)

        NormezoSession.clear()
        EventBus2.post(LogoutEvent())
    }

    /**
     * Sends a request to the backend to try to log in the user with the given [username],
     * [password] and [userType].
     *
     * - When the request succeeds the user type is stored and [onSuccess] is called.
     * - When the request fails [onFailure] is called.
     */
    fun login(username: String, password: String, userType: UserRole, privacyPolicy: Boolean, onSuccess: () -> Unit, onFailure: (error: String) -> Unit) {
        // Any earlier request is cancelled before pendingLogin is replaced by the new one.
        cancelLogin()
        // The role is stored before the caller's onSuccess runs, so the callback can read
        // userType.
        pendingLogin = LoginRequest(username, password, userType.name, privacyPolicy,
            onSuccess = { setUserType(userType); onSuccess() },
            onFailure = onFailure)
    }
}
