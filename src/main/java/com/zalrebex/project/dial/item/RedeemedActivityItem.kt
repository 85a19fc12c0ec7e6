/*
 * Builds a vertical list row of three parts, in order: an optional header with a bold title at the
 * start and an icon at the end, a BaseContentAdapterItem showing title, points and date, and a
 * divider line. The header starts hidden, and configure shows it only when the model's
 * hasTopContainer is true, while the content row is always shown. Each configure call rewrites the
 * header title and icon even when the header stays hidden.
 */
package com.zalrebex.project.dial.item

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.dial.model.EarnedModel
import res.ColorRes

class RedeemedActivityItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var contentView: BaseContentAdapterItem? = null
    private var dividerView: View? = null
    private var topContainer: FrameLayout? = null
    private var topTitleTextView: TextView? = null
    private var topIcon: ImageView? = null

    init {
        orientation = VERTICAL
        // The creation order sets the vertical order: header first, then content, then divider.
        createTopContainer()
        createContentView()
        createDividerView()
    }

    private fun createContentView() {
        contentView = BaseContentAdapterItem(context).apply {
            orientation = HORIZONTAL
        }
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        params.bottomMargin = getDp(16)
        params.topMargin = getDp(16)
        contentView?.layoutParams = params

        addView(contentView)
    }

    private fun createDividerView() {
        dividerView = View(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))
        params.marginStart = getDp(16)
        dividerView?.layoutParams = params
        dividerView?.setBackgroundColor(ContextCompat.getColor(context, ColorRes.app_gray_5))

        addView(dividerView)
    }

    private fun createIconImageView() {
        topIcon = ImageView(context)
        val iconParams = FrameLayout.LayoutParams(getDp(28), getDp(28))
        // Inside the FrameLayout, children are placed by gravity rather than by order: the icon
        // sits at the end edge and the title at the start, both vertically centered on one line.
        iconParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        topIcon?.layoutParams = iconParams

        topContainer?.addView(topIcon)
    }

    private fun createTopContainer() {
        topContainer = FrameLayout(context).apply {
            // Hidden with GONE by default, so the row reserves no header space until a model asks
            // for it.
            visibility = View.GONE
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        params.apply {
            bottomMargin = getDp(12)
            topMargin = getDp(16)
            marginEnd = getDp(16)
        }
        topContainer?.layoutParams = params
        addView(topContainer)
        // The title and icon attach through topContainer?.addView, so they can only be built after
        // topContainer is assigned here.
        createTopTitleTextView()
        createIconImageView()
    }

    private fun createTopTitleTextView() {
        topTitleTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        }
        topTitleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        topTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        val textParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textParam.marginStart = getDp(12)
        topTitleTextView?.layoutParams = textParam

        topContainer?.addView(topTitleTextView)
    }

    fun configure(model: EarnedModel) {
        if (model.hasTopContainer) {
            topContainer?.visibility = View.VISIBLE
        } else {
            topContainer?.visibility = View.GONE
        }
        // The title and icon are set whether or not the header is shown, so a later model with
        // hasTopContainer true never shows values left over from an earlier call.
        topTitleTextView?.text = model.topTitle

        topIcon?.setImageResource(model.topIconRes)
        contentView?.configure(model)
    }
}
