package com.zalrebex.project.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.impl.ZangiMuteService;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.util.List;
import java.util.Locale;

/**
 * The base of the app's screens: its id and type, toasts and alerts, the keypad, broadcast
 * receivers registered on the host activity, and the screen service that opens other screens.
 */
public class BaseScreen extends Fragment {

    public enum SCREEN_TYPE {
        TAB_SMS_T,
        TAB_RECENT_T,
        MORE_T,
        BALANCE_FRAGMENT
    }

    protected final ScreenService screenService = Engine.getInstance().getScreenService();

    private static final String WHITE_LIST_ASKED = "com.zalrebex.dial.WHITE_LIST_ASKED";

    private String screenId;
    private SCREEN_TYPE screenType;
    private boolean destroyed;

    public static ScreenService getScreenService() {
        return Engine.getInstance().getScreenService();
    }

    public static com.zalrebex.project.services.impl.MediaRecordAndPlay getRecordService() {
        return Engine.getInstance().getRecordService();
    }

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public SCREEN_TYPE getScreenType() {
        return screenType;
    }

    public void setScreenType(SCREEN_TYPE screenType) {
        this.screenType = screenType;
    }

    public static void showCustomToast(Context context, int messageId) {
        showCustomToast(context, MainApplication.Companion.getMainContext().getString(messageId));
    }

    public static void showCustomToast(Context context, String message) {
        Toast.makeText(context != null ? context : MainApplication.Companion.getMainContext(), message,
                Toast.LENGTH_SHORT).show();
    }

    /** An alert with the message and an OK button. */
    public void showInfoMessage(int messageId) {
        AlertDialogUtils.showAlertWithMessage(getActivity(), messageId, true);
    }

    public void showAlertWithMessage(int messageId) {
        AlertDialogUtils.showAlertWithMessage(getActivity(), messageId, true);
    }

    public void showCustomAlertText(String message) {
        AlertDialogUtils.showAlertWithMessage(getActivity(), message, true);
    }

    /**
     * Registers receiver on the host activity, once: registering it again replaces the earlier
     * registration. The screen unregisters it from the activity itself.
     */
    public void registerBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        Activity activity = getActivity();
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // First registration.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    public void showKeyPad(View view) {
        showKeyPad(view, false);
    }

    /** Focuses view and shows the keypad for it; force shows it even when not asked implicitly. */
    public void showKeyPad(View view, boolean force) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(view, force ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
    }

    public void showForceKeypad(FragmentActivity activity, View view) {
        showKeyPad(view, true);
    }

    public void hideKeyPad() {
        Activity activity = getActivity();
        if (activity != null) {
            hideKeyPad(activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView());
        }
    }

    public void hideKeyPad(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Leaves this screen: the host activity goes back. */
    public void back() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /** Ends the call under way when the user signs out. */
    public void hangUpCallWhenSignOut() {
        AVSession session = AVSession.getCurrentAvSession();
        if (session != null) {
            session.hangUpCall();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /** The screen was destroyed; its background work drops its results. */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** Notes what the user deleted on this screen (what: the screen and what went). */
    public void isDeleteContact(String what) {
        Log.i("BaseScreen", "deleted: " + what);
    }

    /**
     * Calls need the app to run in the background: unless the system already lets it, the user is
     * asked once to take the app off battery optimisation. The callback runs when that is done with
     * (at once when there is nothing to ask).
     */
    public void showWhiteListPopUpIfNeeded(WhiteListRequestCallBack callBack) {
        Activity activity = getActivity();
        PowerManager power = (PowerManager) MainApplication.Companion.getMainContext().getSystemService(Context.POWER_SERVICE);
        if (activity == null || power.isIgnoringBatteryOptimizations(activity.getPackageName())
                || ZangiConfigurationService.INSTANCE.getBoolean(WHITE_LIST_ASKED, false)) {
            callBack.requestDone();
            return;
        }
        ZangiConfigurationService.INSTANCE.putBoolean(WHITE_LIST_ASKED, true, true);
        AlertDialogUtils.showAlertWithMessage(activity, R.string.calls_white_list_title, R.string.calls_white_list_text, R.string.ok,
                R.string.cancel, (dialog, which) -> {
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    callBack.requestDone();
                }, (dialog, which) -> callBack.requestDone(), true);
    }

    /** Opens the chat with number (made when it is new), over this screen's activity. */
    public void startConversation(String number) {
        ConversationManager.INSTANCE.openConversation(number, getActivity());
    }

    /** Opens the chat with the contact's first number that belongs to an app user. */
    public void startConversation(Contact contact) {
        List<ContactNumber> numbers = contact.getOnlyZangiNumbersList();
        if (!numbers.isEmpty()) {
            startConversation(numbers.get(0).getFullNumber());
        }
    }

    /** A tablet (the smallest screen side 600 dp or more) may turn; phones stay upright. */
    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Mutes the chats for the length picked (8 hours, or until turned back on), or unmutes them;
     * their rows in the chats list are told.
     */
    public void showMuteDialogList(List<Conversation> conversations) {
        Context context = getContext();
        if (context == null || conversations.isEmpty()) return;
        String[] lengths = {context.getString(R.string.mute_for_8_hours), context.getString(R.string.mute_until_turned_back_on),
                context.getString(R.string.unmute)};
        AlertDialogUtils.getAlertDialog(context).setTitle(R.string.mute_button).setItems(lengths, (dialog, which) -> {
            for (Conversation conversation : conversations) {
                String jid = conversation.getConversationJid();
                if (which == 2) {
                    ZangiMuteService.getInstance().setMute(jid, Mute.MuteType.NOT_MUTED);
                } else {
                    ZangiMuteService.getInstance().setMute(jid, Mute.MuteType.MUTED, which == 0 ? System.currentTimeMillis() + MUTE_8_HOURS : 0L);
                }
                NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED,
                        new Intent().putExtra("com.zalrebex.dial.c_jid", jid));
            }
        }).show();
    }

    private static final long MUTE_8_HOURS = 8 * 3600 * 1000L;

    /** Turns back on the app's own entries in other apps' share sheets. */
    public static void enableMyAppForShare(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").setPackage(activity.getPackageName());
        for (ResolveInfo info : manager.queryIntentActivities(share, PackageManager.MATCH_DISABLED_COMPONENTS)) {
            manager.setComponentEnabledSetting(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /** Whether there is a photo to show for the user: the phone-book contact's, or the profile photo kept for number. */
    public boolean haveUserDisplayImage(Contact contact, String number) {
        if (contact != null && contact.getAvatarUri() != null) {
            return true;
        }
        return number != null && ZangiProfileServiceImpl.getInstance().isFileExist(number, false);
    }

    /** The app's language code as the user chose it, else the device's. */
    public String getCurrentLanguage() {
        String code = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
        return code == null || code.equals("default") ? Locale.getDefault().getLanguage() : code;
    }
}
