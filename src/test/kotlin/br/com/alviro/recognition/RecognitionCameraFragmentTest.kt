/*
 * Drives a RecognitionCameraFragment built by RecognitionCameraFactory.newInstance against a
 * MockWebServer at /api/. Each fragment first sends an authorization request and uses the returned
 * token as a Bearer header for later calls. With a profileId, a face search under
 * /api/recognition/search/ comes before the document analysis. Responses are queued in the order
 * the fragment makes its requests, so every test enqueues the token reply first. The listener
 * records each callback, keeps the last recognized document, and logs errors as "error: " plus the
 * text of a string resource. The last test fakes a back camera and reads private camera fields by
 * reflection.
 */
package br.com.alviro.recognition

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.View
import br.com.alviro.recognition.cameraBasic.MadeCameraFragment
import br.com.alviro.recognition.models.helpers.document.DocumentDbApiFactory
import br.com.alviro.recognition.recognition.recognitionCamera.RecognitionCameraFactory
import br.com.alviro.recognition.recognition.recognitionCamera.RecognitionCameraFragment
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionCameraFragmentTest {

    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private var document: MadeDocument? = null
    /**
     * The "t1" token comes back in the Authorization header of the analysis request.
     */
    private val token = json(200, """{"token":"t1"}""")
    /**
     * The "itens" map becomes the document's attributes, read back with getAttributeValue("Nome").
     */
    private val analysis = json(200, """{"documentType":1,"documentName":"DRIVER_LICENSE_TYPE","itens":{"Nome":"Ana Lima"}}""")

    private val listener = object : MadeRecognitionListener {
        override fun onInitialized() { events += "initialized" }
        override fun onRecognized(madeDocument: MadeDocument) { document = madeDocument; events += "recognized" }
        override fun onRecognizing(recognizing: Boolean) { events += "recognizing $recognizing" }
        override fun onError(errorMessage: String) { events += "error: $errorMessage" }
    }

    @Before
    fun setUp() {
        server.start()
        DocumentDbApiFactory.baseUrl = server.url("/api/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Without a profileId there is no face search, so the analysis directly follows authorization.
     */
    private fun start(profileId: String? = null): RecognitionCameraFragment {
        val fragment = RecognitionCameraFactory.newInstance("demo", "secret", 1, profileId)
        fragment.setListener(listener)
        host(fragment)
        return fragment
    }

    /**
     * Extracts one multipart field value: the text after the field's name header, past the blank
     * line that ends the part headers, up to the next boundary. For the search request it yields
     * "40" for similarity.
     */
    private fun formPart(body: String, name: String) =
        body.substringAfter("name=\"$name\"").substringAfter("\r\n\r\n").substringBefore("\r\n--")

    @Test
    fun recognizesPictureOnDocumentServer() {
        server.enqueue(token)
        server.enqueue(analysis)
        val fragment = start()
        waitFor { "initialized" in events }
        // The first request is the authorization, and its JSON body carries the login and key
        // passed to newInstance.
        val authorize = server.takeRequest().body.readUtf8()
        assertTrue(authorize, authorize.contains("\"apiLogin\":\"demo\"") && authorize.contains("\"apiKey\":\"secret\""))

        fragment.onTakePicture(jpeg(800, 600))
        fragment.onTakePicture(jpeg(800, 600)) // dropped: the first is in flight
        waitFor { document != null }
        val request = server.takeRequest()
        assertEquals("/api/document/analysis/1", request.path)
        assertEquals("Bearer t1", request.getHeader("Authorization"))
        // The 800-pixel-wide picture arrives at the server at full width.
        assertEquals(800, uploadedPicture(request).width)
        assertEquals(1, document!!.type)
        assertEquals("DRIVER_LICENSE_TYPE", document!!.documentName)
        assertEquals("Ana Lima", document!!.getAttributeValue("Nome"))
        assertEquals(listOf("initialized", "recognizing true", "recognized", "recognizing false"), events)
        // Two requests: the authorization and one analysis, none for the dropped second picture.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun comparesWithTheProfileFirst() {
        server.enqueue(token)
        // An empty 200 reply to the face search lets the flow go on to the analysis.
        server.enqueue(json(200))
        server.enqueue(analysis)
        val fragment = start("42")
        waitFor { "initialized" in events }
        fragment.onTakePicture(jpeg(800, 600))
        waitFor { document != null }
        // Skips the authorization request.
        server.takeRequest()
        val search = server.takeRequest()
        assertEquals("/api/recognition/search/42", search.path)
        val body = search.body.readUtf8()
        assertEquals("40", formPart(body, "similarity"))
        assertEquals("1", formPart(body, "maxFaces"))
        assertEquals("/api/document/analysis/1", server.takeRequest().path)

        // A second fragment in the same test: a 404 on the search ends with the face-mismatch
        // error and no analysis request.
        events.clear()
        server.enqueue(token)
        server.enqueue(json(404))
        val unknown = start("7")
        waitFor { "initialized" in events }
        unknown.onTakePicture(jpeg(800, 600))
        waitFor { events.size == 4 }
        assertEquals("error: " + app.getString(R.string.does_not_it_look_like_you_in_front_of_the_camera), events[2])
        // Five requests: three for the first fragment, and then only the token and search for the
        // second.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun reportsServerErrors() {
        // A 401 on authorization yields only the SDK init error and no "initialized" event.
        server.enqueue(json(401))
        start()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("error: " + app.getString(R.string.error_initialize_sdk)), events)

        events.clear()
        server.enqueue(token)
        // A 500 on the analysis is reported as a document parsing error, the third of four events.
        server.enqueue(json(500))
        val fragment = start()
        waitFor { "initialized" in events }
        fragment.onTakePicture(jpeg(80, 60))
        waitFor { events.size == 4 }
        assertEquals("error: " + app.getString(R.string.error_on_parsing_document), events[2])
    }

    @Test
    fun opensTheBackCameraAndCapturesOnTheShutter() {
        // A fake back-facing camera that offers one JPEG size and one preview size.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder() // internal formats: 0x21 is JPEG's, 0x22 the preview's
                .addOutputSize(0x21, Size(4000, 3000))
                .addOutputSize(0x22, Size(1440, 1080))
                .build()
        )
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        server.enqueue(token)
        val fragment = start()
        // Giving the preview a surface is what lets the fragment try to open the camera.
        fragment.textureView().setSurfaceTexture(SurfaceTexture(0))

        // Authorized without the CAMERA permission: the camera error reaches the listener
        waitFor { events.size == 2 }
        // Without the permission, the camera error string formatted with "-1" follows
        // "initialized".
        assertEquals("error: " + app.getString(R.string.camera_error_code, "-1"), events[1])

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // After the permission is granted, resuming retries and the test waits until a capture
        // session exists.
        fragment.onCustomResume()
        waitFor { cameraField(fragment, "captureSession") != null }
        // A shutter click sets the autofocus trigger START on the preview request builder.
        fragment.requireView().findViewById<View>(R.id.btTakePicture).performClick()
        val request = cameraField(fragment, "previewRequestBuilder") as CaptureRequest.Builder
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, request.get(CaptureRequest.CONTROL_AF_TRIGGER))
    }

    /**
     * Reads a private field of MadeCameraFragment by reflection, so the names passed in must match
     * fields declared there.
     */
    private fun cameraField(fragment: MadeCameraFragment, name: String): Any? =
        MadeCameraFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(fragment)
}
