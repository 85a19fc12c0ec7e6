/*
 * When this broadcast arrives, clears the IS_FROM_FIRST_LOGIN configuration flag if the current
 * screen arguments say the user came from login. The arguments are checked only when auto login is
 * off or the flag is already true.
 */
package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.LoginManager

class FirstLoginReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val autoLogin = LoginManager.autoLogin
        if (!autoLogin || ZangiConfigurationService.getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            val screens = Engine.getInstance().screenService
            val loginFrom = screens.getArguments().getBoolean("com.zalrebex.dial.fromLogin", false)
            if (loginFrom) {
                ZangiConfigurationService.putBoolean("IS_FROM_FIRST_LOGIN", false, true)
            }
        }
    }
}
