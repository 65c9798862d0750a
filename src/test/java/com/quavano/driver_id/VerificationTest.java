/*
 * Robolectric tests of how a push leads to verification. Setup signs in with the van linked and a
 * linked audio device, starts the activity on stand-by, builds ProcessingService from the intent
 * stand-by started and registers it for binding. Pushes then go straight into
 * FirebaseManager.onMessageReceived. A raised alert plus a proactive push puts ProcessingManager
 * in DIDVerifying. Each test then gives one kind of proof, a scan result, a location, an audio
 * connection, a key push or the button. The tests check the alert's deletedReason, the
 * notification and the stand-by panel, and also cover the timer running out, a second alert,
 * journey end and the reactive safe and SOS answers.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.hardware.biometrics.BiometricManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewRootImpl;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Fragments.DIDProcess.ManualConfirmationFragment;
import com.quavano.driver_id.Fragments.StandByFragment;
import com.quavano.driver_id.Managers.FirebaseManager;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Services.ProcessingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** A push runs ProcessingManager through the service; each way of verifying. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationTest extends AppTestBase {

    /**
     * The scan test names a device with this value followed by "_LE".
     */
    private static final String VAN_ALIAS = "8218501c0e";
    private final GTHelper helper = GTHelper.getInstance();
    private final ProcessingManager processing = ProcessingManager.getInstance();
    private FragmentNavigationActivity activity;
    private ProcessingService service;
    private FirebaseManager firebase;

    @Before
    public void signedInOnStandByWithTheServiceRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // ShadowMediaPlayer needs media info registered for each data source before it can prepare
        // one, so both sound resources are given a 500 ms length.
        for (int sound : new int[] {R.raw.success, R.raw.fail}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        TestData.signedInWithLinkedVan(this);
        // This address is the one the audio tests connect as the linked device; any other address
        // must be ignored.
        helper.userSettings.vehicleInfoLinks.get(0).linkedBluetoothDevices.add(new GTBluetoothDevice("Van radio", "00:11:22:33:44:55"));
        helper.storeUserSettings(app);

        activity = Robolectric.buildActivity(FragmentNavigationActivity.class).setup().get();
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        waitFor("stand-by", () -> activity.currentFragment instanceof StandByFragment && activity.currentFragment.isResumed());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("stand-by starts the processing service", ProcessingService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent stand-by started, and that intent's binds are
        // routed to this instance so the activity talks to it.
        service = Robolectric.buildService(ProcessingService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started,
                new ComponentName(app, ProcessingService.class), service.onBind(started));
        // Lists the service as running for any ActivityManager query of running services.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ProcessingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        firebase = Robolectric.buildService(FirebaseManager.class).create().get();
    }

    private void push(Map<String, String> data) {
        // Addresses the message with the push id that TestData stored as the firebaseToken.
        RemoteMessage.Builder builder = new RemoteMessage.Builder(helper.userSettings.firebaseToken);
        data.forEach(builder::addData);
        firebase.onMessageReceived(builder.build());
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.txt_primed)).getText().toString();
    }

    private void startVerifyingTheVan() {
        // Raises an alert on the server for the van at the given coordinates; the last argument is
        // false here and true in the reactive tests.
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        push(Map.of("alertType", "proactive"));
        waitFor("verifying", () -> processing.didStatus == DIDStatus.DIDVerifying);
    }

    private void assertVerifiedBy(String reason) {
        assertAlertClosedAndStandByShowsTheVan(reason);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.notif_verified_title).equals(n.extras.getString("android.title"))));
    }

    private void assertAlertClosedAndStandByShowsTheVan(String reason) {
        waitFor("alert deleted", () -> server.openAlerts().isEmpty() && !server.closedAlerts().isEmpty());
        assertEquals(reason, server.closedAlerts().get(0).deletedReason);
        assertStandByShowsTheVan();
        assertEquals("the new stand-by screen tells the result", "D-iD Verified", label());
    }

    /** A new stand-by, whose last verified vehicle panel shows the van. */
    private void assertStandByShowsTheVan() {
        waitFor("stand-by with the last verified vehicle", () -> activity.currentFragment instanceof StandByFragment
                && activity.currentFragment.isResumed() && activity.findViewById(R.id.con_lastVehicle).isShown());
        assertEquals(VAN, helper.userSettings.lastVerifiedVehicleId);
        assertEquals("AB12 CDE", ((TextView) activity.findViewById(R.id.txt_carReg)).getText().toString());
    }

    @Test
    public void anAlertStartsVerifyingWithBeaconScanLocationAndTheInVehicleButton() {
        startVerifyingTheVan();
        assertEquals("D-iD is Verifying", label());
        // An advertise state of 1 is the shadow's reading for the beacon on air. One scan callback
        // and at least one location listener must also be registered.
        assertEquals("the beacon is on air", 1, service.currentBeacon.getAdvertiseState());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertFalse(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertTrue(activity.findViewById(R.id.btn_inVehicle).isShown());
    }

    @Test
    public void aScanResultNamedAfterTheVehicleVerifies() {
        startVerifyingTheVan();
        BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(unit).setName(VAN_ALIAS + "_LE");
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unit, null, -60, 0));
        }
        assertVerifiedBy("fmb");
    }

    /**
     * Setup's alert is at latitude 53.4808. A change of 0.0002 degrees is about 22 m, which is too
     * far; 0.00002 degrees is about 2.2 m, within 4.5 m.
     */
    @Test
    public void aLocationWithinFourAndAHalfMetresVerifiesAndOneFurtherAwayDoesNot() {
        startVerifyingTheVan();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(at(53.4810, -2.2426));
        waitFor("far location checked", () -> true);
        // Moves the main looper's clock three seconds on, giving the far fix time to act before
        // the status is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DIDStatus.DIDVerifying, processing.didStatus);
        shadowOf(locations).simulateLocation(at(53.48082, -2.2426));
        assertVerifiedBy("loc");
    }

    @Test
    public void aLinkedAudioDeviceConnectingVerifiesAndAnUnlinkedOneDoesNot() {
        startVerifyingTheVan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:99")));
        waitFor("unlinked device handled", () -> true);
        assertEquals(DIDStatus.DIDVerifying, processing.didStatus);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertVerifiedBy("audio");
    }

    @Test
    public void aLinkedAudioDeviceAlreadyConnectedVerifiesAtOnce() {
        // The device is already marked as connected before the push, so the alert verifies without
        // any later connection event.
        helper.userSettings.connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        push(Map.of("alertType", "proactive"));
        assertVerifiedBy("audio");
    }

    @Test
    public void aKeyPushVerifies() {
        startVerifyingTheVan();
        push(server.verifiedByBeacon(VAN));
        assertStandByShowsTheVan();
        // The key push clears the alert in progress, and the server closes the alert itself with
        // its own reason.
        assertNull(helper.alertInProgress);
        assertEquals("the server closed the alert itself", "ble", server.closedAlerts().get(0).deletedReason);
    }

    @Test
    public void theInVehicleButtonVerifies() {
        startVerifyingTheVan();
        assertFalse("no biometrics on this device: the tap verifies directly", helper.canUseBiometrics);
        ((Button) activity.findViewById(R.id.btn_inVehicle)).performClick();
        assertVerifiedBy("user");
    }

    @Test
    public void noVerificationBeforeTheTimerFails() {
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        // A checkTime of "1" makes the timer short enough for the test to wait out.
        push(Map.of("alertType", "proactive", "checkTime", "1"));
        waitFor("verifying", () -> processing.didStatus == DIDStatus.DIDVerifying);
        waitFor("given up", () -> server.audits().stream().anyMatch(a -> a.contains("Giving Up")));
        waitFor("back on stand-by, ready again", () -> processing.didStatus == DIDStatus.DIDReady
                && activity.currentFragment instanceof StandByFragment && activity.currentFragment.isResumed());
        // By the time stand-by is ready again the fail flag is cleared, while the label still
        // shows the failure.
        assertFalse("the failure was shown, then cleared", helper.didFail);
        assertEquals("D-iD has Failed Verification", label());
        assertNull(helper.alertInProgress);
        assertEquals("the alert stays open on the server", 1, server.openAlerts().size());
    }

    @Test
    public void aSecondAlertWhileVerifyingReplacesTheFirstTimer() throws Exception {
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        push(Map.of("alertType", "proactive", "checkTime", "1"));
        waitFor("verifying", () -> processing.didStatus == DIDStatus.DIDVerifying);
        // The second push restarts verification with a 60 second timer. The real-time wait below
        // outlasts the first one-second timer, which must no longer fail the check.
        push(Map.of("alertType", "proactive", "checkTime", "60"));
        waitFor("verifying the second alert", () -> processing.didStatus == DIDStatus.DIDVerifying);
        long end = System.currentTimeMillis() + 1500;
        waitFor("the first alert's second has passed", () -> System.currentTimeMillis() > end);
        assertEquals(DIDStatus.DIDVerifying, processing.didStatus);
        assertFalse(helper.didFail);
        assertNotNull(helper.alertInProgress);
    }

    @Test
    public void theJourneyEndRearmsAndForgetsTheLastVehicle() {
        helper.userSettings.lastVerifiedVehicleId = VAN;
        // A journey-end push must re-arm to ready and clear the last verified vehicle.
        push(Map.of("journeyEnd", "true"));
        waitFor("ready", () -> "D-iD is Primed and Ready".equals(label()));
        assertNull(helper.userSettings.lastVerifiedVehicleId);
    }

    @Test
    public void aReactiveAlertAsksTheDriverAndSafeVerifies() {
        server.raiseAlert(VAN, 53.4808, -2.2426, true);
        push(Map.of("alertType", "reactive", "title", "Journey started", "body", "Are you safe?"));
        waitFor("manual confirmation", () -> activity.currentFragment instanceof ManualConfirmationFragment && activity.currentFragment.isResumed());
        activity.findViewById(R.id.btn_safe).performClick();
        assertAlertClosedAndStandByShowsTheVan("user");
    }

    @Test
    public void sosDialsReportsTheAlertAndFails() {
        server.raiseAlert(VAN, 53.4808, -2.2426, true);
        push(Map.of("alertType", "reactive"));
        waitFor("manual confirmation", () -> activity.currentFragment instanceof ManualConfirmationFragment && activity.currentFragment.isResumed());
        activity.findViewById(R.id.btn_sos).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("dialog handled", () -> true);
        Intent dial;
        // Skips any other started activities until the dial intent appears.
        do {
            dial = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_DIAL.equals(dial.getAction()));
        assertEquals("+440000000000", dial.getData().getSchemeSpecificPart());
        waitFor("reported", () -> server.openAlerts().get(0).reported);
        // After the report, the manager returns to ready on stand-by.
        waitFor("back on stand-by", () -> activity.currentFragment instanceof StandByFragment && processing.didStatus == DIDStatus.DIDReady);
    }

    private static Location at(double lat, double lng) {
        // A 3 m accuracy and both clocks set to now make the fix read as a fresh, precise GPS
        // position.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
