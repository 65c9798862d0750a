/*
 * Sends the device-registration and alert calls to the server through Retrofit, one asynchronous
 * request per method. Each method builds the API service and sends the token, request source,
 * client id twice and API key as headers. It enqueues the call and forwards the result to an
 * ItemCallback from APIClient, or leaves it unreported when no callback is taken. Network failures
 * cancel the call and report onError with a null message. Identity and settings all come from the
 * shared GTHelper, so it must be filled in before any call.
 */
package com.quavano.driver_id.Managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTDIDQueueItem;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.GTAPIInterface;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.RetrofitInstance;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DIDDeviceManager extends APIClient {

    /**
     * Links the given device to the vehicle's id with the reactive-mode and primary-driver flags,
     * and hands back the server's device record.
     */
    public void createDIDDeviceVehicleLink(GTDIDDevice device, GTVehicle vehicle, boolean reactiveMode, boolean primaryDriver, final ItemCallback<GTDIDDevice> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        // The device object goes as the request body; the vehicle is sent only by its id.
        Call<GTDIDDevice> call = service.createDeviceVehicleLink("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, device, vehicle.getVehicleId(), reactiveMode, primaryDriver);

        call.enqueue(new Callback<GTDIDDevice>() {
            // Any HTTP response counts as a result; with Retrofit, an error status gives a null
            // body, so callers must handle null.
            @Override
            public void onResponse(Call<GTDIDDevice> call, Response<GTDIDDevice> response) { result.onResult(response.body()); }

            @Override
            public void onFailure(Call<GTDIDDevice> call, Throwable t) {

                // Failure callers get no message: the reason is only written to the debug log.
                call.cancel();
                Log.d("GTP", "create did device vehicle link failed with reason " + t.getMessage());

                result.onError(null);
            }

        });
    }

    public void deleteDIDDeviceVehicleLink(String vehicleId, Context con, final ItemCallback<Boolean> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);

        // Describes this phone from stored settings, the Android build model and the installed app
        // version, and sends it with the vehicle id.
        GTDIDDevice device = new GTDIDDevice();
        device.didDeviceId = helper.userSettings.didDeviceId;
        device.pushNotificationId = helper.userSettings.firebaseToken;
        device.deviceModel = Build.MODEL;
        device.deviceType = "Android";

        // If the package info lookup fails, appVersion stays unset and the request still goes out.
        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(),0);
            device.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        Call<Void> call = service.deleteDIDVehicleLink("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, device, vehicleId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // An error status means the server kept the link.
                if (response.isSuccessful()) result.onResult(true); else result.onError(null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                call.cancel();
                Log.d("GTP", "delete did device vehicle link failed with reason " + t.getMessage());

                result.onError(null);
            }
        });
    }

    public void updateNewClientLogin(final ItemCallback<Boolean> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        // The device id and the current client id are sent so the server can move the device to
        // the client now logged in.
        Call<ResponseBody> call = service.updateNewClientLogin("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, helper.userSettings.didDeviceId, helper.userSettings.clientId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status means the server kept the device with its old client.
                if (response.isSuccessful()) result.onResult(true); else result.onError(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                call.cancel();
                Log.d("GTP", "update new client login failed with reason " + t.getMessage());

                result.onError(null);
            }

        });
    }

    public void updateFirebaseToken(final ItemCallback<Boolean> result, String oldToken, String newToken) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        Call<ResponseBody> call = service.updateFirebaseToken("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, oldToken, newToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Reports true for any HTTP response, including error statuses; only a network
                // failure reports an error.
                result.onResult(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                call.cancel();
                Log.d("GTP", "update firebase token failed with reason " + t.getMessage());

                result.onError(null);
            }
        });

    }

    public void updateHardwareId(final ItemCallback<Boolean> result, String deviceId, String hardwareId) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        // Unlike the other calls, this one sends no bearer token.
        Call<Boolean> call = service.updateHardwareId("application/json", helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, hardwareId, deviceId);

        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // The Boolean body is passed on as is, so an error status gives the callback null.
                result.onResult(response.body());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

                call.cancel();
                Log.d("GTP", "update hardware id failed with reason " + t.getMessage());

                result.onError(null);
            }
        });

    }

    /**
     * Looks up a device by hardware id; a missing device or error status reaches the callback as a
     * null body.
     */
    public void getDeviceForHardwareId(String hardwareId, final ItemCallback<GTDIDDevice> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        Call<GTDIDDevice> call = service.getDeviceByHardwareId("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, hardwareId);

        call.enqueue(new Callback<GTDIDDevice>() {
            @Override
            public void onResponse(Call<GTDIDDevice> call, Response<GTDIDDevice> response) {
                result.onResult(response.body());
            }

            @Override
            public void onFailure(Call<GTDIDDevice> call, Throwable t) {

                call.cancel();
                result.onError(null);
            }
        });

    }

    /**
     * Returns the device's vehicle link list, or null when the response has no body.
     */
    public void getDeviceVehicleLinks(String deviceId, final ItemCallback<List<GTDIDDeviceVehicleLookup>> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        Call<List<GTDIDDeviceVehicleLookup>> call = service.getDeviceVehicleLinks("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, deviceId);

        call.enqueue(new Callback<List<GTDIDDeviceVehicleLookup>>() {
            @Override
            public void onResponse(Call<List<GTDIDDeviceVehicleLookup>> call, Response<List<GTDIDDeviceVehicleLookup>> response) {
                result.onResult(response.body());
            }

            @Override
            public void onFailure(Call<List<GTDIDDeviceVehicleLookup>> call, Throwable t) {

                call.cancel();
                result.onError(null);
            }
        });
    }

    public void getAlertForVehicle(String vehicleId, final ItemCallback<GTDIDQueueItem> result) {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        // Uses helper.clientId for both client headers, where most other calls use
        // userSettings.clientId.
        Call<GTDIDQueueItem> call = service.getDIDAlertForVehicle("application/json", "Bearer " + helper.token, helper.requestSource, helper.clientId, helper.clientId, helper.apiKey, vehicleId);

        call.enqueue(new Callback<GTDIDQueueItem>() {
            @Override
            public void onResponse(Call<GTDIDQueueItem> call, Response<GTDIDQueueItem> response) {
                result.onResult(response.body());
            }

            @Override
            public void onFailure(Call<GTDIDQueueItem> call, Throwable t) {

                call.cancel();
                result.onError(null);
            }
        });
    }

    /**
     * Returns nothing and takes no callback; the outcome of the deletion is never reported.
     */
    public void deleteAlert(String reason, String vehicleId) {
        final GTHelper helper = GTHelper.getInstance();

        // Stores the reason and sends an audit log before the delete request, so both happen even
        // if the request fails.
        helper.lastVerifiedReason = reason;
        LogManager logManager = new LogManager();
        logManager.sendAuditLog("Verified by " + reason, vehicleId);

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        Call<ResponseBody> call = service.deleteDIDAlertsByVehicleId("application/json", "Bearer " + helper.token, helper.requestSource, helper.userSettings.clientId, helper.userSettings.clientId, helper.apiKey, vehicleId, reason);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) { }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                call.cancel();
            }
        });
    }

    public void manuallyReportAlert() {
        final GTHelper helper = GTHelper.getInstance();

        GTAPIInterface service = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class);
        // Reads the id from helper.alertInProgress, so an alert must be in progress before this is
        // called.
        Call<ResponseBody> call = service.manuallyReportAlert("application/json", "Bearer " + helper.token, helper.requestSource, helper.clientId, helper.clientId, helper.apiKey, helper.alertInProgress.alertId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) { }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                call.cancel();
            }
        });
    }

}
