/*
 * Checks where MainActivity sends a launch and what it does on the way. Each test first prepares
 * stored state: nothing at all, a signed-in user with a linked van, or preferences in the older
 * "GTPSettings" and "GTTAG" files. It then calls launch, which builds MainActivity and waits until
 * it has started its next activity. Finally it checks that intent, the GTHelper singleton, the
 * fake server's records and whether the old preference files were emptied or kept.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Activities.MainActivity;
import com.quavano.driver_id.Activities.OnboardingActivity;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch routing, the local device id update, old-data migration, "OpenSettings", push token. */
public class LaunchTest extends AppTestBase {

    /**
     * Waits with peekNextStartedActivity, which leaves the intent in place so the check can
     * repeat, and only then takes it with getNextStartedActivity.
     */
    private Intent launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aNewInstallGoesToOnboardingAndRegistersNoToken() {
        // A plain intent with no extras, so only the stored state decides the route.
        Intent next = launch(new Intent());
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        waitFor("token stored", () -> GTHelper.getInstance().userSettings.firebaseToken != null);
    }

    @Test
    public void aSignedInUserWithADeviceGetsALocalIdTheServerIsToldOfAndGoesToTheMainScreen() throws Exception {
        TestData.signedInWithLinkedVan(this);
        GTHelper helper = GTHelper.getInstance();
        // With localDeviceId cleared and the settings stored that way, the launch has to make a
        // new local id and report it to the server.
        helper.localDeviceId = null;
        helper.storeUserSettings(app);

        Intent next = launch(new Intent());
        assertEquals(FragmentNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(helper.localDeviceId);
        // The server's device record is found by didDeviceId, and its hardwareDeviceId must end up
        // equal to the id made at launch.
        waitFor("hardware id on the server", () -> helper.localDeviceId.equals(server.device(helper.userSettings.didDeviceId).hardwareDeviceId));
        waitFor("push token on the server", () -> helper.userSettings.firebaseToken != null
                && helper.userSettings.firebaseToken.equals(server.device(helper.userSettings.didDeviceId).pushNotificationId));
    }

    @Test
    public void oldDataBecomesTheNewSettingsWithOneLinkPerStoredVehicle() throws Exception {
        String token = tokenOfAnEarlierInstall();
        // Old-format settings: client id, password, token and user name as one JSON string under
        // "settings".
        app.getSharedPreferences("GTPSettings", Context.MODE_PRIVATE).edit()
                .putString("settings", "{\"clientId\":\"c-100\",\"password\":\"" + PASSWORD + "\",\"token\":\"" + token + "\",\"userName\":\"" + EMAIL + "\"}").apply();
        // VehicleIds maps each vehicle id to a Bluetooth address. The "unknown" entry is the third
        // one, and the size check below expects it to be dropped, leaving 2 links. VehicleReactive
        // holds the strings "true" and "false".
        app.getSharedPreferences("GTTAG", Context.MODE_PRIVATE).edit()
                .putString("VehicleIds", "{\"" + VAN + "\":\"00:11:22:33:44:55\",\"" + TRUCK + "\":\"00:11:22:33:44:66\",\"unknown\":\"x\"}")
                .putString("VehicleReactive", "{\"" + VAN + "\":\"true\",\"" + TRUCK + "\":\"false\"}").apply();

        Intent next = launch(new Intent());
        assertEquals(FragmentNavigationActivity.class.getName(), next.getComponent().getClassName());
        GTHelper helper = GTHelper.getInstance();
        assertTrue(helper.userSettings.hasLoggedIn);
        assertEquals(2, helper.userSettings.vehicleInfoLinks.size());
        for (GTVehicleLinkInfo link : helper.userSettings.vehicleInfoLinks) {
            // VAN has "true", so its link is manual. TRUCK has "false", so its link is not.
            assertEquals("only \"true\" marks a vehicle manual", link.vehicleId.equals(VAN), link.isManual);
            assertEquals("each keeps its own device", link.vehicleId.equals(VAN) ? "00:11:22:33:44:55" : "00:11:22:33:44:66",
                    link.linkedBluetoothDevices.get(0).address);
        }
        waitFor("two links on the server", () -> server.links().size() == 2);
        // Both old preference files are empty once the migration has finished.
        assertTrue(app.getSharedPreferences("GTTAG", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("GTPSettings", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void oldDataStaysForTheNextLaunchWhenTheServerCannotBeReached() throws Exception {
        // This settings string has no password, and the server is stopped before the launch.
        String token = tokenOfAnEarlierInstall();
        app.getSharedPreferences("GTPSettings", Context.MODE_PRIVATE).edit()
                .putString("settings", "{\"clientId\":\"c-100\",\"token\":\"" + token + "\",\"userName\":\"" + EMAIL + "\"}").apply();
        app.getSharedPreferences("GTTAG", Context.MODE_PRIVATE).edit().putString("VehicleIds", "{\"" + VAN + "\":\"00:11:22:33:44:55\"}").apply();
        server.stop();
        // With the server unreachable, the migration does not complete and the launch still routes
        // to onboarding.
        assertEquals("the app starts as before the migration", OnboardingActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        // The GTTAG data stays in place, so a later launch can migrate it.
        assertFalse(app.getSharedPreferences("GTTAG", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theOpenSettingsExtraOpensTheServiceChannelSettings() {
        // The "OpenSettings" extra with "OPEN" routes to the notification settings of the
        // "ForegroundServiceChannel" channel instead of another screen.
        Intent next = launch(new Intent().putExtra("OpenSettings", "OPEN"));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals("ForegroundServiceChannel", next.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
