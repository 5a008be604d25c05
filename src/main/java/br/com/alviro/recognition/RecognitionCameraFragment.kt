/*
 * Camera fragment that sends each captured picture to MadeRecognition. recognize(type) stores the
 * document type and locks focus. The resulting onTakePicture callback then starts recognition with
 * that type.
 */
package br.com.alviro.recognition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.alviro.recognition.cameraBasic.AutoFitTextureView
import br.com.alviro.recognition.cameraBasic.MadeCameraFragment

class RecognitionCameraFragment : MadeCameraFragment(),
        MadeCameraFragment.Listener {

    private val mMadeRecognition: MadeRecognition = MadeRecognition()
    private var mType: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setListener(this)
        return inflater.inflate(R.layout.fragment_recoginition_camera, container, false)
    }

    fun init(apiKey: String) {
        // Without an attached context, init does nothing and the camera is not resumed.
        context?.let {
            mMadeRecognition.init(apiKey, it)
            onCustomResume()
        }
    }

    fun setListener(listener: MadeRecognition.Listener) {
        mMadeRecognition.listener = listener
    }

    fun recognize(type: Int) {
        mType = type
        // If recognize was never called, mType stays null and onTakePicture drops the picture.
        lockFocus()
    }

    override fun onTakePicture(byteArray: ByteArray) {
        mType?.let {
            mMadeRecognition.recognize(it, byteArray)
        }
    }

    override fun onTakePictureFailed(error: Int) {

    }

    override fun textureView(): AutoFitTextureView {
        // Throws if called before the view exists.
        return view!!.findViewById(R.id.autoFitTextureView)
    }
}
