/*
 * Handles a save result from the number entry dialog: the progress spinner is swapped back for the
 * save label either way, and success alone closes the entry view.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.hide
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.show
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import kotlin.jvm.internal.Ref

internal class NumberDialogSaveCallback(
    private val fragment: ContactInfoFragmentView,
    private val zangiNumberDialogUI: Ref.ObjectRef<*>,
    private val dialogCallBack: () -> Unit,
) : (Boolean) -> Unit {
    override operator fun invoke(success: Boolean) {
        fragment.enterIdNumberView?.saveProgress?.hide()
        fragment.enterIdNumberView?.saveTextView?.show()
        if (success) {
            fragment.hideEnterInternalNumberView()
            (zangiNumberDialogUI.element as ZangiNumberDialogUI).fillOutEditText.setTextWithDividerIfNeeded("")
            dialogCallBack()
        }
    }
}
