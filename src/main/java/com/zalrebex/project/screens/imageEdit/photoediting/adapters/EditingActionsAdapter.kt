/*
 * Lists the five top-level editing tools (draw, text, crop, filter, contrast) as icon rows and
 * tracks the active one through each ActionModel's isCheck flag. A tap only reports the position
 * and ActionType to OnActionItemSelected; the highlight moves only when updateIcon is later called
 * with that position. onBindViewHolder reads isCheck to choose the normal or enabled drawable.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.imageEdit.photoediting.types.ActionType
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes

class EditingActionsAdapter(private val mOnItemSelected: OnActionItemSelected) :
    RecyclerView.Adapter<EditingActionsAdapter.ViewHolder>() {
    interface OnActionItemSelected {
        fun onActionSelected(position: Int, type: ActionType?)
    }

    /**
     * Draw at position 0 starts checked, so it is treated as the active tool before any tap.
     */
    private val mActionList : MutableList<ActionModel> = mutableListOf<ActionModel>()

    init {
        mActionList.add(ActionModel("Draw", DrawableRes.ic_edit_draw, ActionType.DRAW,DrawableRes.ic_edit_draw_enabled, true))
        mActionList.add(ActionModel("Text", DrawableRes.ic_edit_text, ActionType.TEXT,DrawableRes.ic_edit_text_enabled))
        mActionList.add(ActionModel("Crop", DrawableRes.ic_edit_crop, ActionType.CROP,DrawableRes.ic_edit_crop_enabled))
        mActionList.add(ActionModel("Filter", DrawableRes.ic_edit_filter, ActionType.FILTER,DrawableRes.ic_edit_filter_enabled))
        mActionList.add(ActionModel("Contrast", DrawableRes.ic_edit_action_contrast, ActionType.CONTRAST,
            DrawableRes.ic_edit_action_contrast_enabled))
    }

    /**
     * An mActionIconCheck of -1 means no enabled drawable exists, and such a row keeps its normal
     * icon even when checked.
     */
    inner class ActionModel(val mActionName: String, val mActionIcon: Int, val mActionType: ActionType,val mActionIconCheck : Int = -1, var isCheck : Boolean = false)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val imgToolIcon: ImageView = itemView.findViewById(IdRes.imgToolIcon)

        init {
            // Taps on the checked row are ignored. Example: at start, tapping Draw (0) sends
            // nothing, while tapping Crop sends (2, CROP) and leaves Draw highlighted until
            // updateIcon(2) runs.
            itemView.setOnClickListener {
                if (!mActionList[layoutPosition].isCheck) {
                    mOnItemSelected.onActionSelected(layoutPosition, mActionList[layoutPosition].mActionType)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mActionList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val action = mActionList[position]
        val params : LinearLayout.LayoutParams= holder.imgToolIcon.layoutParams as LinearLayout.LayoutParams

        // The layout params are not adjusted for any action type
        if (action.mActionType == ActionType.CLOSE) {
        }
        if (action.mActionType == ActionType.CLOSE) {
        }

        // The enabled icon needs both isCheck and a real checked drawable; otherwise the normal
        // icon is used.
        if (action.isCheck && action.mActionIconCheck != -1) {
            holder.imgToolIcon.setBackgroundResource(action.mActionIconCheck)
        } else {
            holder.imgToolIcon.setBackgroundResource(action.mActionIcon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.row_editing_action, parent, false)
        return ViewHolder(view)
    }

    /**
     * Clears the first checked row, then checks position, notifying both rows so their icons are
     * rebound.
     */
    fun updateIcon(position: Int) {
        mainThread {
            for(i in 0 until mActionList.size) {
                if (mActionList[i].isCheck) {
                    mActionList[i].isCheck = false
                    notifyItemChanged(i)
                    break
                }
            }
            mActionList[position].isCheck = true
            notifyItemChanged(position)
        }
    }
}
