package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.utils.ProjectUtils

/**
 * Supplies the divider height in pixels.
 */
internal object DividerHeightProvider : () -> Int {
    override fun invoke(): Int {
        // toInt truncates the fraction: 2.4 becomes 2, and anything under 1 becomes 0.
        return ProjectUtils.dpToPx(0.8f).toInt()
    }
}
