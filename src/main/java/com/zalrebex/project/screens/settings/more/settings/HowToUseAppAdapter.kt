/*
 * Rows are built in code, with no layouts. The view type is the model's enum ordinal.
 * onCreateViewHolder makes a TextView, or an ImageView that keeps its aspect ratio for IMAGE_TYPE.
 * onBindViewHolder then fills the row according to which kind of view it was given.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.items.ViewHolder

/** The how-to-use steps: text rows and image rows, in the list's order. */
class HowToUseAppAdapter(private val context: Context, private val items: List<HowToUseAppModel>) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount(): Int = items.size

    /**
     * Using the ordinal as view type means RecyclerView recycles image rows only into image rows
     * and text rows only into text rows.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = if (viewType == HowToUseAppEnum.IMAGE_TYPE.ordinal) {
            // With wrap_content height, adjustViewBounds lets the image's height follow its width
            // at its own aspect ratio.
            ImageView(context).apply { adjustViewBounds = true }
        } else {
            TextView(context)
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        val view = holder.itemView
        // The view's class is checked instead of the model's type; both agree because the view
        // type was taken from that type.
        if (view is ImageView) {
            view.setImageResource(model.imageId)
        } else if (view is TextView) {
            view.text = model.text
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, model.textSize)
            view.typeface = if (model.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // A textColor of 0 falls back to color_black; any other value is resolved as a colour
            // resource.
            view.setTextColor(ContextCompat.getColor(context, if (model.textColor != 0) model.textColor else R.color.color_black))
        }
    }
}
