/*
 * Turns a list of group-info models into RecyclerView rows of four kinds: call buttons, setting
 * rows, an add-member row and member rows. getItemViewType reports each model type's enum ordinal,
 * onCreateViewHolder builds the matching view class from it, and onBindViewHolder configures that
 * view and routes its clicks to two weakly held delegates. Every visibility change writes to the
 * full list in GroupInfoDataSourceManager, then replaces the adapter's list with
 * getAndFilterList() and redraws. Text and enabled-state setters change the models in place and
 * then notify the adapter.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getLocationOnScreen
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import resources.DrawableRes
import java.lang.ref.WeakReference

class GroupInfoFragmentItemsAdapter(
    val context: Context,
    var list: List<GroupInfoFragmentItemsModel>,
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Both delegates are weak references, so a click is silently dropped when a delegate is unset
     * or has been collected.
     */
    var callButtonsDelegate: WeakReference<GroupInfoCallButtonsDelegate>? = null
    var itemsDelegate: WeakReference<GroupInfoFragmentItemsAdapterDelegate>? = null

    /**
     * Returns the stored contact for the number string s when ContactsManager has one, and then
     * ignores number. Otherwise it builds an unsaved Contact in the current conference group: it
     * reuses number when given, or else builds a ContactNumber from s with the zangi flag set to 1
     * and s as both number and full number.
     */
    private fun createContact(number: ContactNumber?, s: String): Contact {
        var contact = ContactsManager.getContactByNumber(s)
        if (contact == null) {
            contact = Contact()
            contact.firstName = number?.displayName
            contact.setDisplayNumber(s)
            contact.group = ConferenceManager.groupId
            if (number != null){
                contact.addContactNumberObject(number)
            }else{
                val contactNumber = ContactNumber();
                contactNumber.setNumber(s);
                contactNumber.setZangi(1);
                contactNumber.setFullNumber(s);
                contact.addContactNumberObject(contactNumber);
            }
        }
        return contact
    }

    /**
     * Linear scan of the manager's full, unfiltered list that returns the first index with this
     * info type, or -1. Callers use -1 as "no such item".
     */
    private fun getItemPositionByInfoType(type: GroupInfoFragmentItemsInfoType): Int {
        for (i in 0 until GroupInfoDataSourceManager.list.size) {
            if (GroupInfoDataSourceManager.list[i].itemInfoType == type) {
                return i
            }
        }
        return -1
    }

    /**
     * Maps a row's info type to one delegate callback. MEMBER_TYPE passes the row's member, which
     * may be null. Any other type, including CALL_BUTTONS_TYPE, does nothing.
     */
    private fun initialiseItemsClick(groupInfoFragmentItemsModel: GroupInfoFragmentItemsModel) {
        val infoType = groupInfoFragmentItemsModel.itemInfoType
        when (infoType) {
            GroupInfoFragmentItemsInfoType.SHARED_MEDIA -> {
                itemsDelegate?.get()?.sharedMediaItemClick()
            }
            GroupInfoFragmentItemsInfoType.NOTIFICATIONS -> itemsDelegate?.get()?.notificationItemClick()
            GroupInfoFragmentItemsInfoType.STEALTH_MODE -> itemsDelegate?.get()?.stealthItemClick()
            GroupInfoFragmentItemsInfoType.SCREEN_SHOT -> itemsDelegate?.get()?.screenShotItemClick()
            GroupInfoFragmentItemsInfoType.NOTIFICATION_PREVIEW -> itemsDelegate?.get()?.notificationPreviewItemClick()
            GroupInfoFragmentItemsInfoType.CHAT_BACKGROUND -> itemsDelegate?.get()?.chatBackgroundItemClick()
            GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY -> itemsDelegate?.get()?.chatVisibilityClick()
            GroupInfoFragmentItemsInfoType.GROUP_SETTINGS -> itemsDelegate?.get()?.groupSettingsItemClick()
            GroupInfoFragmentItemsInfoType.CLEAR_CHAT -> itemsDelegate?.get()?.clearChatItemClick()
            GroupInfoFragmentItemsInfoType.ADD_MEMBER_TYPE -> itemsDelegate?.get()?.addMemberItemClick()
            GroupInfoFragmentItemsInfoType.MEMBER_TYPE -> itemsDelegate?.get()?.memberItemClick(groupInfoFragmentItemsModel.member)
            else -> {}
        }
    }

    /**
     * Toggles only the first button whose type matches, then redraws all rows. It does nothing
     * when there is no call-buttons item or that item has no buttons list.
     */
    private fun setCallButtonsEnableByType(type: GroupInfoCallButtonsModelType, enabled: Boolean) {
        val propertyIndex = getItemPositionByInfoType(GroupInfoFragmentItemsInfoType.CALL_BUTTONS_TYPE)
        if (propertyIndex == -1) {
            return
        }

        val buttonsList = list[propertyIndex].callButtonsList ?: return

        for (i in buttonsList.indices) {
            if (type == buttonsList[i].type) {
                buttonsList[i].setEnabled(enabled)
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * indexOfFirst returns -1 when the type is absent, so list[-1] throws and the catch turns it
     * into an info log. A missing row is therefore a silent no-op. This method runs on the
     * caller's thread.
     */
    fun changePropertyViewText(itemInfoType: GroupInfoFragmentItemsInfoType, text: String) {
        val propertyIndex = list.indexOfFirst { it.itemInfoType == itemInfoType }

        try {
            list[propertyIndex].setPropertyTextOrDigit(text)
            notifyDataSetChanged()
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

    }

    /**
     * A null text becomes an empty string. The index is taken on the caller's thread but used
     * inside the mainThread block, and only that one row is redrawn. An absent type gives -1, and
     * the resulting exception is caught and logged.
     */
    fun changeTitleViewText(itemInfoType: GroupInfoFragmentItemsInfoType, text: String?) {
        val titleInx = list.indexOfFirst { it.itemInfoType == itemInfoType }
        mainThread {
            try {
                list[titleInx].setTitleText(text ?: "")
                notifyItemChanged(titleInx)
            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * onCreateViewHolder compares against these ordinals, so each model type gets its own view
     * type. Any other type falls back to the base adapter's default view type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position].itemType) {
            GroupInfoFragmentItemsModelType.CALL_BUTTONS_TYPE -> GroupInfoFragmentItemsModelType.CALL_BUTTONS_TYPE.ordinal
            GroupInfoFragmentItemsModelType.SETTING_TYPE -> GroupInfoFragmentItemsModelType.SETTING_TYPE.ordinal
            GroupInfoFragmentItemsModelType.ADD_MEMBER_TYPE -> GroupInfoFragmentItemsModelType.ADD_MEMBER_TYPE.ordinal
            GroupInfoFragmentItemsModelType.MEMBER_TYPE -> GroupInfoFragmentItemsModelType.MEMBER_TYPE.ordinal
            else -> super.getItemViewType(position)
        }
    }

    /**
     * hide = true hides the item and false shows it. The flag is stored on the manager's full
     * list, so a hidden item keeps its entry and can be shown again once the filtered list is
     * rebuilt.
     */
    fun hidden(itemInfoType: GroupInfoFragmentItemsInfoType, hide: Boolean) {
        val index = getItemPositionByInfoType(itemInfoType)
        if (index == -1) {
            return
        }
        GroupInfoDataSourceManager.list[index].setVisible(!hide)
        list = GroupInfoDataSourceManager.getAndFilterList()
        notifyDataSetChanged()
    }

    /**
     * Same as hidden(itemInfoType, true).
     */
    fun hide(itemInfoType: GroupInfoFragmentItemsInfoType) {
        val propertyIndex = getItemPositionByInfoType(itemInfoType)
        if (propertyIndex == -1) {
            return
        }
        GroupInfoDataSourceManager.list[propertyIndex].setVisible(false)
        list = GroupInfoDataSourceManager.getAndFilterList()
        notifyDataSetChanged()
    }

    /**
     * Reads the manager's full list, so it answers for hidden items too. It returns false when the
     * type is not present at all.
     */
    fun isVisible(itemInfoType: GroupInfoFragmentItemsInfoType): Boolean {
        val propertyIndex = getItemPositionByInfoType(itemInfoType)
        if (propertyIndex == -1) {
            return false
        }
        return GroupInfoDataSourceManager.list[propertyIndex].isVisible
    }

    fun setAddMemberButtonEnabled(enabled: Boolean) {
        setCallButtonsEnableByType(GroupInfoCallButtonsModelType.ADD_MEMBER_BUTTON_TYPE, enabled)
    }

    /**
     * Sets every button in the call-buttons row to the same state, unlike
     * setCallButtonsEnableByType, which changes only one.
     */
    fun setAllButtonEnabled(enabled: Boolean) {
        val propertyIndex = getItemPositionByInfoType(GroupInfoFragmentItemsInfoType.CALL_BUTTONS_TYPE)
        if (propertyIndex == -1) {
            return
        }

        val buttonsList = list[propertyIndex].callButtonsList ?: return

        for (i in buttonsList.indices) {
            buttonsList[i].setEnabled(enabled)
        }
        notifyDataSetChanged()
    }

    fun setCallButtonEnabled(enabled: Boolean) {
        setCallButtonsEnableByType(GroupInfoCallButtonsModelType.CALL_BUTTON_TYPE, enabled)
    }

    fun setChatButtonEnabled(enabled: Boolean) {
        setCallButtonsEnableByType(GroupInfoCallButtonsModelType.CHAT_BUTTON_TYPE, enabled)
    }

    fun setVideoButtonEnabled(enabled: Boolean) {
        setCallButtonsEnableByType(GroupInfoCallButtonsModelType.VIDEO_BUTTON_TYPE, enabled)
    }

    /**
     * Existence is checked in the manager's full list, but the text is set on the first match in
     * the adapter's filtered list. If the item exists but is filtered out, only the redraw
     * happens.
     */
    fun setPropertyTextOrDigit(btnInfoType: GroupInfoFragmentItemsInfoType, property: String) {
        if (getItemPositionByInfoType(btnInfoType) == -1) {
            return
        }

        for (i in list.indices) {
            if (btnInfoType == list[i].itemInfoType) {
                list[i].setPropertyTextOrDigit(property)
                break
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Counterpart of hide. The item reappears in the position getAndFilterList gives it.
     */
    fun show(itemInfoType: GroupInfoFragmentItemsInfoType) {
        val propertyIndex = getItemPositionByInfoType(itemInfoType)
        if (propertyIndex == -1) {
            return
        }
        GroupInfoDataSourceManager.list[propertyIndex].setVisible(true)
        list = GroupInfoDataSourceManager.getAndFilterList()
        notifyDataSetChanged()
    }

    /**
     * Each cast relies on onCreateViewHolder having built that class for the same view type.
     * Listeners are set again on every bind, so the lambdas capture the model now at this position
     * rather than one from an earlier, recycled binding.
     */
    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val type = list[i].itemType
        when (type) {
            GroupInfoFragmentItemsModelType.CALL_BUTTONS_TYPE -> {
                val callButtonsLayout = holder.itemView as GroupInfoCallButtonsLayout
                val model = list[i]
                callButtonsLayout.configure(model)
                callButtonsLayout.callButton?.setOnClickListener {
                    callButtonsDelegate?.get()?.callButtonClick()
                }
                callButtonsLayout.videoCallButton?.setOnClickListener {
                    callButtonsDelegate?.get()?.videoButtonClick()
                }
                callButtonsLayout.chatButton?.setOnClickListener {
                    callButtonsDelegate?.get()?.chatButtonClick()
                }
                callButtonsLayout.addMemberButton?.setOnClickListener {
                    callButtonsDelegate?.get()?.addMemberButtonClick()
                }
            }
            GroupInfoFragmentItemsModelType.SETTING_TYPE -> {
                val layout = holder.itemView as GroupInfoFragmentItem
                val model = list[i]
                layout.configure(model)
                layout.setOnClickListener {
                    initialiseItemsClick(model)
                }
            }
            GroupInfoFragmentItemsModelType.ADD_MEMBER_TYPE -> {
                val addMemberItem = holder.itemView as GroupInfoAddMemberItem
                val model = list[i]
                addMemberItem.configure(model)
                addMemberItem.setOnClickListener {
                    initialiseItemsClick(model)
                }
            }
            GroupInfoFragmentItemsModelType.MEMBER_TYPE -> {
                val addMemberItem = holder.itemView as GroupInfoMemberItem
                val model = list[i]
                addMemberItem.configure(model)
                // Avatar tap: looks up a stored conversation by the member's jid. When there is
                // none, it builds a substitute contact from the member's number without the plus
                // sign, derived with the local zip code. The menu then opens at the avatar's
                // on-screen location with one of the two set and the other null.
                addMemberItem.avatarImage.setOnClickListener {
                    val conversationItemFromSql = StorageService.getConversationItemByChat(model.member?.memberJid)
                    var contactSubstitution: Contact? = null
                    if (conversationItemFromSql == null){
                        val e164 = ZangiEngineUtils.getE164WithoutPlus(model.member?.memberJid,  ZangiEngineUtils.getZipCode(), false)
                        val contactNumber = model.member?.contactNumber
                        contactSubstitution = createContact(contactNumber, e164)
                    }
                    ZChatAvatarMenuController.show(conversationItemFromSql, addMemberItem.avatarImage.getLocationOnScreen(), contactSubstitution)
                }
                addMemberItem.setOnClickListener {
                    initialiseItemsClick(model)
                }
                // Returning true reports the long press as consumed.
                addMemberItem.setOnLongClickListener {
                    itemsDelegate?.get()?.memberItemLongClick(model.member)
                    true
                }
            }
            else -> {}
        }
    }

    /**
     * The view type ordinal picks the row class, and an unknown type yields a bare View.
     * Add-member and member rows take the RTL flag when they are created. Every row gets the
     * ripple background and full-width, wrap-content layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        var layout: View = View(context)
        if (i == GroupInfoFragmentItemsModelType.CALL_BUTTONS_TYPE.ordinal) {
            layout = GroupInfoCallButtonsLayout(context)
        } else if (i == GroupInfoFragmentItemsModelType.SETTING_TYPE.ordinal) {
            layout = GroupInfoFragmentItem(context)
        } else if (i == GroupInfoFragmentItemsModelType.ADD_MEMBER_TYPE.ordinal) {
            layout = GroupInfoAddMemberItem(context, OrientationManager.isRtl())
        } else if (i == GroupInfoFragmentItemsModelType.MEMBER_TYPE.ordinal) {
            layout = GroupInfoMemberItem(context, OrientationManager.isRtl())
        }
        layout.setBackgroundResource(DrawableRes.list_item_or_button_click_riple_hover)
        layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(layout)
    }
    companion object {
        /**
         * Tag for the info logs written when the text setters catch an exception.
         */
        const val TAG = "GroupInfoFragmentItemsAdapter"
    }
}
