/*
 * Retrofit description of the remote document service: the authorization call yields a token,
 * which the two multipart calls then send in their Authorization header. Results come back as
 * RxJava types, so no request runs until a caller subscribes.
 */
package br.com.alviro.recognition.models.helpers.document

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.models.authorization.Authorize
import br.com.alviro.recognition.models.bodys.AuthorizationObject

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface DocumentDbApi {

    /**
     * The type code fills the path segment, so this one method serves every document kind.
     */
    @Multipart
    @POST("document/analysis/{documentType}")
    fun extractInformation(@Header("Authorization") token: String,
                           @Path("documentType") type: Int,
                           @Part filePart: MultipartBody.Part,
                           @Part("file") file: RequestBody): Single<MadeDocument>

    /**
     * Returns no body; success or failure shows only as completion or error.
     */
    @Multipart
    @POST("recognition/search/{groupIdentifier}")
    fun compareSimilarity(@Header("Authorization") token: String,
                          @Path("groupIdentifier") id: String,
                          @Part("similarity") similarity: Int,
                          @Part("maxFaces") maxFaces: Int,
                          @Part filePart: MultipartBody.Part,
                          @Part("file") file: RequestBody): Completable

    @POST("account/authorize")
    fun authorize(@Body bodyAuthorization: AuthorizationObject): Single<Authorize>
}
