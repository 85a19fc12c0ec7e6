/*
 * Checks the More tab of the home screen without a test server: the rows it lists, the screens
 * they start and the settings those screens save. Rows are found by walking the decor view for
 * ScreenTabItem views and matching their titles. tapRow clicks one, and open builds whatever
 * activity the recorded intent names, since Robolectric only records started activities.
 * Main-looper time is advanced by hand with idle, both to run pending work and to pass the moments
 * after display when rows ignore taps. Saved values are read back from StorageService and the
 * configuration service.
 */
package com.zalrebex.project.screens.settings.more

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.dial.item.PagingItem
import com.zalrebex.project.items.conversationAdapterItems.TextItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.AppPrivateNumberFragment
import com.zalrebex.project.screens.settings.more.settings.ScreenTabItem
import com.zalrebex.project.screens.settings.more.settings.ScreenTabVersionItem
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The More tab as the app shows it: its rows, and what each row opens. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    /**
     * Advances the main looper's clock by seconds and runs everything that came due; with 0 it
     * runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Depth-first list of root and every view under it, root first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun rowTitles(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<ScreenTabItem>().map { it.itemText!!.text.toString() }

    /** Taps the row titled title on the More tab and starts the screen it asks for. */
    private fun tapRow(home: MainActivity, title: String): Activity {
        // Two seconds pass first so the row accepts the tap.
        idle(2)
        views(home.window.decorView).filterIsInstance<ScreenTabItem>().first { it.itemText!!.text == title }.performClick()
        idle()
        // The tap only records an intent, and open turns it into a running activity.
        return open(shadowOf(home).nextStartedActivity)
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Pager index 2 is More, the third tab listed in the first test.
     */
    private fun home() = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2; idle() }

    @Test
    fun theMoreTabIsTheHomeScreensTabAndListsItsRows() {
        val home = home()
        // Tabs are read in layout order, so More at index 2 matches the pager index home() sets.
        assertEquals(listOf("Chats", "Recents", "More"), (0 until home.tabLayout.tabCount).map { home.tabLayout.getTabAt(it)!!.text.toString() })
        assertEquals(
            listOf("Points", "FAQ", "Low data usage", "Balance", "Invite friends", "More services", "Chat settings", "Privacy",
                "Notifications", "Language", "Text size", "Data and storage", "Appearance", "Privacy policy",
                "How to use the app", "About the app"),
            rowTitles(home)
        )
        // The version footer is its own item type and holds a single text view.
        val version = views(home.window.decorView).filterIsInstance<ScreenTabVersionItem>().single()
        assertTrue(views(version).filterIsInstance<TextView>().single().text.startsWith("Version "))
    }

    @Test
    fun theOtherRowsOpenTheirScreens() {
        val home = home()
        // Maps each row title to the simple class name of the activity it starts. The title is the
        // assertion message, so a failure names the row.
        val expected = mapOf(
            "FAQ" to "WebViewCAmera", "Balance" to "BuyCreditActivity", "More services" to "WebViewCAmera",
            "Data and storage" to "DataStorageActivity", "Appearance" to "AppearanceActivity"
        )
        expected.forEach { (title, screen) ->
            assertEquals(title, screen, tapRow(home, title).javaClass.simpleName)
        }
        idle(2)
        // Privacy policy hands its address to another app through the intent's data, so only the
        // data string is checked.
        views(home.window.decorView).filterIsInstance<ScreenTabItem>().first { it.itemText!!.text == "Privacy policy" }.performClick()
        assertEquals("https://www.example.com/privacy", shadowOf(home).nextStartedActivity.dataString)
        idle(2)
        // Without a server there is no invitation link: the text gives the user's number.
        views(home.window.decorView).filterIsInstance<ScreenTabItem>().first { it.itemText!!.text == "Invite friends" }.performClick()
        // The share sheet comes once the server has been asked (above the sign-in page the home screen started).
        waitFor("the share sheet") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The share text sits in the chooser's inner intent.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Let's talk for free on this app! Add me"))
    }

    @Test
    fun thePointsRowOpensPointsWithItsRedeemedAndEarnedTabs() {
        val points = tapRow(home(), "Points")
        val tabs = points.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Redeemed", "Earned"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun thePointsCallListCountsItsPagesByTheRowsShown() {
        // Rows 0 to 9 of 95 shown: pages of 10 rows, the last one part full, the first of 10.
        val paging = PagingItem(RuntimeEnvironment.getApplication())
        paging.changeCount(0, 9, 95)
        assertEquals("1 / 10", (paging.getChildAt(0) as TextView).text.toString())
        // Scrolled to the end, rows 85 to 94: the last page.
        paging.changeCount(85, 94, 95)
        assertEquals("10 / 10", (paging.getChildAt(0) as TextView).text.toString())
        // 25 rows in pages of 10: three pages.
        val short = PagingItem(RuntimeEnvironment.getApplication())
        short.changeCount(0, 9, 25)
        assertEquals("1 / 3", (short.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun lowDataUsageSwitchesAreKeptPerNetwork() {
        val screen = tapRow(home(), "Low data usage")
        // Tapping the container toggles its switch, and the Wi-Fi value is stored apart from the
        // cellular one.
        screen.findViewById<View>(R.id.switch_wi_fi_container).performClick()
        assertTrue(screen.findViewById<SwitchCompat>(R.id.switch_wi_fi).isChecked)
        assertTrue(StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false))
        assertFalse(StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false))
        screen.findViewById<View>(R.id.switch_wi_fi_container).performClick()
        // Read with a default of true, a false result means the second tap stored false.
        assertFalse(StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, true))
    }

    @Test
    fun theOldSingleLowDataSettingMovesToBothNetworksOnce() {
        val home = home()
        // The old combined key is written after home() and before the screen opens, so the screen
        // finds it when it starts.
        StorageService.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, "true")
        val screen = tapRow(home, "Low data usage")
        assertTrue(screen.findViewById<SwitchCompat>(R.id.switch_wi_fi).isChecked)
        assertTrue(screen.findViewById<SwitchCompat>(R.id.switch_cellular).isChecked)
        // The old key no longer reads true, so the move is not repeated on the next visit.
        assertFalse(StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, true))
    }

    @Test
    fun theAboutRowShowsTheAppsVersion() {
        val about = tapRow(home(), "About the app")
        val app = MainApplication.sharedInstance
        val texts = views(about.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // The texts are the assertion message, so a failure shows what the screen did show.
        assertTrue(texts.toString(), "Version ${app.getVersionName()} (${app.getVersionCode()})" in texts)
    }

    @Test
    fun theHowToUseRowListsTheWaysToReachFriends() {
        val page = tapRow(home(), "How to use the app")
        val list = page.findViewById<RecyclerView>(R.id.how_to_use_recycler_id)
        // The adapter holds 14 items, and only the first view's title is checked.
        assertEquals(14, list.adapter!!.itemCount)
        assertEquals("How to connect with your friends", (list.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun appPrivateNumberShowsTheNumberAndCopiesIt() {
        val home = home()
        // The number is saved before the fragment is requested, so the screen finds it when it is
        // created.
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37499111222", true)
        BaseScreen.getScreenService().showFragment(AppPrivateNumberFragment::class.java)
        val screen = open(shadowOf(home).nextStartedActivity)
        assertEquals("37499111222", screen.findViewById<TextView>(R.id.app_private_number_text).text.toString())
        screen.findViewById<View>(R.id.app_private_number_copy).performClick()
        // Robolectric keeps a working clipboard, so the copied text can be read back.
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("37499111222", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textSizeIsChosenInADialogAndKeptAndSizesTheChatsTexts() {
        val home = home()
        for (incoming in listOf(true, false)) ZangiMessage().apply {
            // One incoming and one outgoing message in the same chat, the incoming one earlier by
            // time. from is set only on the incoming message.
            msgId = "t$incoming"; chat = "37499000001"; from = chat.takeIf { incoming }; to = chat; msg = "hello"; time = if (incoming) 1 else 2; isIncoming = incoming; isSeen = true
            StorageService.updateMessage(this)
        }
        /** The heights of the chat's incoming and outgoing texts. */
        fun chatTextHeights(): List<Int> {
            // The first BaseScreen fragment of the home activity starts the conversation, and the
            // started activity is built so its text items can be measured.
            home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation("37499000001")
            return views(open(shadowOf(home).nextStartedActivity).window.decorView).filterIsInstance<TextItem>().map { it.height }
        }
        // Heights at the default scale, for comparison after the change.
        val normal = chatTextHeights()
        idle(2)
        views(home.window.decorView).filterIsInstance<ScreenTabItem>().first { it.itemText!!.text == "Text size" }.performClick()
        idle()
        val dialog = AlertDialogUtils.getCurrentDialog()
        assertNotNull(dialog)
        views(dialog!!.window!!.decorView).filterIsInstance<RadioButton>().first { it.text == "Large" }.performClick()
        // Large is stored as scale 1.15, and the dialog closes once a size is chosen.
        assertEquals(1.15f, ZangiConfigurationService.getFloat(Constants.FONT_SCALE_SIZE, 1f))
        assertFalse(dialog.isShowing)
        val large = chatTextHeights()
        assertEquals(2, large.size)
        // Native graphics mode gives real font metrics, so each message, compared in the same
        // order, must be taller at the larger scale.
        assertTrue("$normal, $large", large.indices.all { large[it] > normal[it] })
    }

    @Test
    fun theLanguageRowKeepsTheChosenLanguage() {
        val screen = tapRow(home(), "Language")
        val list = screen.findViewById<RecyclerView>(R.id.recicler_view_language)
        // español is stored as the language code es.
        views(list).filterIsInstance<TextView>().first { it.text == "español" }.performClick()
        assertEquals("es", ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default"))
    }

    @Test
    fun notificationAndPrivacyRowsKeepTheirSwitches() {
        val home = home()
        val notifications = tapRow(home, "Notifications")
        notifications.findViewById<View>(R.id.show_preview_layout).performClick()
        // Read with a default of true, false means the tap stored it.
        assertFalse(StorageService.getBooleanSetting("com.zalrebex.dial.SHOW_PREVIEW", true))
        val privacy = tapRow(home, "Privacy")
        privacy.findViewById<View>(R.id.typing_layout).performClick()
        assertFalse(StorageService.getBooleanSetting("SHOW_TYPING", true))
        // The hide-conversation row is not shown on the privacy screen.
        assertEquals(View.GONE, privacy.findViewById<View>(R.id.hide_conversation).visibility)
    }

    @Test
    fun chatSettingsKeepTheInChatSounds() {
        val chat = tapRow(home(), "Chat settings")
        chat.findViewById<View>(R.id.chat_sounds_switch).performClick()
        assertFalse(StorageService.getBooleanSetting("com.zalrebex.dial.CHAT_SOUND", true))
    }

    @Test
    fun theAccountHeaderOpensMyAccountWithTheNumber() {
        val home = home()
        // The username is stored after home(), and two seconds pass before the header is tapped.
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37499111222", true)
        idle(2)
        home.findViewById<View>(R.id.my_accaunt).performClick()
        idle()
        val account = open(shadowOf(home).nextStartedActivity)
        // My account shows the stored number with a plus sign, and its password row reads Set
        // password.
        assertEquals("+37499111222", account.findViewById<TextView>(R.id.account).text.toString())
        assertEquals("Set password", account.findViewById<TextView>(R.id.pass_code_title).text.toString())
    }

    @Test
    fun premiumStaysUnpaidEvenAfterAGiftEvent() {
        val home = home()
        // The gift notification is posted with no payload and handled on the main looper before
        // Premium opens.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GIFT_PREMIUM_TO_ME_SUCCESS, null)
        idle()
        // startActivity only records the intent, and open builds it.
        home.startActivity(Intent(home, com.zalrebex.project.screens.settings.premium.PremiumActivity::class.java))
        val premium = open(shadowOf(home).nextStartedActivity)
        assertEquals("Not subscribed", premium.findViewById<TextView>(R.id.premium_status).text.toString())
    }
}
