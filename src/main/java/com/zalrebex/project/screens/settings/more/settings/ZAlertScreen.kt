package com.zalrebex.project.screens.settings.more.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import java.lang.ref.WeakReference

/**
 * A dialog body: a title and one radio button per item, the item at selection checked. A tap on
 * an item tells the delegate its index and closes the dialog.
 */
class ZAlertScreen(
    context: Context?,
    items: Array<String?>,
    selection: Int,
    private val delegate: WeakReference<ZAlertDelegate?>
) : LinearLayout(context) {
    private val titleView = TextView(context).apply {
        id = R.id.z_alert_title
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.DEFAULT_BOLD
    }
    private var alert: WeakReference<Dialog?> = WeakReference(null)

    init {
        orientation = VERTICAL
        setPadding(getDp(24), getDp(20), getDp(24), getDp(8))
        addView(titleView)
        val group = RadioGroup(context)
        group.id = R.id.z_alert_radio_group
        items.forEachIndexed { index, item ->
            val button = RadioButton(context)
            button.id = generateViewId()
            button.text = item
            button.setPadding(getDp(8), getDp(12), getDp(8), getDp(12))
            group.addView(button)
            if (index == selection) {
                group.check(button.id)
            }
            button.setOnClickListener {
                delegate.get()?.onRadioButtonClick(index)
                alert.get()?.dismiss()
            }
        }
        addView(group, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(12) })
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /** The dialog that shows this view, closed after a choice. */
    fun setAlert(alert: WeakReference<Dialog?>) {
        this.alert = alert
    }
}
