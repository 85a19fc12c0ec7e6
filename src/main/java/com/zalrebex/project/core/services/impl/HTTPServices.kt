package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.configfile.UrlConfig
import com.zalrebex.project.core.model.http.ServiceResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Requests to the app's server whose answer comes to a Retrofit callback on the main thread. They go
 * where ZangiHTTPServices sends its own, and get the same JSON answer {"ok", "body", "message"}.
 */
object HTTPServices {
    private interface Api {
        @FormUrlEncoded
        @POST("v3/validatebyemail/" + UrlConfig.prefix)
        fun validateByEmail(@Field("email") email: String, @Field("regionCode") regionCode: String): Call<ServiceResult<Any>>
    }

    /** Has the server send a PIN to the e-mail address. */
    fun requestValidateByEmail(email: String, regionCode: String, callback: Callback<ServiceResult<*>>) {
        @Suppress("UNCHECKED_CAST")
        api().validateByEmail(email, regionCode).enqueue(callback as Callback<ServiceResult<Any>>)
    }

    private fun api(): Api = Retrofit.Builder()
        .baseUrl(ZangiHTTPServices.getInstance().getBaseUrl() + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { MainApplication.mainHandler.post(it) }
        .build()
        .create(Api::class.java)
}
