/*
 * Resizes, reorients and JPEG-encodes picture bytes, and separately makes a grayscale copy; each
 * is a Single that does its work only when subscribed. transformBytes first reads the source
 * bounds and fits them into 1920x1080, keeping the aspect ratio. It then picks a decode sample
 * size with calculateSampleSize, decodes, and draws the result scaled onto a bitmap of the target
 * size. On API 24 and later it also rotates by the EXIF orientation. Both paths end in
 * compressBitmap, which uses the caller's quality for transform and 100 for grayscale.
 */
package br.com.alviro.recognition.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.util.Log

import io.reactivex.Single

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.math.roundToInt

class PictureTransformerHelper {

    /**
     * quality goes unchanged to Bitmap.compress, so it follows that call's 0 to 100 JPEG scale.
     */
    fun transform(byteArray: ByteArray, quality: Int): Single<ByteArray> {
        return Single.fromCallable { transformBytes(byteArray, quality) }
    }

    fun getGrayscale(byteArray: ByteArray): Single<ByteArray> {
        // Like transform, the work runs only on subscription.
        return Single.fromCallable { grayscaleBytes(byteArray) }
    }

    /**
     * Decodes at full size with no sampling, then draws through a desaturating filter onto an
     * ARGB_8888 bitmap of the same size.
     */
    private fun grayscaleBytes(src: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(src, 0, src.size)
        val grayscaleBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

        // A zero saturation matrix turns every pixel into its luminance
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        Canvas(grayscaleBitmap).drawBitmap(bitmap, 0f, 0f, paint)

        return compressBitmap(grayscaleBitmap, 100)
    }

    private fun transformBytes(src: ByteArray, quality: Int): ByteArray {
        var resizedBitmap: Bitmap? = null

        // First pass only reads the image bounds
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
        // null, so bitmap stays null until the second decode.
        var bitmap: Bitmap? = BitmapFactory.decodeByteArray(src, 0, src.size, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth
        val maxHeight = (1080).toFloat()
        val maxWidth = (1920).toFloat()
        val imgRatio: Float
        // maxRatio is 1920/1080, about 1.78; comparing it with imgRatio tells which side limits
        // the fit.
        val maxRatio = maxWidth / maxHeight

        imgRatio = actualWidth.toFloat() / actualHeight

        // Fit the image into the maximum size, keeping its aspect ratio
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A 4000x3000 photo has ratio 1.33 < 1.78, so the width becomes 1080/3000*4000 = 1440
            // and the height 1080. A 4000x1000 picture has ratio 4 > 1.78, so the height becomes
            // 1920/4000*1000 = 480 and the width 1920. Images already within both limits keep
            // their size.
            when {
              imgRatio < maxRatio -> {
                actualWidth = (maxHeight / actualHeight * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
              }
              imgRatio > maxRatio -> {
                actualHeight = (maxWidth / actualWidth * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
              }
              else -> {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
              }
            }
        }

        // The sample size compares the original bounds still held in options with the fitted
        // target size.
        options.inSampleSize =
          calculateSampleSize(options, actualWidth, actualHeight)
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        // On OutOfMemoryError the error is only logged, and bitmap keeps the null from the
        // bounds-only pass.
        try {
            bitmap = BitmapFactory.decodeByteArray(src, 0, src.size, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }
        try {

            resizedBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
            // Fails the Single, rather than sending an empty picture
            throw IOException(exception)
        }

        // Maps the size reported by the second decode onto the target size. The scale is centred,
        // matching the centred draw below.
        val ratioX = actualWidth.toFloat() / options.outWidth.toFloat()
        val ratioY = actualHeight.toFloat() / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        // Allocation failure has thrown above, so resizedBitmap is set here.
        val canvas = resizedBitmap?.let { Canvas(it) }
        canvas?.matrix = scaleMatrix
        // Drawing the bitmap centred, with a scale about the centre of s = target/source, puts its
        // left edge at middleX - (w/2)*s = 0, so it fills the canvas exactly.
        canvas?.drawBitmap(bitmap!!,
            middleX - bitmap!!.width / 2,
            middleY - bitmap!!.height / 2,
            Paint(Paint.FILTER_BITMAP_FLAG)
        )

        // Rotate the result according to the EXIF orientation of the source
        try {
            val inputStream = ByteArrayInputStream(src)
            // ExifInterface accepts an InputStream only from API 24 (N), so older versions return
            // the picture unrotated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val ei = ExifInterface(inputStream)
                val orientation =
                  ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                Log.d("EXIF", "Exif: " + orientation)
                val matrix = Matrix()
                // Other orientations, including flips and undefined, leave the identity matrix, so
                // no rotation is applied.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        matrix.postRotate(90f)
                        Log.d("EXIF", "Exif: " + orientation)
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        matrix.postRotate(180f)
                        Log.d("EXIF", "Exif: " + orientation)
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        matrix.postRotate(270f)
                        Log.d("EXIF", "Exif: " + orientation)
                    }
                }
                // A 90 or 270 rotation swaps the sides, so 1440x1080 becomes 1080x1440; passing
                // true filters the resampling.
                resizedBitmap = resizedBitmap?.let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return compressBitmap(resizedBitmap, quality)
    }

    /**
     * A null bitmap writes nothing, giving an empty array.
     */
    private fun compressBitmap(
      bitmap: Bitmap?,
      quality: Int
    ): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        return baos.toByteArray()
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the sample until
     * the sampled pixel count is at most twice the target's. For 4000x3000 to 1440x1080, both
     * ratios are 2.78 and round to 3; 12,000,000/9 is about 1.33M, which is under 3,110,400, so 3
     * is returned.
     */
    private fun calculateSampleSize(
      options: BitmapFactory.Options,
      reqWidth: Int,
      reqHeight: Int
    ): Int {
        var inSampleSize = 1
        val height = options.outHeight
        val width = options.outWidth

        // Returns 1 when the source already fits both sides. Taking the smaller ratio leans toward
        // a larger decode.
        fun calculateInSampleSize(height: Float, reqHeight: Int, width: Float, reqWidth: Int): Int {
            return if (height > reqHeight || width > reqWidth) {
                val heightRatio: Int = (height / reqHeight.toFloat()).roundToInt()

                val widthRatio = (width / reqWidth.toFloat()).roundToInt()

                if (heightRatio < widthRatio) heightRatio else widthRatio
            } else {
                1
            }
        }


        val totalPixels = width.toFloat() * height.toFloat()

        // Computed in Int; with targets capped at 1920x1080 it is at most 4,147,200.
        val totalReqPixelsCap = reqWidth * reqHeight * 2

        inSampleSize = calculateInSampleSize(height.toFloat(), reqHeight, width.toFloat(), reqWidth)

        // Keep the decoded bitmap at most twice the requested pixel count
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }
}
