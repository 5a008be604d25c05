/*
 * Runs a camera2 state machine on a private handler thread. openCamera picks the back lens and
 * sizes an ImageReader and the preview, the device callback builds a preview session, and
 * lockFocus starts an autofocus trigger that captureCallback watches until focus locks and a still
 * is shot. The fields cameraDevice, captureSession and previewRequestBuilder are shared between
 * these callbacks, and each step returns early while the one before it has not filled them.
 * onPause tears everything down.
 */
package br.com.alviro.recognition.cameraBasic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Base of the camera screens. onCustomResume opens the back camera's preview in textureView(), and
 * lockFocus takes one still JPEG whose bytes reach the Listener on the main thread.
 */
abstract class MadeCameraFragment : Fragment() {

    /**
     * Both methods are called through mainHandler, so they always run on the main thread.
     */
    interface Listener {
        fun onTakePicture(byteArray: ByteArray)

        /**
         * The code is a CameraDevice.StateCallback or CameraAccessException error, or
         * ERROR_CAMERA_PERMISSION.
         */
        fun onTakePictureFailed(error: Int)
    }

    private var listener: Listener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created by onCustomResume and quit in onPause; camera, session and image callbacks all run
     * on its handler.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * Non-null only between onOpened and close; onResume and onConfigured both test it.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Shared by the preview, lockFocus and unlockFocus; a trigger value set on it stays until
     * overwritten, while previewRequest is built before any trigger is set.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var previewRequest: CaptureRequest? = null
    private var previewSize: Size? = null
    private var sensorOrientation = 0
    // Set by onCustomResume, so a resume after a pause opens the camera again
    private var cameraRequested = false
    /**
     * Volatile because lockFocus writes it on the caller's thread while captureCallback reads it
     * on the background thread.
     */
    @Volatile
    private var state = STATE_PREVIEW

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    abstract fun textureView(): AutoFitTextureView

    /**
     * Binds the screen's controls once its view exists.
     */
    open fun loadControls() {}

    /**
     * The view must exist before this is called; the camera opens now if the texture is ready,
     * otherwise once the surface listener reports it.
     */
    fun onCustomResume() {
        cameraRequested = true
        startBackgroundThread()
        val textureView = textureView()
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens only after a pause; a resume before the first onCustomResume opens nothing.
        if (cameraRequested && cameraDevice == null) onCustomResume()
    }

    override fun onPause() {
        // The camera is closed while its handler thread still runs, then the thread is quit and
        // cleared so the next resume starts a new one.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    fun lockFocus() {
        // Without a configured session this returns silently and no picture follows.
        val session = captureSession ?: return
        val builder = previewRequestBuilder ?: return
        catchCameraErrors {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
            // From here the callback checks the results of this capture and of the repeating
            // preview for a locked focus.
            state = STATE_WAITING_LOCK
            session.capture(builder.build(), captureCallback, backgroundHandler)
        }
    }

    private fun openCamera() {
        val context = context ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            failed(ERROR_CAMERA_PERMISSION)
            return
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        catchCameraErrors {
            // The first back-facing id is used; with none, CAMERA_ERROR is reported through
            // failed.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: throw CameraAccessException(CameraAccessException.CAMERA_ERROR)
            val characteristics = manager.getCameraCharacteristics(cameraId)
            // catchCameraErrors handles only CameraAccessException, so a missing map or JPEG size
            // throws out of openCamera.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val largest = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height }!!
            // Up to two images can be held at once, and frames reach onImageAvailableListener on
            // the background handler.
            imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            val size = choosePreviewSize(map.getOutputSizes(SurfaceTexture::class.java), largest)
            previewSize = size
            // In portrait the ratio is swapped, so a 1440x1080 preview lays out as 1080 wide by
            // 1440 tall.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView().setAspectRatio(size.width, size.height)
            } else {
                textureView().setAspectRatio(size.height, size.width)
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        }
    }

    /**
     * The largest preview size with the picture's aspect ratio that fits 1920x1080, else the first
     * size offered.
     */
    private fun choosePreviewSize(choices: Array<Size>, pictureSize: Size): Size =
        choices.filter {
            // Ratios are compared by cross-multiplying in Long: for a 4000x3000 picture, 1440x1080
            // gives 4,320,000 on both sides and stays, while 1920x1080 gives 5,760,000 against
            // 4,320,000 and is dropped.
            it.width <= MAX_PREVIEW_WIDTH && it.height <= MAX_PREVIEW_HEIGHT &&
                it.width.toLong() * pictureSize.height == it.height.toLong() * pictureSize.width
        }.maxByOrNull { it.width.toLong() * it.height } ?: choices[0]

    private fun createPreviewSession(camera: CameraDevice) = catchCameraErrors {
        val size = previewSize!!
        val texture = textureView().surfaceTexture!!
        texture.setDefaultBufferSize(size.width, size.height)
        val surface = Surface(texture)
        val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(surface)
        previewRequestBuilder = builder

        // Both the preview and the reader surfaces are declared now, so the still capture can
        // target the reader within this session.
        camera.createCaptureSession(listOf(surface, imageReader!!.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // The camera was closed while the session was being configured
                if (cameraDevice == null) return
                captureSession = session
                // Set on the shared builder, so later lockFocus and unlockFocus requests keep
                // continuous-picture focus too.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                val request = builder.build()
                previewRequest = request
                // captureCallback ignores these results until lockFocus sets the waiting state.
                catchCameraErrors { session.setRepeatingRequest(request, captureCallback, backgroundHandler) }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                failed(CameraAccessException.CAMERA_ERROR)
            }
        }, backgroundHandler)
    }

    private fun captureStillPicture() {
        val camera = cameraDevice ?: return
        val session = captureSession ?: return
        catchCameraErrors {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(imageReader!!.surface)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
            // The preview is stopped and queued captures are dropped before the still; unlockFocus
            // restarts the preview once the still completes.
            session.stopRepeating()
            session.abortCaptures()
            session.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    // The still uses its own callback, so captureCallback never sees its result.
                    unlockFocus()
                }
            }, backgroundHandler)
        }
    }

    private fun unlockFocus() {
        val session = captureSession ?: return
        val builder = previewRequestBuilder ?: return
        val request = previewRequest ?: return
        catchCameraErrors {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            session.capture(builder.build(), captureCallback, backgroundHandler)
            state = STATE_PREVIEW
            session.setRepeatingRequest(request, captureCallback, backgroundHandler)
        }
    }

    /**
     * The picture's rotation for the back camera: the sensor's orientation less the display's.
     */
    private fun jpegOrientation(): Int {
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        // rotation counts quarter turns from 0 to 3, so with sensor 90, rotation 0 gives 90 and
        // rotation 1 gives 0; adding 360 keeps sensor 0 with rotation 3 at 90 instead of -270.
        return (sensorOrientation - rotation * 90 + 360) % 360
    }

    private fun closeCamera() {
        // Clearing cameraDevice makes a pending onConfigured drop its session and lets onResume
        // reopen the camera.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
    }

    private fun startBackgroundThread() {
        if (backgroundThread != null) return
        val thread = HandlerThread("CameraBackground")
        thread.start()
        backgroundThread = thread
        backgroundHandler = Handler(thread.looper)
    }

    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }

    private fun failed(error: Int) {
        mainHandler.post { listener?.onTakePictureFailed(error) }
    }

    /**
     * Reports the exception's reason code through failed; any other exception passes through.
     */
    private inline fun catchCameraErrors(block: () -> Unit) {
        try {
            block()
        } catch (e: CameraAccessException) {
            failed(e.reason)
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = openCamera()

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            createPreviewSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
            // Unlike a disconnect, an error is also reported to the listener with the device's
            // error code.
            failed(error)
        }
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            if (state != STATE_WAITING_LOCK) return
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            // A result without an AF state counts as locked, as do both locked states, whether
            // focused or not.
            if (afState == null ||
                afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // The state leaves waiting before the still is queued, so later preview results
                // cannot start a second capture.
                state = STATE_PICTURE_TAKEN
                captureStillPicture()
            }
        }
    }

    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val bytes = reader.acquireNextImage().use { image ->
            val buffer = image.planes[0].buffer
            // Plane 0 holds the whole JPEG, which is copied out before use closes the image and
            // frees the reader's slot.
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        }
        mainHandler.post { listener?.onTakePicture(bytes) }
    }

    companion object {
        const val ERROR_CAMERA_PERMISSION = -1
        private const val STATE_PREVIEW = 0
        private const val STATE_WAITING_LOCK = 1
        private const val STATE_PICTURE_TAKEN = 2
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080
    }
}
