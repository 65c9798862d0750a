/*
 * Each test uses a server started on the configured port and an app state reset beforehand. It
 * signs in through UserManager, then drives the managers and checks both the callback outcomes and
 * the state the server records: links, schedules, alerts and audit entries. Retrofit delivers
 * answers on the main thread, so Outcome.await pumps the main looper until the callback has run.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.ScheduledDiDInactiveManager;
import com.quavano.driver_id.Managers.UserManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTDIDQueueItem;
import com.quavano.driver_id.Model.Entities.GTForgotPassword;
import com.quavano.driver_id.Model.Entities.GTResetPassword;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest;
import com.quavano.driver_id.Model.Entities.GTSignInResponse;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.StatusResponse;
import com.quavano.driver_id.Model.GTHelper;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The managers' calls reach the fleet server stand-in and get its computed answers. */
public class FleetApiTest extends AppTestBase {

    /**
     * The same singleton the managers read; AppTestBase resets its fields before each test.
     */
    private final GTHelper helper = GTHelper.getInstance();

    @Before
    public void loadSettings() {
        // Sets serverBaseUrl before any manager builds Retrofit, whose base-URL check calls equals
        // on this value.
        helper.retrieveUserSettings(app);
    }

    /**
     * Returns the outcome itself so that a test can check either the result or the error message.
     */
    private Outcome<GTSignInResponse> signIn(String password) {
        Outcome<GTSignInResponse> outcome = new Outcome<>();
        new UserManager().signIn(EMAIL, password, true, app, outcome);
        outcome.await();
        return outcome;
    }

    @Test
    public void signInIssuesATokenAndRefusesWrongPasswordsThenLocksOut() {
        Outcome<GTSignInResponse> ok = signIn(PASSWORD);
        assertEquals("c-100", ok.result.get().getClientId());
        // A successful sign-in also stores the token in the helper's session.
        assertEquals(ok.result.get().getToken(), helper.token);

        assertEquals("Incorrect email or password", signIn("wrong").error.get());
        // With the first wrong attempt, this makes four failed tries, and the fifth answer is
        // "lockedout".
        for (int i = 0; i < 3; i++) signIn("wrong");
        assertEquals("lockedout", signIn("wrong").error.get());
        assertEquals("a locked account refuses the right password too", "lockedout", signIn(PASSWORD).error.get());
    }

    @Test
    public void resetPasswordChecksTheEmailedCode() {
        Outcome<StatusResponse> sent = new Outcome<>();
        new UserManager().resetPasswordSendEmail(new GTForgotPassword(EMAIL), sent);
        assertEquals("OK", sent.await().getStatus());
        // Reads the code the server generated for this email, as the user would get it by mail.
        String code = server.resetCode(EMAIL);

        Outcome<StatusResponse> wrong = new Outcome<>();
        // Picks a code certain to differ from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        new UserManager().resetPassword(new GTResetPassword(EMAIL, "New#Pass123", "New#Pass123", code.equals("000000") ? "111111" : "000000"), wrong);
        wrong.await();
        // A refused reset delivers no result.
        assertNull(wrong.result.get());

        Outcome<StatusResponse> right = new Outcome<>();
        new UserManager().resetPassword(new GTResetPassword(EMAIL, "New#Pass123", "New#Pass123", code), right);
        assertEquals("OK", right.await().getStatus());
        // The new password is accepted after the reset.
        assertNotNull(signIn("New#Pass123").result.get());
    }

    @Test
    public void vehiclesAndLinksAreKeptPerDevice() {
        signIn(PASSWORD);
        Outcome<List<GTVehicle>> vehicles = new Outcome<>();
        new VehicleManager().getVehicles(vehicles);
        // The signed-in client has exactly three vehicles on the server.
        assertEquals("the client's three vehicles", 3, vehicles.await().size());

        GTDIDDevice device = new GTDIDDevice();
        device.didDeviceId = UUID.randomUUID().toString();
        device.hardwareDeviceId = "hw-1";
        helper.userSettings.didDeviceId = device.didDeviceId;
        Outcome<GTDIDDevice> created = new Outcome<>();
        new DIDDeviceManager().createDIDDeviceVehicleLink(device, vehicles.result.get().get(0), true, true, created);
        assertEquals(device.didDeviceId, created.await().didDeviceId);

        Outcome<GTDIDDevice> byHardware = new Outcome<>();
        new DIDDeviceManager().getDeviceForHardwareId("hw-1", byHardware);
        assertEquals(device.didDeviceId, byHardware.await().didDeviceId);
        Outcome<List<GTDIDDeviceVehicleLookup>> lookups = new Outcome<>();
        new DIDDeviceManager().getDeviceVehicleLinks(device.didDeviceId, lookups);
        // The lookup reports the link as manual.
        assertTrue(lookups.await().get(0).isManual);

        Outcome<Boolean> deleted = new Outcome<>();
        new DIDDeviceManager().deleteDIDDeviceVehicleLink(vehicles.result.get().get(0).getVehicleId(), app, deleted);
        deleted.await();
        // Checks the server's own state rather than the callback's value.
        assertTrue(server.links().isEmpty());
    }

    @Test
    public void schedulesAreCreatedUpdatedAndDeleted() {
        signIn(PASSWORD);
        ScheduledDiDInactiveManager manager = new ScheduledDiDInactiveManager();
        GTScheduledDiDInactiveRequest request = new GTScheduledDiDInactiveRequest();
        request.vehicleId = VAN;
        // An empty day list must be refused with the "no days" error.
        request.daysOfWeek = "";
        request.startDate = new Date();
        request.endDate = new Date();
        Outcome<Boolean> noDays = new Outcome<>();
        manager.createScheduledDiDInactive(request, noDays);
        noDays.await();
        assertEquals("no days", noDays.error.get());

        request.daysOfWeek = "MON,TUE";
        Outcome<Boolean> created = new Outcome<>();
        manager.createScheduledDiDInactive(request, created);
        assertTrue(created.await());

        Outcome<List<GTScheduledDiDInactive>> listed = new Outcome<>();
        manager.getScheduledDiDInactive(VAN, listed);
        // The first schedule listed is the one just created.
        GTScheduledDiDInactive schedule = listed.await().get(0);
        schedule.daysOfWeek = "SAT";
        Outcome<Boolean> updated = new Outcome<>();
        manager.updateScheduleDiDInactive(schedule, updated);
        assertTrue(updated.await());
        // The server's stored copy shows the updated days.
        assertEquals("SAT", server.schedules().get(0).daysOfWeek);

        Outcome<Boolean> removed = new Outcome<>();
        manager.deleteScheduleDiDInactive(schedule.id, VAN, removed);
        assertTrue(removed.await());
        assertTrue(server.schedules().isEmpty());
    }

    @Test
    public void serviceModeSuppressesAlertsUntilDismissed() {
        signIn(PASSWORD);
        GTDIDDevice device = new GTDIDDevice();
        device.didDeviceId = UUID.randomUUID().toString();
        Outcome<List<GTVehicle>> vehicles = new Outcome<>();
        new VehicleManager().getVehicles(vehicles);
        // The link's callback is not awaited; the next line polls the server's links instead.
        new DIDDeviceManager().createDIDDeviceVehicleLink(device, vehicles.await().get(0), false, true, new Outcome<>());
        waitFor("link", () -> !server.links().isEmpty());

        Outcome<Boolean> on = new Outcome<>();
        new VehicleManager().setServiceMode(on, VAN, 3);
        assertTrue(on.await());
        // raiseAlert gives null when the vehicle is in service mode.
        assertNull("no alert while in service mode", server.raiseAlert(VAN, 53.0, -2.0, false));

        Outcome<Boolean> off = new Outcome<>();
        new VehicleManager().dismissServiceMode(off, VAN);
        assertTrue(off.await());
        assertNotNull(server.raiseAlert(VAN, 53.0, -2.0, false));
    }

    @Test
    public void anAlertIsRaisedFetchedAndDeletedWithItsReason() {
        signIn(PASSWORD);
        // The alert is raised with its last flag set, which comes back as isDIDReactive.
        server.raiseAlert(TRUCK, 53.4, -2.9, true);
        Outcome<GTDIDQueueItem> alert = new Outcome<>();
        new DIDDeviceManager().getAlertForVehicle(TRUCK, alert);
        assertTrue(alert.await().isDIDReactive);

        // deleteAlert takes no callback, so the test polls the server until no open alert remains.
        new DIDDeviceManager().deleteAlert("user", TRUCK);
        waitFor("alert deleted", () -> server.openAlerts().isEmpty());
        assertEquals("user", server.closedAlerts().get(0).deletedReason);

        Outcome<GTDIDQueueItem> none = new Outcome<>();
        new DIDDeviceManager().getAlertForVehicle(TRUCK, none);
        none.await();
        // Once deleted, fetching the vehicle's alert gives no result.
        assertNull(none.result.get());
        // Handling the alert left at least one audit entry on the server.
        assertFalse(server.audits().isEmpty());
    }
}
