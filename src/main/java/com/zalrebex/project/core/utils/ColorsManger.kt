package com.zalrebex.project.core.utils

import com.zalrebex.project.R

/** The colour resources the app's views share. */
object ColorsManger {

    val background_color: Int = R.color.background_color
}
