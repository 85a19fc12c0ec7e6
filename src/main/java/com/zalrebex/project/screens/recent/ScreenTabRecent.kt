/*
 * Shows the recent-calls list as a tab fragment and handles calling, searching, selecting and
 * deleting its entries. Every reload goes through updateAllRecentGroups, which starts an
 * UpdateAllRecentGroup task. The task reads RecentService on a background executor and filters by
 * the search key through smailListInUpdateAllRecent. It then hands the result to
 * logicOnPostExecute, which fills the adapter and sets the empty-state views and the delete menu
 * item. NotificationCenter observers start more reloads, and the adapter's selectedItems and
 * isInSelectedMode decide whether the ExtendedBar delete bar is shown. onCreate must set the
 * adapter and the delegate before onCreateView starts the first load.
 */
package com.zalrebex.project.screens.recent

import android.annotation.SuppressLint
import com.zalrebex.project.AbstractZangiActivity
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.removeFromSuperview
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.RecentService
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiListUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.WhiteListRequestCallBack
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.sms.search.simplesearchview.utils.ZWrapContentLinearLayoutManager
import com.zalrebex.project.utils.AlertDialogUtils

import java.lang.ref.WeakReference
import java.util.Locale

import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.ResMenu
import res.StringRes

/**
 * The adapter calls back into this class for item taps, calls and joins. The async loader calls
 * back for filtering and results through UpdateAllRecentGroupDelegate. The ExtendedBar calls back
 * for its buttons through buttonsClick.
 */
class ScreenTabRecent : BaseScreen(), RecentAdapter.RecentAdapterDelegate, UpdateAllRecentGroupDelegate, ExtendedBar.ExtendedBarDelegate {

    /**
     * Also used as the screenId given to BaseScreen in init.
     */
    private val TAG = ScreenTabRecent::class.java.canonicalName
    private var extendedBar: ExtendedBar? = null
    private var itemClickListener: AdapterView.OnItemClickListener? = null
    private var itemLongClickListener: AdapterView.OnItemLongClickListener? = null
    private var mAdapter: RecentAdapter? = null
    private var mMenuItemDelete: MenuItem? = null
    private var mMenuItemSearch: MenuItem? = null
    private var mMenuItemSettings: MenuItem? = null
    /**
     * Button key to drawable resource for the ExtendedBar; it is rebuilt on every long press.
     */
    private var map: LinkedHashMap<Int, Int>? = null
    private var mActivity: Activity? = null
    private var noRecentLayout: LinearLayout? = null
    private var noRecentText: TextView? = null
    private var noRecentTitle: TextView? = null
    private var noResultText: TextView? = null
    /**
     * Last non-empty search key passed by filterRecentList, kept so the same key does not start a
     * second load.
     */
    private var oldKey: String? = null
    private var progressLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var searchView: SearchView? = null
    private var updateAllRecentGroupDelegate: UpdateAllRecentGroupDelegate? = null
    /**
     * The load task currently in flight. updateAllRecentGroups replaces it and cancels a running
     * one first, and onDestroy cancels it.
     */
    private var updateAllRecents: AsyncTask<Void, Void, List<ZangiRecentGroup>>? = null
    private var updateMissedRecents: AsyncTask<Void, Void, List<ZangiRecentGroup>>? = null
    private var view: ScreenTabRecentView? = null
    private var textSizeRecent = 0f
    private var textSizeFound = 0f

    /**
     * Remembers whether "clear calls" should be enabled, because onPrepareOptionsMenu recreates
     * the menu item and must restore this state.
     */
    private var mIsClearCallsButtonEnabled: Boolean = true

    /**
     * Identifies this fragment to BaseScreen as the recent tab.
     */
    init {
        screenId = TAG
        screenType = BaseScreen.SCREEN_TYPE.TAB_RECENT_T
    }

    /**
     * The flag is stored even when the item is null, so a menu built later still picks up the
     * right enabled state.
     */
    private fun MenuItemEnability(mi: MenuItem?, bln: Boolean) {
        mIsClearCallsButtonEnabled = bln

        mi?.let {
            it.isEnabled = bln
        }
    }

    /**
     * Resets the missed-call badge and broadcasts the change before placing the call.
     * Back-termination groups and groups whose status is CALL_OUT go through CallHelper.zangiOut.
     * All other groups make a regular call with video turned off, and the number is then stored
     * under a configuration key.
     */
    private fun callFunctional(zangiRecentGroup: ZangiRecentGroup) {
        BadgeManager.missedCallsCount = 0
        MainApplication.mainContext.sendBroadcast(Intent("com.zalrebex.dial.ScreenRecent.badge"))

        var number = zangiRecentGroup.getDisplayNumber()
        var email = zangiRecentGroup.getDisplayEmail()

        // Back-termination takes the zangiOut path whatever the status is.
        if (zangiRecentGroup.isBackTermination()) {
            CallHelper.zangiOut(mActivity, number, email)
        } else {
            val status = zangiRecentGroup.getStatus()
            if (status == RecentStatus.CALL_OUT) {
                CallHelper.zangiOut(mActivity, number, email)
            } else {
                CallHelper.callVideo(false)
                // Only a value with '@' is passed as an email, so a display email such as "abc" is
                // dropped and the call uses the number alone.
                if (email == null || !email.contains("@")) {
                    email = null
                }
                CallHelper.makeCall(mActivity, number, email)
                // The key is set to an empty string when the call went to an email, and to the
                // number otherwise.
                if (!TextUtils.isEmpty(email)) {
                    ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
                } else {
                    ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
                }
            }
        }
    }

    /**
     * Asks for confirmation before wiping all history. If confirmed, it removes every recent and
     * reloads without the spinner. It then broadcasts the badge change and disables the delete
     * item. Cancel does nothing beyond the dialog closing.
     */
    private fun clearAllButtonAction() {
        val builder: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(mActivity)
        builder.setTitle(StringRes.delete_all)
        builder.setMessage(StringRes.clear_history)
        builder.setPositiveButton(mActivity?.getString(StringRes.delete)?.uppercase(Locale.getDefault())) { dialogInterface, i ->
            RecentService.removeAll()
            updateAllRecentGroups(false, null)
            MainApplication.mainContext?.sendBroadcast(Intent("com.zalrebex.dial.ScreenRecent.badge"))
            MenuItemEnability(mMenuItemDelete, false)
            isDeleteContact("ScreenTabRecent All")
        }
        builder.setNegativeButton(mActivity?.getString(StringRes.cancel)?.uppercase(Locale.getDefault())) { _, _ ->

        }
        val dialog = builder.create()
        dialog.show()
        // Sized after show() so the width from AlertDialogUtils applies to the shown dialog's
        // window.
        dialog.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    /**
     * Leaves selection mode: unflags each selected group, empties the list and redraws.
     * isInSelectedMode must be false before removeExtendedBar is called, because that method only
     * removes the bar when the mode is off. The adapter must exist, because selectedItems is
     * dereferenced with !!.
     */
    private fun closeSelected() {
        var selectedItems = mAdapter?.selectedItems
        for (item in selectedItems!!) {
            item.isSelected = false
        }
        mAdapter?.selectedItems?.clear()
        mAdapter?.isInSelectedMode = false
        removeExtendedBar()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * A selected group can hold several ZangiRecent rows, and each row is removed by its id.
     * Selection mode is then closed, and the list reloads with the spinner requested.
     * progressVisible shows the spinner only when the search field is empty.
     */
    internal fun deleteSelectedRecentList() {
        var selectedItems = mAdapter?.selectedItems
        for (item: ZangiRecentGroup in selectedItems!!) {
            for (recent: ZangiRecent in item.zangiRecentList) {
                RecentService.removeRecent(recent.id.toString())
            }
        }
        closeSelected()
        updateAllRecentGroups(true, null)
    }

    /**
     * An empty key reloads the whole list without filtering. A new key is stored in oldKey and
     * reloads the list with that key and the spinner requested. Passing oldKey again does not
     * start another load.
     */
    private fun filterRecentList(str: String?) {
        if (ZangiStringUtils.isNullOrEmpty(str)) {
            updateAllRecentGroups(false, null)
            return
        }
        if (oldKey == null || oldKey !== str) {
            oldKey = str
            updateAllRecentGroups(true, str)
        }
    }

    /**
     * Copies child views out of ScreenTabRecentView into fields so the rest of the class can use
     * them. The progress overlay starts hidden.
     */
    private fun initWidgets(view: ScreenTabRecentView?) {
        noResultText = view?.noResultText
        recyclerView = view?.recyclerView
        progressLayout = view?.progressLayout
        recyclerView?.setHasFixedSize(true)
        noRecentLayout = view?.noRecentLayout
        noRecentTitle = view?.noRecentTitle
        noRecentText = view?.noRecentText
        progressLayout?.visibility = View.GONE
    }


    /**
     * Each long press builds a new ExtendedBar (in place of the one shown) with one button, key 1
     * mapped to delete. That key matches buttonId 1 in buttonsClick.
     */
    private fun longClickAction(position: Int) {
        map = LinkedHashMap<Int, Int>()
        map?.put(1, DrawableRes.ic_drowbale_delete_button_tab_sms_screen)
        extendedBar?.removeFromSuperview()
        extendedBar = ExtendedBar(context!!, map!!)

        extendedBar!!.setDelegate(WeakReference(this))
        // The new bar goes into the main activity's extend-bar container. Nothing is added if that
        // activity instance is gone.
        MainActivity.getInstance()?.get()?.let {
            it?.binding?.containerExtendBar?.addView(extendedBar)
        }
        // Position -1 toggles no row. It only rebuilds the bar for the current selection.
        if(position != -1) {
            var obj: ZangiRecentGroup? = getAdapter()?.getItem(position)
            if (obj != null) {
                obj.isSelected = !obj.isSelected
            }
            // obj is asserted non-null here, so the adapter must return an item for any position
            // other than -1.
            val selectedItems = obj!!.isSelected
            if (selectedItems) {
                mAdapter?.selectedItems?.add(obj)
                if (mAdapter?.selectedItems?.size == 1) {
                    MainActivity.getInstance()?.get()?.setVisibilityMenu(
                        mAdapter?.isInSelectedMode == false
                    )
                }
            } else {
                mAdapter?.selectedItems?.remove(obj)
            }
        }else {
            if (mAdapter?.selectedItems?.isNotEmpty() == true)
            {
                MainActivity.getInstance()?.get()?.setVisibilityMenu(
                    mAdapter?.isInSelectedMode == false
                )
            }
        }

        // The bar shows the number of selected groups, for example "2" after two long presses on
        // different rows.
        extendedBar?.setCount(mAdapter?.selectedItems?.size?.toString() ?: "")
        mAdapter?.isInSelectedMode = mAdapter?.selectedItems?.size != 0
        // When the press unselected the last item, the size is 0 and the mode is false, so the bar
        // just added is removed again and the toolbar is restored.
        removeExtendedBar()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Empty-state title used when a search key matched nothing.
     */
    private fun noFoundRecentResultActions() {
        view?.noRecentTitle?.setText(StringRes.no_found_results)
        view?.noRecentTitle?.setTextColor(resources.getColor(ColorRes.bef_text_color_trans_6))
    }

    /**
     * Empty-state title used when there is no call history at all.
     */
    private fun noRecentResultActions(){
        view?.noRecentTitle?.setText(StringRes.no_recent_title)
        view?.noRecentTitle?.setTextColor(resources.getColor(ColorRes.color_black_text_color))
    }

    /**
     * Hands the tapped group to the contact info screen through ContactsManagerHelper's shared
     * fields rather than intent extras. The contact is looked up by display number and may be
     * null. When it exists, the number in E.164 form without the plus sign is set as its picture
     * URI suffix.
     */
    private fun onItemClickFunctional(position: Int) {
        val item = mAdapter?.getItem(position)
        if (item != null) {
            val e164WithoutPlus = ZangiEngineUtils.getE164WithoutPlus(item.getDisplayNumber(), ZangiEngineUtils.getZipCode(), false)
            val contact: Contact? = StorageService.getContactNumber(item.getDisplayNumber())?.firstContact
            contact?.setPpUriSuffix(e164WithoutPlus)
            ContactsManagerHelper.zangiCurrentContact = contact
            ContactsManagerHelper.zangiRecentGroup = item
            ContactsManagerHelper.zangiRecentGroupPosition = position
            ContactsManagerHelper.isRecentInfo = true
            AbstractZangiActivity.startContactInfoACtivity(context, true)
        }
    }

    /**
     * Soft-input mode goes back to adjust-resize after a 1000 ms delay, while both floating
     * buttons are shown again at once.
     */
    private fun onSearchClose() {
        MainApplication.mainHandler.postDelayed(Runnable
        {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 1000)

        MainActivity.getInstance()?.get()?.hideShowFABButton(true)
        MainActivity.getInstance()?.get()?.hideShowGroupFABButton(true)
    }

    /**
     * Adjust-nothing stops the keyboard from resizing the list while searching, and the floating
     * buttons are hidden.
     */
    private fun onSearchStart() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        MainActivity.getInstance()?.get()?.hideShowFABButton(false)
        MainActivity.getInstance()?.get()?.hideShowGroupFABButton(false)
    }

    /**
     * Observers are registered under this fragment as owner, so onDestroy can remove all of them
     * with a single removeObserver(this).
     */
    private fun registrBroadCasts() {
        // History changes reload the full list without the spinner or a search key.
        NotificationCenter.addObserver(this, NotificationType.UPDATE_RECENT_LIST) { intent->
            Log.i(TAG, "recent update")
            updateAllRecentGroups(false, null)
        }

        // Contact changes only redraw rows, because names and avatars are resolved while binding.
        // The list is not reloaded.
        NotificationCenter.addObserver(this, NotificationType.CONTACT_LIST_CHANGED) { intent->
            Log.i(TAG, "contactListUpdateUIReceiver")
            getAdapter()?.notifyDataSetChanged()
        }

        NotificationCenter.addObserver(this, NotificationType.UPDATE_TME_ZONE) { intent->
            Log.i(TAG, "upDateTimeZoneUIReceiver")
            updateAllRecentGroups(false, null)
        }

        NotificationCenter.addObserver(this, NotificationType.DEVICE_WAS_ROTATED) { intent ->
            Log.i(TAG, "contactListUpdateUIReceiver")
            getAdapter()?.notifyDataSetChanged()
        }

        // Refreshes only the conference row for the call id in the intent. A missing or empty id
        // is ignored.
        NotificationCenter.addObserver(this, NotificationType.UPDATE_RECENT_ITEM) { intent ->
            Log.i(TAG, "UPDATE_RECENT_ITEM")
             val callId = (intent as Intent?)?.getStringExtra("callId")
             if (!callId.isNullOrEmpty()) {
                 getAdapter()?.updateConfereneceItem(callId)
             }
        }

        // Clears the image cache before reloading, so the reloaded rows do not reuse cached
        // pictures.
        NotificationCenter.addObserver(this, NotificationType.UPDATE_IMAGE_CACHE_UI_KEY) { intent ->
            Log.i(TAG, "UPDATE_RECENT_ITEM")
             CacheManager.removeAllCache()
             updateAllRecentGroups(false, null)
        }

        // Refreshes only the rows that match the number whose profile picture changed.
        NotificationCenter.addObserver(this, NotificationType.UPDATE_SINGLE_CONTACT_AVATAR) { intent->
            Log.i(TAG, "UPDATE_RECENT_ITEM")
            val intent = intent as? Intent
            var number: String? = null
            if (intent != null) {
                number = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
                Log.d(TAG,"singleContactAvatarUpdateReceiver")
                if (!TextUtils.isEmpty(number)) {
                    // Argument order matters: UpdateSingleItemAsync reads the adapter from
                    // params[0] and the number from params[1].
                    UpdateSingleItemAsync().execute(mAdapter, number)
                }
            }
        }
    }

    /**
     * Acts only when isInSelectedMode is explicitly false. A null adapter makes the comparison
     * false, so the bar stays in that case.
     */
    private fun removeExtendedBar() {
        if (mAdapter?.isInSelectedMode == false) {
            MainActivity.getInstance()?.get()?.setVisibilityToolbar()
            extendedBar?.removeFromSuperview()
            extendedBar = null
        }
    }

    /**
     * The spinner is hidden after 10 seconds whatever the result of ConferenceManager.startCall.
     */
    private fun startGroupCall(group: Group) {
        progressLayout?.visibility = View.VISIBLE
        Handler().postDelayed({
            progressLayout?.visibility = View.GONE
        }, 10000)
        ConferenceManager.startCall(group.filedUid)
    }

    /**
     * Loads and optionally filters the recent groups off the main thread and reports back through
     * the delegate. The delegate is held strongly for the life of the task. Because of the
     * cancellation checks on both threads, a destroyed or detached screen only hides its spinner.
     */
    class UpdateAllRecentGroup (val updateAllRecentGroupDelegate :UpdateAllRecentGroupDelegate, val showProgress: Boolean,val key: String?) : AsyncTask<Void, Void, List<ZangiRecentGroup>>() {
        override fun onPreExecute() {
            updateAllRecentGroupDelegate.progressVisible(showProgress)
        }

        /**
         * With no key, the unfiltered list is returned without checking the screen state. With a
         * key, filtering runs only while the screen is alive and the task is not cancelled.
         * Otherwise the result is null.
         */
        override fun doInBackground(vararg unused: Void): List<ZangiRecentGroup>? {
            val runningRecents = RecentService.getRecentGroupList(false);
            if (ZangiStringUtils.isNullOrEmpty(key)) {
                return runningRecents
            }
            // isCancelled is passed as a Boolean value, so the filter sees the cancel state as it
            // was at this moment.
            if (!updateAllRecentGroupDelegate.baseScreenIsDestroyed() && !updateAllRecentGroupDelegate.fragmentIsDetached() && !isCancelled) {
                return updateAllRecentGroupDelegate.smailListInUpdateAllRecent(runningRecents, key, isCancelled)
            }
            return null
        }

        /**
         * A null result covers a dead screen or a skipped filter. onPostExecute does not run for a
         * task cancelled by updateAllRecentGroups, because AsyncTask calls onCancelled instead.
         */
        override fun onPostExecute(result: List<ZangiRecentGroup>?) {
            if (updateAllRecentGroupDelegate.baseScreenIsDestroyed() || updateAllRecentGroupDelegate.fragmentIsDetached() || isCancelled || result == null) {
                updateAllRecentGroupDelegate.progressGone()
            } else {
                updateAllRecentGroupDelegate.logicOnPostExecute(result, key)
            }
        }
    }

    /**
     * On a new thread, resolves each group's contact and, when no contact exists, its user
     * profile. The profile, even a null one, is cached with putProfileInMap under the display
     * number. smailListInUpdateAllRecent later matches names against that cache with
     * getProfileFromMap. Each group's adapter row is notified once it has been handled. An
     * exception for one group is caught, so the loop moves on to the next group.
     */
    override fun backgroundTask(mZangiRecentGroups: List<ZangiRecentGroup>, search: Boolean) {
        Thread(Runnable {
            val list = java.util.ArrayList<String?>()
            for (group in mZangiRecentGroups) {
                try {
                    val number = group.getDisplayNumber()
                    // Contact lookup first tries the full number or email from ContactList, then
                    // the stored contact number.
                    var contact = ContactList.getContactByFullNumberOrEmail(number, group.getDisplayEmail())
                    if (contact == null) {
                        val contactNumber = StorageService.getContactNumber(number)
                        contact = contactNumber?.firstContact
                    }
                    var num = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true)
                    if (contact == null) {
                        var profile = ZangiProfileServiceImpl.getInstance().getUserProfile(num)
                        // The second lookup uses the display number with '+' removed, for example
                        // "+123" becomes "123", and its result is assigned into profile. The
                        // server is asked only when both local lookups return null.
                        if (profile == null &&  ZangiProfileServiceImpl.getInstance().getUserProfile(group.getDisplayNumber().replace("+","")).also { profile = it } == null) {
                            ZangiProfileServiceImpl.getInstance().getUserProfileFromServer(group.getDisplayNumber().replace("+",""))
                        }
                        ZangiProfileServiceImpl.getInstance().putProfileInMap(number, profile)
                    }
                    if (search && !list.contains(num)) {
                        var contactNumber2 = StorageService.getContactNumber(num)
                        if ((contact == null && (contactNumber2 == null || !contactNumber2.isZangi))) {
                            list.add(num)
                        }
                    }
                    getAdapter()?.notifyItem(group)
                } catch (unused: java.lang.Exception) {
                }
            }
        }).start()
    }

    override fun baseScreenIsDestroyed(): Boolean {
        return isDestroyed
    }

    /**
     * Button 0 closes selection mode. Button 1, the delete button that longClickAction builds,
     * asks for confirmation before deleting the selected calls.
     */
    override fun buttonsClick(buttonId: Int) {
        if (buttonId == 0) {
            closeSelected()
        } else if (buttonId == 1) {
            activity?.let {
                val builder: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(it)
                builder.setTitle(getString(StringRes.delete_calls))
                builder.setMessage(getString(StringRes.do_you_want_to_delete_selected_calls))
                // Deletion runs through mainThread because it touches the adapter and the views.
                builder.setPositiveButton(StringRes.delete) { dialog, which ->
                    mainThread {
                        deleteSelectedRecentList()
                    }
                }
                builder.setNegativeButton(StringRes.cancel) { dialog, which ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
                // AlertDialog buttons exist only after show(), so they are styled here rather than
                // on the builder.
                val posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val negBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                posBtn.setTextColor(ContextCompat.getColor(it, ColorRes.app_red_1))
                posBtn.setTypeface(Typeface.DEFAULT_BOLD)
                negBtn?.setTypeface(Typeface.DEFAULT_BOLD)
                posBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                negBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                dialog.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
                AlertDialogUtils.setCurrentDialog(dialog)
            }
        }
    }

    /**
     * On API 23 and above, the call is placed only from requestDone after
     * showWhiteListPopUpIfNeeded finishes. Older versions call at once.
     */
    override fun calItemFunctional(recentGroup: ZangiRecentGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    callFunctional(recentGroup)
                }
            })
        } else {
            callFunctional(recentGroup)
        }
    }

    /**
     * The confirmation dialog opens only when the list has rows. The adapter must exist, because
     * it is asserted with !!.
     */
    fun clearCallsClickFunctional() {
        if (getAdapter()!!.itemCount > 0) {
            clearAllButtonAction()
        }
    }

    /**
     * Returns true whenever the search item exists, even if its action view was not expanded.
     */
    fun collapseSearchView(): Boolean {
        return if (mMenuItemSearch != null) {
            MenuItemCompat.collapseActionView(mMenuItemSearch!!)
            true
        } else {
            false
        }
    }

    override fun fragmentIsDetached(): Boolean {
        return isDetached
    }

    fun getAdapter(): RecentAdapter? {
        return mAdapter
    }

    fun getUpdateAllRecentGroupDelegate(): UpdateAllRecentGroupDelegate? {
        return updateAllRecentGroupDelegate
    }


    /**
     * Opens the member list for a group-call row. Rows without a group are ignored. The
     * conversation for the group is created or fetched and set on RoomManager before
     * GroupMembersActivity starts. The activity receives the conversation jid and the marker
     * extra.
     */
    override fun infoButtonFunctionalInGroupCall(recentGroup: ZangiRecentGroup, position: Int) {
        val groupss = recentGroup.group ?: return

        ContactsManagerHelper.zangiRecentGroup = recentGroup
        ContactsManagerHelper.isRecentInfo = true
        ContactsManagerHelper.zangiRecentGroupPosition = position
        val model = StorageService.createOrGetConversationForGroup(groupss.filedUid)
        RoomManager.setConversation(model)
        val intent = Intent(MainApplication.mainContext, GroupMembersActivity::class.java)
        intent.putExtra("com.zalrebex.dial.CURRENT_CONVERSATION", model?.conversationJid)
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(intent)
    }

    fun isSearchViewExpanded(): Boolean {
        return mMenuItemSearch != null && MenuItemCompat.isActionViewExpanded(mMenuItemSearch!!)
    }

    /**
     * An active AV session blocks joining and shows a toast. When hasPermission returns true, the
     * join happens at once. Otherwise the callback joins later, only if permission request 1001 is
     * granted.
     */
    override fun joinFunctional(recentGroup: ZangiRecentGroup) {
        if (AVSession.size > 0) {
            Toast.makeText(MainApplication.mainContext, MainApplication.mainContext.getString(StringRes.is_on_anoter_call), Toast.LENGTH_SHORT).show()
        } else if (ZangiPermissionUtils.hasPermission(context, 1001, true) { _, granted ->
                if (granted) {
                    ConferenceManager.joinCall(recentGroup.group.filedUid, recentGroup.group.groupCallId)
                }
            }) {
            ConferenceManager.joinCall(recentGroup.group.filedUid, recentGroup.group.groupCallId)
        }
    }

    /**
     * An empty result with no key shows the history-empty message and its text. An empty result
     * with a key hides that text and shows the no-results title. Any rows hide the whole empty
     * layout.
     */
    override fun logicOnPostExecute(result: List<ZangiRecentGroup>, key: String?) {
        if (result.isEmpty()) {
            noRecentLayout?.visibility = View.VISIBLE
            if (ZangiStringUtils.isNullOrEmpty(key)) {
                noRecentText?.visibility = View.VISIBLE
                noRecentText?.setText(StringRes.no_recent_text)
                noRecentResultActions()
            } else {
                noRecentText?.visibility = View.GONE
                noFoundRecentResultActions()
            }
        } else {
            noRecentLayout?.visibility = View.GONE
        }
        updateList(result, true)
        // Delete is enabled exactly when the result is non-empty. The flag is also kept for the
        // next menu rebuild.
        MenuItemEnability(mMenuItemDelete, result.size > 0)
        progressLayout?.visibility = View.GONE
    }

    /**
     * The touch listener hides the keypad and returns false, so the RecyclerView still gets the
     * event and scrolls.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.layoutManager = ZWrapContentLinearLayoutManager(context)
        recyclerView?.adapter = mAdapter
        recyclerView?.setOnTouchListener(View.OnTouchListener { v, motionEvent ->
            hideKeyPad(v)
            false
        })
    }

    /**
     * This fragment becomes its own load delegate, and updateAllRecentGroups requires that. The
     * adapter is built only when an activity is attached. Its filter is primed with an empty
     * string, and then the adapter's callbacks are pointed here.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        updateAllRecentGroupDelegate = this
        mActivity = getActivity()
        if (mActivity != null) {
            mAdapter = RecentAdapter(mActivity as FragmentActivity)
            mAdapter!!.filter!!.filter("")
        }
        mAdapter?.delegate = this

        // Dimensions in pixels divided by density give dp values. For example, 36 px at density
        // 2.0 becomes 18f.
        textSizeRecent = resources.getDimension(DimenRes.text_size_18sp) / resources.displayMetrics.density
        textSizeFound = resources.getDimension(DimenRes.header_text_size_sp) / resources.displayMetrics.density
    }

    /**
     * The options menu is requested and the view is built. Widgets are bound before the observers
     * and the first full load, so callbacks find their views. Tapping the background hides the
     * keypad of the search field.
     */
    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        setHasOptionsMenu(true)
        view = ScreenTabRecentView(context!!)
        view?.setOnClickListener {
            searchView?.let {
                hideKeyPad(it)
            }
        }
        setItemClickListener(itemClickListener)
        setItemLongClickListener(itemLongClickListener)
        initWidgets(view)
        registrBroadCasts()
        updateAllRecentGroups(false, null)
        return view
    }

    /**
     * Observers are removed first so late notifications cannot start new loads. Running tasks are
     * cancelled without interrupting their threads.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        Log.i(TAG, "!!! onPause")
        if (updateAllRecents != null) {
            updateAllRecents!!.cancel(false)
        }
        if (updateMissedRecents != null) {
            updateMissedRecents!!.cancel(false)
        }
    }

    /**
     * Handles a tap on a group-call row through ordered checks. The app must be online, and a row
     * already joining is ignored. A different active call shows a toast, while the same active
     * call reopens the call screen. Rows without a group stop here, and MEMBER role gets an
     * admin-only alert. Only after all that does the member-count check decide between calling and
     * picking members.
     */
    override fun onItemClickFunctionalInGroupCall(position: Int) {
        val adapter = mAdapter ?: return
        val recentGroup = adapter.getItem(position) ?: return
        val group = recentGroup.group
        if (!SignalingService.isOnline) {
            showInfoMessage(StringRes.not_connected_system_error)
            return
        }

        if (recentGroup.isJoinConferenceCall() == true) return
        if (AVSession.size > 0 && AVSession.getCurrentAvSession()?.getId() != recentGroup.callId) {
            Toast.makeText(MainApplication.mainContext, MainApplication.mainContext.getString(StringRes.is_on_anoter_call), Toast.LENGTH_SHORT).show()
            return
        }
        if (AVSession.size > 0 && AVSession.getCurrentAvSession()?.getId() == recentGroup.callId) {
            BaseScreen.getScreenService().showCallScreen()
            return
        }
        if (group == null) {
            return
        }

        if (group.me?.memberType == MemberRole.MEMBER) {
            AlertDialogUtils.showAlertWithMessage(activity,StringRes.need_admin_role_to_start_group_calls_text, StringRes.creator_have_permission_to_start_group_calls_text, StringRes.ok, null, true)
            return
        }

        // Call size cap: 4 members, or 1000 for premium users. For example, 6 members on a
        // non-premium account gives 6 > 4, so the member picker opens instead of a call. Null
        // members count as 0.
        var groupSize = 4
        if (PremiumManager.isPremium()) {
            groupSize = 1000
        }

        val members = group.allMembers
        if (members?.size ?: 0 > groupSize) {
            activity?.let {
                val calendarDayFragment = GroupMembersFragment()
                calendarDayFragment.setParentIsHome(true)
                calendarDayFragment.setList(members)
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(IdRes.drawer_layout, calendarDayFragment, GroupMembersFragment.TAG)?.commit();
            }
        } else {
            // As in joinFunctional, the call starts now when permission is held, or later from the
            // callback if request 1001 is granted.
            if (ZangiPermissionUtils.hasPermission(context, 1001, true) { _, granted ->
                    if (granted) {
                        startGroupCall(group)
                    }
                }) {
                startGroupCall(group)
            }
        }
    }

    override fun onItemInfoClickFunctional(position: Int) {
        onItemClickFunctional(position)
    }

    override fun onItemLongClickFunctional(position: Int) {
        longClickAction(position)
    }

    /**
     * The item id is handled here and the event is still passed to super, whose return value is
     * used.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        if (itemId == IdRes.clear_calls) {
            clearCallsClickFunctional()
        } else if (itemId == IdRes.settings_button) {
            settingsClickFunctional()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Leaves the menu alone while a conversation is open. Otherwise it recreates the menu each
     * time and restores the delete item's enabled state from mIsClearCallsButtonEnabled. Delete is
     * hidden when the adapter is empty. It then sets up the SearchView's look and listeners.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (ConversationManager.isConversationOpened()) {
            return
        }
        menu.clear()
        mActivity?.menuInflater?.inflate(ResMenu.tab_recent_menu, menu)

        mMenuItemDelete = menu.findItem(IdRes.clear_calls).setEnabled(mIsClearCallsButtonEnabled)
        mMenuItemSearch = menu.findItem(IdRes.search_calls)
        mMenuItemSettings = menu.findItem(IdRes.settings_button)

        if (mAdapter != null && mAdapter!!.itemCount == 0) {
            mMenuItemDelete?.setVisible(false)
        }

        // The search item's action view is cast to SearchView without a null check.
        searchView = mMenuItemSearch?.actionView as SearchView
        searchView?.maxWidth = Int.MAX_VALUE
        // Losing focus while the search view is still expanded counts as closing the search. Every
        // other focus change, including gaining focus, counts as starting one.
        searchView?.setOnQueryTextFocusChangeListener { view1, b ->
            if (!b && isSearchViewExpanded()) {
                onSearchClose()
            } else {
                onSearchStart()
            }
        }
        // Removes the horizontal margins and padding of the search text field inside its edit
        // frame, so the text field reaches both edges.
        val linearLayout = searchView?.findViewById<View>(androidx.appcompat.R.id.search_src_text) as SearchView.SearchAutoComplete
        val view = searchView?.findViewById<View>(androidx.appcompat.R.id.search_edit_frame)
        val layoutParams = (view as? LinearLayout)?.layoutParams as LinearLayout.LayoutParams?
        layoutParams?.let {
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
            linearLayout.layoutParams = layoutParams
        }
        linearLayout.setPadding(0, linearLayout.paddingTop, 0, linearLayout.paddingBottom)
        linearLayout.setTextColor(resources.getColor(ColorRes.color_white))
        linearLayout.setHintTextColor(resources.getColor(ColorRes.search_view_text_color))
        linearLayout.setHint(StringRes.search)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(textToSearh: String): Boolean {
                mAdapter?.filter?.filter(textToSearh)
                mActivity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                MainActivity.getInstance()?.get()?.hideShowFABButton(false)
                MainActivity.getInstance()?.get()?.hideShowGroupFABButton(false)
                return false
            }

            // The adapter filters asynchronously. When the filter finishes, the no-result text
            // shows for a count of 0 and hides otherwise, but only while the history-empty layout
            // is not showing.
            override fun onQueryTextChange(newText: String): Boolean {
                mAdapter?.filter?.filter(newText, object : Filter.FilterListener {
                    override fun onFilterComplete(count: Int) {
                        if (noRecentLayout == null || noRecentLayout!!.visibility != View.VISIBLE) {
                            noResultText?.visibility = if (count > 0) View.INVISIBLE else View.VISIBLE
                        }
                        mActivity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        MainActivity.getInstance()?.get()?.hideShowFABButton(false)
                        MainActivity.getInstance()?.get()?.hideShowGroupFABButton(false)
                    }
                })
                return false
            }
        })
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Coming back while in selection mode on tab 1 calls setVisibilityMenu(false) on the main
     * activity again.
     */
    override fun onResume() {
        super.onResume()
        if (mAdapter?.isInSelectedMode == true) {
            if (MainActivity.getInstance()?.get()?.currentTabId == 1) {
                MainActivity.getInstance()?.get()?.setVisibilityMenu(false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.setNestedScrollingEnabled(true)
    }

    override fun progressGone() {
        if (progressLayout?.visibility == View.VISIBLE) {
            progressLayout?.visibility = View.GONE
        }
    }

    /**
     * The spinner shows only when it is requested and the search field exists with an empty query.
     * While the user has typed "ab", a reload stays silent. Before the menu is built, searchView
     * is null, so no spinner shows.
     */
    override fun progressVisible(show: Boolean) {
        if (show && searchView?.query != null && searchView?.query?.length == 0) {
            progressLayout?.visibility = View.VISIBLE
        }
    }

    fun setItemClickListener(onItemClickListener: AdapterView.OnItemClickListener?) {
        itemClickListener = onItemClickListener
    }

    fun setItemLongClickListener(onItemLongClickListener: AdapterView.OnItemLongClickListener?) {
        itemLongClickListener = onItemLongClickListener
    }

    /**
     * This delegate receives every UpdateAllRecentGroup callback and must be non-null before
     * updateAllRecentGroups runs.
     */
    fun setUpdateAllRecentGroupDelegate(updateAllRecentGroupDelegate: UpdateAllRecentGroupDelegate?) {
        this.updateAllRecentGroupDelegate = updateAllRecentGroupDelegate
    }

    fun settingsClickFunctional() {
        BaseScreen.getScreenService().showFragment(ChatSettingsFragment::class.java)
    }

    /**
     * Called on the loader's background thread. Checks run in this order: display number, stored
     * contact name, then cached profile display, first and last names. The first match decides.
     * Profiles come only from the map that backgroundTask fills, so no network call is made here.
     * Each field is lowercased with the default locale before contains(key), and key is used as
     * passed. For example, key "ann" matches the contact name "Anna".
     */
    override fun smailListInUpdateAllRecent(allLst: List<ZangiRecentGroup>, key: String?, isCancelled: Boolean): List<ZangiRecentGroup> {

        // -1 when the screen is gone or the search was cancelled, 1 for a match, 0 otherwise
        return ZangiListUtils.filterBreakable(allLst) {
            if (baseScreenIsDestroyed() || fragmentIsDetached() || isCancelled) {
                return@filterBreakable -1
            }

            var profile: Profile? = null
            if (it.getDisplayNumber() == null) {
                return@filterBreakable 0
            }
            if (key != null && it.getDisplayNumber().lowercase(Locale.getDefault()).contains(key)) {
                return@filterBreakable 1
            }
            val contactNumber = StorageService.getContactNumber(it.getDisplayNumber(), null)
            var contact: Contact? = contactNumber?.firstContact
            if (key != null && contact != null && contact.getName() != null && contact.getName().lowercase(Locale.getDefault()).contains(key)
            ) {
                return@filterBreakable 1
            }

            profile = ZangiProfileServiceImpl.getInstance().getProfileFromMap(it.getDisplayNumber())

            if (profile != null) {
                val displayName: String? = profile.displayName;
                val firstName: String? = profile.firstName
                val lastName: String? = profile.lastName

                if (key != null) {
                    if (displayName != null && displayName.lowercase(Locale.getDefault()).contains(key)) {
                        return@filterBreakable 1
                    }
                    if (firstName != null && firstName.lowercase(Locale.getDefault()).contains(key)) {
                        return@filterBreakable 1
                    }
                    if (lastName != null && lastName.lowercase(Locale.getDefault()).contains(key)) {
                        return@filterBreakable 1
                    }
                }
            }
            return@filterBreakable 0
        }!!
    }

    /**
     * A running load is cancelled with interrupt before the new one starts, so only the newest
     * task can reach logicOnPostExecute. Tasks run on MainApplication.mainExecutor2.
     */
    fun updateAllRecentGroups(showProgress: Boolean, key: String?) {
        if (updateAllRecents != null && updateAllRecents!!.status === AsyncTask.Status.RUNNING) {
            updateAllRecents!!.cancel(true)
        }

        updateAllRecents = UpdateAllRecentGroup(updateAllRecentGroupDelegate!!, showProgress, key).executeOnExecutor(MainApplication.mainExecutor2)
    }

    /**
     * Updates the adapter, and changes delete-item visibility only when the list goes from empty
     * to non-empty or back. For example, going from 0 to 3 rows shows it, 3 to 0 hides it, and 3
     * to 5 leaves it as it is.
     */
    fun updateList(result: List<ZangiRecentGroup>, isS: Boolean) {
        val oldCount = if (getAdapter() != null) {
            getAdapter()!!.itemCount
        } else {
            0
        }
        val newCount = result.size
        getAdapter()?.update(result)
        if (oldCount == 0 && newCount > 0) {
            mMenuItemDelete?.setVisible(true)
        } else if (newCount == 0 && oldCount > 0) {
            mMenuItemDelete?.setVisible(false)
        }
    }
    /**
     * Finds the adapter positions of a number off the main thread, then redraws each of those rows
     * on the main thread.
     */
    class UpdateSingleItemAsync : AsyncTask<Any?, Void?, List<Int?>?>() {
        private var adapter: RecentAdapter? = null
        private var number: String? = null

        fun setAdapter(adapter: RecentAdapter?) {
            this.adapter = adapter
        }

        fun getAdapter(): RecentAdapter? {
            return adapter
        }

        fun getNumber(): String? {
            return number
        }

        fun setNumber(number: String?) {
            this.number = number
        }

        override fun doInBackground(vararg params: Any?): List<Int>? {
            // params must be passed as (adapter, number), matching the call in registrBroadCasts.
            adapter = params?.get(0) as RecentAdapter
            number = params?.get(1) as String
            return if (adapter != null) {
                adapter!!.getItemPosition(number!!)
            } else null
        }

        override fun onPostExecute(integers: List<Int?>?) {
            super.onPostExecute(integers)
            val tmpAdapter = adapter
            mainThread {
                if (tmpAdapter != null) {
                    for (i in integers!!) {
                        tmpAdapter.notifyItemChanged(i!!)
                    }
                }
            }
        }
    }

}
