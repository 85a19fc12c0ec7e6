/*
 * Builds the settings "more" tab: a header showing the user's avatar, name and account number,
 * above a RecyclerView of menu rows, and routes each row tap to a screen, an activity, a web page
 * or an action. onCreateView builds the header view, fills the row models through createArray,
 * points the adapter's click delegate back at itemOnClick, and registers NotificationCenter
 * observers for the avatar, the premium row, gifted premium and the DID number. onDestroyView
 * removes all of these observers in one call. onResume asks for the DID number again; the
 * GET_DID_NUMBERS observer in addObserver receives the answer and sets d_ID, which the account
 * screen and the help link use later. The VoIP-blocking and low-bandwidth toggles are saved
 * through StorageService and cached in fields, and each toggle switches the other one off when it
 * is turned on.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.ChatSettingsActivity
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.WhyZangiFragmentActivity
import com.zalrebex.project.core.briliant.BriliantSpecificRequest
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.dial.fragment.PointsFragment
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.PaidAndCreditFragment
import com.zalrebex.project.screens.settings.more.settings.howToUsePremium.HowToUsePremiumFragment
import com.zalrebex.project.screens.settings.premium.GiftPremiumMembersListFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.LogManager
import com.zalrebex.project.utils.ZProgressBar

import com.zalrebex.project.R

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Fragment for the more tab. It implements ScreenItemsOnClick so that the adapter reports each row
 * tap as the row's title string together with the row view.
 */
class ScreenTabMore() : BaseScreen(), ScreenItemsOnClick {
    private var avatarIcon: ImageView? = null
    private var activity: FragmentActivity? = null
    private val TAG = ScreenTabMore::class.java.canonicalName
    /**
     * createArray fills this list and returns it to the adapter. changeSubscription and
     * updateVirtualNetworkItem use its indices as adapter positions.
     */
    private var itemsList: ArrayList<ScreenTabItemModel>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ScreenTabAdapter? = null
    private var subscribedItem: ScreenTabItemModel? = null
    private var didProgress: ZProgressBar? = null
    private var account: TextView? = null
    private var userName: TextView? = null
    private var serverName: TextView? = null
    /**
     * Overlay shown while a log upload, a number purchase or a remote page request runs. It is
     * passed to the BriliantSpecificRequest calls, and the upload broadcast hides it.
     */
    private var logUploadProgressBar: RelativeLayout? = null
    private var profileBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Created in onCreateView, registered in every onResume and unregistered in onDestroy. When it
     * receives a broadcast it hides the overlay and shows a success alert.
     */
    private var logUpdateToAWSReceiver: BroadcastReceiver? = null
    private var screenTabMoreItem: ScreenTabMoreItem? = null
    private var photoUri: Uri? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Nullable flags that start as false. The init block sets them from Constants and
     * StorageService, and createArray and the toggle methods read them with !!, so they must not
     * become null.
     */
    private var isLowBandwidthModeEnable: Boolean? = false
    private var isVoipBlockingEnable: Boolean? = false
    private var mVoipBlockingSettings: Boolean? = false
    private var mLowBandwidthSettings: Boolean? = false
    private var mIsEncryptionTest: Boolean? = false

    private var transferRelativeLayout: RelativeLayout? = null
    private val checkerTransferClick = true
    private var imageLoader: ContactAvatarAndInitialLoder? = null
    private var zangiPrivateNumber: TextView? = null
    /**
     * Holds the fragment weakly. setInstance publishes it after the layout's first post, so
     * getInstance never keeps a destroyed screen alive.
     */
    private var thisWeak: WeakReference<ScreenTabMore> = WeakReference(null)
    /** Hears the text size dialog's choice; held here because the dialog holds it weakly. */
    private var fontScaleDelegate: ZAlertDelegate? = null

    /**
     * Holds the last DID answer without an added "+", or the stored identity username when that
     * answer is empty. It stays empty until the first answer arrives.
     */
    private var d_ID: String = ""
    /**
     * Titles of the debug subscription row. itemOnClick compares the tapped title against these
     * literal strings, not against string resources.
     */
    private val NOT_SUBSCRIBED_TEXT = "not subscribed"
    private val SUBSCRIBED_TEXT = "subscribed"
    /**
     * Registered user id, read once at construction. setProfilePicture uses it to find the avatar
     * file, and the profile-picture observer uses it to match notifications.
     */
    private var owner_number: String

    /**
     * Runs at construction, before any view exists, so it reads only static config and stored
     * settings. createArray later decides from these flags which optional rows to add.
     */
    init {
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        screenId = TAG
        screenType = BaseScreen.SCREEN_TYPE.MORE_T
        val vm = ZangiEngineUtils.getCurrentRegisteredUserId("")
        owner_number = vm

        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        // Cached copies of the stored toggles. onResume reloads them, so changes made on other
        // screens are seen when the tab returns.
        mVoipBlockingSettings = StorageService.getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        mIsEncryptionTest = Constants.IS_ENCRYPTION_TEST
    }

    /**
     * Dispatches a tap by comparing the title p with string resources in order, and the first
     * equal branch wins. A null p does nothing, and a title that matches no branch is ignored.
     * Resources come from the activity, or from the application context when the fragment is
     * detached.
     */
    override fun itemOnClick(p: String?, item: ScreenTabItem?) {
        p?.let {
            val res = activity?.resources ?: MainApplication.mainContext.resources
            // Host activity, or MainActivity taken from its weak instance when this fragment has
            // no activity. The Intent-based branches use it.
            val context = (activity as? FragmentActivity ?: MainActivity.getInstance()?.get() as? MainActivity)

            if (p == res.getString(R.string.personal_messages)) {
                openPersonallMessage()
            } else if (p == res.getString(R.string.menu_buy_number)) {
                buyEsimNumber()
            } else if (p == res.getString(R.string.why_zangi_title)) {
                openWhyZangi()
            } else if (p == res.getString(R.string.about_zangi)) {
                openWhyZangi()
            } else if (p == res.getString(R.string.low_bandwidch_mode_title)) {
                screenService.showFragment(LowDataUsageFragment::class.java)
            } else if (p == res.getString(R.string.bypass_voip_blocking_title)) {
                // Inverts the cached VoIP-blocking flag. A null value counts as off, so the first
                // tap passes true, e.g. null → true, true → false.
                turnOnOffVoipBlocking(getVoipBlockingSettings() != true)
            } else if (p == res.getString(R.string.stickers_store_text)) {
                openSticker()
            } else if (p == res.getString(R.string.web_desk_text)) {
                screenService.showFragment(WebDeskFragment::class.java)
            } else if (p == res.getString(R.string.points_title)) {
                screenService.showFragment(PointsFragment::class.java)
            } else if (p == res.getString(R.string.title_balance_more)) {
                val intent = Intent(context, BuyCreditActivity::class.java)
                startActivity(intent)
            } else if (p == res.getString(R.string.paid_calls_credit_history)) {
                // The credit history needs the network. Offline, a toast replaces the screen.
                if (ZangiNetworkService.isOnline()) {
                    screenService.showFragment(PaidAndCreditFragment::class.java)
                } else {
                    showCustomToast(this.context, R.string.settings_referral_nointernet_alert_text)
                }
            } else if (p == res.getString(R.string.more_service)) {
                BriliantSpecificRequest.generateMoreServiceLinkAndOpen(MainApplication.mainContext.getString(R.string.extended_services))
            } else if (p == res.getString(R.string.extended_services)) {
                // Shows the overlay before the request and hands it to the call, which receives
                // the overlay along with the title text.
                logUploadProgressBar?.visibility = View.VISIBLE
                BriliantSpecificRequest.openBriliantGlobalPage(logUploadProgressBar, "1", MainApplication.mainContext.getString(R.string.extended_services))
            } else if (p == res.getString(R.string.photo_id)) {
                BriliantSpecificRequest.generatePhotoIDUrl()
            } else if (p == res.getString(R.string.title_invite_to_zangi)) {
                // The tapped row is cast to ILoadingView so the invite flow can show loading on
                // that row. A null row or a row of another type throws here.
                InviteController.showInviteShareMessage(null, null, false, this, item as ILoadingView)
            }else if (p == res.getString(R.string.premium)) {
                val intent = Intent(context, PremiumActivity::class.java)
                startActivity(intent)
            } else if (p == res.getString(R.string.faq_title)) {
                BriliantSpecificRequest.generateHelpLinkAndOpen(d_ID)
            }else if (p == getString(R.string.gift_premium_text)) {
                // Opens the gift members list with HAS_DEFAULT_TOOL_BAR set to false in its
                // arguments.
                val bundle = Bundle()
                bundle.putBoolean("HAS_DEFAULT_TOOL_BAR", false)
                screenService.showFragment(GiftPremiumMembersListFragment::class.java, bundle)
            } else if (p == res.getString(R.string.faq_title)) {
                BriliantSpecificRequest.generateHelpLinkAndOpen(d_ID)
            } else if (p == res.getString(R.string.privacy_policy)) {
                openWebPage(getString(R.string.privacy_policy_link));
            } else if (p == res.getString(R.string.how_to_use_zangi_text)) {
                screenService.showFragment(HowToUseAppFragment::class.java)
            } else if (p == res.getString(R.string.how_to_use_premium)) {
                screenService.showFragment(HowToUsePremiumFragment::class.java)
            } else if (p == res.getString(R.string.appearance)) {
                val intent = Intent(this.context, AppearanceActivity::class.java)
                startActivity(intent)
            } else if (p == res.getString(R.string.privacy_policy_text)) {
                openWebPage(res.getString(R.string.privacy_policy_link))
            } else if (p == res.getString(R.string.my_free_Roamings)) {
                // The roamings screen uses the showFragment overload that takes a
                // BaseFragmentActivity intent, this activity and true, unlike the other fragment
                // rows.
                screenService
                    .showFragment(ScreenMyRoamings::class.java, Intent(MainApplication.mainContext, BaseFragmentActivity::class.java), activity, true)
            } else if (p == res.getString(R.string.chat_settings)) {
                val intent = Intent(this.context, ChatSettingsActivity::class.java)
                startActivity(intent)
            } else if (p == res.getString(R.string.privacy_settings)) {
                screenService.showFragment(PrivacySettingsFragment::class.java)
            } else if (p == res.getString(R.string.notification_settings)) {
                screenService.showFragment(NotificationSettingsFragment::class.java)
            } else if (p == res.getString(R.string.data_storage)) {
                val intent = Intent(context, DataStorageActivity::class.java)
                startActivity(intent)
            } else if (p == res.getString(R.string.font_scale_size_alert_title)) {
                showFontAlertDialog()
            } else if (p == res.getString(R.string.zangi_language)) {
                screenService.showFragment(ChooseLanguageFragment::class.java)
            } else if (p == res.getString(R.string.virtual_network)) {
                screenService.showFragment(VirtualNetworkFragment::class.java)
            } else if (p == res.getString(R.string.servics)) {
                screenService.showFragment(ServicesFragment::class.java)
            } else if (p == SUBSCRIBED_TEXT || p == NOT_SUBSCRIBED_TEXT) {
                changeSubscriptionForDebug()
            } else if (p == RegistrationService.getSignalingHost()) {
                LogManager.sendLogs(requireContext(), item as ILogView)
            } else if (p == "send_logs") {
                LogManager.sendLogs(requireContext(), item as ILogView)
            } else if (p == "remove_logs") {
                deleteLogs()
            }
        }
    }

    /**
     * Asks for confirmation before removing log files. Deletion runs on a plain background thread,
     * so file I/O stays off the main thread, and nothing reports when it finishes. The dialog is
     * registered as AlertDialogUtils' current dialog.
     */
    private fun deleteLogs() {
        val alert = AlertDialogUtils.getAlertDialog(activity)
        alert.setCancelable(true)
        alert.setMessage("Remove Logs")
        alert.setPositiveButton("Remove") { dialog: DialogInterface?, whichButton: Int ->
            Thread {
                Log.deleteAllLogsFile()
            }.start()
        }
        alert.setNegativeButton("Cancel") { dialog: DialogInterface, whichButton: Int -> dialog.dismiss() }
        val successDialog = alert.create()
        successDialog.setCanceledOnTouchOutside(true)
        successDialog.show()
        AlertDialogUtils.setCurrentDialog(successDialog)
    }

    /**
     * Starts the number purchase only when online and passes it the progress overlay. Offline, it
     * shows a short "not connected" toast.
     */
    private fun buyEsimNumber() {
        if (ZangiNetworkService.isOnline()) {
            BriliantSpecificRequest.purchaseNumberDid(logUploadProgressBar)
        } else {
            Toast.makeText(context, getString(R.string.not_connected), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Synchronized on this fragment. Returns null before the posted setInstance has run, or after
     * the referenced fragment has been collected.
     */
    @Synchronized
    fun getInstance(): ScreenTabMore? {
        return thisWeak.get()
    }

    /**
     * A null argument is ignored, so the previous weak reference stays in place; onDestroy's
     * setInstance(null) therefore changes nothing.
     */
    @Synchronized
    fun setInstance(instance: ScreenTabMore?) {
        if (instance != null) {
            thisWeak = WeakReference(instance)
        }
    }

    /**
     * Handles the DID lookup answer. The payload is cast to String, and any other type throws. The
     * progress view is hidden and the account text always ends up in "+" form.
     */
    private fun addObserver() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GET_DID_NUMBERS) {
            // Example: payload "37455" sets d_ID to "37455", and "+37455" is both stored under the
            // DID config key and shown.
            var d_numb = it as String
            d_ID = d_numb

            didProgress?.visibility = View.GONE

            // A non-empty answer is stored in configuration only after the "+" prefix is added. An
            // answer that already starts with "+" is kept as it is.
            if (d_numb.isNotEmpty()) {
                if (!d_numb.startsWith("+")) {
                    d_numb = "+$d_numb"
                }
                ZangiConfigurationService.putString("DID_NUMBER`com.zalrebex.zangi.core.c.b", d_numb)
            } else {
                // An empty answer falls back to the stored identity username. d_ID takes the bare
                // value and the text gets a "+" prefix; nothing is written back.
                d_numb = ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").toString()
                d_ID = d_numb
                if (!d_numb.startsWith("+")) {
                    d_numb = "+$d_numb"
                }
            }
            account?.text = d_numb
        }
    }

    /**
     * Runs when a gifted premium arrives. It sets premium on, then sets the subscription row's
     * text from the debug flag (not from isPremium) and refreshes that row.
     */
    private fun changeSubscription() {
        val premiumMsnager = PremiumManager
        premiumMsnager.setPremium(true)
        val text = if (premiumMsnager.isPremiumDebug()) SUBSCRIBED_TEXT else NOT_SUBSCRIBED_TEXT
        subscribedItem?.text = text
        // indexOf returns -1 when subscribedItem is not in the list. The method then returns
        // before configurePremiumIfNeeded and the adapter refresh.
        val index = itemsList?.indexOf(subscribedItem) ?: -1
        if (index == -1) return
        screenTabMoreItem?.configurePremiumIfNeeded()
        // mainThread ensures the adapter notification runs on the main thread, whatever thread the
        // observer ran on.
        mainThread {
            adapter?.notifyItemChanged(index)
        }
    }


    /**
     * Debug toggle for premium. It flips the debug flag and then follows changeSubscription's
     * refresh path.
     */
    private fun changeSubscriptionForDebug() {
        val premiumMsnager = PremiumManager
        // Example: the debug flag is false, so it is set to true and the row text becomes
        // "subscribed". A second tap gives "not subscribed".
        premiumMsnager.setPremiumDebug(!premiumMsnager.isPremiumDebug())
        val text = if (premiumMsnager.isPremiumDebug()) SUBSCRIBED_TEXT else NOT_SUBSCRIBED_TEXT
        subscribedItem?.text = text
        val index = itemsList?.indexOf(subscribedItem) ?: -1
        if (index == -1) return
        screenTabMoreItem?.configurePremiumIfNeeded()
        mainThread {
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Builds the views only when an activity is attached; otherwise it returns null but still
     * registers the observers. The header is a ScreenTabMoreItem view built in code.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.activity = getActivity()
        var rootView: View? = null

        if (activity != null) {
            val layout = ScreenTabMoreItem(requireContext())
            screenTabMoreItem = layout
            setProfilePicture()
            avatarIcon = layout.userAvatarImageView
            setHasOptionsMenu(true)
            account = layout.findViewById<View>(R.id.account) as? TextView
            zangiPrivateNumber = layout.findViewById<View>(R.id.share_phone_number_text_view_id) as? TextView
            account?.text = ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
            // Hard casts: these ids must exist in the ScreenTabMoreItem layout and have these view
            // types, or the cast throws.
            logUploadProgressBar = layout.findViewById<View>(R.id.log_upload_progress) as RelativeLayout
            didProgress = layout.findViewById(R.id.progress_did)

            didProgress?.visibility = View.GONE

            val myAccount = layout.findViewById<View>(R.id.my_accaunt) as RelativeLayout

            userName = layout.findViewById<View>(R.id.account_id) as TextView
            // Runs again now that avatarIcon and userName are assigned. The earlier call could not
            // reach these views, because its safe calls found them null.
            setProfilePicture()
            // Passes the current d_ID, which is still empty if the DID lookup has not answered
            // yet.
            myAccount.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("D_ID_KEY", d_ID)
                screenService.showFragment(ScreenMyAccount::class.java, bundle)
            }

            // Only creates the receiver here. The upload broadcast hides the overlay and confirms
            // with an alert on the host activity.
            logUpdateToAWSReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    logUploadProgressBar?.visibility = View.GONE
                    AlertDialogUtils.showAlertWithMessage(activity, "log uploaded successfully to amazon", true)
                }
            }

            recyclerView = layout.screenRecycler
            // Removes the item animator, so notifyItemChanged redraws a row without a change
            // animation.
            recyclerView?.setItemAnimator(null)
            adapter = ScreenTabAdapter(requireContext(), createArray())
            recyclerView?.adapter = adapter;
            adapter?.delegate = this;

            // Posted through the view, so getInstance returns null until this runs on the main
            // thread after onCreateView returns.
            layout.post(Runnable {
                setInstance(this@ScreenTabMore)
            })

            rootView = layout
        }

        // Every observer is keyed on this fragment, so the single removeObserver in onDestroyView
        // drops all of them, including the one added by addObserver.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_PREMIUM) {
            updatePremiumItem()
        }
        // Refreshes the avatar only for the owner's own number (E.164 form without the plus, using
        // the current zip code), and only when the intent carries a picture URI.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT) {
            val intent = it as? Intent
            val userNumber = intent?.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
            if (userNumber != null
                && userNumber == ZangiEngineUtils.getE164WithoutPlus(owner_number, ZangiEngineUtils.getZipCode(), false)
                && intent?.hasExtra("com.zalrebex.dial.PROFILE_PICTURE_URI") == true
            ) {
                setProfilePicture()
            }
        }
        // A gifted premium turns premium on and updates the subscription row through
        // changeSubscription.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GIFT_PREMIUM_TO_ME_SUCCESS) {
            changeSubscription()
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.HOST_CHANGED) {
            // the list is only read here, nothing is refreshed
            if (Log.isDebugMode()) {
                itemsList
            }
        }
        addObserver()
        return rootView
    }

    /**
     * Runs super.onDestroyView again after super.onDestroy. It then unregisters the receiver from
     * the host activity, which expects that onResume registered it there.
     */
    override fun onDestroy() {
        super.onDestroy()
        // setInstance ignores null, so thisWeak keeps its current target here.
        setInstance(null)
        super.onDestroyView()
        getActivity()?.unregisterReceiver(logUpdateToAWSReceiver)
    }

    /**
     * Removes every NotificationCenter observer keyed on this fragment. onCreateView adds them
     * again when the view is rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
    }

    /**
     * Every resume asks for the DID number again, reloads the avatar and the two cached toggles,
     * and registers the upload receiver again.
     */
    override fun onResume() {
        super.onResume()
        // The answer arrives through the GET_DID_NUMBERS observer from addObserver, which updates
        // the account text and d_ID.
        BriliantSpecificRequest.getDidNumber()
        setProfilePicture()

        mVoipBlockingSettings = StorageService.getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)

        // In debug mode only, a long press on the account number shows the user number in a dialog
        // that lets the user copy it.
        if (Log.isDebugMode()) {
            account?.setOnLongClickListener {
                val copyID = AppUserManager.userNumber
                AlertDialogUtils.showAlertWithMessageForCopy(activity, copyID, true)
                true
            }
        }

        // Listens for the "log_upload_intent_filter" action, which the receiver answers by ending
        // the upload progress.
        registerBroadcast(logUpdateToAWSReceiver, IntentFilter("log_upload_intent_filter"))

        val network = VirtualNetworkManager.virtualNetworkData.value
        configureNetworkLayout(network)

    }

    private fun configureNetworkLayout(network: VirtualNetwork?) {
    }

    /**
     * Posted to the main handler. It skips the update when the list view is missing or detached,
     * or when the index is negative or not below the row count.
     */
    private fun updateVirtualNetworkItem(index: Int, show: Boolean) {
        MainApplication.mainHandler.post {
            val r = recyclerView
            if (r != null && r.isAttachedToWindow && index >= 0) {
                if (index < itemsList!!.size) {
                    adapter!!.updateItem(index, show)
                }
            }
        }
    }


    override fun onStop() {
        super.onStop()
        getActivity()?.let { BaseScreen.enableMyAppForShare(it) }
    }

    /**
     * Builds the row models in display order, and the Constants feature flags decide the optional
     * rows. When detached it returns an empty list. Each row's title is the string itemOnClick
     * compares, so the title decides the row's action.
     */
    internal fun createArray(): ArrayList<ScreenTabItemModel>? {
        itemsList = ArrayList()
        if (activity != null) {
            if (Constants.HAS_POINTS) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.points_title), "", R.drawable.menu_points, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.faq_title), "", R.drawable.ic_helpicon, View.GONE, 0))

            // The low-bandwidth and VoIP rows carry a description string and pass View.VISIBLE as
            // the fourth argument, while the other rows pass View.GONE.
            if (isLowBandwidthModeEnable!!) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.low_bandwidch_mode_title), activity!!.resources.getString(R.string.low_bandwidch_mode_text), R.drawable.menu_low_data, View.VISIBLE, 0))
            }


            if (Constants.IS_BALANCE_ENABLE) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.title_balance_more), "", R.drawable.menu_balance, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.title_invite_to_zangi), "", R.drawable.menu_invite_friends, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.more_service), "", R.drawable.menu_more_service, View.GONE, 0))

            if (Constants.IS_STICKER_MARKET_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.stickers_store_text), "", R.drawable.menu_stickers, View.GONE, 0))
            }

            if (Constants.IS_PERSONAL_MESSAGES_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.personal_messages), "", R.drawable.menu_personal_messages, View.GONE, 0))
            }

            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.chat_settings), "", R.drawable.menu_chat, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.privacy_settings), "", R.drawable.menu_privacy, View.GONE, 0))


            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.notification_settings), "", R.drawable.menu_notifications, View.GONE, 0))
            if (Constants.IS_LANGUAGE) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.zangi_language), "", R.drawable.menu_language, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.font_scale_size_alert_title), "", R.drawable.menu_text_size, View.GONE, 0))

            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.data_storage), "", R.drawable.menu_data_storage, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.appearance), "", R.drawable.ic_appereance, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.privacy_policy_text), "", R.drawable.privacy_policy_settings, View.GONE, 0))
            if (Constants.IS_DESKTOP_WEB_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.web_desk_text), "", R.drawable.menu_desktop, View.GONE, 0))
            }

            if (isVoipBlockingEnable!!) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.bypass_voip_blocking_title), activity!!.resources.getString(R.string.bypass_voip_blocking_text), R.drawable.voip_icon, View.VISIBLE, 0))
            }
            if (Constants.IS_CALL_FORWARDING_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.my_free_Roamings), "", R.drawable.menu_call_forwarding, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.how_to_use_zangi_text), "", R.drawable.menu_how_to_use, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.about_zangi), "", R.drawable.menu_about, View.GONE, 0))
            // Example: version code 412 gives a row "Version 412" of VERSION_TYPE with icon -1.
            val version = MainApplication.sharedInstance.getVersionCode().toString()
            if (!TextUtils.isEmpty(version)) {
                itemsList?.add(ScreenTabItemModel("Version $version","", -1, View.GONE, 0, ScreenTabMoreItemType.VERSION_TYPE))
            }
        }
        return itemsList
    }

    /**
     * Lets the user pick the chats' text size, one of four scales kept under
     * Constants.FONT_SCALE_SIZE.
     */
    private fun showFontAlertDialog() {
        val context = activity ?: return
        // Entry i of R.array.font_scale_sizes is saved as scales[i], so the array must not have
        // more entries than scales, or a tap past the end throws.
        val scales = floatArrayOf(0.85f, 1f, 1.15f, 1.3f)
        val items: Array<String?> = arrayOf(*resources.getStringArray(R.array.font_scale_sizes))
        // Uses exact float equality with the stored scale, where a missing value counts as 1f and
        // gives index 1. A stored value not in the list gives -1 as the initial selection.
        val selection = scales.indexOfFirst { it == ZangiConfigurationService.getFloat(Constants.FONT_SCALE_SIZE, 1f) }
        fontScaleDelegate = object : ZAlertDelegate {
            override fun onRadioButtonClick(index: Int) {
                // Each radio tap saves the chosen scale to configuration, e.g. index 2 saves 1.15.
                ZangiConfigurationService.putFloat(Constants.FONT_SCALE_SIZE, scales[index], true)
            }
        }
        // The dialog view receives the labels, the preselected index and a weak reference to the
        // delegate field.
        val alertScreen = ZAlertScreen(context, items, selection, WeakReference(fontScaleDelegate))
        alertScreen.setTitle(getString(R.string.font_scale_size_alert_title))
        val alert = AlertDialogUtils.getAlertDialog(context).setView(alertScreen).setCancelable(true).create()
        // Gives the view a weak reference to its own dialog, which exists only after create().
        alertScreen.setAlert(WeakReference(alert))
        alert.show()
        AlertDialogUtils.setCurrentDialog(alert)
    }

    /**
     * Starts the stickers activity from the host activity, and does nothing when the fragment is
     * detached.
     */
    private fun _openStickersTab() {
        activity?.let { activity ->
            val intent = Intent(activity, StickersTabActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Works only when online; offline, it shows a "not connected" message.
     */
    private fun openSticker() {
        if (ZangiNetworkService.isOnline()) {
            // Clears the sticker share-completion flag when it is set, before the tab opens.
            if (ZangiConfigurationService.getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
                ZangiConfigurationService.putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true)
            }

            // When the permission is already held, the tab opens at once. Otherwise the callback
            // opens it once the permission is granted.
            val hasPermission =
                ZangiPermissionUtils.hasPermission(getActivity(), 1007, true) { _, result ->
                    if (result) {
                        _openStickersTab()
                    }
                }
            if (hasPermission) {
                _openStickersTab()
            }
            return
        }
        showInfoMessage(R.string.not_connected)
    }

    /**
     * Opens url with ACTION_VIEW when online. Offline, it shows a toast if the fragment is
     * attached.
     */
    private fun openWebPage(url: String) {
        try {
            if (ZangiNetworkService.isOnline()) {
                val webpage = Uri.parse(url)
                val myIntent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(myIntent)
            } else {
                activity?.let { showCustomToast(it, R.string.not_connected) }
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, such as ActivityNotFoundException when no app
            // can view the URL.
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    fun getLowBandwidthSettings(): Boolean? {
        return mLowBandwidthSettings
    }

    /**
     * Saves the value as the string "true" or "false", or as "null" when the value is null. It
     * then updates the cache that the toggle methods read.
     */
    fun setLowBandwidthSettings(lowBandwidthSettings: Boolean?) {
        StorageService.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, lowBandwidthSettings.toString())
        mLowBandwidthSettings = lowBandwidthSettings
    }

    fun getVoipBlockingSettings(): Boolean? {
        return mVoipBlockingSettings
    }

    /**
     * Stores the VoIP-blocking setting the same way as the low-bandwidth setter, then updates its
     * cache.
     */
    fun setVoipBlockingSettings(voipBlockingSettings: Boolean?) {
        StorageService.setSettings(Constants.TURN_ON_VOIP_BLOCKING, voipBlockingSettings.toString())
        mVoipBlockingSettings = voipBlockingSettings
    }

    private fun encryptionTurnOn() {
        CryptManager.setTurnOffDecryption(false)
    }

    private fun encryptionTurnOff() {
        CryptManager.setTurnOffDecryption(true)
    }

    /**
     * Turning VoIP blocking on also turns low-bandwidth mode off, and turnOnOffLowBandwithMode
     * does the reverse. The mutual calls end because each passes false, which skips the check. A
     * null value, or a null cached low-bandwidth setting while enabling, throws on !!.
     */
    private fun turnOnOffVoipBlocking(value: Boolean?) {
        setVoipBlockingSettings(value)
        if (value!!) {
            val lowBandwidthMode = getLowBandwidthSettings()
            if (lowBandwidthMode!!) {
                turnOnOffLowBandwithMode(false)
            }
        }
    }

    /**
     * Example: low-bandwidth is turned on while VoIP blocking is on. The method saves true,
     * reports the network, then calls turnOnOffVoipBlocking(false), which saves false and stops.
     */
    private fun turnOnOffLowBandwithMode(value: Boolean?) {
        setLowBandwidthSettings(value)
        // After saving, it passes the current network type to ProjectWrapperHolder.onNetChange.
        val type = NetUtils.getNetworkType()
        ProjectWrapperHolder.onNetChange(type.getValue())
        if (value!!) {
            val voipBlockingMode = getVoipBlockingSettings()
            if (voipBlockingMode!!) {
                turnOnOffVoipBlocking(false)
            }
        }
    }

    /**
     * When the feature flag is off, it opens the application link in a browser. Otherwise it
     * starts the dedicated activity, but only while attached.
     */
    private fun openWhyZangi() {
        if (!Constants.IS_WHY_APP_ENABLED) {
            val url = getString(R.string.application_link)
            openWebPage(url)
        } else {
            if (activity != null) {
                startActivity(Intent(activity, WhyZangiFragmentActivity::class.java))
            }
        }
    }

    /**
     * Offers two ways to send logs. Choice 0 shows the upload overlay and sends the log through
     * messaging; choice 1 builds an email.
     */
    private fun sendLog() {
        val alert = AlertDialogUtils.getAlertDialog(activity)
        alert.setCancelable(true)
        val items = arrayOf<CharSequence>("send server log", "send email")
        alert.setItems(items) { dialog: DialogInterface?, item: Int ->
            when (item) {
                0 -> {
                    logUploadProgressBar?.visibility = View.VISIBLE
                    sendLogViaAmazon()
                }
                1 -> sendLogViaEmail()
            }
        }
        val successDialog = alert.create()
        successDialog.setCanceledOnTouchOutside(true)
        successDialog.show()
        AlertDialogUtils.setCurrentDialog(successDialog)
    }

    /**
     * On a background thread it first copies today's log to its "tmp" name, so the message refers
     * to that separate copy. If the copy fails, it logs and stops.
     */
    private fun sendLogViaAmazon() {
        Thread {
            try {
                // An IOException ends the thread here, and the upload overlay shown by sendLog
                // stays visible.
                ZangiFileUtils.copyFile(File(Log.getTodayLogName()), File(Log.getTodayLogName("tmp")))
            } catch (e: IOException) {
                Log.i(TAG, "IOException!!!!")
                return@Thread
            }
            val file = File(Log.getTodayLogName("tmp"))
            val zangiMessage = ZangiMessagingService.generateAmazonLogMessage(file.absolutePath, file.name, "", false, "")
            if (zangiMessage != null) {
                ZangiMessagingService.getInstance()?.sendDocumentFile(zangiMessage, null)
            }
        }.start()
    }

    /**
     * Addresses the mail to the developer address from the URL config. The subject holds the
     * current Date's text and the device model string.
     */
    private fun sendLogViaEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ProjectWrapperHolder.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal)))
        val cal = Calendar.getInstance()
        val date = cal.time
        val device = DeviceManager.getModelSDKString()
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_$date $device")
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"))
        var attechment: Uri? = null
        if (Build.VERSION.SDK_INT <= 23) {
            attechment = Uri.parse("file://" + Log.getTodayLogName())
        } else if (activity != null) {
            attechment = FileProvider.getUriForFile(getActivity()!!, MainApplication.sharedInstance.getApplicationId() + ".provider", File(Log.getTodayLogName()));
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, attechment)
        startActivity(emailIntent)
    }

    /**
     * Opens a chat with the user's own profile key, and returns without action when there is no
     * profile.
     */
    private fun openPersonallMessage() {
        val profile = ZangiProfileServiceImpl.getInstance().myProfile ?: return
        // A null key throws on !!. A "+" is added unless the key already has one or is a dummy
        // number, e.g. "37455" becomes "+37455".
        var key = profile.key!!

        if (!key.startsWith("+") && !ContactsManager.isDummyNumber(key)) {
            key = "+$key"
        }

        startConversation(key)
        // The host is finished after the chat starts, but only when it is a BaseFragmentActivity.
        if (activity is BaseFragmentActivity) {
            activity?.finish()
        }
    }

    /**
     * Fills the name and the avatar from the user's own profile. With no profile, or an empty img,
     * it shows the default avatar.
     */
    private fun setProfilePicture() {
        val profile = ZangiProfileServiceImpl.getInstance().myProfile
        if (profile != null) {
            userName?.text = ZangiProfileServiceImpl.setNameByProfile(profile, getString(R.string.your_name))

            val filePath = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(owner_number)

            // When img is set, the local file is decoded only if it exists. Otherwise a download
            // is requested for states 1, 2 or 5, and other states keep the current image.
            val img = profile.img
            if (img != null && img.length != 0) {
                val isFileExist = ZangiProfileServiceImpl.getInstance().isFileExist(owner_number, true)
                if (isFileExist) {
                    val bmOptions = BitmapFactory.Options();
                    bmOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    bmOptions.outHeight = avatarIcon?.layoutParams?.height ?: 0;
                    bmOptions.outWidth = avatarIcon?.layoutParams?.width ?: 0;
                    val bitmap = BitmapFactory.decodeFile(filePath, bmOptions)
                    if (bitmap != null) {
                        // The decoded bitmap is cropped to a circle before display. A file that
                        // fails to decode leaves the image unchanged.
                        avatarIcon?.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmap, 0))
                    }
                } else if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                    ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, owner_number, "avatar")
                }
            } else {
                avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
            }
        } else {
            avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Finds the first row whose title equals the premium string. It sets that row's description
     * from PremiumManager.isPremium and refreshes only that position, so nothing happens when no
     * such row exists.
     */
    private fun updatePremiumItem() {
        val items = adapter?.items;
        if (items == null || items.isEmpty())  return;
        val len = items.size;
        var i = 0;
        while (i < len) {
            val it = items[i];
            val text = it.text
            // Compares with the activity's resources, so when detached the comparison is with null
            // and no row matches.
            if (text != null && text.isNotEmpty() && text == activity?.resources?.getString(R.string.premium)) {
                val desc = if (PremiumManager.isPremium()) activity?.resources?.getString(R.string.subscribed) else activity?.resources?.getString(R.string.not_subscribed_text);
                it.textDesc = desc;
                val position = i
                mainThread { adapter?.notifyItemChanged(position); }
                return
            }
            i++;
        }
    }
}
