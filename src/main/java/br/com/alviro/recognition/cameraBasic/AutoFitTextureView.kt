package br.com.alviro.recognition.cameraBasic

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that measures itself to the aspect ratio given by setAspectRatio, fitting inside
 * the space its parent offers. Until a ratio is given it takes the whole space.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        when {
            ratioWidth == 0 || ratioHeight == 0 -> setMeasuredDimension(width, height)
            width < height * ratioWidth / ratioHeight -> setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            else -> setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
    }
}
