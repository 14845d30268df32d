/*
 * As a fun interface, it can be passed as a lambda that removes or animates the splash view.
 */
package splashexit

import splash.SplashViewProvider

/** Told once the splash view is laid out; it decides how the splash view goes away. */
fun interface ExitAnimationListener {
    fun onSplashScreenExit(provider: SplashViewProvider)
}
