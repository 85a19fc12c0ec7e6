/*
 * Builds a settings screen that shows and saves notification choices for messages, groups, calls,
 * quick chat, join notices and the light-screen option. onCreateView fills each switch from its
 * stored boolean before attaching its change listener, so loading the screen writes nothing back.
 * Tapping a row flips its switch and writes the key, and the switch's own change listener then
 * runs as well. The three sound-type rows open a two-item dialog whose chosen index is routed
 * through onRadioButtonClick to a per-category handler. resetFunctionality puts every control back
 * to fixed values after the reset dialog is confirmed.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.setUITextDirection
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProtectedAppHandler
import com.zalrebex.project.utils.showXiaomiPermissionDialog
import java.lang.ref.WeakReference
import res.IdRes
import res.LayoutRes
import res.StringRes
import res.StyleRes

class NotificationSettingsFragment : BaseScreen() {

    /**
     * Cached sound-type choice for each category: true means the phone default sound is shown, and
     * false means the titel_zangi label is shown. The check*RingType methods fill these on load,
     * and the changeChosen* methods and reset update them.
     */
    private var isActiveMessageRingType: Boolean = false
    private var isActiveGroupRingType: Boolean = false
    private var isActiveCallRingType: Boolean = true
    private lateinit var showPreviewsCheckBox: SwitchCompat

    private lateinit var showQuickChatCheckBox: SwitchCompat
    private lateinit var callInappSoundCheckBox: SwitchCompat
    private lateinit var callInappVibrateCheckBox: SwitchCompat

    private lateinit var groupInappSoundCheckBox: SwitchCompat
    private lateinit var groupInappVibrateCheckBox: SwitchCompat

    private lateinit var messageInappSoundCheckBox: SwitchCompat
    private lateinit var messageInappVibrateCheckBox: SwitchCompat


    private lateinit var choosenCallSoundText: TextView
    private lateinit var choosenGroupSoundText: TextView
    private lateinit var choosenMessageSoundText: TextView

    private lateinit var joinNotifyCheckBox: SwitchCompat
    /**
     * Read once when the fragment is built; when false, the join-notification row is hidden and
     * none of its listeners are attached.
     */
    private val isNotifyJoins = Constants.IS_NOTIFY_WHO_JOINS

    private lateinit var showP2PMessageSwitcher: SwitchCompat
    private lateinit var showGroupMessageSwitcher: SwitchCompat
    private lateinit var showP2PMessageLayout: RelativeLayout
    private lateinit var showGroupMessageLayout: RelativeLayout

    private var dontAskChecked: Boolean = false

    private lateinit var lightScreenSwitch: SwitchCompat

    val TAG: String = NotificationSettingsFragment::class.java.canonicalName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by super is not used; this fragment inflates its own layout without
        // attaching it to the container.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(
            LayoutRes.notification_settings_layout,
            container, false
        )

        val showPreviewLyt = view.findViewById<RelativeLayout>(IdRes.show_preview_layout)
        showPreviewLyt.setOnClickListener(showPreviewClickListener)

        // Each switch below follows the same order: read the stored value, then attach the
        // listener. Attaching first would make the initial isChecked assignment fire the listener
        // and rewrite the same value.
        showPreviewsCheckBox = (view.findViewById<View>(IdRes.check_box_show_preview_status) as SwitchCompat)
        showPreviewsCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.SHOW_PREVIEW", true)
        // Turning previews off also forces quick chat off and stores that. The quick-chat switch's
        // listener then runs with false, which does not touch previews, so the two listeners
        // cannot loop.
        showPreviewsCheckBox.setOnCheckedChangeListener { _, isChecked ->
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.SHOW_PREVIEW", isChecked.toString())
            if (!isChecked) {
                showQuickChatCheckBox.isChecked = isChecked
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, isChecked.toString())
            }

        }


        showP2PMessageLayout = view.findViewById(IdRes.show_message_layout)
        showP2PMessageLayout.setOnClickListener(showP2PMessageNotificationListener)
        showP2PMessageSwitcher = view.findViewById(IdRes.show_message_switcher)
        showP2PMessageSwitcher.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION", true)
        // Both this listener and the row click listener write the same key, so a row tap stores
        // the value twice with the same result.
        showP2PMessageSwitcher.setOnCheckedChangeListener { _, isChecked ->
            StorageService.setSettings("com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION", isChecked.toString())
        }

        showGroupMessageLayout = view.findViewById(IdRes.show_group_text_message_layout)
        showGroupMessageLayout.setOnClickListener(showGroupMessageNotificationListener)
        showGroupMessageSwitcher = view.findViewById(IdRes.show_group_text_message_switch)
        showGroupMessageSwitcher.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION", true)
        showGroupMessageSwitcher.setOnCheckedChangeListener { _, isChecked ->
            StorageService.setSettings("com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION", isChecked.toString())
        }

        val messageInAppSoundLyt = view.findViewById<RelativeLayout>(IdRes.message_inapp_sound_layout)
        messageInAppSoundLyt.setOnClickListener(messageInAppSoundClickListener)

        messageInappSoundCheckBox =
            (view.findViewById<View>(IdRes.check_box_message_inapp_sound_status) as SwitchCompat)
        messageInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.MESSAGE_SOUND", true)
        // Before saving the new value, the per-category "changed" flag is set in the NOTIFICATION
        // preferences.
        messageInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", isChecked.toString())
        }

        val MessageInAppVibrateLyt = view.findViewById<RelativeLayout>(IdRes.message_inapp_vibrate_layout)
        MessageInAppVibrateLyt.setOnClickListener(messageInAppVibrateClickListener)

        messageInappVibrateCheckBox =
            (view.findViewById<View>(IdRes.check_box_message_inapp_vibrate_status) as SwitchCompat)
        messageInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.MESSAGE_VIBRATE", true)
        messageInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_VIBRATE", isChecked.toString())
        }

        val messageSoundLyt = view.findViewById<RelativeLayout>(IdRes.message_sound_layout)
        messageSoundLyt.setOnClickListener(messageSoundClickListener)
        choosenMessageSoundText = view.findViewById(IdRes.choosen_message_sound_text)

        val groupInAppSoundLyt = view.findViewById<RelativeLayout>(IdRes.group_inapp_sound_layout)
        groupInAppSoundLyt.setOnClickListener(groupInAppSoundClickListener)

        groupInappSoundCheckBox =
            (view.findViewById<View>(IdRes.check_box_group_inapp_sound_status) as SwitchCompat)
        groupInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.GROUP_SOUND", true)
        // Group switches set the group flag instead of the SMS flag. They are otherwise the same
        // as the message pair above.
        groupInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_SOUND", isChecked.toString())
        }

        val groupInAppVibrateLyt = view.findViewById<RelativeLayout>(IdRes.group_inapp_vibrate_layout)
        groupInAppVibrateLyt.setOnClickListener(groupInAppVibrateClickListener)

        groupInappVibrateCheckBox =
            (view.findViewById<View>(IdRes.check_box_group_inapp_vibrate_status) as SwitchCompat)
        groupInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.GROUP_VIBRATE", true)
        groupInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_VIBRATE", isChecked.toString())
        }

        val groupSoundLyt = view.findViewById<RelativeLayout>(IdRes.group_sound_layout)
        groupSoundLyt.setOnClickListener(groupSoundClickListener)
        choosenGroupSoundText = view.findViewById(IdRes.choosen_groupsound_text)

        val callInAppSoundLyt = view.findViewById<RelativeLayout>(IdRes.call_inapp_sound_layout)
        callInAppSoundLyt.setOnClickListener(callInAppSoundClickListener)

        callInappSoundCheckBox =
            (view.findViewById<View>(IdRes.check_box_call_inapp_sound_status) as SwitchCompat)
        callInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.CALL_SOUND", true)
        // Call switches set the call flag in the NOTIFICATION preferences, then store CALL_SOUND
        // or CALL_VIBRATE.
        callInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_SOUND", isChecked.toString())
        }

        val callInAppVibrateLyt = view.findViewById<RelativeLayout>(IdRes.call_inapp_vibrate_layout)
        callInAppVibrateLyt.setOnClickListener(callInAppVibrateClickListener)

        callInappVibrateCheckBox =
            (view.findViewById<View>(IdRes.check_box_call_inapp_vibrate_status) as SwitchCompat)
        callInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.zalrebex.dial.CALL_VIBRATE", true)
        callInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_VIBRATE", isChecked.toString())
        }

        val callSoundLyt = view.findViewById<RelativeLayout>(IdRes.call_sound_layout)
        callSoundLyt.setOnClickListener(callSoundClickListener)
        choosenCallSoundText = view.findViewById(IdRes.choosen_callsound_text)

        val quickChatLyt = view.findViewById<RelativeLayout>(IdRes.show_quick_chat_dialog)
        quickChatLyt.setOnClickListener(quickChatClickListener)

        showQuickChatCheckBox =
            (view.findViewById<View>(IdRes.check_box_quick_dialog) as SwitchCompat)
        // The stored value wins. When none is stored, the default comes from
        // ZangiConfigurationService, and from false if that has no value either.
        showQuickChatCheckBox.isChecked = StorageService.getBooleanSetting(
            Constants.QUICK_CHAT_ENABLE,
            ZangiConfigurationService.getBoolean(Constants.QUICK_CHAT_ENABLE, false)
        )
        // Turning quick chat on forces previews on, and the preview listener then stores "true".
        // Turning quick chat off leaves previews as they are. In both cases the SMS changed flag
        // is set before QUICK_CHAT_ENABLE is saved.
        showQuickChatCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showPreviewsCheckBox.isChecked = isChecked
            }
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, isChecked.toString())
        }

        val juinNotificationLayout = view.findViewById<RelativeLayout>(IdRes.show_join_notification)
        joinNotifyCheckBox = (view.findViewById<View>(IdRes.check_box_join_notification) as SwitchCompat)
        (view.findViewById<View>(IdRes.juin_notification_textview) as TextView).setUITextDirection()
        // Inside this branch isNotifyJoins is true, so a missing JOIN_PUSH value defaults to
        // checked.
        if (isNotifyJoins) {
            juinNotificationLayout.visibility = View.VISIBLE
            joinNotifyCheckBox.isChecked = StorageService.getBooleanSetting(
                Constants.JOIN_PUSH,
                isNotifyJoins
            )
            juinNotificationLayout.setOnClickListener(joinNotificationClickListener)
            // Each real state change of this switch stores JOIN_PUSH and starts a JoinPushTask.
            joinNotifyCheckBox.setOnCheckedChangeListener { _, isChecked ->
                showJoinPush(isChecked)
            }
        } else {
            juinNotificationLayout.visibility = View.GONE
        }

        val mResetLayout = view.findViewById<RelativeLayout>(IdRes.reset_notification_layout)
        mResetLayout.setOnClickListener(resetClickListener)
        // These must run after the three choosen*SoundText views are assigned above, because they
        // write into them.
        checkCallRingType()
        checkMessageRingType()
        checkGroupRingType()


        ProtectedAppHandler.instance.showAutostartOption(activity);


        showXiaomiPermissionDialog(activity)

        //light screen
        val lightScreen = view.findViewById<RelativeLayout>(IdRes.light_screen)
        lightScreenSwitch = (view.findViewById<View>(IdRes.light_screen_switch) as SwitchCompat)

        // The row tap writes the inverted value first and then flips the switch. This fires the
        // switch listener below, which stores the same value again.
        lightScreen.setOnClickListener {
            val checked = lightScreenSwitch.isChecked
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", (!checked).toString())
            lightScreenSwitch.isChecked = !checked
        }
        // This reads through SoundVibrateHelperUtils with a default of false, unlike most switches
        // here, which read through StorageService with a default of true.
        lightScreenSwitch.isChecked =
            SoundVibrateHelperUtils.getSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", false)
        lightScreenSwitch.setOnCheckedChangeListener { _, isChecked ->
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", isChecked.toString())
        }

        return view
    }

    /**
     * Row click for previews: setting isChecked fires the switch listener set in onCreateView.
     * Unchecking therefore also clears quick chat through that listener, even though this branch
     * only writes SHOW_PREVIEW.
     */
    var showPreviewClickListener: View.OnClickListener = View.OnClickListener {
        if (showPreviewsCheckBox.isChecked) {
            showPreviewsCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.SHOW_PREVIEW", "false")
        } else {
            showPreviewsCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.SHOW_PREVIEW", "true")
        }
    }

    /**
     * Stores the value through StorageService, like the switch listener for this row. It does not
     * use SoundVibrateHelperUtils.
     */
    var showP2PMessageNotificationListener: View.OnClickListener = View.OnClickListener {
        if (showP2PMessageSwitcher.isChecked) {
            showP2PMessageSwitcher.isChecked = false
            StorageService.setSettings("com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION", "false")
        } else {
            showP2PMessageSwitcher.isChecked = true
            StorageService.setSettings("com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION", "true")
        }
    }

    var showGroupMessageNotificationListener: View.OnClickListener = View.OnClickListener {
        if (showGroupMessageSwitcher.isChecked) {
            showGroupMessageSwitcher.isChecked = false
            StorageService.setSettings("com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION", "false")
        } else {
            showGroupMessageSwitcher.isChecked = true
            StorageService.setSettings("com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION", "true")
        }
    }


    /**
     * Flipping the switch here triggers its change listener, which also sets the SMS changed flag.
     * The flag is set by that listener, not by this block.
     */
    var messageInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (messageInappSoundCheckBox.isChecked) {
            messageInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", "false")
        } else {
            messageInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", "true")
        }
    }

    var messageInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (messageInappVibrateCheckBox.isChecked) {
            messageInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_VIBRATE", "false")
        } else {
            messageInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_VIBRATE", "true")
        }
    }

    /**
     * Each sound-type row passes its dialog title and the storage key. The key also picks which
     * changeChosen* handler runs after a choice is made.
     */
    var messageSoundClickListener: View.OnClickListener = View.OnClickListener {
        val type = "com.zalrebex.dial.MESSAGE_SOUND_TYPE"
        chooseSelectedItem(StringRes.message_sound_text, type)
    }

    var groupInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (groupInappSoundCheckBox.isChecked) {
            groupInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_SOUND", "false")
        } else {
            groupInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_SOUND", "true")
        }
    }

    var groupInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (groupInappVibrateCheckBox.isChecked) {
            groupInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_VIBRATE", "false")
        } else {
            groupInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_VIBRATE", "true")
        }
    }

    var groupSoundClickListener: View.OnClickListener = View.OnClickListener {
        val type = "com.zalrebex.dial.GROUP_SOUND_TYPE"
        chooseSelectedItem(StringRes.group_sound_text, type)
    }

    var callInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (callInappSoundCheckBox.isChecked) {
            callInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_SOUND", "false")
        } else {
            callInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_SOUND", "true")
        }
    }

    var callInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (callInappVibrateCheckBox.isChecked) {
            callInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_VIBRATE", "false")
        } else {
            callInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_VIBRATE", "true")
        }
    }

    var callSoundClickListener: View.OnClickListener = View.OnClickListener {
        val type = "com.zalrebex.dial.CALL_SOUND_TYPE"
        chooseSelectedItem(StringRes.call_sound_text, type)
    }

    /**
     * Only on this row tap is MessagingService.sendShowOnlineStatus called after the change.
     * Toggling the switch itself goes through the listener in onCreateView, which does not make
     * that call.
     */
    var quickChatClickListener: View.OnClickListener = View.OnClickListener {
        if (showQuickChatCheckBox.isChecked) {
            showQuickChatCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, "false")
        } else {
            showQuickChatCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, "true")
        }
        MessagingService.sendShowOnlineStatus()
    }

    /**
     * Flipping the switch fires its listener, so showJoinPush runs from both the listener and this
     * block. JOIN_PUSH is stored twice and two JoinPushTasks are started for one tap.
     */
    var joinNotificationClickListener: View.OnClickListener = View.OnClickListener {
        if (joinNotifyCheckBox.isChecked) {
            joinNotifyCheckBox.isChecked = false
            showJoinPush(false)
        } else {
            joinNotifyCheckBox.isChecked = true
            showJoinPush(true)
        }
    }

    /**
     * The dialog handlers are read when the row is tapped, not when this property is created. By
     * then positiveClickListener and negativeClickListener, declared below, are already
     * initialized.
     */
    var resetClickListener: View.OnClickListener = View.OnClickListener {
        AlertDialogUtils.showAlertWithMessage(
            context,
            StringRes.titel_zangi,
            StringRes.confirm_reset_settings_text,
            StringRes.reset_button_text,
            StringRes.cancel,
            positiveClickListener,
            negativeClickListener,
            true
        )
    }

    /**
     * Confirming the dialog resets all controls. Cancelling runs the empty handler below and
     * changes nothing.
     */
    var positiveClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
        resetFunctionality()
    }

    var negativeClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> }

    /**
     * Index 0 is the first dialog item (titel_zangi) and stores "false". Any other index is
     * treated as the phone default and stores "true". For example, picking item 1 writes
     * CALL_SOUND_TYPE = "true" and shows phone_default_text.
     */
    private fun changeChosenCallSoundText(index: Int, type: String) {
        if (index == 0) {
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveCallRingType = false
            choosenCallSoundText.text = getString(StringRes.titel_zangi)
        } else {
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveCallRingType = true
            choosenCallSoundText.text = getString(StringRes.phone_default_text)
        }
    }

    private fun changeChosenGroupSoundText(index: Int, type: String) {
        if (index == 0) {
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveGroupRingType = false
            choosenGroupSoundText.text = getString(StringRes.titel_zangi)
        } else {
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveGroupRingType = true
            choosenGroupSoundText.text = getString(StringRes.phone_default_text)
        }
    }

    private fun changeChosenMessageSoundText(index: Int, type: String) {
        if (index == 0) {
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveMessageRingType = false
            choosenMessageSoundText.text = getString(StringRes.titel_zangi)
        } else {
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveMessageRingType = true
            choosenMessageSoundText.text = getString(StringRes.phone_default_text)
        }
    }

    /**
     * Reads the call sound type with a default of true, so a fresh install shows
     * phone_default_text. This one reads through SoundVibrateHelperUtils, while the group and
     * message versions read through StorageService.
     */
    private fun checkCallRingType() {
        isActiveCallRingType = SoundVibrateHelperUtils.getSettings(
            "com.zalrebex.dial.CALL_SOUND_TYPE",
            true
        )
        if (isActiveCallRingType) {
            choosenCallSoundText.text = getString(StringRes.phone_default_text)
        } else {
            choosenCallSoundText.text = getString(StringRes.titel_zangi)
        }
    }

    private fun checkGroupRingType() {
        isActiveGroupRingType = StorageService.getBooleanSetting(
            "com.zalrebex.dial.GROUP_SOUND_TYPE",
            true
        )
        if (isActiveGroupRingType) {
            choosenGroupSoundText.text = getString(StringRes.phone_default_text)
        } else {
            choosenGroupSoundText.text = getString(StringRes.titel_zangi)
        }
    }

    private fun checkMessageRingType() {
        isActiveMessageRingType = StorageService.getBooleanSetting(
            "com.zalrebex.dial.MESSAGE_SOUND_TYPE",
            true
        )
        if (isActiveMessageRingType) {
            choosenMessageSoundText.text = getString(StringRes.phone_default_text)
        } else {
            choosenMessageSoundText.text = getString(StringRes.titel_zangi)
        }
    }


    /**
     * Delegates to showSoundAlert. The title is used only for display, and type decides both which
     * stored choice is preselected and where the result goes.
     */
    private fun chooseSelectedItem(titleRes: Int, type: String) {
        showSoundAlert(titleRes, type)
    }

    /**
     * Routes a dialog choice by the storage key it was opened with. Any other key falls through
     * every branch and is ignored.
     */
    private fun onRadioButtonClick(index: Int, type: String) {
        when (type) {
            "com.zalrebex.dial.MESSAGE_SOUND_TYPE" -> {
                changeChosenMessageSoundText(index, type)
            }

            "com.zalrebex.dial.GROUP_SOUND_TYPE" -> {
                changeChosenGroupSoundText(index, type)
            }

            "com.zalrebex.dial.CALL_SOUND_TYPE" -> {
                changeChosenCallSoundText(index, type)
            }
        }
    }


    /**
     * Setting isChecked fires each switch's own listener whenever the state actually changes, so
     * some keys are written twice and the category changed flags are set as a side effect. Each
     * value is also written explicitly, so the end state does not depend on which switches
     * changed.
     */
    private fun resetFunctionality() {
        showPreviewsCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.SHOW_PREVIEW", "true")

        showP2PMessageSwitcher.isChecked = true
        StorageService.setSettings("com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION", "true")

        showGroupMessageSwitcher.isChecked = true
        StorageService.setSettings("com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION", "true")

        messageInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", "true")

        messageInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_VIBRATE", "true")

        // Message and group sound types reset to "false" (the titel_zangi item), while the call
        // type further down resets to "true" (phone default). The change flags are not set here
        // directly, though switch listeners may set them.
        val type = "com.zalrebex.dial.MESSAGE_SOUND_TYPE"
        SoundVibrateHelperUtils.setSettings(type, "false")
        isActiveMessageRingType = false
        choosenMessageSoundText.setText(StringRes.titel_zangi)

        groupInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_SOUND", "true")

        groupInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.GROUP_VIBRATE", "true")

        val groupType = "com.zalrebex.dial.GROUP_SOUND_TYPE"
        SoundVibrateHelperUtils.setSettings(groupType, "false")
        isActiveGroupRingType = false
        choosenGroupSoundText.setText(StringRes.titel_zangi)

        callInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_SOUND", "true")

        callInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.CALL_VIBRATE", "true")

        val callType = "com.zalrebex.dial.CALL_SOUND_TYPE"
        SoundVibrateHelperUtils.setSettings(callType, "true")
        isActiveCallRingType = true
        choosenCallSoundText.setText(StringRes.phone_default_text)

        // If quick chat was on, its listener runs with false, sets the SMS changed flag and leaves
        // previews alone. Previews were already set to true above.
        showQuickChatCheckBox.isChecked = false
        SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, "false")
        MessagingService.sendShowOnlineStatus()

        lightScreenSwitch.isChecked = false
        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", "false")

        // This runs even when the join row is hidden and has no listener. In that case
        // showJoinPush still stores JOIN_PUSH = true and starts one task. When the row has a
        // listener and the switch was off, the listener runs showJoinPush as well.
        joinNotifyCheckBox.isChecked = true
        showJoinPush(true)
    }

    /**
     * Sets a permanent true flag in the "NOTIFICATION" preferences. Nothing in this screen ever
     * clears it, including reset.
     */
    private fun saveCallInAppSoundAndVibrateChange() {
        // Falls back to the application context when the fragment is detached. The !! throws if
        // both are null.
        val pref = (context ?: MainApplication.mainContext)!!
            .getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean(
            "CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
            true
        )
        // apply() queues the write in the background and returns at once, so the flag may not be
        // on disk yet when the setting below it is saved.
        editor.apply()
    }

    private fun saveGroupSoundAndVibrateChange() {
        val pref = (context ?: MainApplication.mainContext)!!
            .getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean(
            "GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
            true
        )
        editor.apply()
    }

    private fun saveSmsSoundAndVibrateChange() {
        val pref = (context ?: MainApplication.mainContext)!!
            .getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean(
            "SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
            true
        )
        editor.apply()
    }

    /**
     * Stores the choice first, then runs a JoinPushTask with the same flag and this fragment on
     * the shared request executor.
     */
    private fun showJoinPush(isNotify: Boolean) {
        SoundVibrateHelperUtils.setSettings(Constants.JOIN_PUSH, isNotify.toString())
        JoinPushTask(isNotify, this).executeOnExecutor(MainApplication.requestServiceExecutor)
    }

    /**
     * Builds the two-choice sound dialog. The position of each item must match the index rule in
     * the changeChosen* handlers: index 0 is titel_zangi and index 1 is the phone default.
     */
    private fun showSoundAlert(titleRes: Int, type: String) {
        val items: Array<String?> = arrayOf<String?>(
            getString(StringRes.titel_zangi),
            getString(StringRes.phone_default_text)
        )
        // A stored true preselects index 1 (phone default), and false preselects index 0. A
        // missing key defaults to true, which matches the check*RingType methods.
        val selection = if (SoundVibrateHelperUtils.getSettings(
                type,
                true
            )
        ) 1 else 0

        // The delegate captures type, so the chosen index reaches onRadioButtonClick paired with
        // the key this dialog was opened for.
        val weakDelegate = WeakReference<ZAlertDelegate?>(object : ZAlertDelegate {
            override fun onRadioButtonClick(index: Int) {
                onRadioButtonClick(index, type)
            }
        })
        val builder: AlertDialog.Builder? =
            AlertDialog.Builder(
                requireContext(), StyleRes.CustomAlertDialog
            )
        builder!!.setCancelable(true)
        // ZAlertScreen takes the items, the preselected index and the delegate, and is used as the
        // dialog's content view.
        val zangiAlert = ZAlertScreen(context, items, selection, weakDelegate)
        val title = resources.getString(titleRes)
        zangiAlert.setTitle(title)
        builder.setView(zangiAlert)
        val alert = builder.create()
        // The built dialog is handed back to the content view, wrapped in a WeakReference, before
        // it is shown.
        zangiAlert.setAlert(WeakReference<Dialog?>(alert))
        alert!!.show()
    }

}
