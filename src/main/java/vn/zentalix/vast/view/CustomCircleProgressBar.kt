package vn.zentalix.vast.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Function used to create custom progress bar view
 * @param context Context
 */
class CustomCircleProgressBar @JvmOverloads constructor(
        context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
        View(context, attrs, defStyleAttr) {

    var mViewWidth = 20

    var mViewHeight = 20

    /**
     * An angle of -90 starts the arc at twelve o'clock.
     */
    private val startAngle = -90f
    private var sweepAngle = 360f
    private val totalAngle = 360f

    private var strokeWidth = 5
    private val animationDuration = 10
    var mMaxProgress = 100
    private var showText = true
    private var roundCap = true
    private var progressColor = Color.parseColor("#f4a742")

    var mBackgroundProcess = Color.TRANSPARENT

    private var textColor = Color.BLACK

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The real view size replaces the 20px defaults on every draw.
        mViewWidth = width
        mViewHeight = height

        drawBackground(canvas)

        drawProgress(canvas)

        // If user wants to display progress in text form
        if (showText) {
            paint.textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    8f,
                    resources.displayMetrics
            )
            paint.textAlign = Paint.Align.CENTER
            // The paint is shared, so the arc's stroke width and style are reset before the text.
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
            paint.color = textColor
            val xPos = mViewWidth / 2
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // until the glyphs sit centred vertically.
            val yPos = (mViewHeight / 2 - (paint.descent() + paint.ascent()) / 2).toInt()
            // The label is derived from the current arc rather than the last value set, so it
            // counts along with the animation. For example, a sweep of 180 with a maximum of 100
            // shows 50. Before any progress is set, the sweep is 360, so the label shows the full
            // maximum.
            canvas.drawText("${(sweepAngle * mMaxProgress / totalAngle).toInt()}", xPos.toFloat(), yPos.toFloat(), paint)
        }

    }

    /**
     * Function used to set progress value
     * @param progress
     */
    fun setProgress(progress: Int) {
        // This animates from wherever the arc currently is, not from zero. For example, progress
        // 25 with a maximum of 100 targets 90 degrees.
        val progressAnimator =
                ValueAnimator.ofFloat(sweepAngle, (totalAngle / mMaxProgress) * progress)
        progressAnimator.interpolator = DecelerateInterpolator()
        progressAnimator.duration = animationDuration.toLong()
        progressAnimator.addUpdateListener { valueAnimator ->
            sweepAngle = valueAnimator.animatedValue as Float
            invalidate()
        }
        progressAnimator.start()
    }

    /**
     * Function used to set progress color
     * @param color
     */
    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    /**
     * Function used to set progress stroke width
     * @param width
     */
    fun setProgressWidth(width: Int) {
        strokeWidth = width
        invalidate()
    }

    /**
     * Function used to set progress text color
     * @param color
     */
    fun setTextColor(color: Int) {
        textColor = color
        invalidate()
    }

    /**
     * Function used to draw progress bar background color
     * @param canvas Canvas
     */
    private fun drawBackground(canvas : Canvas){
        // Insetting the right and bottom edge by half the stroke keeps the stroke inside the
        // smaller side. For example, 100x80 with stroke 5 gives the box 2.5..77.5.
        val ovalEdge = Math.min(mViewWidth, mViewHeight) - (strokeWidth / 2.0).toFloat()
        val oval = RectF(
                (strokeWidth / 2.0).toFloat(),
                (strokeWidth / 2.0).toFloat(),
                ovalEdge,
                ovalEdge
        )
        paint.style = Paint.Style.FILL
        paint.color = mBackgroundProcess
        paint.isAntiAlias = true
        paint.strokeCap = if (roundCap) Paint.Cap.ROUND else Paint.Cap.BUTT
        canvas.drawOval(oval, paint)
    }

    /**
     * Function used to draw progress color
     * @param canvas Canvas
     */
    private fun drawProgress(canvas : Canvas){
        val ovalEdge = Math.min(mViewWidth,mViewHeight) - (strokeWidth/2.0).toFloat()
        val oval = RectF((strokeWidth/2.0).toFloat(),
                (strokeWidth/2.0).toFloat(),
                ovalEdge,
                ovalEdge)

        paint.color = progressColor
        paint.strokeWidth = strokeWidth.toFloat()
        paint.isAntiAlias = true
        paint.strokeCap = if (roundCap) Paint.Cap.ROUND else Paint.Cap.BUTT
        paint.style = Paint.Style.STROKE

        canvas.drawArc(oval,startAngle, sweepAngle, false, paint)

    }

}
