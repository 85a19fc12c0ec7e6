/*
 * Builds the about screen entirely in code as a full-size FrameLayout with the background colour.
 * The init block first adds a centred vertical container holding the app title above a version
 * line. It then adds a logo pinned to the bottom centre. Since FrameLayout stacks children in the
 * order they are added, the logo sits above the container wherever the two overlap.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import resources.ColorRes
import resources.DrawableRes
import resources.StringRes

class AboutAppScreenLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private lateinit var container: LinearLayout
    private lateinit var descTextView: TextView
    private lateinit var titleTextView: TextView
    /**
     * Converted from dp to pixels at construction, so the logo keeps a 164 by 92 dp size on any
     * screen density.
     */
    private val imageWith = getDp(164)
    private val imageHeight = getDp(92)

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.background_color))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // createContainer assigns container before calling the two text creators, which add into
        // it; calling them earlier would throw on the uninitialised lateinit.
        createContainer()
        createIcon()
    }

    private fun createContainer() {
        container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        val params2 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params2.gravity = Gravity.CENTER
        container.layoutParams = params2
        addView(container)

        createTitleTextView()
        createDescTextView()
    }

    private fun createDescTextView() {
        descTextView = TextView(context)
        // Formats the version name followed by the code in parentheses, then passes that text as
        // the format argument of the version string resource.
        val versionName = MainApplication.sharedInstance.getVersionName() + " (" + MainApplication.sharedInstance.getVersionCode() + ")"
        descTextView.text = context.getString(StringRes.version, versionName)
        val params2 = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        descTextView.layoutParams = params2
        params2.gravity = Gravity.CENTER
        // Sized in dip, so unlike the title's sp size it does not grow with the user's font scale
        // setting.
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        descTextView.setTextColor(ContextCompat.getColor(context, ColorRes.profie_sub_text_color))

        container.addView(descTextView)
    }

    private fun createIcon() {
        val iconImageView = ImageView(context)
        val params = LayoutParams(imageWith, imageHeight)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        iconImageView.layoutParams = params
        iconImageView.setImageResource(DrawableRes.main_logo)
        addView(iconImageView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView.text = "Example Chat App"
        val params2 = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        titleTextView.layoutParams = params2
        params2.gravity = Gravity.CENTER
        // A 3 dp gap separates the title from the version line below it.
        params2.bottomMargin = getDp(3)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        titleTextView.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))

        container.addView(titleTextView)
    }
}
