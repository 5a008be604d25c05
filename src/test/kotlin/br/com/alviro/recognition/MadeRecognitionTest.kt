/*
 * Runs MadeRecognition against a MockWebServer and records every listener callback as a string in
 * events, so each test can check the exact order of callbacks. setUp points
 * MadeRecognitionService.Factory.baseUrl at the server, and madeRecognition() then builds an
 * instance with this listener and API key "k1". The tests cover a bill read from the OCR reply, an
 * OCR server error, and the same flow driven through RecognitionCameraFragment. Two of them also
 * assert that the server saw exactly one request, which shows that ignored or dropped pictures
 * were never uploaded.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.service.MadeRecognitionService
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MadeRecognitionTest {

    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    /**
     * The OCR reply has four text lines and an empty pages list, so the bill fields can only come
     * from the plain text.
     */
    private val bill = json(200, """{"text":"JOAO PEREIRA\nRUA DAS FLORES 123\nCEP: 01310-100 SAO PAULO - SP\nCPF: 123.456.789-01","pages":[]}""")
    /**
     * The expected attributes keep the parser's insertion order: the city keeps the space before
     * the hyphen, and the CPF loses its dots and dash.
     */
    private val recognized = "recognized CEP=01310-100; Rua=RUA DAS FLORES 123; Nome=JOAO PEREIRA; Estado=SP; Cidade=SAO PAULO ; CPF=12345678901"

    /**
     * Each callback appends one readable line, and onRecognized joins the attributes as key=value
     * pairs separated by "; ".
     */
    private val listener = object : MadeRecognition.Listener {
        override fun onInitialized() { events += "initialized" }
        override fun onRecognized(madeDocument: MadeDocument) {
            events += "recognized " + madeDocument.attributes.joinToString("; ") { "${it.key}=${it.value}" }
        }
        override fun onRecognizing(recognizing: Boolean) { events += "recognizing $recognizing" }
    }

    @Before
    fun setUp() {
        server.start()
        MadeRecognitionService.Factory.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The listener is assigned before init, so the "initialized" callback fired during init is
     * recorded.
     */
    private fun madeRecognition() = MadeRecognition().apply {
        listener = this@MadeRecognitionTest.listener
        init("k1", RuntimeEnvironment.getApplication())
    }

    @Test
    fun recognizesBillFromOcrText() {
        server.enqueue(bill)
        val recognition = madeRecognition()
        // A null picture adds no event, so the list still holds only "initialized".
        recognition.recognize(MadeRecognition.ELECTRIC_BILL_TYPE, null)
        assertEquals(listOf("initialized"), events)

        recognition.recognize(MadeRecognition.ELECTRIC_BILL_TYPE, jpeg(800, 600))
        // The second picture adds no events and sends no request, as the later requestCount of 1
        // confirms.
        recognition.recognize(MadeRecognition.ELECTRIC_BILL_TYPE, jpeg(800, 600)) // dropped while busy
        waitFor { "recognizing false" in events }
        assertEquals(listOf("initialized", "recognizing true", recognized, "recognizing false"), events)
        val upload = server.takeRequest()
        assertEquals("/api/file", upload.path)
        assertEquals("k1", upload.getHeader("API_KEY"))
        // The centre pixel of the uploaded 800x600 picture must have equal channels, so the red
        // input was turned to grayscale before upload.
        assertGray(uploadedPicture(upload).getPixel(400, 300))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun ocrErrorEndsWithoutDocument() {
        // A 500 reply with the default "{}" body.
        server.enqueue(json(500))
        madeRecognition().recognize(MadeRecognition.WATER_BILL_TYPE, jpeg(80, 60))
        waitFor { "recognizing false" in events }
        // No recognized event appears between the two recognizing events.
        assertEquals(listOf("initialized", "recognizing true", "recognizing false"), events)
    }

    @Test
    fun olderFragmentRecognizesTheTakenPicture() {
        server.enqueue(bill)
        val fragment = RecognitionCameraFragment()
        host(fragment)
        fragment.setListener(listener)
        fragment.init("k1")
        assertNotNull("init opens the camera once the preview has a surface", fragment.textureView().surfaceTextureListener)
        // The requestCount of 1 at the end shows that this 80x60 picture was never uploaded.
        fragment.onTakePicture(jpeg(80, 60)) // no recognize(type) yet: ignored
        fragment.recognize(MadeRecognition.ELECTRIC_BILL_TYPE)
        fragment.onTakePicture(jpeg(800, 600))
        waitFor { "recognizing false" in events }
        assertEquals(listOf("initialized", "recognizing true", recognized, "recognizing false"), events)
        assertEquals(1, server.requestCount)
    }
}
