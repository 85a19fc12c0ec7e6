/*
 * Shows a custom report dialog for a contact and, on confirmation, may block the contact and file
 * a scammer report. The OK handler dismisses the dialog and runs blockContactCallback when the
 * layout's checkbox is set. Then, only when reportScammer is true and a number is given, it sends
 * the report on a background thread and shows a toast on the main thread if the server answers OK.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseScreen
import res.StringRes

object ZReportContactManager {

    const val TAG = "ZReportContactManager"

    fun showReportDialog(activity: Activity?, contactName: String, reportScammer: Boolean, number: String?, blockContactCallback: () -> Unit = {}) {

        // A null activity makes the whole call a no-op.
        activity?.let {
            val rootView = CustomReportDialogLayout(activity)
            val message = activity.getString(StringRes.report_question, contactName)
            rootView.title = message
            val alertDialog = AlertDialog.Builder(activity).setView(rootView).setCancelable(true).create()
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            alertDialog.window?.setDimAmount(0.6f)
            alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            alertDialog.show()
            // Cancel only dismisses; tapping outside also dismisses because the dialog is
            // cancelable.
            rootView.cancelButton?.setOnClickListener {
                alertDialog.dismiss()
            }

            rootView.okButton?.setOnClickListener {
                alertDialog.dismiss()

                val isChecked = rootView.isChecked
                if (isChecked) {
                    // Blocking happens at once, before the report is sent and regardless of its
                    // outcome.
                    blockContactCallback()
                }

                // The text is chosen here but shown only after a successful scammer report; when
                // reportScammer is false, no toast appears.
                val message = if (isChecked) {
                    activity.getString(StringRes.the_contact_has_been_successfully_reported_and_blocked, contactName)
                } else {
                    activity.getString(StringRes.the_contact_has_been_successfully_reported, contactName)
                }

                if (reportScammer) {
                    asyncThread {
                        number?.let {
                            val result = ZangiHTTPServices.getInstance().requestScammerReport(number, "1")

                            // A null result or a non-OK result is only logged, with no feedback to
                            // the user.
                            result?.let {
                                if (it.isOk()) {
                                    Log.i(TAG, "Report result is OK")
                                    mainThread {
                                        BaseScreen.showCustomToast(activity, message)
                                    }
                                } else {
                                    Log.i(TAG, "Report result is FAILED")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
