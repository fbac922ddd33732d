/*
 * Reads the corner radius, border colour and border width once at construction. An outline
 * provider then clips the image to a rounded rectangle of the view's current size. After the image
 * is drawn, onDraw strokes the border inside the bounds.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import com.ralsadex.tv.plus.R

/** An image clipped to rounded corners, with an optional border (attributes of RoundedImageView). */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val radius: Float
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView)
        // All three attributes default to 0, which gives square corners and no border.
        radius = a.getDimension(R.styleable.RoundedImageView_riv_cornerRadius, 0f)
        border.color = a.getColor(R.styleable.RoundedImageView_riv_borderColor, 0)
        border.strokeWidth = a.getDimension(R.styleable.RoundedImageView_riv_borderWidth, 0f)
        a.recycle()
        outlineProvider = object : ViewOutlineProvider() {
            // The outline is built from the view's size each time it is requested, so the clip
            // follows changes in size.
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        clipToOutline = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (border.strokeWidth > 0f) {
            // A stroke is centred on its path, so the rectangle is inset by half the width. A
            // width of 4 is inset by 2, which keeps the whole stroke inside the view and out of
            // reach of the outline clip.
            val half = border.strokeWidth / 2
            canvas.drawRoundRect(half, half, width - half, height - half, radius, radius, border)
        }
    }
}
