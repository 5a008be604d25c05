/*
 * Runs one recognition inside a Robolectric test, with inputs read from system properties: picture
 * and type, plus ocrServer and apiKey or documentServer, login, key and profileId depending on the
 * branch. A fake back camera is registered first, then a fragment is attached and its listener
 * logs each callback. The shared done flag ends the run, and the test thread sleeps and drains the
 * main looper in small steps until a callback sets it or two minutes pass.
 */
package br.com.alviro.recognition.example

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.MadeRecognition
import br.com.alviro.recognition.MadeRecognitionListener
import br.com.alviro.recognition.R
import br.com.alviro.recognition.RecognitionCameraFragment
import br.com.alviro.recognition.models.helpers.document.DocumentDbApiFactory
import br.com.alviro.recognition.recognition.recognitionCamera.RecognitionCameraFactory
import br.com.alviro.recognition.service.MadeRecognitionService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The library's example: a host app's part, run under Robolectric (see the README). It adds the
 * current fragment, or with -Dfragment=ocr the older one, prints every callback, and hands the
 * picture's bytes to the fragment as the camera's image reader would (the camera shadows deliver
 * no frame).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {

    /**
     * Written by the listener callbacks, which run on this thread whenever idle drains the main
     * looper, and read by the polling loops.
     */
    private var done = false

    @Test
    fun run() {
        // Both properties are required; a missing one throws here before any fragment is created.
        val picture = File(System.getProperty("picture")).readBytes()
        val type = System.getProperty("type").toInt()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Must come before add, because opening the camera needs a back-facing lens and the CAMERA
        // permission.
        addBackCamera(activity)

        if (System.getProperty("fragment") == "ocr") {
            MadeRecognitionService.Factory.baseUrl = System.getProperty("ocrServer")
            val fragment = RecognitionCameraFragment()
            // Added before init, because init does nothing without a context and opening the
            // preview reads the fragment's view.
            add(activity, fragment)
            fragment.setListener(object : MadeRecognition.Listener {
                override fun onInitialized() = println("onInitialized")
                override fun onRecognized(madeDocument: MadeDocument) =
                    println("onRecognized attributes=" + madeDocument.attributes.map { "${it.key}=${it.value}" })
                override fun onRecognizing(recognizing: Boolean) {
                    println("onRecognizing $recognizing")
                    // This listener has no error callback, so the end of recognizing, successful
                    // or not, is what stops the run.
                    done = !recognizing
                }
            })
            fragment.init(System.getProperty("apiKey"))
            idle(500) // the camera opens
            // recognize stores the type first, and onTakePicture drops pictures while no type is
            // set, so this order matters.
            fragment.recognize(type)
            fragment.onTakePicture(picture)
        } else {
            DocumentDbApiFactory.baseUrl = System.getProperty("documentServer")
            var initialized = false
            // An empty profileId property is turned into null, the same as leaving it out.
            val fragment = RecognitionCameraFactory.newInstance(
                System.getProperty("login"), System.getProperty("key"), type, System.getProperty("profileId")?.ifEmpty { null }
            )
            fragment.setListener(object : MadeRecognitionListener {
                override fun onInitialized() {
                    println("onInitialized")
                    initialized = true
                }
                override fun onRecognized(madeDocument: MadeDocument) {
                    println("onRecognized type=${madeDocument.type} documentName=${madeDocument.documentName} itens=${madeDocument.itens}")
                    done = true
                }
                override fun onRecognizing(recognizing: Boolean) = println("onRecognizing $recognizing")
                override fun onError(errorMessage: String) {
                    println("onError $errorMessage")
                    done = true
                }
            })
            add(activity, fragment)
            // Waits in 20 ms steps for either onInitialized or onError; only the final loop is
            // bounded by time.
            while (!initialized && !done) idle(20)
            if (initialized) {
                idle(500) // the camera opens
                // The click runs presenter.takePicture, and onTakePicture then shows the picture
                // and passes it to presenter.recognize.
                fragment.requireView().findViewById<View>(R.id.btTakePicture).performClick()
                fragment.onTakePicture(picture)
            }
        }
        val deadline = System.currentTimeMillis() + 120_000
        while (!done && System.currentTimeMillis() < deadline) idle(20)
    }

    private fun add(activity: FragmentActivity, fragment: Fragment) {
        // commitNow runs the transaction synchronously, so the view exists when requireView is
        // called next.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Robolectric draws no TextureView, so the preview gets its surface here
        fragment.requireView().findViewById<android.view.TextureView>(R.id.autoFitTextureView).setSurfaceTexture(SurfaceTexture(0))
    }

    private fun addBackCamera(activity: FragmentActivity) {
        // The 4000x3000 JPEG size becomes the image reader's size, and the 1440x1080 preview has
        // the same 4:3 ratio within 1920x1080, so choosePreviewSize picks it.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder() // internal formats: 0x21 JPEG, 0x22 preview
                .addOutputSize(0x21, Size(4000, 3000))
                .addOutputSize(0x22, Size(1440, 1080))
                .build()
        )
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // Without this grant openCamera reports ERROR_CAMERA_PERMISSION to the listener instead of
        // opening the camera.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun idle(millis: Long) {
        // Sleeping lets the background threads progress; idle then runs the tasks posted to the
        // main looper, including results the camera base posts through its main handler.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
