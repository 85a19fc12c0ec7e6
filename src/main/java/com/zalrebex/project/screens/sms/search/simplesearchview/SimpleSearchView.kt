package com.zalrebex.project.screens.sms.search.simplesearchview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The home search bar shared by the tab screens; it stays hidden until a tab opens it. */
class SimpleSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
