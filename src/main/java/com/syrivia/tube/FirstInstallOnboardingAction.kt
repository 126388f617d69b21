/*
 * Callable wrapper that hands control to the activity's first-install onboarding check when
 * invoked.
 */
package com.syrivia.tube

internal class FirstInstallOnboardingAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.maybeShowFirstInstallOnboarding()
    }
}
