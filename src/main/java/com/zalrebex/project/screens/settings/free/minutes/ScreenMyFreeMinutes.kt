package com.zalrebex.project.screens.settings.free.minutes

import com.zalrebex.project.screens.BaseScreen

/**
 * The free minutes screen, which a "minutes" link in a message opens. Free minutes are off in this
 * app (Constants.IS_MY_FREE_MINUTES_ENABLED), so the screen has nothing to show.
 */
class ScreenMyFreeMinutes : BaseScreen()
