package tv.vhx.util

/**
 * Told when the user signs in or out.
 */
interface AuthenticationObserver {
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
