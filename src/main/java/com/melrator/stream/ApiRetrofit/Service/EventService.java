/*
 * Declares one Retrofit endpoint that fetches events near a latitude and longitude, sent as string
 * query parameters and returned as an RxJava Observable.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Model.EventList;

import rx.Observable;

import retrofit.http.GET;
import retrofit.http.Query;

public interface EventService {
    @GET("/v1/event")
    Observable<EventList> getEvent(@Query("latitude") String lat, @Query("longitude") String lng);
}
