/*
 * Wraps the vehicle server calls: listing vehicles, fetching an icon image, switching a vehicle's
 * mode, silent and inactive flags, starting and ending service mode, reading the last position,
 * and looking up vehicles for a device token. Each method builds a call from GTAPIInterface with
 * header values read from the shared GTHelper, enqueues it, and maps the reply to an ItemCallback.
 * Success is judged only by whether a body arrived; Retrofit leaves body() null for a non-2xx
 * reply, so that counts as an error. Failure reporting differs between methods: some use onError,
 * others onResult with null or false.
 */
package com.quavano.driver_id.Managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleSummary;
import com.quavano.driver_id.Model.GTAPIInterface;
import com.quavano.driver_id.Model.GTHelper;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VehicleManager extends APIClient
{
    /**
     * A missing body gives onError("error"), while a network failure gives onResult(null), so a
     * caller has to handle both.
     */
    public void getVehicles(final ItemCallback<List<GTVehicle>> result)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        // The argument order follows the interface method, with requestSource passed last here,
        // whereas the update calls below pass it third.
        Call<List<GTVehicle>> call = uploadAPIs.getVehicles("application/json",
                "bearer " + helper.token,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                helper.requestSource);
        call.enqueue(new Callback<List<GTVehicle>>() {
            @Override
            public void onResponse(Call<List<GTVehicle>> call, Response<List<GTVehicle>> response)
            {
                if (response.body() == null)
                {
                    result.onError("error");
                } else {
                    List<GTVehicle> list = response.body();
                    result.onResult(list);
                }
            }

            @Override
            public void onFailure(Call<List<GTVehicle>> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","vehicle list request failed with reason "+t.getMessage());
                result.onResult(null);
            }
        });
    }

    /**
     * Builds a separate Retrofit instance with its own fixed base URL on every call instead of
     * using getClient(), and reads the reply as raw bytes. No bearer token or client headers are
     * sent, only the request source.
     */
    public void getVehicleIcon(final ItemCallback<Bitmap> result, String iconUrl)
    {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://images.vendor.example/")
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        GTAPIInterface uploadAPIs = retrofit.create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.getVehicleIcon(iconUrl,helper.requestSource);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.body() == null)
                {
                    result.onError("error");
                }
                else
                {
                    // decodeStream returns null when the bytes are not a decodable image, so
                    // onResult can receive a null Bitmap even after a 2xx reply.
                    Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                    result.onResult(bmp);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","get vehicle icon failed with reason "+t.getMessage());
                result.onResult(null);
            }
        });
    }

    /**
     * Sends isManual for the vehicle and reports the fixed string "Success" whenever any body
     * arrives; the body's content is never read.
     */
    public void updateVehicleDIDMode(String vehicleID, boolean isManual, final ItemCallback<String> result)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.updateReactive("application/json",
                "bearer " + helper.token,
                helper.requestSource,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                vehicleID,
                isManual);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.body() == null)
                {
                    result.onError("error");
                }
                else
                {
                    result.onResult("Success");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // A network failure is neither logged nor cancelled here, and it reports the same
                // "error" text as a missing body, so the two cases look alike to the caller.
                result.onError("error");
            }
        });
    }

    /**
     * Besides the vehicle id and flag, this call sends the device id held in helper.userSettings,
     * read at call time.
     */
    public void updateVehicleIsSilent(String vehicleID, boolean isSilent, final ItemCallback<String> result)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.updateVehicleSilent("application/json",
                "bearer " + helper.token,
                helper.requestSource,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                helper.userSettings.didDeviceId,
                vehicleID,
                isSilent);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.body() == null)
                {
                    result.onError("error");
                }
                else
                {
                    result.onResult("Success");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                result.onError("error");
            }
        });
    }

    /**
     * Follows the pattern of updateVehicleIsSilent without the device id: "Success" for any body,
     * "error" for both a missing body and a network failure.
     */
    public void updateVehicleIsInActive(String vehicleID, boolean isInactive, final ItemCallback<String> result)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.updateVehicleInactive("application/json",
                "bearer " + helper.token,
                helper.requestSource,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                vehicleID,
                isInactive);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.body() == null)
                {
                    result.onError("error");
                }
                else
                {
                    result.onResult("Success");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                result.onError("error");
            }
        });
    }

    /**
     * Passes intHours through unchanged as the service-mode length, so 0 or a negative value
     * reaches the server as is. A missing body gives onError, while a network failure gives
     * onResult(false).
     */
    public void setServiceMode(final ItemCallback<Boolean> result, String vehicleId,  int intHours)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.enableServiceMode("application/json",
                "bearer " + helper.token,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                vehicleId,
                intHours, helper.requestSource);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.body() == null)
                {
                    result.onError("error");
                }
                else
                {
                    result.onResult(true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","enable service mode request failed with reason "+t.getMessage());
                result.onResult(false);
            }
        });
    }

    /**
     * Mirrors setServiceMode without the hours: true for any body, onError for a missing body,
     * false on network failure.
     */
    public void dismissServiceMode(final ItemCallback<Boolean> result, String vehicleId)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<ResponseBody> call = uploadAPIs.disableServiceMode("application/json",
                "bearer " + helper.token,
                helper.clientId, helper.clientId,
                helper.apiKey, vehicleId, helper.requestSource);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    result.onError("error");
                } else {
                    result.onResult(true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                Log.d("GTP", "dismiss service mode request failed with reason " + t.getMessage());
                result.onResult(false);
            }
        });
    }

    /**
     * Both a missing body and a network failure report onError("error"), so onResult only ever
     * receives a parsed summary.
     */
    public void getVehicleLastLocation(final ItemCallback<GTVehicleSummary> result, String vehicleId)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<GTVehicleSummary> call = uploadAPIs.getLastPosition("application/json",
                "bearer " + helper.token,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                vehicleId,
                helper.requestSource);

        call.enqueue(new Callback<GTVehicleSummary>() {
            @Override
            public void onResponse(Call<GTVehicleSummary> call, Response<GTVehicleSummary> response)
            {
                if (response.body() == null) {
                    result.onError("error");
                } else {
                    GTVehicleSummary summary = response.body();
                    result.onResult(summary);
                }
            }

            @Override
            public void onFailure(Call<GTVehicleSummary> call, Throwable t) {
                call.cancel();
                Log.d("GTP", "get vehicle last location failed with reason " + t.getMessage());
                result.onError("error");
            }
        });
    }

    /**
     * Sends did_deviceToken with the usual headers and passes the lookup list back as received, so
     * an empty list counts as success.
     */
    public void getDeviceVehiclesWithToken(final ItemCallback<List<GTDIDDeviceVehicleLookup>> result, String did_deviceToken)
    {
        GTAPIInterface uploadAPIs = getClient().create(GTAPIInterface.class);
        GTHelper helper = GTHelper.getInstance();

        Call<List<GTDIDDeviceVehicleLookup>> call = uploadAPIs.getDeviceDetails("application/json",
                "bearer " + helper.token,
                helper.clientId,
                helper.clientId,
                helper.apiKey,
                did_deviceToken,
                helper.requestSource);

        call.enqueue(new Callback<List<GTDIDDeviceVehicleLookup>>() {
            @Override
            public void onResponse(Call<List<GTDIDDeviceVehicleLookup>> call, Response<List<GTDIDDeviceVehicleLookup>> response)
            {
                if (response.body() == null)
                {
                    result.onError("error");
                } else {
                    List<GTDIDDeviceVehicleLookup> lookup = response.body();
                    result.onResult(lookup);
                }
            }

            @Override
            public void onFailure(Call<List<GTDIDDeviceVehicleLookup>> call, Throwable t) {
                // The call is cancelled but, unlike getVehicles and getVehicleLastLocation,
                // nothing is logged.
                call.cancel();
                result.onError("error");
            }
        });
    }
}
