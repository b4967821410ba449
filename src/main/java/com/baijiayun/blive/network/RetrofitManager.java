package com.baijiayun.blive.network;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the ApiService. Its base URL is the host of the deploy type, or the system property
 * blive.host.url (a full base URL ending with '/') when that is set.
 */
public class RetrofitManager {

    public static final String HOST_URL_PROPERTY = "blive.host.url";

    public static int deployType = 0;

    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            String hostUrl = System.getProperty(HOST_URL_PROPERTY);
            if (hostUrl == null || hostUrl.isEmpty()) {
                hostUrl = BLiveConstants.getHostUrl(deployType);
            }
            apiService = new Retrofit.Builder()
                    .baseUrl(hostUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    /// the next getApiService builds a new service, reading the deploy type and host again
    public static synchronized void destroy() {
        apiService = null;
    }
}
