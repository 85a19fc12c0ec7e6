package com.zalrebex.project.screens.contacts

import com.zalrebex.project.utils.ProjectUtils

/**
 * Returns the divider height in pixels (0.8 dp converted to px).
 */
internal val dividerHeight: Int
    get() = ProjectUtils.dpToPx(0.8f).toInt()
