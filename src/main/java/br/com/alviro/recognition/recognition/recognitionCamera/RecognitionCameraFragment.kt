/*
 * Connects the camera base class to a presenter: the fragment builds the presenter from its
 * arguments, forwards shutter taps and captured JPEG bytes to it, and turns the presenter's view
 * callbacks into MadeRecognitionListener calls. The same object is both the camera Listener and
 * the contract View, so bytes flow from MadeCameraFragment into onTakePicture and on to
 * presenter.recognize. Camera and presenter errors reach the host alike, as onError with a
 * localized message.
 */
package br.com.alviro.recognition.recognition.recognitionCamera

import android.os.Bundle
import android.support.annotation.Keep
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.MadeRecognitionListener
import br.com.alviro.recognition.R
import br.com.alviro.recognition.cameraBasic.AutoFitTextureView
import br.com.alviro.recognition.cameraBasic.MadeCameraFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class RecognitionCameraFragment: MadeCameraFragment(), MadeCameraFragment.Listener, RecognitionCameraContract.View {

    /**
     * Assigned in onCreate only when both arguments and a context exist; otherwise the first
     * click, recognize or onDestroy throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: RecognitionCameraContract.Presenter
    /**
     * Callbacks are dropped until setListener is called.
     */
    private var recognitionListener: MadeRecognitionListener? = null


    companion object {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // login and key must be present or the !! throws; a missing type reads as 0 and a missing
        // PROFILE_ID stays null.
        arguments?.let {bundle ->
            context?.let { ctx ->
                presenter = RecognitionCameraPresenter(
                        view = this,
                        mContext = ctx,
                        mApiLogin = bundle.getString("login")!!,
                        mApiKey = bundle.getString("key")!!,
                        mRecognizeDocumentType = bundle.getInt("type"),
                        mProfileId = bundle.getString("PROFILE_ID")
                )
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recoginition_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadControls relies on requireView, so it runs only once the view exists.
        loadControls()
    }

    override fun loadControls() {
        requireView().findViewById<ImageView>(R.id.btTakePicture).setOnClickListener {
            presenter.takePicture()
        }
        // Registered here rather than at creation, so results the camera base delivers before this
        // line are dropped.
        this.setListener(this)
        context?.let { ctx ->

            Glide.with(ctx)
                        .asBitmap()
                        .load(R.drawable.ic_camera)
                        .into(requireView().findViewById(R.id.btTakePicture))
            Glide.with(ctx)
                        .load(R.drawable.background_mask_cnh)
                        .into(requireView().findViewById(R.id.ivMaskCnh))
        }

    }

    /**
     * onInitialized reaches the host only when the presenter reports authorization.
     */
    override fun onAuthorized() {
        recognitionListener?.onInitialized()
    }

    override fun onRecognizeError() {
        showError(getString(R.string.error_on_parsing_document))
    }

    override fun onAuthorizedError() {
        showError(getString(R.string.error_initialize_sdk))
    }

    private fun showError(message: String){
        recognitionListener?.onError(message)
    }

    override fun onRecognizeSuccess(madeDocument: MadeDocument) {
        recognitionListener?.onRecognized(madeDocument)
    }

    override fun onRecognizing(isRecognizing: Boolean) {
        val visibility = if (isRecognizing) View.VISIBLE else View.GONE
        // While recognizing, the shutter and orientation hint become INVISIBLE, keeping their
        // layout space, and the progress bar and taken picture show.
        val visibilityCamera = if (isRecognizing) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pbTakingPicture).visibility = visibility
        requireView().findViewById<ImageView>(R.id.ivDocumentPictureTaken).visibility = visibility
        requireView().findViewById<ImageView>(R.id.btTakePicture).visibility = visibilityCamera
        requireView().findViewById<TextView>(R.id.tvPlasticOrientation).visibility = visibilityCamera
        recognitionListener?.onRecognizing(isRecognizing)
    }

    override fun onSimilarityError() {
        showError(getString(R.string.does_not_it_look_like_you_in_front_of_the_camera))
    }

    @Keep
    fun setListener(listener: MadeRecognitionListener){
        this.recognitionListener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        // The presenter is released before the fragment's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onTakePicture(byteArray: ByteArray) {
        showTakenPicture(byteArray)
        presenter.recognize(byteArray)
    }

    private fun showTakenPicture(bytes: ByteArray) {
        context?.let { ctx ->

            Glide.with(ctx)
                    .asBitmap()
                    .load(bytes)
                    .apply(RequestOptions.centerCropTransform())
                    .into(requireView().findViewById(R.id.ivDocumentPictureTaken))
        }
    }

    override fun onTakePictureFailed(error: Int) {
        // Camera failures, including ERROR_CAMERA_PERMISSION, reach the host as onError with the
        // code in the message.
        showError(getString(R.string.camera_error_code, error.toString()))
    }

    override fun textureView(): AutoFitTextureView {
        // Throws IllegalStateException when called while the fragment has no view.
        return requireView().findViewById(R.id.autoFitTextureView)
    }


}
