/*
 * Builds one shared Retrofit instance for network calls, using the server URL from ServerSetting
 * or a fallback, 15-second timeouts and Gson conversion. getInstance creates it on the first call
 * under a lock, then returns the cached one.
 */
package com.valtanex.app.network.service

import com.valtanex.app.network.ServerSetting
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor(){// 主构造函数前加private

    companion object{
        // 该参数表示当前运行实例
        @Volatile
        private var instance: RetrofitClient? = null// 使用@Volatile注解
        // 该参数表示当前请求的api地址
        private const val BASE_URL = "http://192.168.31.85:8080"
        // 向外部提供一个用于获取retrofit实例的方法
        // 对象懒加载，全局唯一
        fun getInstance(): Retrofit =
           instance?.retrofit ?:synchronized(this){
               // Rechecks instance inside the lock so two threads that both saw null build only
               // one client.
               val hitClient = instance
               hitClient?.retrofit ?:run{
                   val client = RetrofitClient()
                   instance = client
                   client.retrofit
               }
           }
    }
    /**
     * Runs once, during construction of the single instance, so the base URL is read only at that
     * moment.
     */
    private val retrofit = run{
        // 设置超时时间
        val builder = OkHttpClient.Builder().
        connectTimeout(15,TimeUnit.SECONDS)
            .readTimeout(15,TimeUnit.SECONDS)
            .writeTimeout(15,TimeUnit.SECONDS).build()
        Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl() ?: BASE_URL)
            .client(builder)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
