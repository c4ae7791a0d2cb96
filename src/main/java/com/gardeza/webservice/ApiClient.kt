/*
 * Builds one shared Retrofit instance when apiService is first read and serves ApiService proxies
 * from it. The base URL is read only at that moment: the api.base.url system property if set,
 * otherwise BASE_URL. Requests use 30-second timeouts and Gson for JSON bodies.
 */
package com.gardeza.webservice

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {
        private const val BASE_URL = "https://backend.example/"
        private var retrofit: Retrofit? = null

        val apiService: ApiService
            get() {
                if (retrofit == null) {
                    retrofit = getRetrofit()
                }
                // Each read of apiService creates a new proxy, and only the Retrofit instance is
                // cached.
                return retrofit!!.create(ApiService::class.java)
            }

        private fun getRetrofit(): Retrofit {
            return Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url") ?: BASE_URL)
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

        private fun provideOkHttpClient(): OkHttpClient {
            val interceptor = HttpLoggingInterceptor { message ->
                Log.d("API", message) // Log API messages
            }
            // At level NONE the interceptor logs nothing, so the Log.d callback never runs.
            interceptor.level = HttpLoggingInterceptor.Level.NONE
            return OkHttpClient.Builder()
                .addInterceptor(interceptor) // Attach the interceptor
                .connectTimeout(30, TimeUnit.SECONDS) // Set connect timeout
                .writeTimeout(30, TimeUnit.SECONDS)   // Set write timeout
                .readTimeout(30, TimeUnit.SECONDS)    // Set read timeout
                .build()
        }
    }
}
