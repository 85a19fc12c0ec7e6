/*
 * Builds a vertical list row of a BaseContentAdapterItem with a divider line below it, and no icon
 * or header. The points value is drawn in ColorRes.point_text_color, which is set once at
 * creation; configure only forwards the model to the content row.
 */
package com.zalrebex.project.dial.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.dial.model.EarnedModel
import res.ColorRes

class TotalCalsItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var contentView: BaseContentAdapterItem? = null
    private var dividerView: View? = null

    init {
        orientation = VERTICAL
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        params.bottomMargin = getDp(16)
        params.topMargin = getDp(16)
        // These outer margins add to the content row's own top and bottom margins of getDp(16), so
        // the spacing is applied at both levels.
        layoutParams = params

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
        // Set once here; BaseContentAdapterItem.configure never changes the point color, so this
        // color holds for every model bound later.
        contentView?.setPointTextColor(ColorRes.point_text_color)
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

    fun configure(model: EarnedModel) {
        contentView?.configure(model)
    }
}
