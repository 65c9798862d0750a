/*
 * Declares the fleet server endpoints as Retrofit methods, each mapping one HTTP verb and path to
 * a Call that does nothing until execute() or enqueue() is invoked on it. Relative paths are
 * resolved against the base URL of the Retrofit instance that builds this interface. Header and
 * query values come from the caller on each call: Retrofit omits a header or query whose value is
 * null, but throws IllegalArgumentException for a null path value. Because Content-Type is passed
 * as a header, Retrofit uses it as the media type of any body, and a malformed value fails when
 * the request is built.
 */
package com.quavano.driver_id.Model;

import com.quavano.driver_id.Model.Entities.GTAudit;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTDIDQueueItem;
import com.quavano.driver_id.Model.Entities.GTForgotPassword;
import com.quavano.driver_id.Model.Entities.GTLogin;
import com.quavano.driver_id.Model.Entities.GTResetPassword;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest;
import com.quavano.driver_id.Model.Entities.GTSignInResponse;
import com.quavano.driver_id.Model.Entities.GTSimpleResult;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleSummary;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The fleet server's HTTP API as the managers call it. Every call names its source (Request-Source);
 * signed-in calls carry the bearer token, the client id (twice, as the managers pass it) and the API key.
 */
public interface GTAPIInterface {

    // ---- account
    @POST("api/account/signin")
    Call<GTSignInResponse> getSignIn(@Body GTLogin login, @Header("Request-Source") String requestSource);

    /**
     * Call<Void> discards the response body, so the caller learns the outcome only from the HTTP
     * status; no token is sent because the user is not signed in yet.
     */
    @POST("api/account/forgotpassword")
    Call<Void> resetPasswordSendEmail(@Body GTForgotPassword model, @Header("Request-Source") String requestSource);

    /**
     * Like the call above, the outcome is only the status code; the body carries the code from the
     * emailed message together with both password fields.
     */
    @POST("api/account/resetpassword")
    Call<Void> resetPassword(@Body GTResetPassword model, @Header("Request-Source") String requestSource);

    // ---- devices and their vehicle links
    @POST("api/did/links")
    Call<GTDIDDevice> createDeviceVehicleLink(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Body GTDIDDevice device, @Query("vehicleId") String vehicleId,
            @Query("reactiveMode") boolean reactiveMode, @Query("primaryDriver") boolean primaryDriver);

    @HTTP(method = "DELETE", path = "api/did/links", hasBody = true)
    Call<Void> deleteDIDVehicleLink(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Body GTDIDDevice device, @Query("vehicleId") String vehicleId);

    /**
     * Moves the device to another client; ResponseBody is unconverted raw content, and the caller
     * must close it to release the connection.
     */
    @PUT("api/did/devices/{didDeviceId}/client")
    Call<ResponseBody> updateNewClientLogin(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("didDeviceId") String didDeviceId, @Query("newClientId") String newClientId);

    /**
     * The old and new push tokens are sent as queries only, with no device id in the path; if
     * oldToken is null, Retrofit leaves it out of the URL.
     */
    @PUT("api/did/devices/pushtoken")
    Call<ResponseBody> updateFirebaseToken(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Query("oldToken") String oldToken, @Query("newToken") String newToken);

    @PUT("api/did/devices/{didDeviceId}/hardware/{hardwareId}")
    Call<Boolean> updateHardwareId(@Header("Content-Type") String contentType, @Header("Request-Source") String requestSource,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Path("hardwareId") String hardwareId, @Path("didDeviceId") String didDeviceId);

    /**
     * Looks up the device record by hardware id, which returns the didDeviceId the other device
     * calls need in their paths.
     */
    @GET("api/did/devices/hardware/{hardwareId}")
    Call<GTDIDDevice> getDeviceByHardwareId(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("hardwareId") String hardwareId);

    /**
     * Lists the vehicle links of one device along with each vehicle's details and its manual,
     * silent, inactive and service-mode state.
     */
    @GET("api/did/devices/{didDeviceId}/links")
    Call<List<GTDIDDeviceVehicleLookup>> getDeviceVehicleLinks(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("didDeviceId") String didDeviceId);

    /**
     * Returns the same lookup list as the previous call, but found by push token; Request-Source
     * comes last here, which is fine since header order in the signature does not matter.
     */
    @GET("api/did/devices/pushtoken/{token}/links")
    Call<List<GTDIDDeviceVehicleLookup>> getDeviceDetails(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Path("token") String pushToken, @Header("Request-Source") String requestSource);

    /**
     * The silent flag is kept per device and vehicle pair and is sent as the query isSilent=true
     * or isSilent=false.
     */
    @PUT("api/did/devices/{didDeviceId}/vehicles/{vehicleId}/silent")
    Call<ResponseBody> updateVehicleSilent(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("didDeviceId") String didDeviceId, @Path("vehicleId") String vehicleId,
            @Query("isSilent") boolean isSilent);

    // ---- alerts
    @GET("api/did/alerts/{vehicleId}")
    Call<GTDIDQueueItem> getDIDAlertForVehicle(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId);

    @DELETE("api/did/alerts/{vehicleId}")
    Call<ResponseBody> deleteDIDAlertsByVehicleId(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId, @Query("reason") String reason);

    /**
     * Reports a single alert by id, such as the alertId of a GTDIDQueueItem, rather than by
     * vehicle.
     */
    @POST("api/did/alerts/{alertId}/report")
    Call<ResponseBody> manuallyReportAlert(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("alertId") String alertId);

    // ---- vehicles
    @GET("api/vehicles")
    Call<List<GTVehicle>> getVehicles(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Header("Request-Source") String requestSource);

    @GET
    Call<ResponseBody> getVehicleIcon(@Url String iconUrl, @Header("Request-Source") String requestSource);

    /**
     * The reactive flag is set on the vehicle itself, with no device id, unlike the silent call
     * above.
     */
    @PUT("api/vehicles/{vehicleId}/reactive")
    Call<ResponseBody> updateReactive(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId, @Query("isReactive") boolean isReactive);

    /**
     * Like the reactive call, this is a per-vehicle flag sent as the query isInactive=true or
     * false.
     */
    @PUT("api/vehicles/{vehicleId}/inactive")
    Call<ResponseBody> updateVehicleInactive(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId, @Query("isInactive") boolean isInactive);

    /**
     * Service mode lasts for the given number of hours, sent as a query: hours 2 becomes ?hours=2.
     */
    @POST("api/vehicles/{vehicleId}/servicemode")
    Call<ResponseBody> enableServiceMode(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Path("vehicleId") String vehicleId, @Query("hours") int hours, @Header("Request-Source") String requestSource);

    /**
     * The same path with DELETE ends service mode early; it takes no hours and no body.
     */
    @DELETE("api/vehicles/{vehicleId}/servicemode")
    Call<ResponseBody> disableServiceMode(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Path("vehicleId") String vehicleId, @Header("Request-Source") String requestSource);

    /**
     * Returns the vehicle's last known position as a GTVehicleSummary.
     */
    @GET("api/vehicles/{vehicleId}/lastposition")
    Call<GTVehicleSummary> getLastPosition(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId, @Header("Api-Key") String apiKey,
            @Path("vehicleId") String vehicleId, @Header("Request-Source") String requestSource);

    // ---- disarm schedules
    @POST("api/schedules")
    Call<GTSimpleResult> createDIDInactiveSchedule(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Body GTScheduledDiDInactiveRequest request);

    /**
     * Returns a vehicle's disarm schedules. isOverNight is transient, so a Gson converter leaves
     * it unfilled and the caller has to work it out.
     */
    @GET("api/schedules/{vehicleId}")
    Call<List<GTScheduledDiDInactive>> getScheduled(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId);

    /**
     * Sends the whole schedule, matched by its id field; the transient isOverNight flag is not
     * serialised.
     */
    @PUT("api/schedules")
    Call<GTSimpleResult> updateSchedule(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Body GTScheduledDiDInactive schedule);

    /**
     * GTSimpleResult carries its own isSuccess and message, so an HTTP success still needs that
     * flag checked.
     */
    @DELETE("api/schedules/{vehicleId}/{scheduleId}")
    Call<GTSimpleResult> deleteSchedule(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Path("vehicleId") String vehicleId, @Path("scheduleId") String scheduleId);

    // ---- logs and audit
    @POST("api/logs")
    Call<ResponseBody> sendLog(@Body String message);

    /**
     * The audit entry goes in the body and the response is converted back into a GTAudit.
     */
    @POST("api/audit")
    Call<GTAudit> sendAuditLog(@Header("Content-Type") String contentType, @Header("Authorization") String authorization,
            @Header("Request-Source") String requestSource, @Header("Client-Id") String clientId, @Header("Account-Client-Id") String accountClientId,
            @Header("Api-Key") String apiKey, @Body GTAudit audit);
}
