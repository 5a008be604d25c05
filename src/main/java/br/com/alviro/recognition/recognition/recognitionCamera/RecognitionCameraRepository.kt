/*
 * Adapts a DocumentService and a PictureTransformerHelper into Rx streams for the camera
 * presenter. Authorization hands any returned token to setToken. Pictures are transformed with the
 * value 70 before upload, unless the caller says they were already transformed. The profile path
 * transforms once, compares, then passes the same bytes on for extraction.
 */
package br.com.alviro.recognition.recognition.recognitionCamera

import android.content.Context

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.image.PictureTransformerHelper
import br.com.alviro.recognition.models.authorization.Authorize
import br.com.alviro.recognition.models.helpers.document.DocumentRepository
import br.com.alviro.recognition.models.helpers.document.DocumentService

import io.reactivex.Completable
import io.reactivex.Single

class RecognitionCameraRepository(mContext: Context): RecognitionCameraContract.Repository {
    private val pictureTransformerHelper =
        PictureTransformerHelper()

    private val apiHelper: DocumentService =
        DocumentRepository(
            mContext
        )

    /**
     * Completes even when the response carries no token; setToken is then skipped, and nothing
     * signals the missing token.
     */
    override fun authorizeApp(apiLogin: String, apiKey: String): Completable =
        apiHelper.authorize(apiLogin, apiKey).flatMapCompletable { authorize: Authorize ->
            authorize.token?.let { apiHelper.setToken(it) }
            Completable.complete()
        }

    /**
     * Faz o processamento do document e retorna o {@link MadeDocument}.
     */
    override fun recognizeDocument(
        documentType: Int,
        byteArray: ByteArray,
        compress: Boolean
    ): Single<MadeDocument> {
        // Only the presenter's path without a profile passes true. Bytes from sendProfilePicture
        // arrive here with false.
        if (compress) {
            return pictureTransformerHelper.transform(byteArray, 70)
                .flatMap { compressByteArray ->
                    apiHelper.extractDocument(
                        documentType,
                        compressByteArray
                    )
                }
        }

        return apiHelper.extractDocument(
            documentType,
            byteArray
        )
    }

    /**
     * Envia para o endpoint de comparação, caso seja sucesso encadeia para o próximo método
     */
    override fun sendProfilePicture(
        byteArray: ByteArray,
        profileId: String
    ): Single<ByteArray> =
        pictureTransformerHelper.transform(byteArray, 70)
            .flatMap {
                // The comparison emits no value, so andThen re-emits the transformed bytes for the
                // caller to reuse; a comparison error fails the whole Single.
                apiHelper.compareDocument(profileId, it, 40)
                    .andThen(Single.just(it))
            }

    companion object
}
