package com.torvarix.captain.alert

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * The lock-screen "slide to accept" control: a track with a square thumb at its start. Dragging
 * the thumb all the way to the end accepts once; a drag let go before the end springs back, and a
 * tap does nothing. [reset] makes it ready to accept again.
 */
class SlideToAcceptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val defaultLabel = context.getString(R.string.captain_slide_accept_label)
    private var label = defaultLabel
    private var onAccepted: (() -> Unit)? = null

    /** How far the thumb is from the start of the track, in pixels. */
    private var offset = 0f
    /** Where the finger went down, less the offset then; null while no drag is on. */
    private var dragOrigin: Float? = null
    /** Set once the thumb reached the end; until [reset] the control takes no touch. */
    private var accepted = false

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = THUMB }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LABEL
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    }
    private val rect = RectF()

    /** The thumb is as wide as the track is high; it can travel the rest of the width. */
    private val travel: Float get() = (width - height).coerceAtLeast(0).toFloat()

    fun setOnAccepted(listener: () -> Unit) {
        onAccepted = listener
    }

    fun setLabel(text: String) {
        label = text
        invalidate()
    }

    fun reset() {
        offset = 0f
        dragOrigin = null
        accepted = false
        label = defaultLabel
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (accepted || !isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the thumb starts a drag.
                if (event.x < offset || event.x > offset + height) return false
                dragOrigin = event.x - offset
            }
            MotionEvent.ACTION_MOVE -> {
                val origin = dragOrigin ?: return false
                offset = (event.x - origin).coerceIn(0f, travel)
            }
            MotionEvent.ACTION_UP -> {
                dragOrigin ?: return false
                dragOrigin = null
                if (travel > 0f && offset >= travel) {
                    accepted = true
                    onAccepted?.invoke()
                } else {
                    offset = 0f
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                dragOrigin = null
                offset = 0f
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        trackPaint.color = if (accepted) TRACK_ACCEPTING else TRACK_IDLE
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        val textY = height / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f
        canvas.drawText(label, width / 2f + radius / 2f, textY, labelPaint)
        rect.set(offset, 0f, offset + height, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, thumbPaint)
    }

    private companion object {
        const val TRACK_IDLE = 0xFF2E4A8C.toInt()
        const val TRACK_ACCEPTING = 0xFF1E7B3A.toInt()
        const val THUMB = 0xFFFFC845.toInt()
        const val LABEL = 0xFFFFFFFF.toInt()
    }
}
