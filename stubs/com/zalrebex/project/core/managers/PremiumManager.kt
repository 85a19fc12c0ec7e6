package com.zalrebex.project.core.managers

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.zalrebex.project.R
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * Stand-in for the app's premium subscription, which is sold through a billing service this build
 * does not have. It answers that the user is not premium: a grant (setPremium) is not taken from
 * anywhere but billing, and the debug label flag never makes the user premium. Only the tests,
 * which play a paying user, set paidInTests.
 */
object PremiumManager {
    private var premiumDebug = false

    /** Set by the tests alone; nothing in the app sets it. */
    @VisibleForTesting
    internal var paidInTests = false

    /** Never premium without billing (but in a test that set paidInTests). */
    fun isPremium(): Boolean = paidInTests

    /** A grant by the server or a purchase; without billing it cannot be checked, so it is not taken. */
    fun setPremium(premium: Boolean) {
    }

    /** The debug rows' label flag; it does not make the user premium. */
    fun isPremiumDebug(): Boolean = premiumDebug

    fun setPremiumDebug(value: Boolean) {
        premiumDebug = value
    }

    /** Tells the user that the feature needs premium, with a way to the premium screen. */
    @JvmOverloads
    fun showDialogForPremium(activity: Activity?, messageId: Int, onCancel: (() -> Unit)? = null) {
        activity ?: return
        AlertDialogUtils.showAlertWithMessage(
            activity, R.string.premium, messageId, R.string.premium, R.string.cancel,
            { _, _ -> activity.startActivity(Intent(activity, PremiumActivity::class.java)) },
            { _, _ -> onCancel?.invoke() }, true
        )
    }
}
