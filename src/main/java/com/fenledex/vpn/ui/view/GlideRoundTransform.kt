package com.fenledex.vpn.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation for the flags: the image, centre-cropped, with rounded corners inside a
 * rounded border. Sizes in dp: [radius] of the image's corners, [margin] left clear around the
 * whole, [borderWidth] of the border, [borderRadius] of the border's outer corners; [borderColor]
 * a colour value.
 */
class GlideRoundTransform(
    context: Context,
    radius: Int,
    margin: Int,
    borderWidth: Int,
    private val borderColor: Int,
    borderRadius: Int
) : BitmapTransformation() {

    private val density = context.resources.displayMetrics.density
    private val radius = radius * density
    private val margin = margin * density
    private val borderWidth = borderWidth * density
    private val borderRadius = borderRadius * density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        result.eraseColor(0)
        val canvas = Canvas(result)
        val outer = RectF(margin, margin, outWidth - margin, outHeight - margin)
        if (borderWidth > 0) {
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = borderColor }
            canvas.drawRoundRect(outer, borderRadius, borderRadius, border)
        }
        val inner = RectF(outer.left + borderWidth, outer.top + borderWidth, outer.right - borderWidth, outer.bottom - borderWidth)
        val image = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(inner, radius, radius, image)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Charsets.UTF_8))
        messageDigest.update(
            ByteBuffer.allocate(20).putFloat(radius).putFloat(margin).putFloat(borderWidth)
                .putInt(borderColor).putFloat(borderRadius).array()
        )
    }

    override fun equals(other: Any?): Boolean =
        other is GlideRoundTransform && other.radius == radius && other.margin == margin &&
            other.borderWidth == borderWidth && other.borderColor == borderColor && other.borderRadius == borderRadius

    override fun hashCode(): Int =
        listOf(ID, radius, margin, borderWidth, borderColor, borderRadius).hashCode()

    companion object {
        private const val ID = "com.fenledex.vpn.ui.view.GlideRoundTransform"
    }
}
