package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.ui.binding.HomeActivityBinding
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.screens.sms.search.simplesearchview.SimpleSearchView
import com.zalrebex.project.utils.ZBannedManager
import java.lang.ref.WeakReference
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.enums.ActivityAction
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.recent.ScreenTabRecent
import com.zalrebex.project.interfaces.SetVisibilityListener
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.sms.ScreenTabSMS
import com.zalrebex.project.screens.sms.ScreenTabSMSDelegate
import com.zalrebex.project.screens.widget.CallItemTopPanel
import com.zalrebex.project.screens.VoiceItemTopPanel
import com.zalrebex.project.voice.managers.VoicePanelManager
import com.zalrebex.project.voice.managers.CallTopPanelControllerManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.register.LoginActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.services.PassCodeController

/** The home screen: toolbar, tab strip and the pager of tab screens. */
class MainActivity : AppCompatActivity(), SetVisibilityListener, ScreenTabSMSDelegate {

    lateinit var binding: HomeActivityBinding
        private set

    val toolbar: Toolbar
        get() = binding.toolbar
    val searchView: SimpleSearchView
        get() = binding.searchView
    val tabLayout: TabLayout
        get() = binding.tabLayout
    val topPanelContainer: FrameLayout
        get() = binding.topPanelContainer

    /** The in-call panel (mute, hang up, the call's time) shown over the tabs while a call is on. */
    lateinit var callItemTopPanel: CallItemTopPanel
        private set

    /** The voice player's panel (VoicePanelManager): a tap opens the voice's chat. */
    lateinit var voiceItemTopPanel: VoiceItemTopPanel
        private set

    /** The tab screens in pager order: the tab's id, its title and how to make the screen. */
    private val tabs: List<Triple<Int, Int, () -> Fragment>> = listOf(
        Triple(0, R.string.chats_tab_title) { ScreenTabSMS().apply { delegate = this@MainActivity } },
        Triple(1, R.string.recent_tab_title) { ScreenTabRecent() },
        Triple(2, R.string.more_tab_title) { ScreenTabMore() }
    )

    /** The missed calls' count changed ("com.zalrebex.dial.ScreenRecent.badge"). */
    private val missedCallsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showMissedCallsBadge()
    }

    /** The id of the tab shown (0: chats, 1: recents, 2: more). */
    val currentTabId: Int
        get() = tabs[binding.pager.currentItem].first

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        ZChatAvatarMenuController.configure(WeakReference(this))
        binding = HomeActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = tabs.size
            override fun getItem(position: Int) = tabs[position].third()
            override fun getPageTitle(position: Int): CharSequence = getString(tabs[position].second)
        }
        binding.tabLayout.setupWithViewPager(binding.pager)
        // The tab the user was on when signing out (kept by ScreenMyAccount), else the chats.
        binding.pager.currentItem = tabs.indexOfFirst { it.first == ZangiConfigurationService.getInt("currentTabId", 0) }.coerceAtLeast(0)
        callItemTopPanel = CallItemTopPanel(this)
        callItemTopPanel.visibility = android.view.View.GONE
        callItemTopPanel.setOnClickListener { Engine.getInstance().screenService.showCallScreen() }
        binding.topPanelContainer.addView(callItemTopPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60.getDp()))
        voiceItemTopPanel = VoiceItemTopPanel(this)
        voiceItemTopPanel.visibility = android.view.View.GONE
        voiceItemTopPanel.setOnClickListener { VoicePanelManager.setOnClickListeners(this) }
        binding.topPanelContainer.addView(voiceItemTopPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60.getDp()))
        // After a call event the panel follows the call, a moment later (an ended call's text stays a little).
        NotificationCenter.addObserver(this, NotificationType.RTMP_EVENT) {
            MainApplication.mainHandler.postDelayed({ if (!isDestroyed) showCallPanelIfNeeded() }, CALL_PANEL_HIDE_DELAY)
        }
        val badge = IntentFilter("com.zalrebex.dial.ScreenRecent.badge")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(missedCallsReceiver, badge, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(missedCallsReceiver, badge)
        showMissedCallsBadge()
        showAction(intent)
        if (isSignedIn()) {
            SignalingService.start()
            // The start hands the user to home: the phone's contacts (and notifications) are asked for; allowed, they are read in.
            ZangiPermissionUtils.hasPermission(this, 1003, savedInstanceState == null) { _, _ -> ContactsManager.loadOrInportContacts() }
        } else if (savedInstanceState == null) {
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST)
        }
    }

    /** The user has an access token and has passed the registration pages. */
    private fun isSignedIn(): Boolean =
        !AppUserManager.accessToken.isNullOrEmpty() && ZangiConfigurationService.getBoolean("isPassedAllRegistrationPages", false)

    /** The first run's login: signed in, the home screen connects; backed out of, the app closes. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != LOGIN_REQUEST) return
        if (resultCode == RESULT_OK) SignalingService.start() else finish()
    }

    /** A chats tab the fragment manager brings back (after a rotation or a restore) reports to this screen too. */
    @Deprecated("Deprecated in Java")
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ScreenTabSMS) fragment.delegate = this
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        showCallPanelIfNeeded()
        ZBannedManager.showOrHideBannedView()
        if (PassCodeController.checkNeedToAddHideContentView()) {
            PassCodeController.openUnLockScreen(false)
        }
    }

    /** Shows or hides the toolbar's menu (a tab hides it while rows are selected). */
    override fun setVisibilityMenu(visible: Boolean) {
        binding.toolbar.menu.setGroupVisible(0, visible)
    }

    /** The toolbar comes back as it was (after a selection's bar, which goes). */
    override fun setVisibilityToolbar() {
        binding.toolbar.visibility = android.view.View.VISIBLE
        setVisibilityMenu(true)
        chatsExtendedBar?.let { binding.containerExtendBar.removeView(it) }
        chatsExtendedBar = null
    }

    /** The chats tab's selection bar, shown over the toolbar while chats are selected. */
    private var chatsExtendedBar: ExtendedBar? = null

    override fun onItemLongClicked(extendedBar: ExtendedBar?) {
        chatsExtendedBar?.let { binding.containerExtendBar.removeView(it) }
        chatsExtendedBar = extendedBar
        extendedBar?.let { binding.containerExtendBar.addView(it) }
    }

    /** While a tab's search is open, the tab strip and the floating buttons give it the room. */
    fun hideView(hide: Boolean) {
        val visibility = if (hide) android.view.View.GONE else android.view.View.VISIBLE
        binding.tabLayout.visibility = visibility
        if (hide) {
            hideShowFABButton(false)
            hideShowGroupFABButton(false)
        }
    }

    /** The tab's floating button shows (once the tab gave it an action) or hides. */
    fun hideShowFABButton(show: Boolean) {
        binding.fabButton.visibility = if (show && binding.fabButton.hasOnClickListeners()) android.view.View.VISIBLE else android.view.View.GONE
    }

    fun hideShowGroupFABButton(show: Boolean) {
        binding.groupCallButton.visibility = if (show && binding.groupCallButton.hasOnClickListeners()) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showAction(intent)
    }

    /** A missed call's notification opens the recents tab. */
    private fun showAction(intent: Intent?) {
        if (intent?.getIntExtra("action", -1) == ActivityAction.ACTION_SHOW_MISSED_CALL.ordinal) {
            binding.pager.currentItem = tabs.indexOfFirst { it.first == 1 }
        }
    }

    /** The recents tab's badge: the missed calls not looked at yet. */
    private fun showMissedCallsBadge() {
        val tab = binding.tabLayout.getTabAt(tabs.indexOfFirst { it.first == 1 }) ?: return
        val count = BadgeManager.missedCallsCount
        if (count > 0) tab.orCreateBadge.number = count else tab.removeBadge()
    }

    /** The in-call panel shows while a call is on and its screen is not. */
    private fun showCallPanelIfNeeded() {
        if (AVSession.hasActiveSession() && CallingFragmentActivity.instance == null) {
            if (callItemTopPanel.visibility != android.view.View.VISIBLE || callItemTopPanel.isHiding) {
                callItemTopPanel.showWithAnimation()
                CallTopPanelControllerManager.showCallInfo()
                CallTopPanelControllerManager.startCallTimer()
            }
        } else if (callItemTopPanel.visibility == android.view.View.VISIBLE) {
            callItemTopPanel.hideWithAnimation()
        }
    }

    override fun onDestroy() {
        NotificationCenter.removeObserver(this)
        unregisterReceiver(missedCallsReceiver)
        if (instance?.get() === this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<MainActivity>? = null
        private const val LOGIN_REQUEST = 4100
        private const val CALL_PANEL_HIDE_DELAY = 1500L

        /** The live home screen, if there is one. */
        fun getInstance(): WeakReference<MainActivity>? = instance
    }
}
