/*
 * Exercises ProcessingService together with the components around it. The setup before each test
 * grants the Bluetooth and location permissions, enables the adapter, stores a signed-in user with
 * a linked van, and creates and starts the service. The tests then drive it through several
 * inputs: the activity lifecycle, Bluetooth ACL broadcasts, LogManager calls, the refresh button
 * on the stand-by screen, and push messages handed to FirebaseManager. The GTHelper and
 * ProcessingManager singletons hold the state the service works on, so the tests read results such
 * as currentBeacon, connectedDevice and didStatus straight from them or from the fake server.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Fragments.StandByFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.quavano.driver_id.Managers.FirebaseManager;
import com.quavano.driver_id.Managers.LogManager;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Services.ProcessingService;
import com.quavano.driver_id.Services.ServiceRestarter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The service keeps going, the beacon follows the app, Bluetooth links are tracked, logs reach the server. */
public class ServiceTest extends ScreenTestBase {

    /**
     * The singleton the service reads and writes, so its fields show the service's results
     * directly.
     */
    private final GTHelper helper = GTHelper.getInstance();
    private ServiceController<ProcessingService> service;

    @Before
    public void signedInWithTheServiceRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestData.signedInWithLinkedVan(this);
        // Runs onStartCommand with flags 0 and start id 1, so every test starts with the service
        // already running.
        service = Robolectric.buildService(ProcessingService.class).create().startCommand(0, 1);
    }

    @Test
    public void removingTheTaskRestartsTheServiceThroughTheRestarter() {
        // Removing the task sends a "restartservice" broadcast. Passing that broadcast to
        // ServiceRestarter must start ProcessingService again.
        service.get().onTaskRemoved(new Intent());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("restartservice", broadcast.getAction());
        new ServiceRestarter().onReceive(app, broadcast);
        assertEquals(ProcessingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the service after the task was removed must not send a second restart
        // broadcast.
        service.destroy();
        assertEquals("one restart broadcast per service", 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void openingTheAppStartsTheBeaconAndClosingItStopsIt() {
        // Opening the main screen while the service runs is what starts its beacon.
        ActivityController<FragmentNavigationActivity> screen = Robolectric.buildActivity(FragmentNavigationActivity.class).setup();
        assertNotNull(service.get().currentBeacon);
        assertEquals("advertising", 1, service.get().currentBeacon.getAdvertiseState());
        // The advertised frame is the manufacturer-specific data stored under key 0x004C.
        byte[] frame = service.get().currentBeacon.getAdvertiser().getData().getManufacturerSpecificData().get(0x004C);
        // 23 bytes in all: 2 for type and length, 16 for the didDeviceId UUID, 2 each for major
        // and minor, and 1 for power (2 + 16 + 4 + 1).
        java.nio.ByteBuffer expected = java.nio.ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
                .put(ProcessingService.getBytesFromUUID(java.util.UUID.fromString(helper.userSettings.didDeviceId)))
                .putShort((short) 7907).putShort((short) 7907).put((byte) -59);
        assertTrue("iBeacon frame: type, length, the device id, major, minor, power", java.util.Arrays.equals(expected.array(), frame));
        // Closing the screen stops the beacon and clears currentBeacon.
        screen.pause().stop().destroy();
        assertNull(service.get().currentBeacon);
    }

    @Test
    public void theConnectedBluetoothDeviceIsKeptUntilItDisconnects() {
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // An ACL-connected broadcast for this address becomes connectedDevice and is also written
        // to the "DIDSettings" preferences.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        waitFor("connected", () -> helper.userSettings.connectedDevice != null);
        assertTrue(app.getSharedPreferences("DIDSettings", Context.MODE_PRIVATE).getAll().containsValue("00:11:22:33:44:55"));
        // The matching disconnect broadcast clears connectedDevice again.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        waitFor("disconnected", () -> helper.userSettings.connectedDevice == null);
    }

    @Test
    public void logsReachTheServerOnlyWhenLoggingIsOn() {
        new LogManager().sendLog("hello");
        waitFor("log", () -> !server.logs().isEmpty());
        // Each log line is prefixed with the user id and the DID device id, then " - " and the
        // message.
        assertEquals("DiD Android - User Id: u-1 - DID Device Id: " + helper.userSettings.didDeviceId + " - hello", server.logs().get(0));
        // An audit log is still sent when no token is stored.
        helper.userSettings.token = null; // as a sign-in without remember-me leaves it
        new LogManager().sendAuditLog("checked", VAN);
        waitFor("audit", () -> !server.audits().isEmpty());
        // With shouldLog off, both later calls send nothing, so each server list keeps exactly one
        // entry.
        helper.shouldLog = false;
        new LogManager().sendLog("quiet");
        new LogManager().sendAuditLog("quiet", VAN);
        waitFor("nothing more", () -> true);
        assertEquals(1, server.logs().size());
        assertEquals(1, server.audits().size());
    }

    @Test
    public void refreshOnStandByChecksTheServerForAlerts() {
        open();
        onScreen(StandByFragment.class);
        // The alert is waiting on the server before the refresh, so the check finds it and moves
        // into verifying that van.
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        click(R.id.img_refresh);
        waitFor("verifying", () -> ProcessingManager.getInstance().didStatus == DIDStatus.DIDVerifying);
        assertEquals(VAN, helper.alertInProgress.vehicleId);
    }

    @Test
    public void anAlertCheckThatFailsReturnsToReady() {
        open();
        onScreen(StandByFragment.class);
        // With the server stopped, the alert check fails and the status falls back to DIDReady
        // rather than staying in verifying.
        server.stop();
        click(R.id.img_refresh);
        waitFor("ready again", () -> ProcessingManager.getInstance().didStatus == DIDStatus.DIDReady);
    }

    @Test
    public void pushesThatArriveBeforeTheServiceConnectsAreEachDelivered() {
        java.util.List<DIDStatus> statuses = new java.util.ArrayList<>();
        // Records every status change, so the test can see a state that the next push has already
        // replaced.
        ProcessingManager.getInstance().addStatusChangeListener(() -> statuses.add(ProcessingManager.getInstance().didStatus));
        Intent intent = new Intent(app, ProcessingService.class);
        // Any bind to ProcessingService now receives this service's binder, which is how
        // FirebaseManager reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        FirebaseManager firebase = Robolectric.buildService(FirebaseManager.class).create().get();
        // Two pushes arrive back to back, a journey end and then an alert. Each is delivered: the
        // recorded statuses include DIDJourneyEnd, and the final status is DIDVerifying.
        firebase.onMessageReceived(new RemoteMessage.Builder("push").addData("journeyEnd", "true").build());
        firebase.onMessageReceived(new RemoteMessage.Builder("push").addData("alertType", "proactive").build());
        waitFor("verifying", () -> ProcessingManager.getInstance().didStatus == DIDStatus.DIDVerifying);
        assertTrue("the journey end was handled too", statuses.contains(DIDStatus.DIDJourneyEnd));
    }

    @Test
    public void aPushThatStartsANewProcessLoadsTheStoredLinksAndVerifies() throws Exception {
        // Clearing both singletons stands for a new process, with no links and no status in
        // memory.
        reset(helper);
        reset(ProcessingManager.getInstance());
        ServiceController<ProcessingService> started = Robolectric.buildService(ProcessingService.class).create();
        Intent intent = new Intent(app, ProcessingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), started.get().onBind(intent));
        server.raiseAlert(VAN, 53.4808, -2.2426, false);
        // The push arrives after onCreate but before startCommand. Verifying the van afterwards
        // shows that the links were loaded from stored settings.
        Robolectric.buildService(FirebaseManager.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("push").addData("alertType", "proactive").build());
        started.startCommand(0, 1);
        waitFor("verifying", () -> ProcessingManager.getInstance().didStatus == DIDStatus.DIDVerifying);
        assertEquals(VAN, helper.alertInProgress.vehicleId);
    }
}
