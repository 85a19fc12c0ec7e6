/*
 * Builds in code a horizontal row with a title on the left and, on the right, a vertical column
 * holding a points value above an optional date, then fills it from an EarnedModel. The
 * constructor creates every child view once, in a fixed order, so configure and setPointTextColor
 * only change text, color and visibility on views that already exist. The Earned, Redeemed and
 * TotalCals items in this package each wrap one instance and pass their model straight through to
 * configure.
 */
package com.zalrebex.project.dial.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.dial.model.EarnedModel
import res.ColorRes

open class BaseContentAdapterItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var titleTextView: TextView? = null
    private var pointTextView: TextView? = null
    private var pointDateTextView: TextView? = null

    private var pointContainer: LinearLayout? = null

    /**
     * These params describe the row to a LinearLayout parent; the wrapping items replace them with
     * their own params after construction.
     */
    init {
        orientation = HORIZONTAL
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        params.bottomMargin = getDp(16)
        params.topMargin = getDp(16)
        layoutParams = params
        // The title is added before the point container, so it becomes the left child.
        createTitleTextView()
        createPointContainer()
    }

    private fun createPointContainer() {
        pointContainer = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        val pointParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        pointParams.apply {
            marginEnd = getDp(16)
            gravity = Gravity.CENTER_VERTICAL
        }
        pointContainer?.layoutParams = pointParams
        // The container must be assigned and added before the two text views are created, because
        // they attach through pointContainer?.addView, which does nothing while it is null; points
        // are created first so they sit above the date.
        addView(pointContainer)
        createPointTextView()
        createPointDateTextView()
    }

    private fun createPointDateTextView() {
        pointDateTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, ColorRes.app_gray_2))
        }
        pointDateTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        val textParam = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.apply {
            topMargin = getDp(6)
            gravity = Gravity.END
        }
        pointDateTextView?.layoutParams = textParam
        pointContainer?.addView(pointDateTextView)
    }

    private fun createPointTextView() {
        pointTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        }
        pointTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val textParam = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.apply {
            gravity = Gravity.END
        }
        pointTextView?.layoutParams = textParam
        pointContainer?.addView(pointTextView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        }
        titleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val textParam = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.apply {
            gravity = Gravity.CENTER_VERTICAL
            // Weight 1 with a WRAP_CONTENT width makes the title take whatever width the point
            // column leaves, which pushes that column to the end edge.
            weight = 1F
            marginStart = getDp(12)
        }
        titleTextView?.layoutParams = textParam
        addView(titleTextView)
    }

    fun configure(model: EarnedModel) {
        titleTextView?.text = model.title
        pointTextView?.text = model.points
        // An empty date hides its view with GONE, so it takes no space and the points value stands
        // alone in the column; for example "" hides it, while any non-empty date shows below the
        // points.
        if (model.pointsDate.isNotEmpty()) {
            pointDateTextView?.visibility = View.VISIBLE
        } else {
            pointDateTextView?.visibility = View.GONE
        }
        pointDateTextView?.text = model.pointsDate

    }

    /**
     * colorRes is a color resource id, not a color value, and is resolved with
     * ContextCompat.getColor; configure never touches this color, so it stays until this is called
     * again.
     */
    fun setPointTextColor(colorRes: Int) {
        pointTextView?.setTextColor(ContextCompat.getColor(context, colorRes))
    }
}
