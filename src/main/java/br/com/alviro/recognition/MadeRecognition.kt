/*
 * Runs document recognition from raw picture bytes and reports progress and results through a
 * Listener. init must run first, because it creates the two lateinit helpers. recognize then
 * chains four steps on an IO thread: compress, grayscale, remote text extraction, and parsing into
 * a MadeDocument by type. The result is delivered on the main thread. The mRecognizing flag, set
 * when the subscription starts and cleared on success or error, drops any recognize call made
 * while a run is in progress.
 */
package br.com.alviro.recognition

import android.content.Context
import android.util.Log
import br.com.alviro.recognition.image.PictureTransformerHelper
import br.com.alviro.recognition.textdetectorhelpers.TextDetectorHelpersManager
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MadeRecognition {

    /**
     * Created only in init; calling recognize before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPictureToTextHelper: PictureToTextHelper
    private lateinit var mTextDetectorHelper: TextDetectorHelpersManager
    private val mPictureTransformerHelper: PictureTransformerHelper = PictureTransformerHelper()
    private var mRecognizing: Boolean = false
    var listener: Listener? = null

    fun init(apiKey: String, context: Context) {
        Log.d(TAG, "MadeRecognition Initialized")
        mPictureToTextHelper = PictureToTextHelper(apiKey, context)
        mTextDetectorHelper = TextDetectorHelpersManager(context)
        listener?.onInitialized()
    }

    fun recognize(type:Int = DRIVER_LICENSE_TYPE, byteArray: ByteArray?) {
        // Extra calls are ignored rather than queued until the current run clears the flag.
        if (mRecognizing) return

        // A null byteArray does nothing: no subscription, no listener callback.
        byteArray?.let {
            recognizeSingle(type, it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<MadeDocument> {
                        override fun onSubscribe(d: Disposable) {
                            onRecognizing(true)
                        }

                        override fun onSuccess(madeDocument: MadeDocument) {
                            listener?.onRecognized(madeDocument)
                            onRecognizing(false)
                        }

                        // Failures only print the stack trace; the listener sees
                        // onRecognizing(false) but never onRecognized.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            onRecognizing(false)
                        }
                    })
        }
    }

    private fun onRecognizing(recognizing: Boolean) {
        mRecognizing = recognizing
        listener?.onRecognizing(recognizing)
    }

    // Compress, convert to grayscale, extract the text remotely and then parse it into a document
    private fun recognizeSingle(type: Int, byteArray: ByteArray): Single<MadeDocument> {
        return mPictureTransformerHelper
                .transform(byteArray, 70)
                .flatMap { mPictureTransformerHelper.getGrayscale(it) }
                .flatMap { mPictureToTextHelper.getText(it) }
                .flatMap { mTextDetectorHelper.getDocument(it, type) }
    }

    interface Listener{
        fun onInitialized()
        fun onRecognized(madeDocument: MadeDocument)
        fun onRecognizing(recognizing: Boolean)
    }

    companion object{
        private const val TAG = "MadeRecognition"

        /**
         * Passed unchanged to TextDetectorHelpersManager.getDocument to pick the parser.
         */
        const val DRIVER_LICENSE_TYPE = 0
        const val ELECTRIC_BILL_TYPE = 1
        const val WATER_BILL_TYPE = 2
        const val NET_BILL_TYPE = 3
    }
}
