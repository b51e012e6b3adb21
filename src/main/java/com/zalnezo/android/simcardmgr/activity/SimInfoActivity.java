/*
 * Shows a read-only page of SIM, network and device facts taken from the platform
 * TelephonyManager. onCreate sets up the toolbar and ad banner, then calls bindViews before
 * loadSimInfo, because loadSimInfo writes straight into the TextView fields that bindViews fills.
 * loadSimInfo reads each value once and puts placeholder text in place of null or empty results.
 * It also registers a receiver that keeps the network state label current from service-state
 * broadcasts. Any exception from loadSimInfo is caught in onCreate and shown as a permission
 * toast, and onDestroy unregisters the receiver only if loading got far enough to create it.
 */
package com.zalnezo.android.simcardmgr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalnezo.android.simcardmgr.R;

import java.util.Locale;

public class SimInfoActivity extends AppCompatActivity{

    private TextView mPhoneTypeText;
    private TextView mPhoneNumberText;
    private TextView mSimSerialNumberText;
    private TextView mSimOperatorText;
    private TextView mSimCountryText;
    private TextView mSimIMSIText;
    private TextView mActiveNetworkType;

    private TextView mRoaming;
    private TextView mNetworkOperator;
    private TextView mNetworkState;
    private TextView mNetworkSelection;

    private TextView mVoiceMailNumber;
    private TextView mDeviceIdText;
    private TextView mImeiSvText;

    private AdView mAdView;

    private BroadcastReceiver mPhoneStateReceiver;

    /**
     * Indexed directly by the value of TelephonyManager.getNetworkType(), so each name must sit at
     * the index of the constant noted beside it; a new constant needs its name added at exactly
     * that index.
     */
    private String[] mNetworkTypeNames = {"Unknown", // NETWORK_TYPE_UNKNOWN    0
            "GPRS", // NETWORK_TYPE_GPRS    1
            "EDGE", // NETWORK_TYPE_EDGE    2
            "UMTS", // NETWORK_TYPE_UMTS    3
            "CDMA", // NETWORK_TYPE_CDMA    4
            "EVDO revision 0", // NETWORK_TYPE_EVDO_0  5
            "EVDO revision A", // NETWORK_TYPE_EVDO_A  6
            "1xRTT", // NETWORK_TYPE_1xRTT   7
            "HSDPA", // NETWORK_TYPE_HSDPA   8
            "HSUPA", // NETWORK_TYPE_HSUPA   9
            "HSPA", // NETWORK_TYPE_HSPA    10
            "iDen", // NETWORK_TYPE_IDEN    11
            "EVDO revision B", // NETWORK_TYPE_EVDO_B  12
            "LTE", // NETWORK_TYPE_LTE    13
            "eHRPD", // NETWORK_TYPE_EHRPD   14
            "HSPA+", // NETWORK_TYPE_HSPAP   15
            "GSM", // NETWORK_TYPE_GSM    16
            "TD_SCDMA", // NETWORK_TYPE_TD_SCDMA    17
            "IWLAN",}; // NETWORK_TYPE_IWLAN   18

    /**
     * Indexed by the integer "state" extra of service-state broadcasts, so the order must follow
     * the ServiceState constants 0 to 3: in service, out of service, emergency only, power off.
     */
    private String[] mServiceStateNames = {"In service", "Out of services", "Emergency numbers only", "Power off"};

    /**
     * Fills every bound label from one TelephonyManager, so bindViews must have run first. Calls
     * such as getLine1Number, getSimSerialNumber, getSubscriberId and getDeviceId can throw
     * SecurityException without phone-state permission; the exception escapes to onCreate and
     * leaves the labels after the failing call unfilled.
     */
    private void loadSimInfo() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        String strPhoneType = "";
        // A phone type other than the four handled constants falls to default and leaves the label
        // empty.
        switch (tMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                strPhoneType = "Unknown";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                strPhoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                strPhoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                strPhoneType = "SIP";
                break;
            default:
                break;
        }
        mPhoneTypeText.setText(strPhoneType);

        // Unlike the serial number below, an empty string here is also replaced, not only null.
        String strPhoneNumber = tMgr.getLine1Number();
        if (strPhoneNumber == null || strPhoneNumber.equals(""))
            strPhoneNumber = "Unknown";
        mPhoneNumberText.setText(strPhoneNumber);

        String strSimSerialNumber = tMgr.getSimSerialNumber();
        if (strSimSerialNumber == null)
            strSimSerialNumber = "Unavailable";
        mSimSerialNumberText.setText(strSimSerialNumber);

        // A null or empty SIM operator name falls back to the name of the network the phone is
        // registered on, which may itself be empty.
        String strSimOperatorName = tMgr.getSimOperatorName();
        if (strSimOperatorName == null || strSimOperatorName.equals(""))
            strSimOperatorName = tMgr.getNetworkOperatorName();
        mSimOperatorText.setText(strSimOperatorName);


        String strCountry = tMgr.getSimCountryIso();
        // The ISO code becomes a country-only Locale so getDisplayName gives a readable country
        // name in the device language, for example "us" shows as United States on an English
        // device.
        if (strCountry != null) {
            Locale l = new Locale("", strCountry);
            mSimCountryText.setText(l.getDisplayName());
        } else {
            mSimCountryText.setText("--");
        }

        // No placeholder here, so a null subscriber id leaves the label blank.
        String strSimIMSI = tMgr.getSubscriberId();
        mSimIMSIText.setText(strSimIMSI);

        int activeNWType = tMgr.getNetworkType();
        // A value past the end of the table, for example 20 from a newer platform, shows N/A
        // instead of indexing out of range.
        if (activeNWType < mNetworkTypeNames.length) {
            mActiveNetworkType.setText(mNetworkTypeNames[activeNWType]);
        } else {
            mActiveNetworkType.setText("N/A");
        }

        if (tMgr.isNetworkRoaming()) {
            mRoaming.setText("Yes");
        } else {
            mRoaming.setText("No");
        }

        mNetworkOperator.setText(tMgr.getNetworkOperatorName() + "");

        // The receiver is created only here, so a non-null field tells onDestroy that registration
        // happened; the state label changes only when a broadcast arrives.
        mPhoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int networkState = intent.getExtras().getInt("state");
                mNetworkState.setText(mServiceStateNames[networkState]);
            }
        };
        // Registered on the activity, so it must be unregistered in onDestroy or Android reports a
        // leaked receiver.
        registerReceiver(mPhoneStateReceiver, new IntentFilter("android.intent.action.SERVICE_STATE"));
        // TelephonyManager gives the service state from API 26, or null when it has none; then
        // Automatic shows.
        ServiceState ss = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tMgr.getServiceState() : null;
        if (ss != null && ss.getIsManualSelection()) {
            mNetworkSelection.setText("Manual");
        } else {
            mNetworkSelection.setText("Automatic");
        }

        // Only null is replaced; an empty voicemail number shows as blank. The device id and
        // software version below follow the same null-to-Unavailable rule.
        String strVoiceMailNumber = tMgr.getVoiceMailNumber();
        if (strVoiceMailNumber == null)
            strVoiceMailNumber = "Unavailable";
        mVoiceMailNumber.setText(strVoiceMailNumber);

        String strDeviceId = tMgr.getDeviceId();
        if (strDeviceId == null)
            strDeviceId = "Unavailable";
        mDeviceIdText.setText(strDeviceId);

        String strImeiSv = tMgr.getDeviceSoftwareVersion();
        if (strImeiSv == null)
            strImeiSv = "Unavailable";
        mImeiSvText.setText(strImeiSv);
    }

    /**
     * Looks up each label once; must run after setContentView and before loadSimInfo, which
     * dereferences these fields.
     */
    private void bindViews() {
        mPhoneTypeText = findViewById(R.id.tv_sim_info_phone_type);
        mPhoneNumberText = findViewById(R.id.tv_sim_info_phone_number);
        mSimSerialNumberText = findViewById(R.id.tv_sim_info_sim_serial_number);
        mSimOperatorText = findViewById(R.id.tv_sim_info_sim_operator);
        mSimCountryText = findViewById(R.id.tv_sim_info_sim_country);
        mSimIMSIText = findViewById(R.id.tv_sim_info_sim_imsi);
        mActiveNetworkType = findViewById(R.id.tv_sim_info_network_type);
        mRoaming = findViewById(R.id.tv_sim_info_active_roaming);
        mNetworkOperator = findViewById(R.id.tv_sim_info_network_operator);
        mNetworkState = findViewById(R.id.tv_sim_info_network_state);
        mNetworkSelection = findViewById(R.id.tv_sim_info_network_selection);
        mVoiceMailNumber = findViewById(R.id.tv_sim_info_voice_mail_number);
        mDeviceIdText = findViewById(R.id.tv_sim_info_device_id);
        mImeiSvText = findViewById(R.id.tv_sim_info_imei_sv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sim_info_activity_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init google ad banner
        mAdView = findViewById(R.id.adView);
        // The emulator is registered as a test device, so ads requested there are test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        // Binding comes before the try so every field exists even when loading fails partway.
        bindViews();
        // Any failure, commonly a missing phone-state permission, stops loading at the failing
        // call: labels already set keep their values and later ones keep their layout text.
        try {
            loadSimInfo();
        } catch (Exception e) {
            Toast.makeText(this, R.string.strPlsGrantPermission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only once loadSimInfo has got that far, and is registered with it.
        if (mPhoneStateReceiver != null)
            unregisterReceiver(mPhoneStateReceiver);
        super.onDestroy();
    }

}
