/*
 * Checks PictureTransformerHelper by decoding the bytes it emits and comparing their sizes or
 * pixels. transformedSize runs transform with the argument 70, waits for the result with
 * blockingGet, and returns "WxH".
 */
package br.com.alviro.recognition

import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import br.com.alviro.recognition.image.PictureTransformerHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureTransformerHelperTest {

    private val helper = PictureTransformerHelper()

    private fun transformedSize(picture: ByteArray): String {
        val bytes = helper.transform(picture, 70).blockingGet()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return "${bitmap.width}x${bitmap.height}"
    }

    @Test
    fun fitsInto1920x1080KeepingTheRatio() {
        // 4000x3000 scales by 1080/3000 = 0.36 to 1440x1080, and 4000x1000 scales by 1920/4000 =
        // 0.48 to 1920x480. 800x600 already fits and comes back unchanged, so small pictures are
        // not enlarged.
        assertEquals("1440x1080", transformedSize(jpeg(4000, 3000)))
        assertEquals("1920x480", transformedSize(jpeg(4000, 1000)))
        assertEquals("800x600", transformedSize(jpeg(800, 600)))
    }

    @Test
    fun rotatesByExifOrientation() {
        val file = File.createTempFile("picture", ".jpg")
        file.writeBytes(jpeg(4000, 3000))
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // 1080x1440 is the fitted 1440x1080 turned by 90 degrees, so the EXIF rotation shows up
        // after fitting.
        assertEquals("1080x1440", transformedSize(file.readBytes()))
    }

    @Test
    fun grayscaleHasEqualChannels() {
        // The input colour has three different channels, so equal channels in the output prove
        // that grayscale was applied and not just kept.
        val bytes = helper.getGrayscale(jpeg(64, 48, Color.rgb(200, 40, 90))).blockingGet()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals("64x48", "${bitmap.width}x${bitmap.height}")
        assertGray(bitmap.getPixel(32, 24))
    }
}
