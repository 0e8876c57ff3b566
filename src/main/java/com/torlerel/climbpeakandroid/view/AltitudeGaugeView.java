/*
 * A semicircular-style dial view for altitude. It maps −1000 to 12000 m onto a 300-degree arc
 * opening at the bottom, with angles measured clockwise from 12 o'clock. onDraw paints coloured
 * arc bands, then tick marks and labels, then a needle and a hub dot, all from the same centre and
 * radius. updateAltitude is the only input: it stores the value, refreshes gaugeColor and requests
 * a redraw.
 */
package com.torlerel.climbpeakandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torlerel.climbpeakandroid.utils.CommonUtils;

public class AltitudeGaugeView extends View {
    private static final float MIN_ALTITUDE = -1000;   // 最小海拔
    private static final float MAX_ALTITUDE = 12000;  // 最大海拔
    private static final float ALTITUDE_RANGE = MAX_ALTITUDE - MIN_ALTITUDE;
    /**
     * −150 puts the lowest altitude lower-left; with the 300 sweep, 12000 m lands at +150 and 5500
     * m points straight up.
     */
    private static final float ARC_START_ANGLE = -150; // 起始角度（与水平线成-150度）
    private static final float ARC_SWEEP_ANGLE = 300;   // 弧度范围（与终端夹角300度）

    private Paint backgroundPaint;
    private Paint arcPaint;
    private Paint scalePaint;
    private Paint scaleTextPaint;
    private Paint pointerPaint;
    private Paint centerPaint;

    private float currentAltitude = 0;
    /**
     * Placeholder colour until the first updateAltitude; no drawing here reads it.
     */
    private int gaugeColor = 0xAA00AA00;

    public AltitudeGaugeView(Context context) {
        super(context);
        init();
    }

    public AltitudeGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AltitudeGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFF333333);
        backgroundPaint.setStyle(Paint.Style.FILL);


        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        // The 60 px stroke straddles the radius, so each band runs from radius−30 to radius+30.
        // BUTT caps make neighbouring segments meet end to end without overlap.
        arcPaint.setStrokeWidth(60);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);


        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setColor(0xFF666666);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(2);

        scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scaleTextPaint.setColor(0xFF999999);
        scaleTextPaint.setTextSize(28);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(0xFFFF0000);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(10);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(0xFFFF0000);
        centerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // Subtracting 30 keeps the outer half of the 60 px band inside the view edge.
        float radius = Math.min(width, height) / 2f - 30;

        drawArcSegments(canvas, centerX, centerY, radius);

        drawScales(canvas, centerX, centerY, radius);

        drawPointer(canvas, centerX, centerY, radius);

        canvas.drawCircle(centerX, centerY, 8, centerPaint);
    }

    private void drawArcSegments(Canvas canvas, float centerX, float centerY, float radius) {
        RectF arcBounds = new RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );

        // Each row is start altitude, end altitude, ARGB colour. A band takes the colour of its
        // lower bound, and below 0 and above 9000 are grey.
        int[][] colorRanges = {
                {-1000, 0, 0xFFAAAAAA},
                {0, 500, CommonUtils.getElevationColor(0)},
                {500, 1000, CommonUtils.getElevationColor(500)},
                {1000, 1500, CommonUtils.getElevationColor(1000)},
                {1500, 2000, CommonUtils.getElevationColor(1500)},
                {2000, 2500, CommonUtils.getElevationColor(2000)},
                {2500, 3000, CommonUtils.getElevationColor(2500)},
                {3000, 3500, CommonUtils.getElevationColor(3000)},
                {3500, 4000, CommonUtils.getElevationColor(3500)},
                {4000, 5000, CommonUtils.getElevationColor(4000)},
                {5000, 6000, CommonUtils.getElevationColor(5000)},
                {6000, 7000, CommonUtils.getElevationColor(6000)},
                {7000, 8000, CommonUtils.getElevationColor(7000)},
                {8000, 9000, CommonUtils.getElevationColor(8000)},
                {9000, 12000, 0xFFAAAAAA}
        };

        for (int[] range : colorRanges) {
            float start = range[0];
            float end = range[1];
            int color = range[2];

            // Canvas.drawArc counts 0 degrees at 3 o'clock while altitudeToAngle counts from 12
            // o'clock, hence the −90 shift. Sweep is the end angle minus the start, so it is
            // always positive here.
            float startAngle = altitudeToAngle(start) - 90;
            float sweepAngle = altitudeToAngle(end) - 90 - startAngle;

            arcPaint.setColor(color);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
        }
    }

    private void drawScales(Canvas canvas, float centerX, float centerY, float radius) {
        // One tick every 500 m, 27 in total, each running 20 px either side of the radius and so
        // drawn across the coloured band.
        for (int alt = (int) MIN_ALTITUDE; alt <= MAX_ALTITUDE; alt += 500) {
            float angle = altitudeToAngle(alt);
            float rad = (float) Math.toRadians(angle);

            // Sine for x and negative cosine for y make angle 0 point up and positive angles turn
            // clockwise, matching Canvas.rotate.
            float x1 = centerX + (radius - 20) * (float) Math.sin(rad);
            float y1 = centerY - (radius - 20) * (float) Math.cos(rad);
            float x2 = centerX + (radius + 20) * (float) Math.sin(rad);
            float y2 = centerY - (radius + 20) * (float) Math.cos(rad);

            canvas.drawLine(x1, y1, x2, y2, scalePaint);

            // Labels every 1000 m, including −1000, sit 55 px inside the radius. They are rotated
            // by the same angle so the text reads along the arc.
            if (alt % 1000 == 0) {
                float textX = centerX + (radius - 55) * (float) Math.sin(rad);
                float textY = centerY - (radius - 55) * (float) Math.cos(rad);
                canvas.save();
                canvas.translate(textX, textY);
                canvas.rotate(angle);
                canvas.drawText(String.valueOf(alt), 0, 0, scaleTextPaint);
                canvas.restore();
            }
        }
    }

    private void drawPointer(Canvas canvas, float centerX, float centerY, float radius) {
        float angle = altitudeToAngle(currentAltitude);

        canvas.save();
        // Rotating the canvas about the centre lets the needle always be drawn straight up. Its
        // 1.1×radius length reaches past the band's middle.
        canvas.rotate(angle, centerX, centerY);

        float pointerY = centerY - radius * 1.1f;
        canvas.drawLine(centerX, centerY, centerX, pointerY, pointerPaint);

        canvas.restore();
    }

    /**
     * No clamping is applied: altitudes outside −1000..12000 swing the needle past either end of
     * the arc. getElevationColor still clamps the colour to its 0–8000 scale. invalidate only
     * schedules onDraw and is meant for the UI thread.
     */
    public void updateAltitude(float altitude) {
        this.currentAltitude = altitude;
        gaugeColor = CommonUtils.getElevationColor(currentAltitude);
        invalidate();
    }

    private float altitudeToAngle(float altitude) {
        // Linear mapping, e.g. 0 m gives ratio 1000/13000 ≈ 0.077 and angle −150 + 23.1 ≈ −126.9
        // degrees.
        float ratio = (altitude - MIN_ALTITUDE) / ALTITUDE_RANGE;
        return ARC_START_ANGLE + ratio * ARC_SWEEP_ANGLE;
    }

    public int getGaugeColor() {
        return gaugeColor;
    }
}
