package com.quavano.driver_id.Model;

import retrofit2.Retrofit;

/**
 * Base of the managers that call the fleet server.
 */
public class APIClient {

    /** Receives the outcome of one server call. */
    public interface ItemCallback<T> {
        void onResult(T result);

        void onError(String errorMessage);
    }

    public Retrofit getClient() {
        return RetrofitInstance.getRetrofitInstance();
    }
}
