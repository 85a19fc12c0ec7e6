/*
 * Starts voice, video and group conference calls from a conversation screen, choosing the path
 * from the conversation (or, when there is none, an internal contact). callMenuClick sends group
 * conversations through checks on deletion, an active conference, member role, member count, other
 * calls and connectivity before startConferenceCall. Other conversations, and videoCallMenuClick,
 * go to makeCall after the permission step. makeCall works out a number and an email, hands them
 * to CallHelper and records the number in ZangiConfigurationService. Every path reads shared state
 * from AVSession.size, SignalingService.isOnline and ConferenceManager.activeGroupId.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import res.IdRes
import res.StringRes

class ConversationCallManager(var context: Context?, var conversation: Conversation?, var contact: Contact? = null) {

    /**
     * flag is passed straight to CallHelper.callVideo: true from videoCallMenuClick and false from
     * the voice path.
     */
    private fun makeCall(flag: Boolean) {
        MediaAutoPlayNextManager.cancelVoice()
        if (AVSession.size > 0) {
            BaseScreen.showCustomToast(context, StringRes.is_on_anoter_call)
            return
        }
        if (!SignalingService.isOnline) {
            BaseScreen.showCustomToast(context, StringRes.not_connected_system_error)
            return
        }
        // Any open CallingFragmentActivity is finished before the new call is placed.
        CallingFragmentActivity.instance?.finish()

        // With no conversation and an internal contact, both the number and the email come from
        // ppUriSuffix. In every other case they come from the conversation, and they are null if
        // the conversation is null too.
        val e164number: String? = if (conversation == null && contact != null && contact!!.isInternal) {
            contact?.ppUriSuffix
        } else {
            conversation?.e164number
        }
        val email: String? = if (conversation == null && contact != null && contact!!.isInternal) {
            contact?.ppUriSuffix
        } else {
            conversation?.displayEmail
        }
        // The video flag goes to CallHelper before makeCall is invoked.
        CallHelper.callVideo(flag)
        // Any "+" is removed and a single one is put in front, so "123" and "+123" both become
        // "+123". A null or empty e164number gives "".
        val number = if (!TextUtils.isEmpty(e164number)) "+" + e164number?.replace("+",
            ""
        ) else ""
        CallHelper.makeCall(
            context as Activity?,
            number,
            email
        )
        // When there is an email, the stored value is cleared to "". Otherwise the derived number
        // is stored, and that number may itself be "".
        if (!TextUtils.isEmpty(email)) {
            ZangiConfigurationService.putString(
                "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b",
                ""
            )
        } else {
            ZangiConfigurationService.putString(
                "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b",
                number
            )
        }
    }

    private fun startConferenceCall(group: Group) {
        // A non-empty activeGroupId counts as a conference in progress. If it is this
        // conversation's conference, the call screen is reopened. If it belongs to another group,
        // a toast is shown and nothing starts.
        if (ConferenceManager.activeGroupId != "") {
            if (conversation?.conversationId == ConferenceManager.activeGroupId) {
                BaseScreen.getScreenService().showCallScreen()
                return
            }
            BaseScreen.showCustomToast(context, StringRes.in_another_cll)
            return
        }
        // The call starts here when hasPermission returns true. Otherwise the callback starts it
        // once permission is granted.
        if (ZangiPermissionUtils.hasPermission(context, 1001, true) { _, isGranted ->
                if (isGranted) {
                    ConferenceManager.startCall(group.filedUid)
                    // Only the callback path writes CALL_SCREEN_STATE 4 into the screen arguments.
                    Engine.getInstance().screenService.getArguments().putInt(Constants.CALL_SCREEN_STATE, 4)
                }
            }) {
            ConferenceManager.startCall(group.filedUid)
        }
    }

    /**
     * flag only matters for groups, where true asks for confirmation in a dialog before starting.
     * Non-group conversations always place a voice call through makeCall(false).
     */
    fun callMenuClick(flag: Boolean) {
        MediaAutoPlayNextManager.cancelVoice();
        if (conversation != null && conversation!!.isGroup) {
            // A group conversation whose group is null falls through and does nothing.
            conversation!!.group?.let { group ->
                if (group.isDeleted) {
                    Toast.makeText(
                        context,
                        context?.resources?.getString(StringRes.deleted_from_group),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // If this group's conference is already the active one, tapping call joins it
                // instead of starting a new one.
                if (conversation?.conversationId == ConferenceManager.activeGroupId) {
                    onJoinConferenceCall()
                    return
                }
                // Only the MEMBER role is blocked. Any other role continues.
                if (conversation?.me?.memberType == MemberRole.MEMBER) {
                    AlertDialogUtils.showAlertWithMessage(
                        context,
                        StringRes.need_admin_role_to_start_group_calls_text,
                        StringRes.creator_have_permission_to_start_group_calls_text,
                        StringRes.ok,
                        null, true
                    )
                    return
                }
                // For example, a non-premium group with 4 actual members can start a call (4 <=
                // 4), while one with 5 goes to the member picker.
                val membersLimit = if (PremiumManager.isPremium()) 1000 else 4
                if (group.actualMembers.size <= membersLimit) {
                    // These checks are repeated here because startConferenceCall does not check
                    // other calls or connectivity.
                    if (AVSession.size > 0) {
                        BaseScreen.showCustomToast(context, StringRes.is_on_anoter_call)
                        return
                    }
                    if (!SignalingService.isOnline) {
                        BaseScreen.showCustomToast(context, StringRes.not_connected_system_error)
                        return
                    }
                    if (flag) {
                        AlertDialogUtils.showAlertWithMessage(
                            context, StringRes.titel_zangi,
                            StringRes.start_conferenc_by_event_item_click_dialog_msg, StringRes.start_now, StringRes.cancel,
                            { dialog, which -> startConferenceCall(group) }, null, true
                        )
                    } else {
                        startConferenceCall(group)
                    }
                } else {
                    // Too many members for a call: let the user pick participants instead
                    if (context != null) {
                        // The picker lists allMembers, not actualMembers. It replaces the
                        // drawer_layout content and is added to the back stack, so Back returns to
                        // the conversation.
                        ConversationManager.navigate(context!!) {
                            val groupMembersFragment = GroupMembersFragment()
                            groupMembersFragment.parentIsHome = true
                            groupMembersFragment.setList(group.allMembers)
                            (context as AppCompatActivity?)?.supportFragmentManager?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.replace(
                                    IdRes.drawer_layout,
                                    groupMembersFragment, GroupMembersFragment.TAG
                                )
                                ?.commit()
                        }
                    }
                }
            }
        } else {
            // This uses the same permission pattern as startConferenceCall: a direct call when
            // hasPermission returns true, or a deferred call on grant.
            if (ZangiPermissionUtils.hasPermission(context, 1001, true) { _, isGranted ->
                    if (isGranted) {
                        makeCall(false)
                    }
                }) {
                makeCall(false)
            }
        }
    }

    /**
     * Nothing happens unless the conversation has a callId and hasConferenceCall() is true. The
     * call ID is passed to ConferenceManager.joinCall along with the conversation ID.
     */
    fun onJoinConferenceCall() {
        MediaAutoPlayNextManager.cancelVoice()
        if (conversation != null && conversation!!.callId != null) {
            if (conversation!!.hasConferenceCall()) {
                // This is the same active-conference guard as in startConferenceCall: the same
                // group reopens the call screen, and another group shows a toast.
                if (ConferenceManager.activeGroupId != "") {
                    if (conversation?.conversationId == ConferenceManager.activeGroupId) {
                        BaseScreen.getScreenService().showCallScreen()
                        return
                    }
                    BaseScreen.showCustomToast(context, StringRes.in_another_cll)
                    return
                }
                if (ZangiPermissionUtils.hasPermission(context, 1001, true) { _, isGranted ->
                        if (isGranted) {
                            ConferenceManager.joinCall(
                                conversation!!.conversationId,
                                conversation?.callId
                            )
                        }
                    }) {
                    ConferenceManager.joinCall(
                        conversation!!.conversationId,
                        conversation?.callId
                    )
                }
            }
        }
    }

    /**
     * This skips every group check in callMenuClick and goes straight to makeCall(true) after its
     * own permission request.
     */
    fun videoCallMenuClick() {
        if (ZangiPermissionUtils.hasPermission(context, 1009, true) { _, isGranted ->
                if (isGranted) {
                    makeCall(true)
                }
            }) {
            makeCall(true)
        }
    }
}
