/*
 * Builds a new Retrofit with a Gson converter on each call, reading the base address from the
 * system property at that moment, so it can be changed before a launch.
 */
package com.pelvanor.services;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * The system property that names the book API's address.
     */
    public static final String BASE_URL = "pelvanor.api";

    public static Retrofit getClient() {
        // Retrofit throws when the address has a path that does not end in '/'.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL, "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
