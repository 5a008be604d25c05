/*
 * Shared helpers for the Robolectric tests: they make solid-colour JPEGs and JSON mock replies,
 * host fragments in an activity, pull the JPEG out of a multipart upload, test pixels for gray and
 * poll until a condition holds. Network replies and Rx results arrive asynchronously, so the tests
 * call waitFor before asserting.
 */
package br.com.alviro.recognition

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Idles the main looper until the condition holds, as the Rx chains post their results there. */
fun waitFor(condition: () -> Boolean) {
    // A ten-second deadline; each round sleeps 20 ms to give background threads time, then runs
    // what is queued on the main looper.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Fails with "timed out" when the condition still does not hold at the deadline.
    assertTrue("timed out", condition())
}

/**
 * A bitmap filled with one colour (red by default), compressed as JPEG at quality 90.
 */
fun jpeg(width: Int, height: Int, color: Int = Color.RED): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

fun json(code: Int, body: String = "{}"): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Adds the fragment to a FragmentActivity, as a host app does. */
fun host(fragment: Fragment): FragmentActivity {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    // commitNow runs the transaction at once, so the fragment is added and its view is created
    // before host returns.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity
}

/** The JPEG of a multipart upload, decoded. */
fun uploadedPicture(request: RecordedRequest): Bitmap {
    val body = request.body.readByteArray()
    // Finds the first FF D8 bytes, the JPEG start-of-image marker, in the multipart body and
    // decodes from there to the end of the body.
    val start = body.indices.first { body[it] == 0xFF.toByte() && body[it + 1] == 0xD8.toByte() }
    return BitmapFactory.decodeByteArray(body, start, body.size - start)
}

fun assertGray(pixel: Int) {
    // A pixel counts as gray only when red, green and blue are exactly equal.
    assertTrue("not gray: ${Integer.toHexString(pixel)}", Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel))
}
