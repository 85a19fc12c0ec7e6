/*
 * Lays out the invite page in code. A vertical column holds a 52 dp horizontal strip above a list
 * that takes the rest of the height. Over that column the FrameLayout places the send button at
 * the bottom end and a progress circle in the centre. The views are public; the strip, button and
 * progress start GONE and the owning screen shows them.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrebex.project.core.getDp
import com.zalrebex.project.utils.ZProgressBar
import res.ColorRes
import res.DrawableRes

/**
 * The invite page: the strip of picked contacts above the list of contacts, the send button at the
 * bottom end and a progress circle. The strip and the button stay hidden until a contact is picked.
 */
class InviteContactsFragmentView(context: Context) : FrameLayout(context) {

    val horizontalRecyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // While GONE, the strip takes no height, so the list fills the whole page.
        visibility = View.GONE
    }
    val verticalRecyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
    }
    val floatingActionButton = FloatingActionButton(context).apply {
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, ColorRes.app_main_color))
        setImageResource(DrawableRes.ic_arrow_forward)
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, ColorRes.color_white))
        visibility = View.GONE
    }
    val progress = ZProgressBar(context).apply {
        visibility = View.GONE
    }

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.color_white))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(horizontalRecyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(52)))
            // Zero height with weight 1 gives the list whatever height the strip leaves: the full
            // page when the strip is gone, 52 dp less when it shows.
            addView(verticalRecyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Added after the column, so the button floats over the list; its 16 dp margins keep it
        // off the page's edges.
        addView(floatingActionButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM).apply { setMargins(getDp(16), getDp(16), getDp(16), getDp(16)) })
        // Added last, so the progress circle draws above both the list and the button.
        addView(progress, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
