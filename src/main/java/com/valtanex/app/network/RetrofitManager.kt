package com.valtanex.app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valtanex.app.network.interceptor.HeaderInterceptor
import com.valtanex.app.network.interceptor.ResponseInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's Retrofit: the token and common headers (HeaderInterceptor), then the session and ban
 * handling (ResponseInterceptor), over the backend's base URL or the one ServerSetting gives.
 */
object RetrofitManager {

    private const val BASE_URL = "https://backend.example/test/"

    lateinit var apiService: ApiService
        private set

    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor(appContext))
            .addInterceptor(ResponseInterceptor(appContext))
            .build()
        apiService = Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl() ?: BASE_URL)
            .client(client)
            // Callbacks run on the main thread, where the screens that enqueue them touch views.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    // Named apart on the JVM: the property's getter is getApiService() there too.
    @JvmName("apiServiceInstance")
    fun getApiService(): ApiService = apiService
}
