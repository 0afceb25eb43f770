package app.core

/**
 * What the concrete app is built with: its deep-link scheme, which parts it contains and its build
 * version.
 */
interface AppEnvironment {
    fun getScheme(): String

    fun hasMember(): Boolean

    fun hasAlumnus(): Boolean

    fun hasBelraRex(): Boolean

    fun getBuildVersion(): Int
}
