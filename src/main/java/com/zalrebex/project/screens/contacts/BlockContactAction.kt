/*
 * Blocks the phone number of the conversation held in a shared reference, passing the current zip
 * code to the block-contact service.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.utils.ZangiEngineUtils
import kotlin.jvm.internal.Ref

internal class BlockContactAction(
    private val conv: Ref.ObjectRef<*>,
) : () -> Unit {
    override operator fun invoke() {
        val instance = BlockContactServiceImpl.getInstance()
        // A null element casts without error and makes the number passed on null.
        val conversation = conv.element as Conversation?
        val contactNumber: ContactNumber? = conversation?.contactNumber
        val number: String? = contactNumber?.number
        instance.blockContactNumber(number, ZangiEngineUtils.getZipCode())
    }
}
