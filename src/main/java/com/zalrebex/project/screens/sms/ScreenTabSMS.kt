/*
 * Shows the user's chats in a RecyclerView through ChatSearchAdapter and keeps the rows in step
 * with NotificationCenter events about conversations, groups, mutes, profiles and contacts.
 * Searching and filtering go through SearchChatHelper, whose results come back to onSearchFinished
 * and replace the adapter's items. A long press builds a selection of conversation jids in
 * selectedItems; an ExtendedBar shows the count, and buttonsClick maps its button ids to mute,
 * pin, delete and popup-menu actions. Most of those actions call updateAdapter before they empty
 * selectedItems. While a conversation is open, observers only set isNeedReloadList, and onResume
 * later reloads the list through updateConversationAllListIfNeeded. onCreateView builds the
 * adapter, fills the list and registers the observers; onDestroyView cancels the search job and
 * removes them.
 */
package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.TypingManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.interfaces.BaseClickListeners
import com.zalrebex.project.interfaces.SelectedListListener
import com.zalrebex.project.interfaces.SetVisibilityListener
import com.zalrebex.project.interfaces.TabSmsMenuListener
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.settings.more.settings.AppPrivateNumberFragment
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragment
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView
import com.zalrebex.project.screens.settings.passCode.LockPasswordFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.sms.search.SearchChatHelper
import com.zalrebex.project.screens.sms.search.enums.FilterType
import com.zalrebex.project.screens.sms.search.simplesearchview.SimpleSearchView
import com.zalrebex.project.screens.utils.highlightTextBySpecialChar
import com.zalrebex.project.screens.viewholders.ChatHeaderView
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.CustomDeleteChatDialogLayout
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.ui.binding.SmsScreenBinding
import res.AnimRes
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.ResMenu
import res.StringRes
import res.StyleRes
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the adapter's delegate and selection listener, as the ExtendedBar delegate for its
 * button clicks, and as TabSmsMenuListener for menu-driven actions such as selectAll, itemsToPin
 * and moreSettings.
 */
class ScreenTabSMS : BaseScreen(), TabSmsMenuListener, ChatSearchAdapter.ChatSearchAdapterDelegate, ExtendedBar.ExtendedBarDelegate, SelectedListListener {

    // Refreshes the list only when the screen orientation has changed
    fun updateItems(){
          // With no context the orientation check is skipped, so the adapter is always notified
          // and screenOrientation falls back to portrait. Example: a stored ORIENTATION_PORTRAIT
          // (1) against a current ORIENTATION_LANDSCAPE (2) redraws every row and stores 2, and a
          // second call in landscape then returns early.
          context?.let {
                val orientation = it.resources?.configuration?.orientation
                if(screenOrientation == orientation){
                    return
                }
            }
        mAdapter?.notifyDataSetChanged()
        screenOrientation = context?.let{
            it.resources?.configuration?.orientation
        }?:Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Set through setForWhichScreen; FORWARD_SCREEN makes every search drop groups the user has
     * left (see getHistoryListBySearchKey).
     */
    private var forWhichScreen: ForWhichScreen = ForWhichScreen.SMS_TAB
    private var additionalObjForScreen: Any? = null
    /**
     * Set by an item click so that the next onPrepareOptionsMenu leaves the menu as it is; that
     * call resets it, so only one preparation is skipped, and onCreateOptionsMenu also resets it.
     */
    private var notPrepareOptionsMenu = false

    private var selectAllItem: MenuItem? = null
    private var wipePasscodeItem: MenuItem? = null

    /**
     * The last enabled state given through menuItemEnability; onCreateOptionsMenu applies it to
     * the delete item it inflates anew.
     */
    private var mIsClearHistoryButtonEnabled = false

    internal var mAdapter: ChatSearchAdapter? = null
    var myDataset: List<Any>? = null
    /**
     * The chats last read from storage; updateHistoryListItems, loadConversations and
     * updateConversationAllListIfNeeded each overwrite it.
     */
    private var conversations: List<Conversation> = ArrayList()
    var searchChatHelper: SearchChatHelper? = null
    /**
     * The current search key; it goes to the adapter for highlighting, to ConversationManager when
     * a message result is opened, and into the adapter update after a deferred reload.
     */
    internal var searchText: String = ""
    private var searchStr: String = ""
    private var searchItem: MenuItem? = null
    private var deleteItem: MenuItem? = null
    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var searchView: SimpleSearchView? = null
    private var lockItem: MenuItem? = null
    /**
     * Jids of selected conversations in the order they were picked; the first one names the chat
     * in showDeleteChatForEveryWareDialog. Most bar actions clear it only after updateAdapter has
     * run.
     */
    private val selectedItems: MutableList<String> = ArrayList()
    private var extendedBar: ExtendedBar? = null
    /**
     * Maps ExtendedBar button tags to drawables. addOrRemove replaces it with a new map on every
     * call, and createExtendedBar does nothing while it is still null.
     */
    private var map: LinkedHashMap<Int, Int>? = null
    /**
     * Set when an event arrives while a conversation is open; updateConversationAllListIfNeeded
     * clears it after reloading.
     */
    private var isNeedReloadList = false
    /**
     * The host activity when it implements SetVisibilityListener; it switches the top bar between
     * the normal toolbar and the selection menu.
     */
    private var activityL: SetVisibilityListener? = null
    var delegate: ScreenTabSMSDelegate? = null
    private var screenOrientation: Int
    /**
     * Sum of every dy passed to onScrolled, so it is the vertical scroll offset in pixels since
     * the listener was attached. Example: scrolling down 120 and then up 40 leaves 80.
     */
    internal var overallYScroll = 0f

    internal lateinit var binding: SmsScreenBinding

    /**
     * A fragment has no context while it is being constructed, so this normally stores portrait;
     * updateItems replaces the value later.
     */
    init {
        setScreenId(TAG)
        setScreenType(SCREEN_TYPE.TAB_SMS_T)
        screenOrientation = context?.let {
            it.resources?.configuration?.orientation
        } ?: Configuration.ORIENTATION_PORTRAIT
    }

    var mItemBaseClickListeners :BaseClickListeners? = null

    /**
     * Every observer first calls canUpdateConversationList, so while a conversation is open an
     * event only flags a reload. Observers are added in onCreateView and all of them are removed
     * together in onDestroyView.
     */
    private fun addObservers() {
        // Rebuilds every row from storage and then re-checks the empty-state layouts.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_ALL_CONVERSATIONS) {
           if (!canUpdateConversationList()) return@addObserver
            updateHistoryListItems()
            binding.noMessagesLayout.visibility = View.GONE
            hideShoePrivateNumberUi()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            // The payload must be a Conversation; any other type makes the cast throw.
            val conversation = baseData as Conversation
            val conversationJid = conversation.conversationJid
            val intent = Intent().putExtra("com.zalrebex.dial.c_jid", conversationJid)
            updateSingleItem(conversationJid, false)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_DELETED) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            // The payload is the deleted chat's jid; the row is dropped from the adapter and the
            // empty state is checked against storage.
            val conversationJid = baseData as String
           mAdapter!!.deleteSingleItem(conversationJid)
            visibleMessageYetLayout()
            hideShoePrivateNumberUi()
        }

        NotificationCenter.addObserver(this, { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            // The payload is an Intent whose c_jid names the row, and c_update_position is passed
            // on as the isCreation flag. The typing object is reset and notified before the row is
            // refreshed.
            val intent = baseData as Intent
            TypingManager.setTypingObject(null)
            TypingManager.notifyForTyping()
            val conversationJid = intent.getStringExtra("com.zalrebex.dial.c_jid")
            val updatePosition = intent.getBooleanExtra("com.zalrebex.dial.c_update_position", false)
            updateSingleItem(conversationJid, updatePosition)
        }, NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, NotificationCenter.NotificationType.CONVERSATION_CHANGED)

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_AVATAR_CHANGED) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = baseData as Intent
            val conversationJid = intent.getStringExtra("com.zalrebex.dial.c_jid")
            // The old avatar is dropped from CacheManager under both the room id and the jid, and
            // from EsyLoader under the jid, so the refreshed row loads the new picture.
            CacheManager.removeFromCache(intent.getStringExtra("com.zalrebex.dial.GROUP_CHAT_ROOMID").toString())
            CacheManager.removeFromCache(intent.getStringExtra("com.zalrebex.dial.c_jid"))
            conversationJid?.let {
                EsyLoader.removeFromCache(it)
            }
            updateSingleItem(conversationJid, false)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = baseData as Intent
            // The conversation is looked up by the id extra (0 when absent). When storage has
            // none, the first adapter item is used if it is a Conversation, and its jid is written
            // back into the intent before the row is refreshed.
            val conversation = StorageService.getConversationItemById(intent.getLongExtra("com.zalrebex.dial.MUTE_CHANGED_CONVID", 0L))
                ?: (mAdapter!!.getItem(0) as? Conversation)
            conversation?.let {
                intent.putExtra("com.zalrebex.dial.c_jid", it.conversationJid)
                updateSingleItem(it.conversationJid, false)
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = baseData as Intent
            // The profile's phone number is used as the jid of the row to refresh. The lookup runs
            // from a background task, and updateSingleItem hands the row work to mainThread.
            val phoneNumber = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
            asyncThreadNormal {
                updateSingleItem(phoneNumber, false)
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_KICK) { baseData: Any? ->
            if (!canUpdateConversationList()) return@addObserver
            val conversation = baseData as Conversation
            conversation.conversationJid.let {
                updateSingleItem(it, false)
            }
        }

        NotificationCenter.addObserver(this, {
            if (!canUpdateConversationList()) return@addObserver
            Log.i(TAG, "contct change recent update")
            if (mAdapter != null) {
                val tmpList = mAdapter!!.items
                // The executor task only posts to the main handler, so contact names are refreshed
                // on the main thread after the tasks already queued.
                MainApplication.mainExecutor2.submit {
                    MainApplication.mainHandler.post {
                        mAdapter!!.updateContactNames()
                    }
                }
            }
        }, NotificationCenter.NotificationType.UPDATE_IMAGE_CACHE_UI_KEY,NotificationCenter.NotificationType.UPDATE_CONTACT_LIST, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED)
    }

    // While a conversation is open the list is marked for a later reload instead of being updated
    private fun canUpdateConversationList(): Boolean {
        // Only updateConversationAllListIfNeeded, run from onResume, acts on the flag, so events
        // missed while a chat was open are applied in one reload.
        if (ConversationManager.isConversationOpened()) {
            isNeedReloadList = true
            return false
        }
        return true
    }

    private fun cancelSearchTask() {
        searchChatHelper?.cancelJod()
    }

    private fun changeWipePasscodeItemVisibility() {
        if (PassCodeController.passCodeIsEnable() and PassCodeController.wipePassCodeIsEnable()) {
            wipePasscodeItem?.isVisible = false
        } else {
            wipePasscodeItem?.isVisible = false
        }
    }

    private fun configureConversationActivityForOpen() {
        // Runs on the Timer's own thread about 1000 ms after scheduling. Each call creates a new
        // Timer, and mAdapter must still exist when the task fires.
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                LiveDuration.checkLiveDurationTimes()
                mAdapter!!.viewDidAppear()
            }
        }
        Timer().schedule(task, 1000)
    }

    private fun createExtendedBar() {
        // Uses the map that addOrRemove last built and adds the delete and more-menu buttons to
        // it. The new bar gets the selection count and a weak reference to this screen, so the bar
        // does not keep the screen alive, and it is handed to the screen delegate.
        map?.let {
            it[ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_drowbale_delete_button_tab_sms_screen
            it[ScreenTabSMSToolBarTags.MENU_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_more
            extendedBar = ExtendedBar(context, it)
            extendedBar?.setCount(selectedItems.size.toString())
            extendedBar?.setDelegate(WeakReference(this))
            delegate?.onItemLongClicked(extendedBar)
        }
    }

    override fun contains(_key: String): Boolean {
        return selectedItems.contains(_key)
    }

    /**
     * Toggles one jid and returns true only when it was added. The first added item switches the
     * top bar to the selection menu, and removing the last one brings back the toolbar. The icon
     * map is rebuilt from empty on each call.
     */
    override fun addOrRemove(_jid: String): Boolean {
        map = LinkedHashMap()
        var isAdded = false
        if (selectedItems.contains(_jid)) {
            map!![ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_action_mute
            selectedItems.remove(_jid)
        } else {
            isAdded = true
            selectedItems.add(_jid)
            if (selectedItems.size == 1) {
                activityL?.setVisibilityMenu()
            }
        }
        if (isAnySelectedItems()) {
            extendedBar?.let {
                it.countOfSelectionTextView?.let { txtView ->
                    txtView.text = selectedItems.size.toString()
                }
            }
        } else {
            activityL?.setVisibilityToolbar()
        }
        // A lone personal chat hides both mute buttons. Any other selection shows them and picks
        // the icon by whether any selected chat is muted. Example: select personal chat A and both
        // mute buttons are hidden; also select group B and the size of 2 shows them again.
        if(selectedItems.size == 1 && getSelectedConversationsList().isNotEmpty() && getSelectedConversationsList()[0].isPersonal()){
            extendedBar?.isShowInfoOrCopyOrReplyButton(false, ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.getValue())
            extendedBar?.isShowInfoOrCopyOrReplyButton(false, ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue())
        }else{
            if (isAnyMutedInSelectedItems()) {
                map!![ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_action_unmute
            } else {
                map!![ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_action_mute
            }
            extendedBar?.isShowInfoOrCopyOrReplyButton(true, ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.getValue())
            extendedBar?.isShowInfoOrCopyOrReplyButton(true, ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue())
        }
        map!!.let {
            // The pin icon is chosen by whether any selected chat that is still in the adapter is
            // pinned.
            if (isAnyPinnedInSelectedItems()) {
                it[ScreenTabSMSToolBarTags.PIN_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_action_unpin
            } else {
                it[ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.getValue()] = DrawableRes.ic_action_pin
            }
        }
        return isAdded
    }

    override fun clearSelects() {
        mAdapter?.clearSelectedItems()
    }

    override fun isAnySelectedItems(): Boolean {
        return selectedItems.size > 0
    }

    override fun dontCloseSearchView(dontClose: Boolean) {
        searchView?.setDontClose(dontClose)
    }

    /**
     * A jid no longer found among the adapter items is skipped, so later jids are still
     * processed and the selection below is cleared. For each jid, an active
     * group deleted only for me is left through sendLeaveGroup rather than deleted locally; every
     * other case deletes it from storage. With isDeleteForAll the delete is also sent by
     * conversationId.
     */
    private fun deleteAllMessages(isDeleteForAll: Boolean) {
            for (convJID in selectedItems) {
                val item = getItems().firstOrNull { (it as? Conversation)?.conversationJid == convJID } as? Conversation ?: continue
                if(item.isGroup() && item.isActive() && !isDeleteForAll){
                    ZangiMessagingService.getInstance().sendLeaveGroup(item, true)
                } else{
                    StorageService.deleteConversation(item)
                }
                // Badge recount and thumbnail-folder cleanup run for every jid that was found,
                // whichever delete branch was taken.
                ConversationManager.calculateDeletedMessagesBadge(convJID)
                ConversationManager.deleteCustomThumbDir(convJID)
                if(isDeleteForAll) {
                    MessagingService.sendDeleteConversation(item.conversationId)
                }
            }
            // The toolbar comes back and the selection empties only after the loop, so the loop
            // above walks the full selection.
            if (selectedItems.size > 0) {
                activityL?.setVisibilityToolbar()
                selectedItems.clear()
            }
    }

    private fun showDeleteChatDialog() {
        val activity = activity?:return
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setMessage(StringRes.delete_selected_conversation)
        // updateAdapter runs before the delete or clear because it does nothing once selectedItems
        // is empty.
        alertDialog.setPositiveButton(activity.getString(StringRes.delete)) { _, _ ->
            updateAdapter()
            deleteAllMessages(false)
        }
        alertDialog.setNegativeButton(activity.getString(StringRes.cancel)) { _, _ ->
            updateAdapter()
            selectedItems.clear()
        }
        val dialog = alertDialog.create()
        dialog.show()
       // The buttons are looked up after show(), since an AlertDialog creates them only when it is
       // shown; they are then restyled with a red bold positive label and bold 14 dip text.
       val buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val buttonNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        buttonPos.setTextColor(ContextCompat.getColor(activity, ColorRes.app_red_1))
        buttonPos.typeface = Typeface.DEFAULT_BOLD
        buttonNeg?.typeface = Typeface.DEFAULT_BOLD
        buttonPos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        buttonNeg?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        // The width is set after show() to AlertDialogUtils.getAlertSize(), with the height
        // wrapping its content.
        val window 		= dialog.window
        window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    /**
     * A null mute type counts as not muted. The check stops at the first muted jid, so one muted
     * chat among five returns true.
     */
    private fun isAnyMutedInSelectedItems(): Boolean {
        val service = ZangiMuteService.getInstance()
        for (key in selectedItems) {
            val mutedType = service.getMutedType(key)
            if (mutedType != null && mutedType != Mute.MuteType.NOT_MUTED) {
                return true
            }
        }
        return false
    }

    private fun isAnyPinnedInSelectedItems(): Boolean {
        val conversations = getSelectedConversationsList()
        for (item in conversations) {
            if (item.isPinned()) {
                return true
            }
        }
        return false
    }

    override fun getSelectedItems(): List<String> {
        return selectedItems
    }

    /**
     * The enabled state is stored even when menuItem is null, so a menu inflated later starts with
     * it.
     */
    private fun menuItemEnability(menuItem: MenuItem?, enability: Boolean) {
        mIsClearHistoryButtonEnabled = enability
        menuItem?.isEnabled = enability
    }

    fun getHistoryListBySearchKey(searchKey: String, filterType: FilterType) {
        // The progress bar appears only for a non-empty key or an active filter, and
        // onSearchFinished hides it. The key goes to both this screen and the adapter, then the
        // helper gets the filter, this delegate and the forward-screen rule before filtering.
        // While searchChatHelper is null only the key fields change.
        if (!TextUtils.isEmpty(searchKey) || filterType != FilterType.NONE) {
            binding.progressBar.visibility = View.VISIBLE
        }
        this.searchText = searchKey
        mAdapter?.searchKey = searchKey
        searchChatHelper?.filterType = filterType
        searchChatHelper?.delegate = this
        searchChatHelper?.removeLeftGroups = forWhichScreen == ForWhichScreen.FORWARD_SCREEN
        searchChatHelper?.performFiltering(searchKey)
    }

    fun onItemClickFunctional(item: Any?, convName: CharSequence?) {
        // Marks the next options-menu preparation to be skipped, because opening a chat changes
        // the top bar.
        notPrepareOptionsMenu = true
        if (item is ObjectType) {
            when (item.getType()) {
                ObjTypesEnum.CHAT_CONTACTS -> {
                    val conversation = item as Conversation
                    // The last message's outgoing-SMS flag (false when there is no message) is
                    // passed on as the input-message flag of openConversation.
                    val isInputMsg = conversation.zangiMessages?.isOutgoingSMS ?: false
                    ConversationManager.openConversation(conversation, activity, IdRes.drawer_layout, null, isInputMsg, false)
                }

                ObjTypesEnum.ZANGI_CONTACT -> {
                    val contact: Contact = item as Contact
                    // Internal contacts open a chat. Others get an invite share that carries every
                    // full number and email found in their contact numbers.
                    if (contact.isInternal) {
                        startConversation(contact)
                    } else {
                        val contactsManagerHelper = ContactsManagerHelper
                        val contactNumbers: List<String> = contactsManagerHelper.getFullNumbersFromContactNumbers(contact.contactNumbers)
                        val emails: List<String> = contactsManagerHelper.getEmailsFromContactNumbers(contact.contactNumbers)
                        InviteController.showInviteShareMessage(contactNumbers, emails, true, this, null)
                    }
                }

                ObjTypesEnum.ZANGI_MESSAGE -> {
                    val zangiMessage = item as ZangiMessage
                    // A message result opens its chat scrolled to that message id, and the current
                    // search text is passed on. It does nothing when storage has no conversation
                    // for the message's chat.
                    val conv = StorageService.getConversationItemByChat(zangiMessage.getChat())
                    if (conv != null) {
                        val isInputMsg = conv.zangiMessages?.isOutgoingSMS ?: false
                        conv.isComplete = true
                        ConversationManager.setSearchText(searchText)
                        ConversationManager.openConversation(conv, activity, IdRes.drawer_layout, zangiMessage.getId(), isInputMsg, false)
                    }
                }

                else -> {}
            }
        }
    }

    override fun onItemLongClicked(item: ConversationListItem?) {
        createExtendedBar()
    }

    fun collapseSearchView(): Boolean {
        // Returns true whenever the search menu item has been captured, even if the search view
        // was not open.
        if (searchItem != null) {
            searchView?.closeSearch(false)
            MenuItemCompat.collapseActionView(searchItem)
            return true
        }
        return false
    }

    fun isSearchViewExpanded(): Boolean {
        return searchView?.isSearchOpen == true
    }

    private fun onItemLongClickFunctional(position: Int) {
        // The dialog title is the group's name ("Group" when it has none). For a personal chat it
        // is the stored contact's name or display number, found by the E.164 form of the chat's
        // display number, or else the chat's own display number.
        val item = mAdapter!!.getItem(position)
        if (item is ObjectType) {
            if (item.getType() == ObjTypesEnum.CHAT_CONTACTS) {
                val cnoversation = item as Conversation
                var convName = ""
                if (cnoversation.isGroup()) {
                    val group = cnoversation.getGroup()
                    convName = group?.getFiledName()?:"Group"
                } else {
                    val number = StorageService.getContactNumber(ZangiEngineUtils.getE164(cnoversation.getDisplayNumber(), ZangiEngineUtils.getZipCode(), false))
                    val contact = number?.getFirstContact()
                    if (contact != null) {
                        convName = (if (contact.getName() != null) contact.getName() else contact.getDisplayNumber()) as String
                    } else {
                        convName = cnoversation.getDisplayNumber()
                    }
                }
                val alertDialog = AlertDialogUtils.getAlertDialog(activity)
                alertDialog.setTitle(convName)
                alertDialog.setMessage(StringRes.delete_conversation)
                // Confirming deletes the chat from storage, recounts message badges and closes an
                // open search. The list itself is not changed here.
                alertDialog.setPositiveButton(activity!!.getString(StringRes.delete).uppercase()) { dialog, which ->
                    StorageService.deleteConversation(cnoversation)
                    BadgeManager.calculateMessageBadges()
                    if (isSearchViewExpanded()) {
                        collapseSearchView()
                    }
                }

                alertDialog.setNegativeButton(activity!!.getString(StringRes.cancel).uppercase(), null)

                val dialog = alertDialog.create()
                dialog.show()

                val window 		= dialog.window
                window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun buttonsClick(buttonId: Int) {
        // Ids come from the ExtendedBar: 0 clears the selection, 5 asks to delete the selection, 1
        // and 2 both open the mute dialog, 3 pins, 4 unpins and 6 opens the more popup.
        when (buttonId) {
            0 -> {
                adapterSetUnSelectState()
            }

            5 -> {
                deleteSelectedChatsClickFunctional()
            }

            1 -> {
                val conversations = getSelectedConversationsList()
                if (conversations.size != 0) {
                    showMuteDialog(conversations)
                }
                updateAdapter()
                // The mute dialog gets its own list of conversations, so the selection can be
                // cleared right after it opens.
                selectedItems.clear()
            }

            2 -> {
                val conversations = getSelectedConversationsList()
                if (conversations.isNotEmpty()) {
                    showMuteDialog(conversations)
                }
                updateAdapter()
                selectedItems.clear()
            }

            3 -> {
                // The toast runs before itemsToPin, so its wording reflects the pin state from
                // before the change.
                showPinStatus()
                itemsToPin(getSelectedConversationsList(),true)
                updateAdapter()
                selectedItems.clear()
            }
            4 -> {
                showPinStatus()
                itemsToPin(getSelectedConversationsList(),false)
                updateAdapter()
                selectedItems.clear()
            }
            6 -> {
                val ctx = context ?: return
                // The conversation theme is applied to the context before the popup is built from
                // it. The bar must already hold its more-menu button, which createExtendedBar
                // adds.
                ctx.setTheme(StyleRes.ConversationTheme)
                val menuButton: View = extendedBar!!.getItemByTag(ScreenTabSMSToolBarTags.MENU_MESSAGE_BUTTON.getValue())!!
                val popupMenu = PopupMenu(ctx, menuButton)
                popupMenu.menuInflater.inflate(ResMenu.extend_bar_menu, popupMenu.menu)
                val delMenuIt = popupMenu.menu.findItem(IdRes.delete_history_list_more)
                // The delete entry reads "delete" for a selection and "delete all" for none,
                // matching the branch moreSettings takes.
                if (selectedItems.size > 0) {
                    delMenuIt?.title = ctx.getString(StringRes.delete)
                } else {
                    delMenuIt?.title = ctx.getString(StringRes.delete_all)
                }
                popupMenu.gravity = Gravity.END
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    moreSettings(menuItem)
                    // Returning false after moreSettings tells PopupMenu the click was not
                    // consumed.
                    false
                }
                popupMenu.show()
            }
        }
    }
    private fun showPinStatus(){
        val context1 = context!!
       // Singular or plural wording follows the selection size, and the unpinned wording is used
       // when any selected chat is pinned. Example: two selected chats, none pinned, show
       // chats_pinned.
       val pinStatus = if (selectedItems.size == 1) {
            if (isAnyPinnedInSelectedItems()) {
                context1.resources.getString(StringRes.chat_unpinned)
            } else {
                context1.resources.getString(StringRes.chat_pinned)
            }
        } else {
            if (isAnyPinnedInSelectedItems()) {
                context1.resources.getString(StringRes.chats_unpinned)
            } else {
                context1.resources.getString(StringRes.chats_pinned)
            }
        }
        Toast.makeText(context, pinStatus, Toast.LENGTH_SHORT).show()
    }

    private fun showOrHideExtendedBarDeleteButton(isShow: Boolean) {
        extendedBar?.isShowInfoOrCopyOrReplyButton(true, ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.getValue())
    }

    fun adapterSetUnSelectState() {
        // Each selected jid gets a CONVERSATION_LIST_ITEM_SET_UNCHECKED post so its row drops the
        // check before the list is emptied. The adapter's own selection is cleared even when
        // nothing was selected here.
        if (selectedItems.size > 0 && mAdapter != null) {
            activityL?.setVisibilityToolbar()
            for (i in selectedItems.indices) {
                NotificationCenter.postNotificationName<Any>(NotificationCenter.NotificationType.CONVERSATION_LIST_ITEM_SET_UNCHECKED, selectedItems[i])
            }
            selectedItems.clear()
        }
        clearSelects()
    }

    private fun getSelectedConversationsList(): MutableList<Conversation> {
        // Maps selected jids, in selection order, to Conversation items in the adapter and skips
        // jids that are no longer there. Example: three selected chats, one of them deleted since,
        // give a list of two.
        val conversations = mutableListOf<Conversation>()
        for (item in selectedItems) {
            val  conversation = getItems().firstOrNull { (it as? Conversation)?.conversationJid == item }  as? Conversation
            conversation?.let {
                conversations.add(it)
            }
        }
        return conversations
    }

    private fun unregisterBradcastReceivers() {
        NotificationCenter.removeObserver(this)
    }

    fun updateHistoryListItems() {
        if (mAdapter != null) {
            // Only the visible chats are loaded while the hide-chats feature is on. Each chat goes
            // through updateSingleItem with isCreation true before the adapter sorts and redraws.
            conversations =  if(PassCodeController.conversationHideFutureIsEnable()){
                StorageService.getVisibilityConversations().toMutableList()
            } else{
                StorageService.getConversations().toMutableList()
            }
            if (conversations.isNotEmpty()) {
                for (conv in conversations) {
                    updateSingleItem(conv.conversationJid, true)
                }
                // Each chat went in at the top of the unpinned ones: the list is put back in order.
                mAdapter!!.sortList()
                mAdapter!!.notifyDataSetChanged()
                // Layouts change only while the fragment is attached.
                if (isAdded) {
                    setVisibleAdapter()
                }
            } else {
                // With no stored chats the adapter is emptied and the no-messages title is set.
                mAdapter!!.deleteAllItems()
                setVisibleNoNoMessagesYetText()
                binding.noMessagesTitleText.setText(StringRes.no_messages_title)
            }
        }
    }

    /** The stored chats as they are now (the visible ones while chats can be hidden), kept as conversations. */
    private fun loadConversations(): List<Conversation> {
        conversations = if (PassCodeController.conversationHideFutureIsEnable()) StorageService.getVisibilityConversations() else StorageService.getConversations()
        return conversations
    }

    fun updateAllList(key: String?) {
        updateHistoryListItems()
        // The key is only written to the log.
        Log.i(TAG, "!!!!!Receive $key")
    }

    private fun initPrivateNumberView() {
       // The user's email is shared when one is set and email display is turned on; otherwise the
       // user number is shared as text.
       val phoneNumber =  if(AppUserManager.isHaveEmail() && Constants.IS_DISPLAY_EMAIL_TURN_ON){
            AppUserManager.userEmail ?: ""
        } else{
            AppUserManager.userNumber.toString()
       }

        binding.textHint.setTextWithDividerIfNeeded(phoneNumber)
        val string = context?.getString(StringRes.share_private_number_title)
        if (string != null) {
            // The title is highlighted at the '*' markers in the main blue color.
            binding.privateNumberInfoTitle.text = highlightTextBySpecialChar('*', string, true,
                ForegroundColorSpan(ContextCompat.getColor(MainApplication.mainContext, ColorRes.app_main_blue_color)))
        }

        binding.privateNumberShareButton.setOnClickListener{
            context?.let {
                // The progress indicator stays visible until ShareManger calls back after sharing.
                binding.privateNumberProgress.visibility = View.VISIBLE
                ShareManger.sharePrivateNumber(it.resources.getString(StringRes.share_in_profile_text),phoneNumber,it) {
                    binding.privateNumberProgress.visibility = View.GONE
                }
            }
        }

        binding.shareMethod.setOnClickListener {
            BaseScreen.getScreenService().showFragment(AppPrivateNumberFragment::class.java)
        }
    }

    override fun hideShoePrivateNumberUi(){
        if (searchView != null && searchView!!.isSearchOpen) {
            binding.appPrivateNumberLayout.visibility = View.GONE
        } else if (mAdapter != null && mAdapter!!.items != null && mAdapter!!.items!!.size == 1) {
            val firstItem = mAdapter!!.items!![0]
            if (firstItem is Conversation) {
                if (firstItem.isPersonal()) {
                    binding.appPrivateNumberLayout.visibility = View.GONE
                } else {
                    binding.appPrivateNumberLayout.visibility = View.GONE
                }
            } else {
                binding.appPrivateNumberLayout.visibility = View.GONE
            }
        } else if((mAdapter!=null && mAdapter!!.items != null && mAdapter!!.items!!.size > 1)){
            binding.appPrivateNumberLayout.visibility = View.GONE
        }else{
            binding.appPrivateNumberLayout.visibility = View.GONE
        }
    }

    private fun setVisibleAdapter(){
        // Shows the rows by hiding the empty-state layout.
        binding.noMessageText.visibility = View.VISIBLE
        binding.noMessagesLayout.visibility = View.GONE
        hideShoePrivateNumberUi()
    }

    fun setForWhichScreen(_forScreen: ForWhichScreen, additionalObjForScreen: Any?): ScreenTabSMS {
        // Returns this so the call can be chained onto construction.
        this.forWhichScreen = _forScreen
        this.additionalObjForScreen = additionalObjForScreen
        return this
    }

    private fun setVisibleNoNoMessagesYetText() {
        // Storage is checked, not the adapter, so an empty filtered list while chats are stored
        // leaves the layouts unchanged.
        if (loadConversations().isEmpty()) {
            hideShoePrivateNumberUi()
            binding.noMessagesLayout.visibility = View.VISIBLE
            binding.noMessagesTitleText.visibility = View.VISIBLE
            binding.noMessageText.visibility = View.GONE
            binding.noMessagesTitleText.setText(StringRes.no_messages_title)
        }
    }

    private fun setVisibleNoResultText() {
        hideShoePrivateNumberUi()
        binding.appPrivateNumberLayout.visibility = View.GONE
        binding.noMessagesLayout.visibility = View.VISIBLE
        binding.noMessagesTitleText.visibility = View.VISIBLE
        binding.noMessageText.visibility = View.GONE
        // Used only when a non-empty search returns nothing.
        binding.noMessagesTitleText.setText(StringRes.no_found_results)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Needed so the options-menu callbacks below run for this fragment.
        setHasOptionsMenu(true)
        binding = SmsScreenBinding.inflate(inflater,container,false)

        // Toolbar, search view and tab layout belong to MainActivity and stay null under any other
        // host, which leaves the search and toolbar calls doing nothing.
        val mainActivity = activity as MainActivity?
        if (mainActivity != null) {
            toolbar = mainActivity.toolbar
            searchView = mainActivity.searchView
            tabLayout = mainActivity.tabLayout
        }

        // Tapping outside the rows hides the keyboard.
        binding.rootContainer.setOnClickListener {
            searchItem?.let { hideKeyPad(it.actionView) }

        }
        myDataset = ArrayList()
        // The click listener is created only once, so it is kept when the view is rebuilt.
        if(mItemBaseClickListeners == null) {
            mItemBaseClickListeners = object : BaseClickListeners {
                override fun OnClickListener(view: View, position: Int) {
                    // Ignores clicks that follow the previous one within a second
                    if (SystemClock.elapsedRealtime() - Constants.lastTime < 1000L) {
                        return
                    }
                    Constants.lastTime = SystemClock.elapsedRealtime()
                    val display = view.findViewById<TextView>(IdRes.display_name)
                    var convName: CharSequence = ""
                    if (display != null) {
                        convName = display.text
                    }
                    // On M and above the item opens only from the callback of
                    // showWhiteListPopUpIfNeeded; it is the one tapped, read before the search below closes.
                    val item = mAdapter!!.getItem(position)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showWhiteListPopUpIfNeeded {
                            onItemClickFunctional(item, convName)
                        }
                    } else {
                        onItemClickFunctional(item, convName)
                    }
                    // After a tap during a search the window stops resizing for the keyboard, the
                    // keyboard is hidden and the search collapses.
                    if (isSearchViewExpanded()) {
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        hideKeyPad(searchItem!!.actionView)
                        collapseSearchView()
                    }
                }

                override fun OnLongClickListener(view: View, position: Int) {
                    onItemLongClickFunctional(position)
                }

                override fun inviteOnClick(zangiContact: Contact, zangiMessage: ILoadingView) {

                }

            }
        }

        // The adapter reports selection changes to this screen and calls back through delegate.
        mAdapter = ChatSearchAdapter(this, mItemBaseClickListeners)
        mAdapter!!.setSelectedListListener(this)
        mAdapter!!.delegate = this

        if (activity is SetVisibilityListener) {
            activityL = activity as SetVisibilityListener
        }
        binding.smsRecyclerView.setOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                overallYScroll += dy
            }
        })
        // The touch only hides the keyboard; returning false lets the list still scroll and handle
        // clicks.
        binding.smsRecyclerView.setOnTouchListener { view, motionEvent ->
            hideKeyPad(view)
            return@setOnTouchListener false
        }
        binding.smsRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(mainActivity)
        binding.smsRecyclerView.layoutManager = layoutManager
        binding.smsRecyclerView.adapter = mAdapter

        // With change animations off, rows refreshed through notifyItemChanged do not cross-fade.
        val itemAnimator = binding.smsRecyclerView.itemAnimator!!
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }

        // The list is filled before the observers are added, so the first events update rows that
        // already exist.
        updateHistoryListItems()
        addObservers()

        activity!!.supportFragmentManager.addOnBackStackChangedListener {

        }

        return binding.root
    }


    private fun onSearchStart() {
        // While searching the toolbar does not scroll away, and the lock and wipe items are
        // hidden.
        toolbar?.let {
            val toolbarLayout = it.layoutParams as AppBarLayout.LayoutParams
            toolbarLayout.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            lockItem?.isVisible = false
            wipePasscodeItem?.isVisible = false
        }
    }

    private fun onSearchClose() {
        // Leaving the audio filter stops voice playback.
        if (searchView?.filterType == FilterType.AUDIO) {
            MediaAutoPlayNextManager.cancelVoice()
        }
        toolbar?.let {
            lockItem?.isVisible = true
            wipePasscodeItem?.isVisible = false
        }
    }

    private fun turnOnWipePassCode(){
        // Confirming sends non-premium users to PremiumActivity; premium users get
        // EnterPassCodeFragment in WIPE_CODE mode with a fixed title.
        val listener = DialogInterface.OnClickListener { _, _ ->
            if(!PremiumManager.isPremium()) {
                openPremiumActivity()
                return@OnClickListener
            }
            val bundle = Bundle()
            bundle.putInt("CODE_TYPE", EnterPassCodeFragmentView.ScreenType.WIPE_CODE.ordinal)
            bundle.putBoolean("CAN_CHANGE_TITLE",false)
            openEnterPassCodeFragment(bundle)
        }
        val activityIn = activity
        activityIn?.let {
            // No dialog is shown while the activity is finishing or the fragment is detached.
            if(it.isFinishing || !isAdded) return
            AlertDialogUtils.showAlertWithMessage(it,StringRes.app_name,StringRes.wipe_pass_code_info,StringRes.ok,StringRes.cancel,listener,null,true)
        }
       }

    private fun openPremiumActivity(){
        startActivity(Intent(activity, PremiumActivity::class.java))
    }

    private fun openEnterPassCodeFragment(bundle : Bundle?){
        val fragment = EnterPassCodeFragment()
        fragment.arguments = bundle
        activity?.let {
            val fm = it.supportFragmentManager ?: return
            // Covers the whole activity content on the back stack with slide animations,
            // slide_left_open on enter and slide_right_close on pop.
            fm.beginTransaction()?.setCustomAnimations(AnimRes.slide_left_open, 0,0,AnimRes.slide_right_close)
                ?.addToBackStack(null)?.replace(android.R.id.content, fragment)?.commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the search job and removing every observer stops later results and events
        // from reaching views that are gone.
        cancelSearchTask()
        unregisterBradcastReceivers()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Skipped once after an item click or while a conversation is open; the flag is reset so
        // the next preparation rebuilds the menu.
        if (notPrepareOptionsMenu || ConversationManager.isConversationOpened()) {
            notPrepareOptionsMenu = false
            super.onPrepareOptionsMenu(menu)
            return
        }else {
            if (activity == null) return
            // The menu is cleared and inflated again. Delete and select-all show only when the
            // adapter has rows, and the search view is wired to the new search item on each pass.
            menu.clear()
            activity!!.menuInflater.inflate(ResMenu.tab_sms_menu, menu)
            deleteItem = menu.findItem(IdRes.delete_history_list).setEnabled(true)

            searchItem = menu.findItem(IdRes.searchSms)
            lockItem = menu.findItem(IdRes.lock)
            selectAllItem = menu.findItem(IdRes.select_all_list)
            wipePasscodeItem = menu.findItem(IdRes.wipe_passcode)
            if (deleteItem != null) {
                deleteItem!!.isVisible = mAdapter!!.itemCount > 0
            }
            searchItem?.let{
                it.isVisible = true
            }
            lockItem?.let{
                it.isVisible = true
            }

            selectAllItem?.let {
                it.isVisible =  mAdapter!!.itemCount > 0
            }
            changeWipePasscodeItemVisibility()
            setupSearchView(menu)
            super.onPrepareOptionsMenu(menu)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Leaves the menu untouched while the conversation activity is on top.
        if (ConversationManager.isConversationActivityInTop()) return
        // A menu made anew is prepared (its search item wired) even when a chat opened before.
        notPrepareOptionsMenu = false
        menu.clear()

        inflater.inflate(ResMenu.tab_sms_menu, menu)
        // The delete item starts with the stored enabled state and is titled by whether a
        // selection exists.
        deleteItem = menu.findItem(IdRes.delete_history_list).setEnabled(mIsClearHistoryButtonEnabled)
        if(selectedItems.isEmpty()) {
            deleteItem?.title = context?.getString(StringRes.delete_all)
        } else{
            deleteItem?.title = context?.getString(StringRes.delete)
        }

        searchItem = menu.findItem(IdRes.searchSms)
        lockItem = menu.findItem(IdRes.lock)
        selectAllItem = menu.findItem(IdRes.select_all_list)
        wipePasscodeItem = menu.findItem(IdRes.wipe_passcode)
    }

    private fun setupSearchView(menu: Menu?) {
        // The menu must contain the search item, since menu is unwrapped here.
        val item1 = menu!!.findItem(IdRes.searchSms)
        if (searchView != null) {
            searchView!!.setMenuItem(item1)
        }
        if (tabLayout != null) {
            searchView?.setTabLayout(tabLayout!!)
        }
        searchView?.setSearchViewUnderView(binding.smsRecyclerView)
        searchView?.setOnSearchViewListener(object : SimpleSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                // Each opening of the search makes a new SearchChatHelper, so no filter or job
                // from an earlier search carries over.
                searchChatHelper = SearchChatHelper()
                MainActivity.getInstance()?.get()?.hideView(true)
                binding.appPrivateNumberLayout.visibility = View.GONE
                onSearchStart()
            }

            override fun onSearchViewClosed() {
                MainActivity.getInstance()?.get()?.hideView(false)
                onSearchClose()
                // The list shows all chats again and takes their updates.
                getHistoryListBySearchKey("", FilterType.NONE)
            }
        })
        searchView?.setOnSelectFilterListener(object : SimpleSearchView.SelectFilterListener {
            // A filter change re-runs the search with the current key.
            override fun selectFilter(filterType: FilterType, searchKey: String) {
                getHistoryListBySearchKey(searchKey, filterType)
            }
        })
        searchView?.setOnQueryTextListener(object : SimpleSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.e(TAG, query)
                return false
            }

            override fun onQueryTextChange(newText: String, filterType: FilterType): Boolean {
                Log.e(TAG, newText)
                getHistoryListBySearchKey(newText, filterType)
                return false
            }

            override fun onQueryTextCleared(): Boolean {
                // Clearing the text while the audio filter is active stops playback, then the full
                // list is requested.
                if (searchView != null && searchView!!.isSearchOpen) {
                    if (searchView!!.filterType == FilterType.AUDIO) {
                        MediaAutoPlayNextManager.cancelVoice()
                    }
                }
                getHistoryListBySearchKey("", FilterType.NONE)
                return false
            }
        })
    }

    /** The empty state goes and the menu offers select all and delete once the list has a chat; an empty list shows it while no chat is stored. */
    fun visibleMessageYetLayout(){
        // An empty adapter falls through to the storage-based empty-state check, which also
        // returns the method.
        if (mAdapter?.itemCount == 0) return setVisibleNoNoMessagesYetText()
        binding.noMessagesLayout.visibility = View.GONE
        selectAllItem?.isVisible = true
        deleteItem?.isVisible = true
    }

    private fun deleteHistoryClickFunctional() {
        val bactivity = activity ?: return
        val alertDialog = AlertDialogUtils.getAlertDialog(activity)
        alertDialog.setTitle(StringRes.delete_all)
        alertDialog.setMessage(StringRes.delete_all_conversations_and_messages)
        // Confirming removes every stored conversation, recounts badges, re-runs the search to
        // refresh the list and restores the toolbar.
        alertDialog.setPositiveButton(bactivity.getString(StringRes.delete)) { _, _ ->
            StorageService.removeAllConversations()
            BadgeManager.calculateMessageBadges()
            getHistoryListBySearchKey(searchStr, FilterType.NONE)
            MainActivity.getInstance()?.get()?.setVisibilityToolbar()
            isDeleteContact("ScreenTAbSms all")
        }
        alertDialog.setNegativeButton(bactivity.getString(StringRes.cancel), null)
        val dialog = alertDialog.create()
        dialog.show()
        val buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val buttonNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        buttonPos.setTextColor(ContextCompat.getColor(bactivity, ColorRes.app_red_1))
        buttonPos.typeface = Typeface.DEFAULT_BOLD
        buttonNeg?.typeface = Typeface.DEFAULT_BOLD
        buttonPos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        buttonNeg?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val window 		= dialog.window
        window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showDeleteChatForEveryWareDialog() {
        // Nothing happens without a selection. The first selected jid names the chat, and the
        // title is empty when that chat is no longer in the adapter.
        val activity = activity?:return
        if(selectedItems.size == 0) return
        val conversationId = selectedItems[0]
        val item = getItems().firstOrNull { (it as? Conversation)?.conversationJid == conversationId } as? Conversation
        val title = item?.name ?: ""
        val deleteDialog = CustomDeleteChatDialogLayout(activity)
        val alertDialog =  AlertDialog.Builder(activity)
            .setView(deleteDialog)
            .setCancelable(true)
            .create()
        // The dialog shows the custom layout on a transparent background and dims what is behind
        // it to 0.6.
        alertDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog?.window?.setDimAmount(0.6f)
        alertDialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // A group member who is not the owner never sees the delete-for-all checkbox. Other chats
        // show it only when they are not personal; an unknown chat hides it as well.
        if(item?.isGroup() == true && item.getMemberType(AppUserManager.userNumber) != MemberRole.OWNER){
            deleteDialog.textView1?.let {
                it.text = String.format(activity.getString(StringRes.are_you_sure_you_want_to_permanently_delete_this_conversation_with),title)
            }
            deleteDialog.checkBox?.text = activity.getString(StringRes.permanently_delete_also_for_all_members_text)
            deleteDialog.checkBox?.visibility = View.GONE
        } else{
            deleteDialog.textView1?.let{
                it.text = String.format(activity.getString(StringRes.are_you_sure_you_want_to_permanently_delete_this_conversation_with),title)
            }
            deleteDialog.checkBox?.let {
                it.text = String.format(activity.getString(StringRes.permanently_delete_also_text),title)
            }
            if(item?.isPersonal() == false) {
                deleteDialog.checkBox?.visibility = View.VISIBLE
            } else{
                deleteDialog.checkBox?.visibility = View.GONE
            }
        }
        alertDialog.show()
        deleteDialog.cancelButton?.setOnClickListener {
            alertDialog.dismiss()
            // updateAdapter runs before the clear because it acts only on a non-empty selection.
            updateAdapter()
            selectedItems.clear()

        }
        deleteDialog.okButton?.setOnClickListener {
            alertDialog.dismiss()
            updateAdapter()
            if(deleteDialog.isChecked) {
                // Checked with premium deletes for everyone. Checked without premium deletes
                // nothing and shows the premium prompt. Unchecked deletes only locally.
                if(PremiumManager.isPremium()){
                    deleteAllMessages(true)
                   val message = String.format(activity.getString(StringRes.conversation_with_user_has_been_permanently_deleted), title)
                    showCustomToast(activity, message)
                } else{
                    selectedItems.clear()
                    PremiumManager.showDialogForPremium(activity, StringRes.this_feature_is_only_available_for_premium_users_text)
                }
            } else{
                deleteAllMessages(false)
                val message = String.format(activity.getString(StringRes.conversation_with_user_has_been_permanently_deleted), title)
                showCustomToast(activity, message)
            }
        }
    }

    private fun deleteSelectedChatsClickFunctional() {
        // Same flow as the dialog above: confirm deletes the selection only locally, cancel clears
        // it. The dialog is registered as AlertDialogUtils' current one.
        val bactivity = activity ?: return
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setMessage(StringRes.delete_selected_conversation_with_messages)
        alertDialog.setPositiveButton(bactivity.getString(StringRes.delete)) { _, _ ->
            updateAdapter()
            deleteAllMessages(false)
        }
        alertDialog.setNegativeButton(bactivity.getString(StringRes.cancel)) { _, _ ->
            updateAdapter()
            selectedItems.clear()
        }

        val dialog = alertDialog.create()
        dialog.show()
        val buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val buttonNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        buttonPos.setTextColor(ContextCompat.getColor(bactivity, ColorRes.app_red_1))
        buttonPos.typeface = Typeface.DEFAULT_BOLD
        buttonNeg?.typeface = Typeface.DEFAULT_BOLD
        buttonPos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        buttonNeg?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val window 		= dialog.window
        window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }


    override fun moreSettings(item: MenuItem) {
        // The settings entry opens chat settings. The delete entry deletes everything when nothing
        // is selected and the selection otherwise.
        if (item.itemId == IdRes.settings_button_more) {
            settingsClickFunctional()
        }
        if (item.itemId == IdRes.delete_history_list_more) {
            if (selectedItems.isEmpty()) {
                deleteHistoryClickFunctional()
            } else {
                deleteSelectedChatsClickFunctional()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun selectAll(conversations: List<Conversation>) {
        // Each conversation's jid goes through the adapter's addOrRemove. A bar is built from the
        // icon map afterwards and every row is redrawn.
        var i = 0
        while (i < conversations.size) {
            mAdapter?.addOrRemove(conversations[i].conversationJid)
            i++
        }
        createExtendedBar()
        mAdapter?.notifyDataSetChanged()
    }


    override fun itemsToPin(convJID: List<Conversation>, isPinned: Boolean) {
        // Stores the pinned flag for each chat given, then sorts and redraws the list.
        var i = 0
        while (i < convJID.size) {
            StorageService.updateConversationPinned(convJID[i], isPinned)
            i++
        }
        mAdapter!!.sortList()
        notifyDataChange()
    }

    override fun showMuteDialog(convList: List<Conversation>) {
        showMuteDialogList(convList)
    }

    override fun updateAdapter() {
        // Only while a selection exists does it redraw the rows and restore the toolbar.
        if (selectedItems.size > 0 && mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
            activityL?.setVisibilityToolbar()
        }
    }

    override fun notifyDataChange() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Skipped during an active call session or while a conversation is open. Otherwise pending
        // updates are applied, the mute timer starts (onPause stops it) and rows get viewDidAppear
        // after a second.
        if (!AVSession.hasActiveSession() && !ConversationManager.isConversationOpened()) {
            updateConversationAllListIfNeeded()
            ZangiMuteService.getInstance().startMuteCheckTimer()
            configureConversationActivityForOpen()
            // Tablets may rotate freely, while phones are kept in portrait.
            if(isTablet(context)){
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // A selection that survived the pause hides the menu again when the first tab is
            // current.
            if (selectedItems.size > 0) {
                if(MainActivity.getInstance()?.get()?.currentTabId == 0) {
                    MainActivity.getInstance()?.get()?.setVisibilityMenu(false)
                }
            }
            changeWipePasscodeItemVisibility()
        }

    }

    override fun onPause() {
        super.onPause()
        ZangiMuteService.getInstance().stopMuteCheckTimer()
        // The toolbar is restored unless the image browser fragment is showing.
        if (!imageBrowserIsOpen(activity)) {
            MainActivity.getInstance()?.get()?.setVisibilityToolbar()
        }
    }

    private fun imageBrowserIsOpen(activity: FragmentActivity?): Boolean {
        val activity: FragmentActivity? = this.activity
        // Looks up ImageBrowser.TAG in this screen's own activity.
        return activity?.supportFragmentManager?.findFragmentByTag(ImageBrowser.TAG) != null
    }

    fun updateConversationAllListIfNeeded() {
        if (!ConversationManager.isConversationOpened() && isNeedReloadList) {
           // While the search view is visible and open the reload waits and the flag stays set, so
           // the next resume tries again.
           if(searchView != null && searchView!!.visibility == View.VISIBLE) {
               if (searchView == null || searchView!!.isSearchOpen) {
                   return
               }
            }
            if (mAdapter != null) {
                 conversations = if(PassCodeController.conversationHideFutureIsEnable()){
                    StorageService.getVisibilityConversations().toMutableList()
                } else{
                    StorageService.getConversations().toMutableList()
                }

                if (conversations.isNotEmpty()) {
                    // The adapter's items are replaced with the stored chats, keeping the current
                    // search key.
                    mAdapter?.update(conversations, searchText)
                    if (isAdded) {
                        setVisibleAdapter()
                    }
                } else {
                        mAdapter!!.deleteAllItems()
                        setVisibleNoNoMessagesYetText()
                }

            }
            // The flag is cleared after the attempt, even when no adapter existed.
            isNeedReloadList = false
        }
    }

    private fun updateSingleItem(convJID: String?, isCreation: Boolean) {
        // An empty jid is ignored, while null is passed on. The row work goes to mainThread as an
        // UpdateSingleItemAction carrying the jid, this screen and isCreation.
        if (convJID == "") {
            return
        }
        mainThread(UpdateSingleItemAction(convJID, this, isCreation))
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When the tab becomes hidden with a selection, rows are redrawn and the toolbar restored;
        // the selected jids are kept.
        if (activity != null && !isVisibleToUser && isAnySelectedItems()) {
            updateAdapter()
        }

    }

    fun settingsClickFunctional() {
        BaseScreen.getScreenService().showFragment(ChatSettingsFragment::class.java)
    }

    override fun getItems(): List<Any> {
        // Throws if the adapter or its items are missing, so it may run only after onCreateView.
        return mAdapter!!.items!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            val activity = activity
            if (activity != null) {
                val fm = activity.supportFragmentManager
                // Home goes back only when no conversation fragment is present and the image
                // browser is open, and then leaves PiP mode off.
                if (fm.findFragmentByTag(ConversationManager.getConversationViewTag()) == null
                    && imageBrowserIsOpen(activity)
                ) {
                    activity.onBackPressed()
                    ConversationManager.setFromPipMode(false)
                }
            }
        } else if (id == IdRes.settings_button) {
            settingsClickFunctional()
        } else if (id == IdRes.delete_history_list) {
            if (selectedItems.isEmpty()) {
                deleteHistoryClickFunctional()
            } else {
                deleteSelectedChatsClickFunctional()
            }
        } else if (id == IdRes.select_all_list) {
            // Select all reads the chats from storage, not from the rows currently shown.
            selectAll(loadConversations())
        } else if(id == IdRes.lock) {
            // With a passcode set, the app locks at once and shows the unlock screen; otherwise
            // the screen for setting a lock opens.
            if(PassCodeController.passCodeIsEnable()){
                PassCodeController.setManualLock(true)
                PassCodeController.openUnLockScreen(true)
            } else{
                Engine.getInstance().screenService.showFragment(LockPasswordFragment::class.java)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSearchFinished(results: List<Any>, query: String?) {
        // Hides the progress shown by getHistoryListBySearchKey before any other check.
        binding.progressBar.visibility = View.GONE

        if (mAdapter == null) return
        // The whole list is taken as stored now: a chat's message that came while it was loaded stays in it.
        val results = if (TextUtils.isEmpty(query) && searchChatHelper?.filterType == FilterType.NONE) searchChatHelper!!.getInitialConversations() else results
        mAdapter!!.update(results,query)

        // No results with an empty query shows the no-messages state, which also checks storage;
        // with a query it shows no results.
        if(results.isEmpty()) {
            if (TextUtils.isEmpty(query)) {
                    setVisibleNoNoMessagesYetText()
            } else {
               setVisibleNoResultText()
            }
        } else if(isAdded && results.isNotEmpty()){
            binding.noMessagesLayout.visibility = View.GONE
        }

        // The delete item is updated only when no search text is set. It is enabled for any result
        // but hidden when the only result is a ChatHeaderView. Example: results holding just one
        // header leave it enabled yet invisible.
        if(searchText.isNullOrEmpty()) {
            menuItemEnability(deleteItem, results.isNotEmpty())
            if (results.isEmpty() || (results.size == 1 && results[0] is ChatHeaderView)  ) {
                deleteItem!!.isVisible = false
            } else {
                deleteItem!!.isVisible = true
            }
        }
    }

    companion object {
        /**
         * Used as this screen's id and as the log tag.
         */
        const val TAG = "ScreenTabSMS"
    }
}
