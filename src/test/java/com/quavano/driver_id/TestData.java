/*
 * Builds a signed-in, linked state for tests by calling the app's own managers against the test
 * server. Each request is followed by Outcome.await, so the next step sees its effect. The result
 * is then written into GTHelper's user settings and stored. signedInWithLinkedVan must run first,
 * because linkVehicle reuses the device id it saves in the settings. schedule works on the van
 * through AppTestBase.VAN.
 */
package com.quavano.driver_id;

import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.UserManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTSignInResponse;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Puts the app in the state a past session would leave: signed in (remembered) with the van linked. */
public class TestData {

    public static void signedInWithLinkedVan(AppTestBase test) {
        GTHelper helper = GTHelper.getInstance();
        // Loads the stored settings into helper.userSettings. The steps below edit that object,
        // and storeUserSettings writes it back at the end.
        helper.retrieveUserSettings(test.app);
        AppTestBase.Outcome<GTSignInResponse> signIn = new AppTestBase.Outcome<>();
        new UserManager().signIn(AppTestBase.EMAIL, AppTestBase.PASSWORD, true, test.app, signIn);
        signIn.await();
        // Runs only after the sign-in has answered, so it copies whatever helper.clientId holds at
        // that point.
        helper.userSettings.clientId = helper.clientId;
        AppTestBase.Outcome<List<GTVehicle>> vehicles = new AppTestBase.Outcome<>();
        new VehicleManager().getVehicles(vehicles);
        // Index 0 of the server's list is taken as the van, and linkVehicle indexes the same list.
        // An empty list throws here.
        GTVehicle van = vehicles.await().get(0);

        GTDIDDevice device = new GTDIDDevice();
        device.didDeviceId = UUID.randomUUID().toString();
        device.clientId = helper.clientId;
        // The hardware id is random on each call. The push id is built from the random device id
        // and also kept as the firebaseToken, and VerificationTest addresses its pushes with that
        // token.
        helper.localDeviceId = UUID.randomUUID().toString();
        device.hardwareDeviceId = helper.localDeviceId;
        device.pushNotificationId = "push-" + device.didDeviceId;
        helper.userSettings.firebaseToken = device.pushNotificationId;
        AppTestBase.Outcome<GTDIDDevice> linked = new AppTestBase.Outcome<>();
        // The third argument is the manual flag, the same slot linkVehicle fills with its
        // parameter, so the van is linked as automatic.
        new DIDDeviceManager().createDIDDeviceVehicleLink(device, van, false, true, linked);
        linked.await();

        // The local link record is added only after the server link exists, and it leaves isManual
        // at its default.
        helper.userSettings.vehicleInfoLinks.add(linkInfo(van));
        helper.userSettings.didDeviceId = device.didDeviceId;
        helper.userSettings.hasLoggedIn = true;
        helper.userSettings.hasAcceptedTerms = true;
        helper.storeUserSettings(test.app);
    }

    /**
     * Copies only the display fields of the vehicle into a new link record; callers set any mode
     * flag themselves.
     */
    private static GTVehicleLinkInfo linkInfo(GTVehicle vehicle) {
        GTVehicleLinkInfo link = new GTVehicleLinkInfo();
        link.vehicleId = vehicle.getVehicleId();
        link.vehicleName = vehicle.getName();
        link.vehicleMake = vehicle.getMake();
        link.vehicleModel = vehicle.getModel();
        link.vehicleReg = vehicle.getVehicleRegistration();
        link.vehicleIcon = vehicle.getVehicleIconURL();
        return link;
    }

    /** Links another of the client's vehicles (1 the truck, 2 the car) to the same device. */
    public static void linkVehicle(AppTestBase test, int index, boolean manual) {
        GTHelper helper = GTHelper.getInstance();
        AppTestBase.Outcome<List<GTVehicle>> vehicles = new AppTestBase.Outcome<>();
        new VehicleManager().getVehicles(vehicles);
        // Uses the same server order as signedInWithLinkedVan, so index 0 would be the van again.
        GTVehicle vehicle = vehicles.await().get(index);
        GTDIDDevice device = new GTDIDDevice();
        // Only the stored device id is set on the device. The new link therefore goes to the
        // device that signedInWithLinkedVan registered, which must have run first.
        device.didDeviceId = helper.userSettings.didDeviceId;
        AppTestBase.Outcome<GTDIDDevice> linked = new AppTestBase.Outcome<>();
        new DIDDeviceManager().createDIDDeviceVehicleLink(device, vehicle, manual, true, linked);
        linked.await();
        GTVehicleLinkInfo link = linkInfo(vehicle);
        // The manual flag is written both to the server request and to the stored link, so the two
        // agree.
        link.isManual = manual;
        helper.userSettings.vehicleInfoLinks.add(link);
        helper.storeUserSettings(test.app);
    }

    /** A disarm schedule of the van, from one hour to another, on the given days. */
    public static void schedule(AppTestBase test, String days, int fromHour, int toHour) {
        com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest request = new com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest();
        request.vehicleId = AppTestBase.VAN;
        request.daysOfWeek = days;
        Calendar at = Calendar.getInstance();
        // Minutes are zeroed but seconds and milliseconds keep the current clock. Both times fall
        // on today's date, so a call such as (22, 2) gives an end that is earlier than its start;
        // aTapOutsideEverySchedulePicksNone expects that pair to cover the night into the next
        // day.
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.HOUR_OF_DAY, fromHour);
        request.startDate = at.getTime();
        at.set(Calendar.HOUR_OF_DAY, toHour);
        request.endDate = at.getTime();
        AppTestBase.Outcome<Boolean> created = new AppTestBase.Outcome<>();
        new com.quavano.driver_id.Managers.ScheduledDiDInactiveManager().createScheduledDiDInactive(request, created);
        created.await();
    }
}
