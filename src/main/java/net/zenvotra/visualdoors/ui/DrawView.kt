/*
 * Plots up to three series of integer points on a shared x axis: points1 and points2 against a
 * speed axis labelled on the left, and points3 against a current axis labelled on the right. Each
 * series is drawn as a polyline with small arrow heads at its vertices showing direction. onDraw
 * first recomputes the x range and the scale factors from the canvas size, then draws the dashed
 * grids, axis labels, series and legend in that order with one shared Paint that each step
 * reconfigures. getBitmap repeats the drawing onto a white bitmap.
 */
package net.zenvotra.visualdoors.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class DrawView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {
    /**
     * Shared by every drawing step; each step sets stroke, style, colour and path effect before
     * use, and drawArrows uses whatever the calling series set.
     */
    internal var paint: Paint = Paint()
    private var xMax = 800
    private var speedMax = 800
    private var currentMax = 8000
    private var xTickStep = 100
    private var speedTickStep = 100
    private var currentTickStep = 500
    private var marginLeft = 50
    private var marginTop = 25
    /**
     * Pixels per data unit; these start values apply only until the first updateScales call.
     */
    private var xScale = xMax / 100f
    private var speedScale = speedMax / 100f
    private var currentScale = speedMax / 500f
    private var plotRect = RectF()
    var points1: List<Point> = ArrayList()
    var points2: List<Point> = ArrayList()
    var points3: List<Point> = ArrayList()

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun updateScales(canvas: Canvas) {
        xMax = getMax()
        // The plot area is inset by marginLeft on both sides and by marginTop at top and bottom;
        // for a 900 by 450 canvas it runs from 50,25 to 850,425, giving xScale 800/800 = 1.0 when
        // xMax is 800, speedScale 400/800 = 0.5 and currentScale 400/8000 = 0.05.
        plotRect = RectF(marginLeft.toFloat(), marginTop.toFloat(), (canvas.width - marginLeft).toFloat(), (canvas.height - marginTop).toFloat())
        xScale = plotRect.width() / xMax
        speedScale = plotRect.height() / speedMax
        currentScale = plotRect.height() / currentMax
    }
    private fun drawArrowHead(path: Path, angle: Double, x: Float, y: Float) {
        // Draw the arrow head
        val arrowHeadSize = 10
        // Each barb is 10 px long and set 30 degrees (PI/6) either side of the segment direction;
        // subtracting the offset points the barbs back from the tip at x, y.
        var startX: Float = (x - arrowHeadSize * cos(angle + Math.PI / 6)).toFloat()
        var startY: Float = (y - arrowHeadSize * sin(angle + Math.PI / 6)).toFloat()
        path.moveTo(x, y)
        path.lineTo(startX, startY)
        startX = (x - arrowHeadSize * cos(angle - Math.PI / 6)).toFloat()
        startY = (y - arrowHeadSize * sin(angle - Math.PI / 6)).toFloat()
        path.moveTo(x, y)
        path.lineTo(startX, startY)
    }
    private fun drawArrows(canvas: Canvas, points: Array<Point>, scaleX:Float, scaleY:Float){
        // Draw the arrows along the data graph
        val arrowPath = Path()
        var prevPoint: PointF? = null
        // Points are mapped exactly as in the series path, with y flipped so larger values sit
        // higher; the first point gets no head because it has no incoming segment.
        for (point in points) {
            val x = plotRect.left + point.x * scaleX
            val y = plotRect.bottom - point.y * scaleY
            if (prevPoint != null) {
                val angle = atan2((y - prevPoint.y).toDouble(), (x - prevPoint.x).toDouble())
                drawArrowHead(arrowPath, angle, x, y)
            }
            prevPoint = PointF(x, y)
        }
        canvas.drawPath(arrowPath, paint)
    }
    private fun drawGrid(canvas: Canvas) {
        // Draw the grid lines
        paint.setStrokeWidth(1f)
        paint.setStyle(Paint.Style.STROKE)
        // Dashed 10 on, 5 off; this effect stays on the shared paint until a later step clears it.
        paint.setPathEffect(DashPathEffect(floatArrayOf(10f, 5f), 3f))
        val gridPath = Path()
        // Lines run from 0 to xMax inclusive, so xMax 800 with step 100 gives nine vertical lines;
        // marginLeft equals plotRect.left here.
        for (i in 0..xMax step xTickStep) {
            gridPath.moveTo(marginLeft + i * xScale, plotRect.top)
            gridPath.lineTo(marginLeft + i * xScale, plotRect.bottom)
        }
        paint.setColor(Color.GRAY)
        canvas.drawPath(gridPath, paint)
        gridPath.reset()
        // Horizontal rows are measured down from the top, so row i stands for the value currentMax
        // - i, matching the labels and the bottom-up series mapping.
        for (i in 0..currentMax step currentTickStep) {
            gridPath.moveTo(plotRect.left, marginTop + i * currentScale)
            gridPath.lineTo(plotRect.right, marginTop + i * currentScale)
        }
        paint.setColor(Color.BLUE)
        canvas.drawPath(gridPath, paint)
        gridPath.reset()
        for (i in 0..speedMax step speedTickStep) {
            gridPath.moveTo(plotRect.left, marginTop + i * speedScale)
            gridPath.lineTo(plotRect.right, marginTop + i * speedScale)
        }
        paint.setColor(Color.GREEN)
        canvas.drawPath(gridPath, paint)
    }
    private fun drawAxisLabels(canvas: Canvas) {
        //Draw the axis labels
        paint.setStrokeWidth(1f)
        paint.setStyle(Paint.Style.FILL)
        paint.setTextSize(20f)
        paint.setPathEffect(null)
        paint.setColor(Color.BLACK)
        for (i in 0..xMax step xTickStep) {
            val label = String.format("%d", i)
            canvas.drawText(label, marginLeft + i * xScale, plotRect.bottom + 20f, paint)
        }
        paint.setColor(Color.GREEN)
        for (i in 0..speedMax step speedTickStep) {
            // Labels count down from the top: the row at marginTop reads speedMax, and the one at
            // plotRect.bottom reads 0.
            val label = String.format("%d", speedMax - i)
            canvas.drawText(label, 0f, marginTop + i * speedScale, paint)
        }
        paint.setColor(Color.BLUE)
        for (i in 0..currentMax step currentTickStep) {
            val label = String.format("%d", currentMax - i)
            // Current labels start at plotRect.right, inside the right margin, while speed labels
            // sit at x 0 in the left margin.
            canvas.drawText(label, plotRect.right, marginTop + i * currentScale, paint)
        }
    }
    private fun drawLegend(canvas: Canvas) {
        // Draw the legend
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.FILL)
        paint.setTextSize(20f)
        paint.setPathEffect(null)
        paint.setColor(Color.GREEN)
        canvas.drawText("SPEED RIF (mm/sec)", 100f, 15f, paint)
        paint.setColor(Color.RED)
        canvas.drawText("SPEED REAL (mm/sec)", 100f, 35f, paint)
        paint.setColor(Color.BLUE)
        canvas.drawText("CURRENT (mA)", 100f, 55f, paint)
    }
    private fun drawPoints1(canvas: Canvas) {
        // Draw the data graph
        val dataPath = Path()
        // Reads index 0 without a check, so callers must pass a non-empty list; onDraw and
        // getBitmap test isEmpty first.
        dataPath.moveTo(plotRect.left + points1[0].x * xScale, plotRect.bottom - points1[0].y * speedScale)
        for (i in 1 until points1.size) {
            dataPath.lineTo(plotRect.left + points1[i].x * xScale, plotRect.bottom - points1[i].y * speedScale)
        }
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.STROKE)
        paint.setColor(Color.GREEN)
        paint.setPathEffect(null)
        canvas.drawPath(dataPath, paint)
        drawArrows(canvas, points1.toTypedArray(), xScale, speedScale)
    }
    private fun drawPoints2(canvas: Canvas) {
        // Draw the data graph
        val dataPath = Path()
        dataPath.moveTo(plotRect.left + points2[0].x * xScale, plotRect.bottom - points2[0].y * speedScale)
        for (i in 1 until points2.size) {
            dataPath.lineTo(plotRect.left + points2[i].x * xScale, plotRect.bottom - points2[i].y * speedScale)
        }
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.STROKE)
        paint.setColor(Color.RED)

        paint.setPathEffect(null)
        canvas.drawPath(dataPath, paint)
        drawArrows(canvas, points2.toTypedArray(), xScale, speedScale)
    }
    private fun drawPoints3(canvas: Canvas) {
        // Draw the data graph
        val dataPath = Path()
        // Uses currentScale for y, unlike the two speed series, so this series follows the
        // right-hand axis.
        dataPath.moveTo(plotRect.left + points3[0].x * xScale, plotRect.bottom - points3[0].y * currentScale)
        for (i in 1 until points3.size) {
            dataPath.lineTo(plotRect.left + points3[i].x * xScale, plotRect.bottom - points3[i].y * currentScale)
        }
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.STROKE)
        paint.setColor(Color.BLUE)
        paint.setPathEffect(null)
        canvas.drawPath(dataPath, paint)
        drawArrows(canvas, points3.toTypedArray(), xScale, currentScale)
    }

    private fun getMax(): Int {
        // Defaults to 800 when points1 is empty; only points1 sets the range, and the other series
        // share the resulting x scale.
        var max = 800
        val res = points1.maxOfOrNull { p -> p.x }
        if(res != null){
            max = res
        }
        // Rounds up to the next multiple of 100; for example, 734 becomes (7 + 1) * 100 = 800,
        // while 700 stays 700.
        if(max % 100 != 0){
            max = (max / 100 + 1) * 100
        }
        return max
    }

    /**
     * Needs a laid-out view with nonzero width and height, since createBitmap rejects a zero size.
     * It does not call updateScales, so it uses the plot rectangle and scales left by the last
     * onDraw.
     */
    fun getBitmap(): Bitmap {
        // Create a bitmap of the same size as the view
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fill the background
        canvas.drawColor(Color.WHITE)
        // Draw the grid lines
        drawGrid(canvas)
        // Draw the axis labels
        drawAxisLabels(canvas)
        // Draw the data graph
        if (!points1.isEmpty()) {
            drawPoints1(canvas)
        }
        if (!points2.isEmpty()) {
            drawPoints2(canvas)
        }
        if (!points3.isEmpty()) {
            drawPoints3(canvas)
        }
        // Draw the legend
        drawLegend(canvas)

        // Return the bitmap
        return bitmap
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Must run before any drawing so the grid, labels and series all use this canvas's size
        // and the current points1 range.
        updateScales(canvas)

        // Draw the grid lines
        drawGrid(canvas)
        // Draw the axis labels
        drawAxisLabels(canvas)
        // Draw the data graph
        if (!points1.isEmpty()) {
            drawPoints1(canvas)
        }
        if (!points2.isEmpty()) {
            drawPoints2(canvas)
        }
        if (!points3.isEmpty()) {
            drawPoints3(canvas)
        }
        // Draw the legend
        drawLegend(canvas)
    }
}
