/*
 * Runs a camera recognition screen. On construction it authorizes with the API login and key. Each
 * captured picture then goes straight to document recognition with compression, or, when a profile
 * id is given, first through a profile comparison whose returned transformed bytes are then
 * recognized without further compression. Every request runs on the io scheduler and reports to
 * the view on the main thread, and a shared busy flag makes recognize drop pictures while a
 * request is in flight. All subscriptions join one CompositeDisposable that onDestroy disposes.
 */
package br.com.alviro.recognition.recognition.recognitionCamera

import android.content.Context

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.recognition.baseMvp.BasePresenter

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RecognitionCameraPresenter(
    view: RecognitionCameraContract.View?,
    mContext: Context,
    mApiLogin: String,
    mApiKey: String,
    private val mRecognizeDocumentType: Int,
    private val mProfileId: String?
) : BasePresenter<RecognitionCameraContract.View>(view, mContext),
    RecognitionCameraContract.Presenter {

    private var model: RecognitionCameraContract.Repository =
        RecognitionCameraRepository(mContext)

    /**
     * Set in every onSubscribe and cleared in the terminal callbacks; it is also true during the
     * initial authorization, so pictures taken before it finishes are ignored.
     */
    private var busy: Boolean = false

    // The running requests, disposed when the screen is destroyed
    private val disposables = CompositeDisposable()

    /**
     * Authorization starts as soon as the presenter is built, and onCustomResume is reached only
     * after it succeeds.
     */
    init {
        model.authorizeApp(mApiLogin, mApiKey).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : CompletableObserver {
                override fun onComplete() {
                    view?.onAuthorized()
                    view?.onCustomResume()
                    busy = false
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    busy = true
                }

                override fun onError(e: Throwable) {
                    view?.onAuthorizedError()
                    busy = false
                }
            })
    }

    override fun takePicture() {
        view.lockFocus()
    }

    override fun onDestroy() {
        // Cancels pending requests so no further callbacks reach the view; anything added to the
        // composite afterwards is disposed at once.
        disposables.dispose()
    }

    override fun recognize(byteArray: ByteArray) {
        if(busy) {
            return
        }

        // After a successful comparison busy is not cleared, because sendPicture resubscribes at
        // once and sets it again.
        if (mProfileId != null) {
            model.sendProfilePicture(byteArray, mProfileId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<ByteArray> {
                    override fun onSuccess(compressedByteArray: ByteArray) {
                        sendPicture(compressedByteArray, false)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        busy = true
                        view.onRecognizing(true)
                    }

                    // A failed comparison ends the chain here, so no recognition request is sent
                    // for that picture.
                    override fun onError(e: Throwable) {
                        busy = false
                        view.onSimilarityError()
                        view.onRecognizing(false)
                    }
                })
        } else {
            sendPicture(byteArray, true)
        }
    }

    /**
     * Final step of both paths. compress is false only for bytes that sendProfilePicture already
     * transformed, which avoids a second transform.
     */
    private fun sendPicture(byteArray: ByteArray, compress: Boolean) {
        model.recognizeDocument(mRecognizeDocumentType, byteArray, compress).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<MadeDocument> {
                override fun onSuccess(madeDocument: MadeDocument) {
                    view.onRecognizeSuccess(madeDocument)

                    // The result reaches the view before busy is cleared, so a recognize call made
                    // from inside onRecognizeSuccess is still ignored.
                    busy = false

                    view.onRecognizing(false)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    busy = true
                    view.onRecognizing(true)
                }

                override fun onError(e: Throwable) {
                    busy = false
                    view.onRecognizeError()
                    view.onRecognizing(false)
                }
            })
    }
}
