/*
 * Declares two Retrofit GET endpoints that return RxJava Observables and builds their
 * implementation through the companion factory. The factory wires a lenient Gson converter, an
 * OkHttp client with fixed timeouts and the RxJava2 call adapter, then resolves the relative
 * endpoint paths against the base URL.
 */
package ru.galmerex.galmerex.Api

import com.google.gson.GsonBuilder

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit requires the trailing slash; relative paths like "index" resolve against it. The
 * system property api.base.url, when set, takes its place.
 */
const val API_BASE_URL = "https://mobile.airwatch.example/api/v1/"

interface ApiDataInterface {
    @GET("index")
    fun getData(): Observable<IndexResponse>

    /**
     * Both arguments go into the query string: postId 5 and interval 24 request
     * history?postId=5&interval=24 relative to the base URL.
     */
    @GET("history")
    fun getHistory(@Query("postId") postId: Int, @Query("interval") interval: Int): Observable<List<HistoryElement>>

    companion object Factory {
        fun create(): ApiDataInterface {
            // Lenient mode lets Gson accept JSON that strays slightly from strict syntax.
            val gson = GsonBuilder()
                .setLenient()
                .create()

            val httpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .build()

            // Without the RxJava2 adapter, Retrofit could not return Observable from the interface
            // methods.
            val retrofit = Retrofit.Builder()
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(System.getProperty("api.base.url", API_BASE_URL))
                .build()

            return retrofit.create(ApiDataInterface::class.java)
        }
    }
}
