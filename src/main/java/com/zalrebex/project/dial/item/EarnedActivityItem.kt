/*
 * Builds a vertical list row on a drawable background: a BaseContentAdapterItem with an icon
 * inserted at its front, followed by a thin divider line. configure swaps the icon image and hands
 * the same model to the content row.
 */
package com.zalrebex.project.dial.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.dial.model.EarnedModel
import res.ColorRes
import res.DrawableRes

class EarnedActivityItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var iconImageView: ImageView? = null
    private var contentView: BaseContentAdapterItem? = null
    private var dividerView: View? = null

    init {
        setBackgroundResource(DrawableRes.list_item_or_button_click_riple_hover)

        orientation = VERTICAL
        createContentView()
        createDividerView()
    }

    /**
     * These params replace the ones BaseContentAdapterItem sets in its own init.
     */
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
        // The icon is created only after contentView exists, since it is attached through
        // contentView?.addView.
        createIconImageView()
    }

    private fun createDividerView() {
        dividerView = View(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))
        params.marginStart = getDp(42)
        dividerView?.layoutParams = params
        dividerView?.setBackgroundColor(ContextCompat.getColor(context, ColorRes.app_gray_5))

        addView(dividerView)
    }

    private fun createIconImageView() {
        iconImageView = ImageView(context).apply {
            setImageResource(DrawableRes.contacts_favorites)
        }
        val iconParams = LayoutParams(getDp(38), getDp(38))
        iconParams.gravity = Gravity.CENTER_VERTICAL
        iconImageView?.layoutParams = iconParams

        // Index 0 puts the icon before the title that BaseContentAdapterItem already added, so the
        // row reads icon, title, points.
        contentView?.addView(iconImageView, 0)
    }

    fun configure(model: EarnedModel) {
        // model.iconRes replaces the drawable set at creation on every call.
        iconImageView?.setImageResource(model.iconRes)
        contentView?.configure(model)
    }
}
