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

        fun onAuthorized()

        fun onAuthorizedError()

        fun onCustomResume()

        fun onRecognizeError()

        fun onSimilarityError()

    }

    interface Presenter {
        fun recognize(byteArray: ByteArray)

        fun takePicture()
    }

    interface Interactor {

        fun recognizeDocument(type: Int, byteArray: ByteArray, isPassport: Boolean): Single<MadeDocument>

        fun authorize(login: String, key: String): Completable

        fun checkSimilarity(bytes: ByteArray, profileId: String): Single<ByteArray?>

    }

}
