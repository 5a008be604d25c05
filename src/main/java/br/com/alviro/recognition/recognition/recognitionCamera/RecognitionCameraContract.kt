/*
 * Defines the camera screen's MVP roles: the presenter takes captured bytes, the repository turns
 * them into authorization, document and profile-picture requests, and the view receives focus,
 * progress, success and error callbacks.
 */
package br.com.alviro.recognition.recognition.recognitionCamera

import android.support.annotation.Keep

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.recognition.baseMvp.BaseView

import io.reactivex.Completable
import io.reactivex.Single

@Keep
interface RecognitionCameraContract {
    @Keep
    interface View : BaseView {

        fun lockFocus()

        fun onRecognizing(isRecognizing: Boolean)

        fun onRecognizeSuccess(madeDocument: MadeDocument)

        /**
         * Authorization has its own success and error callbacks, separate from the recognition
         * error callbacks.
         */
        fun onAuthorized()

        fun onAuthorizedError()

        fun onCustomResume()

        fun onRecognizeError()

        fun onSimilarityError()

    }

    interface Presenter {
        fun recognize(byteArray: ByteArray)

        fun takePicture()

        fun onDestroy()
    }

    interface Repository {

        fun recognizeDocument(documentType: Int, byteArray: ByteArray, compress: Boolean): Single<MadeDocument>

        /**
         * Completable means callers learn only success or failure, never the token itself.
         */
        fun authorizeApp(apiLogin: String, apiKey: String): Completable

        fun sendProfilePicture(byteArray: ByteArray, profileId: String): Single<ByteArray>

    }

}
