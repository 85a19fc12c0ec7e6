/*
 * When run with an Activity, it shows the host change alert. The message is read from the
 * reference at that moment, and confirm runs the given listener while cancel has none.
 */
package com.zalrebex.project.screens.groupcall

import android.app.Activity
import android.content.DialogInterface
import com.zalrebex.project.utils.AlertDialogUtils
import kotlin.jvm.internal.Ref
import resources.StringRes

internal class HostChangeAlertAction(

    private val message: Ref.ObjectRef<String>,
    private val positiveButtonClickListener: DialogInterface.OnClickListener

) : Function1<Activity, Unit> {

    override fun invoke(it: Activity) {
        AlertDialogUtils.showAlertWithMessage(
            it,
            StringRes.alert2_title_when_host_change,
            message.element,
            StringRes.confirm,
            StringRes.cancel,
            positiveButtonClickListener,
            null,
            true
        )
    }
}
