/*
 * Builds the DocumentDbApi client with Moshi conversion and RxJava2 call adapters from a mutable
 * base URL.
 */
package br.com.alviro.recognition.models.helpers.document

import android.support.annotation.Keep

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Keep
object DocumentDbApiFactory {
    var baseUrl = "http://203.0.113.10:64280/api/"

    /**
     * Builds a fresh Retrofit instance on each call, so a changed baseUrl affects only clients
     * created afterwards.
     */
    fun getDb(): DocumentDbApi {
        return getRetrofit().create(DocumentDbApi::class.java)
    }

    private fun getRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }
}
