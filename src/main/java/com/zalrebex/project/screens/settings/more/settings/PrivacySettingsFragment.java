/*
 * Builds the privacy settings screen: switches for online status, typing and seen indicators, plus
 * rows that open the lock password, blocked list, privacy policy and delete-account flows. Each
 * switch starts from a value in StorageService and writes back when it changes. The user can flip
 * the switch itself or tap the surrounding row, which toggles it. Online-status changes are also
 * sent through MessagingService, and seen changes call its reset method. Navigation goes through
 * getScreenService().showFragment. The web page and blocked-list paths check connectivity first
 * and show a toast when offline.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.DeleteAccountCallBack;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.settings.conversationConfiguration.ConversationConfigurationFragment;
import com.zalrebex.project.screens.settings.passCode.LockPasswordFragment;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

public class PrivacySettingsFragment extends BaseScreen {
    private SwitchCompat showOnLineStatus;
    private SwitchCompat showSeen;
    private SwitchCompat showTyping;

    private static final String TAG = PrivacySettingsFragment.class.getCanonicalName();

    /**
     * Registers the screen with BaseScreen under its class name, with the MORE_T screen type.
     */
    public PrivacySettingsFragment() {
        setScreenId(TAG);
        setScreenType(BaseScreen.SCREEN_TYPE.MORE_T);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent only when the network service reports online.
     * Otherwise it shows a not-connected toast, but only if the fragment still has an activity.
     * Any exception, such as no app being able to handle the link, is logged and not thrown.
     */
    private void openWebPage(String url) {
        try {
            if (ZangiNetworkService.INSTANCE.isOnline()) {
                Uri webpage = Uri.parse(url);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(myIntent);
            } else {
                if (getActivity() != null) {
                    showCustomToast(getActivity(), StringRes.not_connected);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "openWebPage error = " + e.getMessage());
        }
    }

    /**
     * Hidden conversations need premium. Premium users get ConversationConfigurationFragment, and
     * everyone else gets the premium dialog with an explanatory message.
     */
    private void onHideConversationClick(View view) {
        if (PremiumManager.INSTANCE.isPremium()) {
            getScreenService().showFragment(ConversationConfigurationFragment.class);
        } else {
            PremiumManager.INSTANCE.showDialogForPremium(getActivity(), StringRes.hide_conversation_not_premium_alert_text, null);
        }
    }

    /**
     * Confirmation for deleting the account. setCancelable(false) means back and outside taps do
     * not close it, so only the two buttons do.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder alertDialog2 = AlertDialogUtils.getAlertDialog(getContext());
        alertDialog2.setTitle(StringRes.are_you_sure);
        alertDialog2.setMessage(StringRes.delete_account_alert_msg)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(StringRes.delete).toUpperCase(), (dialog, which) -> {
                    // Clears the registration number before deleting user data. When the deletion
                    // reports completion through the callback, any ongoing call is hung up.
                    LoginManager.INSTANCE.clearCurrentRegistrationNumber();
                    ProjectUtils.deleteUserData(getActivity(),true, new DeleteAccountCallBack() {
                   @Override
                        public void onDeleteAccount() {
                            hangUpCallWhenSignOut();
                        }
                    });
                })
                .setNegativeButton(getActivity().getString(StringRes.cancel).toUpperCase(), (dialog, which) -> dialog.cancel());
        AlertDialog alert = alertDialog2.create();
        alert.show();
        // The window is sized after show(), once the dialog's window is shown. The width comes
        // from AlertDialogUtils and the height wraps the content.
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no space in the layout.
     */
    private void showOrHideView(View view, boolean isShow) {
        if (isShow) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutRes.privicy_settings_fragment, container, false);
        RelativeLayout onLineStatusLayout = rootView.findViewById(IdRes.on_line_status);
        RelativeLayout typingLayout = rootView.findViewById(IdRes.typing_layout);
        RelativeLayout seenLayout = rootView.findViewById(IdRes.seen_layout);

        FrameLayout privecy_setting_online_status_id = rootView.findViewById(IdRes.privacy_setting_online_status_id);
        FrameLayout privecy_setting_online_status_profile_photo_id = rootView.findViewById(IdRes.privacy_setting_online_status_profile_photo_id);
        FrameLayout privecy_setting_online_status_groups_id = rootView.findViewById(IdRes.privacy_setting_online_status_groups_id);
        FrameLayout privecy_setting_online_status_calls_id = rootView.findViewById(IdRes.privacy_setting_online_status_calls_id);

        // All four status rows open PrivacyStatusFragment. They are hidden just below, so their
        // listeners only matter if the rows are made visible again.
        privecy_setting_online_status_id.setOnClickListener(view -> {
            getScreenService().showFragment(PrivacyStatusFragment.class);
        });

        showOrHideView(privecy_setting_online_status_id, false);
        showOrHideView(privecy_setting_online_status_profile_photo_id, false);
        showOrHideView(privecy_setting_online_status_groups_id, false);
        showOrHideView(privecy_setting_online_status_calls_id, false);

        privecy_setting_online_status_profile_photo_id.setOnClickListener(view -> {
            getScreenService().showFragment(PrivacyStatusFragment.class);
        });

        privecy_setting_online_status_groups_id.setOnClickListener(view -> {
            getScreenService().showFragment(PrivacyStatusFragment.class);
        });

        privecy_setting_online_status_calls_id.setOnClickListener(view -> {
            getScreenService().showFragment(PrivacyStatusFragment.class);
        });


        View passwordLockBox = rootView.findViewById(IdRes.password_lock);
        passwordLockBox.setOnClickListener(view -> {
            getScreenService().showFragment(LockPasswordFragment.class);
        });

        View hide_conversation_item = rootView.findViewById(IdRes.hide_conversation);
        // The hide-conversation row stays hidden and gets no click listener here.
        hide_conversation_item.setVisibility(View.GONE);

        showTyping = (SwitchCompat) rootView.findViewById(IdRes.check_box_typing);
        showSeen = (SwitchCompat) rootView.findViewById(IdRes.check_box_seen);
        // The stored value wins. With nothing stored, typing falls back to the configuration
        // service value, and to true if that is also missing. Seen skips the configuration step
        // and defaults straight to true.
        showTyping.setChecked(StorageService.INSTANCE.getBooleanSetting("SHOW_TYPING", ZangiConfigurationService.INSTANCE.getBoolean("SHOW_TYPING",true)));
        showSeen.setChecked(StorageService.INSTANCE.getBooleanSetting("SHOW_SEEN", true));

        // A row tap flips the switch and saves the new value. The setChecked call also fires
        // whichever checked-change listener is attached at that moment.
        typingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTyping.isChecked()) {
                    showTyping.setChecked(false);
                    StorageService.INSTANCE.setSettings("SHOW_TYPING", String.valueOf(false));

                } else {
                    showTyping.setChecked(true);
                    StorageService.INSTANCE.setSettings("SHOW_TYPING", String.valueOf(true));
                }
            }
        });

        seenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showSeen.isChecked()) {
                    showSeen.setChecked(false);
                    StorageService.INSTANCE.setSettings("SHOW_SEEN", String.valueOf(false));
                } else {
                    showSeen.setChecked(true);
                    StorageService.INSTANCE.setSettings("SHOW_SEEN", String.valueOf(true));
                }
            }
        });

        // This listener is replaced further down in this method, so the later one handles typing
        // changes.
        showTyping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StorageService.INSTANCE.setSettings("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        showSeen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StorageService.INSTANCE.setSettings("SHOW_SEEN", String.valueOf(isChecked));
            }
        });
        RelativeLayout privecyPolicy = (RelativeLayout) rootView.findViewById(IdRes.privecy_policy);
        privecyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text comes from the application-wide context's string resources.
                openWebPage(MainApplication.Companion.getMainContext().getString(StringRes.privacy_policy_link));
            }
        });

        RelativeLayout blockedListLayout = (RelativeLayout) rootView.findViewById(IdRes.block_list);
        RelativeLayout deleteAccount = (RelativeLayout) rootView.findViewById(IdRes.delete_account_list);
        showOnLineStatus = (SwitchCompat) rootView.findViewById(IdRes.check_box_on_line_status);
        // Same fallback chain as typing: stored value, then configuration value, then true.
        showOnLineStatus.setChecked(StorageService.INSTANCE.getBooleanSetting("SHOW_ONLINE_STATUS", ZangiConfigurationService.INSTANCE.getBoolean("SHOW_ONLINE_STATUS", true)));
        // A row tap toggles the switch, saves the value and calls sendShowOnlineStatus. Its
        // setChecked call also fires the checked-change listener set below.
        onLineStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showOnLineStatus.isChecked()) {
                    showOnLineStatus.setChecked(false);
                    StorageService.INSTANCE.setSettings("SHOW_ONLINE_STATUS", String.valueOf(false));
                } else {
                    showOnLineStatus.setChecked(true);
                    StorageService.INSTANCE.setSettings("SHOW_ONLINE_STATUS", String.valueOf(true));
                }
                MessagingService.INSTANCE.sendShowOnlineStatus();
            }
        });
        // Runs on every change from the switch or its row: saves SHOW_ONLINE_STATUS and then sends
        // the status through MessagingService.
        showOnLineStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StorageService.INSTANCE.setSettings("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
            Log.i(TAG, "sta -> onCheckedChanged");
            MessagingService.INSTANCE.sendShowOnlineStatus();
        });

        // Replaces the typing listener set earlier. From here on, each change from the switch or
        // its row only saves SHOW_TYPING.
        showTyping.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StorageService.INSTANCE.setSettings("SHOW_TYPING", String.valueOf(isChecked));
        });

        // Replaces the earlier seen listener. Besides saving SHOW_SEEN, each change calls
        // MessagingService's reset method.
        showSeen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StorageService.INSTANCE.setSettings("SHOW_SEEN", String.valueOf(isChecked));
            MessagingService.INSTANCE.ressetSeenOnBool();
        });

        // The blocked list needs a connection. When offline, a toast is shown and the screen stays
        // where it is.
        blockedListLayout.setOnClickListener(view -> {
            if (!SystemServiceManager.INSTANCE.isNetworkConnected()) {
                showCustomToast(getActivity(), StringRes.not_connected);
                return;
            }
            getScreenService().showFragment(BlockListFragment.class);
        });

        // Opening the dialog changes nothing by itself; deletion only starts from its positive
        // button.
        deleteAccount.setOnClickListener(view -> showDeleteAccountDialog());

        return rootView;
    }
}
