/*
 * Shows two switches that turn low-bandwidth mode on or off separately for Wi-Fi and cellular
 * networks, and keeps each switch, a field and a stored setting in step. The constructor reads the
 * stored flags, first moving an older single flag onto both network flags. onCreateView sets the
 * switches from those fields before it attaches listeners. A change on either switch is written to
 * StorageService and then reported to ProjectWrapperHolder with the current network type. onResume
 * rereads storage so the switches match the stored values.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NetUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder;

import res.IdRes;
import res.LayoutRes;

public class LowDataUsageFragment extends Fragment {

    /**
     * Cached Wi-Fi flag. It is set in the constructor, the setter and onResume, and onCreateView
     * reads it to set the switch.
     */
    private boolean mLowBandwidthSettingsWiFi;

    private boolean mLowBandwidthSettingsCellular;

    private SwitchCompat switchCompatWiFi;

    private SwitchCompat switchCompatCellular;

    /**
     * Holds the older combined flag as read at construction. It only chooses the migration branch
     * and appears in the log.
     */
    private final boolean mLowBandwidthSettingsGeneral;

    private CompoundButton.OnCheckedChangeListener mVoipBlockingCheckedListener;

    private static final String TAG = LowDataUsageFragment.class.getCanonicalName();

    public LowDataUsageFragment() {
        // Defaults to false, so when no older flag is stored the else branch loads the per-network
        // flags.
        mLowBandwidthSettingsGeneral = StorageService.INSTANCE.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false);
        // Move the old general low-bandwidth flag over to the Wi-Fi and cellular flags
        if (mLowBandwidthSettingsGeneral) {
            // Sets both network flags and clears the older flag, so the migration runs only once;
            // later constructions take the else branch.
            StorageService.INSTANCE.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(true));
            StorageService.INSTANCE.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(true));
            StorageService.INSTANCE.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(false));
            setmLowBandwidthSettingsWiFi(true);
            mLowBandwidthSettingsWiFi = true;
            mLowBandwidthSettingsCellular = true;
        } else {
            mLowBandwidthSettingsWiFi = StorageService.INSTANCE.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
            mLowBandwidthSettingsCellular = StorageService.INSTANCE.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        }
        Log.w(TAG, "mLowBandwidthSettingsGeneral:  " + mLowBandwidthSettingsGeneral);
        Log.w(TAG, "mLowBandwidthSettingsWiFi:     " + mLowBandwidthSettingsWiFi);
        Log.w(TAG, "mLowBandwidthSettingsCellular: " + mLowBandwidthSettingsCellular);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_low_data_usage, container, false);
        switchCompatCellular = rootView.findViewById(IdRes.switch_cellular);
        FrameLayout switchCompatCellularContainer = rootView.findViewById(IdRes.switch_cellular_container);

        switchCompatWiFi = rootView.findViewById(IdRes.switch_wi_fi);
        FrameLayout switchCompatWiFiContainer = rootView.findViewById(IdRes.switch_wi_fi_container);

        // Checked state is set before the listeners are attached, so these calls neither write
        // storage nor call onNetChange.
        switchCompatWiFi.setChecked(mLowBandwidthSettingsWiFi);
        switchCompatCellular.setChecked(mLowBandwidthSettingsCellular);

        // Tapping the row toggles the switch. The change then reaches the checked-change listener
        // below, which saves it.
        switchCompatCellularContainer.setOnClickListener(v -> {
            boolean isChecked = switchCompatCellular.isChecked();
            switchCompatCellular.setChecked(!isChecked);
        });

        switchCompatWiFiContainer.setOnClickListener(v -> {
            boolean isChecked = switchCompatWiFi.isChecked();
            switchCompatWiFi.setChecked(!isChecked);
        });

        CompoundButton.OnCheckedChangeListener wiFiCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                turnOnOffLowBandWiFi(isChecked);
            }
        };
        CompoundButton.OnCheckedChangeListener cellularCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                turnOnOffLowBandCellular(isChecked);
            }
        };
        // Attached only after the initial setChecked calls above; from here on any change to the
        // switch, including one made in code, saves and reports it.
        switchCompatCellular.setOnCheckedChangeListener(cellularCheckedChangedListener);
        switchCompatWiFi.setOnCheckedChangeListener(wiFiCheckedChangedListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads storage in case the values changed while the screen was away. The listeners are
        // attached by now, so a value that differs from a switch fires its listener, which saves
        // the same value back and calls onNetChange.
        mLowBandwidthSettingsWiFi = StorageService.INSTANCE.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
        mLowBandwidthSettingsCellular = StorageService.INSTANCE.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        switchCompatCellular.setChecked(mLowBandwidthSettingsCellular);
        switchCompatWiFi.setChecked(mLowBandwidthSettingsWiFi);
    }

    /**
     * Stores the value as the string "true" or "false", then updates the field. It does not move
     * the switch or notify the network layer.
     */
    public void setmLowBandwidthSettingsCellular(boolean mLowBandwidthSettingsCellular) {
        Log.w(TAG, " !!!! set Cellular mode " + mLowBandwidthSettingsCellular);
        StorageService.INSTANCE.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(mLowBandwidthSettingsCellular));
        this.mLowBandwidthSettingsCellular = mLowBandwidthSettingsCellular;
    }

    public void setmLowBandwidthSettingsWiFi(boolean mLowBandwidthSettingsWiFi) {
        Log.w(TAG, " !!!! set WiFi mode " + mLowBandwidthSettingsWiFi);
        StorageService.INSTANCE.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(mLowBandwidthSettingsWiFi));
        this.mLowBandwidthSettingsWiFi = mLowBandwidthSettingsWiFi;
    }

    private void turnOnOffLowBandWiFi(boolean isChecked) {
        Log.w(TAG, " !!!! WiFi mode " + isChecked);
        setmLowBandwidthSettingsWiFi(isChecked);
        // Reports the current network type's value only after the new flag has been saved, so the
        // stored setting is already updated when onNetChange runs.
        ProjectWrapperHolder.INSTANCE.onNetChange(NetUtils.getNetworkType().getValue());
    }

    private void turnOnOffLowBandCellular(boolean isChecked) {
        Log.w(TAG, " !!!! Cellular mode " + isChecked);
        setmLowBandwidthSettingsCellular(isChecked);
        // Same order as the Wi-Fi path: save the cellular flag first, then report the current
        // network type.
        ProjectWrapperHolder.INSTANCE.onNetChange(NetUtils.getNetworkType().getValue());
    }
}
