/*
 * Wraps the four server calls for a vehicle's scheduled inactive periods (create, list, update and
 * delete) and turns each asynchronous Retrofit reply into an APIClient.ItemCallback result. Each
 * method reads the bearer token, request source, client id and API key from the shared GTHelper
 * singleton when it builds its call. UserManager.signIn is where helper.token and helper.clientId
 * get filled, so it has to succeed first. Calls are enqueued and return at once, and the outcome
 * arrives later through onResult or onError.
 */
package com.quavano.driver_id.Managers;

import android.util.Log;

import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest;
import com.quavano.driver_id.Model.Entities.GTSimpleResult;
import com.quavano.driver_id.Model.GTAPIInterface;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.RetrofitInstance;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduledDiDInactiveManager  extends RetrofitInstance
{
    /**
     * Reports true only when three checks pass in order: a body was parsed, the HTTP status is
     * 2xx, and the returned GTSimpleResult has isSuccess set. Any other outcome reaches onError,
     * so onResult never receives false.
     */
    public void createScheduledDiDInactive(GTScheduledDiDInactiveRequest request,
            final APIClient.ItemCallback<Boolean> result)
    {
        GTHelper helper = GTHelper.getInstance();

        // The header values are read from GTHelper at the moment the call is built, so a token
        // stored by a later sign-in is picked up without recreating this manager.
        Call<GTSimpleResult> call = getRetrofitInstance().create(GTAPIInterface.class).createDIDInactiveSchedule(
                "application/json", "bearer " + helper.token,helper.requestSource,
                helper.clientId,helper.clientId,helper.apiKey,
                request);

        call.enqueue(new Callback<GTSimpleResult>() {
            @Override
            public void onResponse(Call<GTSimpleResult> call, Response<GTSimpleResult> response)
            {
                // For a non-2xx status Retrofit leaves body() null, so the HTTP reason phrase from
                // response.message() is forwarded. A 2xx reply with no content, such as a 204,
                // also lands here.
                if (response.body() == null || !response.isSuccessful())
                {
                    result.onError(response.message());
                    return;
                }

                // The server can answer 2xx yet report failure inside the body. In that case its
                // own message is passed on instead of the HTTP reason.
                if(!response.body().isSuccess)
                {
                    result.onError(response.body().message);
                    return;
                }

                result.onResult(true);

            }

            @Override
            public void onFailure(Call<GTSimpleResult> call, Throwable t)
            {
                // Reached only when no HTTP response exists, such as a network error or a body
                // that could not be converted. The throwable's message is logged under the "API"
                // tag and forwarded as the error text.
                call.cancel();
                Log.e("API", t.getMessage());
                result.onError(t.getMessage());
            }
        });
    }

    /**
     * Passes the body through unchanged, so an empty list counts as success. There is no isSuccess
     * flag to check because the reply is a bare list.
     */
    public void getScheduledDiDInactive(String vehicleId, final APIClient.ItemCallback<List<GTScheduledDiDInactive>> result)
    {
        GTHelper helper = GTHelper.getInstance();

        Call<List<GTScheduledDiDInactive>> call = getRetrofitInstance().create(GTAPIInterface.class).getScheduled(
                "application/json", "bearer " + helper.token,helper.requestSource,
                helper.clientId,helper.clientId,helper.apiKey,
                vehicleId);

        call.enqueue(new Callback<List<GTScheduledDiDInactive>>() {
            @Override
            public void onResponse(Call<List<GTScheduledDiDInactive>> call, Response<List<GTScheduledDiDInactive>> response)
            {
                if (response.body() == null || !response.isSuccessful())
                {
                    result.onError(response.message());
                    return;
                }

                result.onResult(response.body());
            }

            @Override
            public void onFailure(Call<List<GTScheduledDiDInactive>> call, Throwable t)
            {
                call.cancel();
                Log.e("API", t.getMessage());
                result.onError(t.getMessage());
            }
        });
    }

    /**
     * Applies the same three-step success test as createScheduledDiDInactive, but sends the whole
     * schedule entity rather than a separate request type.
     */
    public void updateScheduleDiDInactive(GTScheduledDiDInactive schedule, final APIClient.ItemCallback<Boolean> result)
    {
        GTHelper helper = GTHelper.getInstance();

        Call<GTSimpleResult> call = getRetrofitInstance().create(GTAPIInterface.class).updateSchedule(
                "application/json", "bearer " + helper.token,helper.requestSource,
                helper.clientId,helper.clientId,helper.apiKey,
                schedule);

        call.enqueue(new Callback<GTSimpleResult>() {
            @Override
            public void onResponse(Call<GTSimpleResult> call, Response<GTSimpleResult> response)
            {
                if (response.body() == null || !response.isSuccessful())
                {
                    result.onError(response.message());
                    return;
                }

                if(!response.body().isSuccess)
                {
                    result.onError(response.body().message);
                    return;
                }

                result.onResult(true);

            }

            @Override
            public void onFailure(Call<GTSimpleResult> call, Throwable t)
            {
                call.cancel();
                Log.e("API", t.getMessage());
                result.onError(t.getMessage());
            }
        });
    }

    /**
     * Takes scheduleId before vehicleId, while the interface call receives them the other way
     * round, vehicleId first. Keep both orders in step when changing either signature.
     */
    public void deleteScheduleDiDInactive(String scheduleId, String vehicleId, final APIClient.ItemCallback<Boolean> result)
    {
        GTHelper helper = GTHelper.getInstance();

        Call<GTSimpleResult> call = getRetrofitInstance().create(GTAPIInterface.class).deleteSchedule(
                "application/json", "bearer " + helper.token,helper.requestSource,
                helper.clientId,helper.clientId,helper.apiKey,
                vehicleId,scheduleId);

        call.enqueue(new Callback<GTSimpleResult>() {
            @Override
            public void onResponse(Call<GTSimpleResult> call, Response<GTSimpleResult> response)
            {
                if (response.body() == null || !response.isSuccessful())
                {
                    result.onError(response.message());
                    return;
                }

                if(!response.body().isSuccess)
                {
                    result.onError(response.body().message);
                    return;
                }

                result.onResult(true);

            }

            @Override
            public void onFailure(Call<GTSimpleResult> call, Throwable t)
            {
                call.cancel();
                Log.e("API", t.getMessage());
                result.onError(t.getMessage());
            }
        });
    }
}
