/*
 * Draws an 80×50 pixel rounded rectangle in the given background colour and puts a centred black
 * label on it. The result is wrapped as a map marker icon. The label is the value formatted to two
 * decimals, or the fallback text when the value is null.
 */
package ru.galmerex.galmerex.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

object MapMarkerFactory {
    fun build(pdk: Double?, bgColor: Int, defaultText: String): BitmapDescriptor {
        val w = 80
        val h = 50

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val bgPaint = Paint()
        bgPaint.color = bgColor
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), 5f, 5f, bgPaint)

        val textPaint = Paint()
        textPaint.textSize = 30f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK

        when {
            pdk == null -> canvas.drawText(defaultText, (w / 2).toFloat(), h - 15f, textPaint)
            else -> {
                // With no locale passed, the default locale applies, so 1.5 becomes "1.50" or
                // "1,50" depending on device settings.
                val text = String.format("%.2f", pdk)

                canvas.drawText(text, (w / 2).toFloat(), h - 15f, textPaint)
            }
        }

        return BitmapDescriptorFactory.fromBitmap(bmp)
    }
}
