/*
 * Stacks four full-size layers in a FrameLayout: the list, the empty-history block, the no-results
 * text and the progress layer. Later layers draw above earlier ones. Every view is public, so the
 * recents screen fills the texts and switches visibility. At first the list and the progress layer
 * show, while the empty block is GONE and the no-results text INVISIBLE.
 */
package com.zalrebex.project.screens.recent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The recents tab's page: the call history list, its empty and no-result texts, and the loading progress. */
class ScreenTabRecentView(context: Context) : FrameLayout(context) {
    val recyclerView = RecyclerView(context)
    val noRecentTitle = TextView(context).apply {
        textSize = 18f
        gravity = Gravity.CENTER
    }
    val noRecentText = TextView(context).apply { gravity = Gravity.CENTER }
    val noRecentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        setPadding(getDp(24), 0, getDp(24), 0)
        // Title and text are left empty here; the owning screen sets them.
        addView(noRecentTitle)
        addView(noRecentText)
    }
    val noResultText = TextView(context).apply {
        setText(R.string.no_found_results)
        setTextColor(ContextCompat.getColor(context, R.color.bef_text_color_trans_6))
        visibility = View.INVISIBLE
    }
    val progressLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
    }

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(noRecentLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Unlike the vertically centred empty block, this text is centred only horizontally and
        // sits 48 dp below the top.
        addView(noResultText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL).apply { topMargin = getDp(48) })
        // Added last, so while it is visible it draws over the list and the texts.
        addView(progressLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
