/*
 * Uploads an image as a multipart POST and returns the recognized text, parsed into an ImageText
 * and wrapped in an RxJava Single. Factory.build creates an OkHttp client whose interceptor adds
 * the API key header to each request. It then builds a Retrofit instance on that client that
 * resolves method paths against baseUrl. baseUrl is read only when build runs, so changing it
 * later does not affect services that were already built.
 */
package br.com.alviro.recognition.service

import br.com.alviro.recognition.models.ImageText
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface MadeRecognitionService {

    @Multipart
    @POST(MadeRecognitionServiceMethods.UPLOAD_PICTURE)
    fun uploadPicture(@Part filePart: MultipartBody.Part, @Part("file") file: RequestBody): Single<ImageText>

    object Factory {
        // This is mutable and is read on each call to build, so set it before building a service.
        var baseUrl = "https://ocr-service.example/"

        fun build(apiKey : String): MadeRecognitionService {
            val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val original = chain.request()

                            // Request customization: add request headers
                            val requestBuilder = original.newBuilder()
                                    .addHeader(MadeRecognitionServiceKeys.API_KEY, apiKey)

                            val request = requestBuilder.build()
                            // The chain continues with the rebuilt request, so the header reaches
                            // the server, not just the original request object.
                            return chain.proceed(request)
                        }
                    }).build()

            // baseUrl ends with "/" so the relative method path "api/file" resolves under it.
            // Gson parses the response body into ImageText, and the RxJava2 adapter lets the call
            // return Single.
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(MadeRecognitionService::class.java)
        }
    }
}
