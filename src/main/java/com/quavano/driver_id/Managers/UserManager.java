/*
 * Handles sign-in and the two password-reset requests. A successful signIn fills the shared
 * GTHelper with the token, client id, user name and password that the other managers put into
 * their request headers. It also writes the user settings to storage through storeUserSettings.
 * The password-reset calls send only their body and the request source, and report through a
 * StatusResponse or null rather than through onError.
 */
package com.quavano.driver_id.Managers;

import android.content.Context;
import android.util.Log;

import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTForgotPassword;
import com.quavano.driver_id.Model.Entities.GTLogin;
import com.quavano.driver_id.Model.Entities.GTResetPassword;
import com.quavano.driver_id.Model.Entities.GTSignInResponse;
import com.quavano.driver_id.Model.Entities.StatusResponse;
import com.quavano.driver_id.Model.GTAPIInterface;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.RetrofitInstance;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserManager extends APIClient
{
    /**
     * Sends the credentials and, when a reply body is parsed, updates GTHelper before handing the
     * GTSignInResponse to the caller. Errors reach onError as the server's message, "ERROR" or
     * null.
     */
    public void signIn(
            final String userName,
            final String password,
            final Boolean rememberMe,
            final Context context,
            final APIClient.ItemCallback<GTSignInResponse> result)
    {
        GTLogin loginData = new GTLogin ();
        loginData.email = userName;
        loginData.password = password;
        loginData.rememberMe = rememberMe;

        final GTHelper helper = GTHelper.getInstance();

        // No bearer header is sent here, since the token is what this call obtains.
        Call<GTSignInResponse> call = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class).getSignIn(
                loginData,helper.requestSource);
        call.enqueue(new Callback<GTSignInResponse>()
        {
            @Override
            public void onResponse(Call<GTSignInResponse> call, Response<GTSignInResponse> response)
            {
                GTSignInResponse signInResponse = response.body();

                // A missing body covers any non-2xx reply. The error body is read as JSON and its
                // "message" field is forwarded. If the error body is absent, is not JSON or lacks
                // that key, the exception is caught and "ERROR" is reported instead.
                if (response.body() == null) {
                    String message;

                    try {
                        message = new JSONObject(response.errorBody().string()).getString("message");
                        result.onError(message);
                    } catch(Exception e) {
                        e.printStackTrace();
                        result.onError("ERROR");
                    }
                }
                else
                {
                    // These in-memory values feed the headers of later requests from the other
                    // managers, whatever rememberMe is.
                    helper.userName = userName;
                    helper.password = password;
                    helper.token = signInResponse.getToken();
                    helper.userSettings.rememberMe = rememberMe;
                    helper.userSettings.userName = userName;
                    helper.userSettings.token = helper.token;

                    helper.clientId = signInResponse.getClientId();


                    helper.userSettings.userId = signInResponse.getUserId();

                    // rememberMe changes only what is kept in userSettings. With false, userName
                    // and userId stay but password and token are set to null there, while
                    // helper.password and helper.token still hold them for the current session.
                    if (rememberMe) {
                        helper.userSettings.password = password;
                    } else {
                        helper.userSettings.password = null;
                        helper.userSettings.token = null;
                    }


                    // The settings are saved before the caller is notified.
                    helper.storeUserSettings(context);
                    result.onResult(signInResponse);
                }
            }

            @Override
            public void onFailure(Call<GTSignInResponse> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","signIn failed with reason " + t.getMessage());
                // Network failures pass null as the message, unlike the error-body path, so
                // callers must accept a null string.
                result.onError(null);
            }
        });
    }

    /**
     * Success means a status of exactly 200, so a 204 counts as failure. Any other status or a
     * network failure gives onResult(null); onError is never used, so callers test for null.
     */
    public void resetPasswordSendEmail(final GTForgotPassword model, final APIClient.ItemCallback<StatusResponse> result)
    {
        GTHelper helper = GTHelper.getInstance();

        Call<Void> call = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class).resetPasswordSendEmail(model,helper.requestSource);
        call.enqueue(new Callback<Void>()
        {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response)
            {
                if (response.raw().code() == 200)
                {
                    result.onResult(new StatusResponse("OK"));
                }
                else
                {
                    result.onResult(null);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","reset password send email failed with reason "+t.getMessage());
                result.onResult(null);
            }
        });
    }

    /**
     * Same contract as resetPasswordSendEmail: a StatusResponse "OK" only for status 200,
     * otherwise null.
     */
    public void resetPassword(final GTResetPassword model, final APIClient.ItemCallback<StatusResponse> result)
    {
        GTHelper helper = GTHelper.getInstance();

        Call<Void> call = RetrofitInstance.getRetrofitInstance().create(GTAPIInterface.class).resetPassword(model,helper.requestSource);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response)
            {
                if (response.raw().code() == 200)
                {
                    result.onResult(new StatusResponse("OK"));
                }
                else
                {
                    result.onResult(null);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t)
            {
                call.cancel();
                Log.d("GTP","reset password failed with reason "+t.getMessage());
                result.onResult(null);
            }
        });
    }
}
