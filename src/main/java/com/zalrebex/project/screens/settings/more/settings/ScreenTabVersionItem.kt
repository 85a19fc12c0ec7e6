/*
 * A FrameLayout holding one centred TextView with 16dp of padding above and below. configure sets
 * the TextView's text from the model.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The More tab's last line: the app's version, small and centred, not a button. */
class ScreenTabVersionItem(context: Context) : FrameLayout(context) {
    private val versionText = TextView(context).apply {
        id = R.id.screen_tab_version_text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
    }

    init {
        // RecyclerView.LayoutParams, so the view can serve directly as a list item.
        layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(versionText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setPadding(0, getDp(16), 0, getDp(16))
    }

    fun configure(model: ScreenTabItemModel?) {
        // A null model gives null text, which leaves the line blank.
        versionText.text = model?.text
    }
}
