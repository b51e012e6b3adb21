/*
 * Opens the SIM info and About screens the way MainActivity starts them, then checks what they
 * show. open presses a floating menu button in a freshly started MainActivity, checks that the
 * started intent names the expected activity, and builds that activity from the same intent, since
 * a started intent is only recorded and nothing is launched. SIM info reads the telephony values
 * set on the TelephonyManager shadow beforehand.
 */
package com.zalnezo.android.simcardmgr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnezo.android.simcardmgr.activity.AboutActivity;
import com.zalnezo.android.simcardmgr.activity.MainActivity;
import com.zalnezo.android.simcardmgr.activity.SimInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SIM info and About screens, opened from MainActivity's floating menu. */
public class ScreensTest extends SimTestBase {

    /** Presses a floating menu button and starts the activity that it asked for. */
    private <T extends android.app.Activity> ActivityController<T> open(int button, Class<T> screen) {
        MainActivity main = startMain();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test if the button started a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the screen has read its values before the
        // caller checks it.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static String text(SimInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void simInfoShowsTheTelephonyValuesAndTheServiceState() {
        ShadowTelephonyManager telephony = telephony();
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // An empty line-1 number is expected to show as Unknown.
        telephony.setLine1Number("");
        telephony.setSimSerialNumber("8984");
        // With an empty SIM operator name, the SIM operator field is expected to show the network
        // operator name.
        telephony.setSimOperatorName("");
        telephony.setNetworkOperatorName("Viettel");
        // The country code is expected as its display name in the default locale, as Locale gives
        // it.
        telephony.setSimCountryIso("vn");
        telephony.setSubscriberId("45204");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setIsNetworkRoaming(true);
        telephony.setVoiceMailNumber("+84900");
        telephony.setDeviceId("3520");
        telephony.setDeviceSoftwareVersion("01");
        // A ServiceState with manual selection is expected to show as Manual.
        ServiceState manual = new ServiceState();
        manual.setIsManualSelection(true);
        telephony.setServiceState(manual);

        ActivityController<SimInfoActivity> controller = open(R.id.fab_menu_sim, SimInfoActivity.class);
        SimInfoActivity activity = controller.get();

        assertEquals("GSM", text(activity, R.id.tv_sim_info_phone_type));
        assertEquals("Unknown", text(activity, R.id.tv_sim_info_phone_number));
        assertEquals("8984", text(activity, R.id.tv_sim_info_sim_serial_number));
        assertEquals("Viettel", text(activity, R.id.tv_sim_info_sim_operator));
        assertEquals(new Locale("", "vn").getDisplayName(), text(activity, R.id.tv_sim_info_sim_country));
        assertEquals("45204", text(activity, R.id.tv_sim_info_sim_imsi));
        assertEquals("LTE", text(activity, R.id.tv_sim_info_network_type));
        assertEquals("Yes", text(activity, R.id.tv_sim_info_active_roaming));
        assertEquals("Viettel", text(activity, R.id.tv_sim_info_network_operator));
        assertEquals("Manual", text(activity, R.id.tv_sim_info_network_selection));
        assertEquals("+84900", text(activity, R.id.tv_sim_info_voice_mail_number));
        assertEquals("3520", text(activity, R.id.tv_sim_info_device_id));
        assertEquals("01", text(activity, R.id.tv_sim_info_imei_sv));

        // State 0 is ServiceState.STATE_IN_SERVICE; idle lets the broadcast reach the screen's
        // receiver.
        activity.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
        idle();
        assertEquals("In service", text(activity, R.id.tv_sim_info_network_state));

        // Destroying the screen must unregister its receiver, leaving none registered.
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void simInfoWithoutPhoneStatePermissionAsksForIt() {
        // Both the app's permission and the telephony shadow's own check are switched off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony().setReadPhoneStatePermission(false);

        // Destroyed right away; only the toast asking for the permission is checked.
        open(R.id.fab_menu_sim, SimInfoActivity.class).destroy();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.strPlsGrantPermission),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutNamesTheAppAndBackCloses() {
        AboutActivity activity = open(R.id.fab_menu_about, AboutActivity.class).get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.about_activity_title), toolbar.getTitle().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_about)).getText().toString()
                .startsWith(activity.getString(R.string.app_name)));

        // The toolbar's navigation arrow is an ImageButton child, so clicking each such child
        // presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The navigation listener calls onBackPressed, which finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
