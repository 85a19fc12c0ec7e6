package com.zalrebex.project.managers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.ShareManger
import java.io.IOException

/** Invitations to the app: the invitation text with the server's invitation link (else the user's number), sent the way the caller asks. */
object InviteController {

    /**
     * From a contact (isFromContact), the invitation goes by SMS to the contact's numbers, or by
     * e-mail when they have only addresses; otherwise it goes to the share sheet. loadingView shows
     * while the link is asked of the server and the invitation is handed on.
     */
    fun showInviteShareMessage(numbers: List<String>?, emails: List<String>?, isFromContact: Boolean, screen: BaseScreen, loadingView: ILoadingView?) {
        val context = screen.context ?: return
        loadingView?.showLoading()
        asyncThread {
            val deepLink = try {
                ZangiHTTPServices.getInstance().getDeepLink(false).takeIf { it.isOk }?.body
            } catch (e: IOException) {
                null
            }
            mainThread { if (screen.isAdded) share(context, deepLink, numbers, emails, isFromContact, screen, loadingView) }
        }
    }

    private fun share(context: Context, deepLink: String?, numbers: List<String>?, emails: List<String>?, isFromContact: Boolean, screen: BaseScreen, loadingView: ILoadingView?) {
        val text = if (deepLink != null) context.getString(R.string.invitation_from_deep_link_2, deepLink)
            else context.getString(R.string.invitation_email_text, AppUserManager.userNumber)
        loadingView?.hideLoading()
        try {
            when {
                isFromContact && !numbers.isNullOrEmpty() ->
                    screen.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.joinToString(";"))).putExtra("sms_body", text))
                isFromContact && !emails.isNullOrEmpty() ->
                    screen.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emails.joinToString(",")))
                            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.title_invite_to_zangi))
                            .putExtra(Intent.EXTRA_TEXT, text)
                    )
                else -> ShareManger.share(ZangiMessage().apply { messageType = MessageType.text; msg = text }, context)
            }
        } catch (e: ActivityNotFoundException) {
            ShareManger.share(ZangiMessage().apply { messageType = MessageType.text; msg = text }, context)
        }
    }
}
