/*
 * Sends log text to a remote API through Retrofit calls built from the client that APIClient's
 * getClient supplies. Both methods read shared state from the GTHelper singleton and return
 * without any request when its shouldLog flag is false. sendLog prefixes the message with identity
 * details, while sendAuditLog wraps it in a GTAudit body passed with the token, request source,
 * client id and API key. Calls are enqueued, so each method returns before any response arrives.
 */
package com.quavano.driver_id.Managers;

import android.util.Log;

import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTAudit;
import com.quavano.driver_id.Model.GTAPIInterface;
import com.quavano.driver_id.Model.GTHelper;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogManager extends APIClient {

    public void sendLog(String message){

        GTHelper instance  = GTHelper.getInstance();
        if(!instance.shouldLog){
            return;
        }

        GTAPIInterface apiInterface = this.getClient().create(GTAPIInterface.class);
        Log.d("LOG -", message);

        String finalMessage = "DiD Android - ";

        // At most one of user id and client id is added, and user id wins; for userId "u1",
        // clientId "c1", didDeviceId "d1" and message "m" the result is "DiD Android - User Id: u1
        // - DID Device Id: d1 - m". Empty strings count as absent.
        if(instance.userSettings != null){
            if (instance.userSettings.userId != null && !Objects.equals(instance.userSettings.userId, "")) {
                finalMessage = finalMessage + "User Id: " + instance.userSettings.userId + " - ";
            } else if (instance.userSettings.clientId != null && !Objects.equals(instance.userSettings.clientId, "")) {
                finalMessage = finalMessage + "Client Id: " + instance.userSettings.clientId + " - ";
            }
            if (instance.userSettings.didDeviceId != null && !Objects.equals(instance.userSettings.didDeviceId, "")) {
                finalMessage = finalMessage + "DID Device Id: " + instance.userSettings.didDeviceId + " - ";
            }
        }

        finalMessage = finalMessage + message;

        Call<ResponseBody> call = apiInterface.sendLog(finalMessage);

        // The response is ignored, so a failed send goes unnoticed by the caller.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) { }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
            }
        });
    }

    public void sendAuditLog(String message, String vehicleId){

        GTHelper instance = GTHelper.getInstance();
        if(!instance.shouldLog){
            return;
        }
        GTAPIInterface apiInterface = this.getClient().create(GTAPIInterface.class);
        String finalMessage = "ANDROID: " + message;
        GTAudit log = new GTAudit();
        log.data = finalMessage;
        log.vehicleId = vehicleId;

        // Unlike sendLog, this path reads userSettings.clientId with no null check, so
        // userSettings must be set before calling.
        Call<GTAudit> call = apiInterface.sendAuditLog("application/json",
                "Bearer "+instance.token,
                instance.requestSource,instance.userSettings.clientId,
                instance.userSettings.clientId,
                instance.apiKey, log);

        call.enqueue(new Callback<GTAudit>() {
            @Override
            public void onResponse(Call<GTAudit> call, Response<GTAudit> response) {
                Log.d("Audit", response.isSuccessful() ? "SUCCESS" : "FAIL");
            }

            @Override
            public void onFailure(Call<GTAudit> call, Throwable t) {
                Log.d("Audit", "FAIL");
                call.cancel();
            }
        });

    }

}
