package com.quavano.driver_id.Model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the app, built on the server address that GTHelper reads from the app's
 * settings (res/values/config.xml, server_base_url). Dates travel as local ISO date-times. Answers
 * are delivered on the main thread, where the managers' callers update their screens.
 */
public class RetrofitInstance {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    public static synchronized Retrofit getRetrofitInstance() {
        String baseUrl = GTHelper.getInstance().serverBaseUrl;
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
