/*
 * Material floating action button that adds one settable flag, isAnimatedToBottom, which it never
 * reads itself.
 */
package com.zalrebex.project.items

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Falls back to the theme's floatingActionButtonStyle when no style attribute is given.
 */
class ZTabFloatingActionButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = com.google.android.material.R.attr.floatingActionButtonStyle)
    : FloatingActionButton(context, attributeSet, defStyleAttr) {

    var isAnimatedToBottom: Boolean = false

}
