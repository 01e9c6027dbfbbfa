/*
 * Retrofit call for the book API: GET api with action and title as query parameters, parsed into
 * BookResponse.
 */
package com.pelvanor.interfaces;

import com.pelvanor.pojo.BookResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("api")
    Call<BookResponse> getBook(@Query("action") String action, @Query("title") String title);
}
