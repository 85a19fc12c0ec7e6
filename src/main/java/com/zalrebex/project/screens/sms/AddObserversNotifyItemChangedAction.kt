/*
 * Tells the SMS screen's adapter to rebind the row at the given position.
 */
package com.zalrebex.project.screens.sms

internal class AddObserversNotifyItemChangedAction(
    private val screen: ScreenTabSMS,
    private val position: Int,
) : () -> Unit {
    override fun invoke() {
        screen.mAdapter!!.notifyItemChanged(position)
    }

}
