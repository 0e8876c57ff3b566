/*
 * A fixed north-up compass face with up to three nearby peaks plotted by bearing and log-scaled
 * distance. onDraw sizes everything from half the smaller view side: three dashed rings, then
 * degree ticks and labels at the rim, then the peaks. Peak positions come from the current
 * location and the peak list, which callers set through updateCurrentLocation and
 * updateNearbyPeaks. Each update triggers a redraw. The two inputs can arrive in any order, and
 * until a location is set the origin is 0,0.
 */
package com.torlerel.climbpeakandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CompassGaugeView extends View {
    /**
     * Fractions of the half-size: the three rings sit at 0.267, 0.533 and 0.8, and ticks at 1.
     */
    private static final float OUTER_RADIUS_RATIO = 0.8f;
    private static final float MIDDLE_RADIUS_RATIO = 0.533f;
    private static final float FULL_RADIUS_RATIO = 1;
    private static final float INNER_RADIUS_RATIO = 0.267f;

    private Paint circlePaint;
    private Paint scalePaint;
    private Paint scaleTextPaint;
    private Paint peakPaint;
    private Paint peakDotPaint;

    /**
     * Holds the caller's list reference as given; only its first three entries are ever drawn, in
     * list order.
     */
    private List<PeakItem> nearbyPeaks = new ArrayList<>();
    private double currentLatitude = 0;
    private double currentLongitude = 0;

    public CompassGaugeView(Context context) {
        super(context);
        init();
    }

    public CompassGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0xFF333333);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setPathEffect(new DashPathEffect(new float[]{30, 15}, 0));

        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setColor(0xFF666666);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(6);

        scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scaleTextPaint.setColor(0xFF999999);
        scaleTextPaint.setTextSize(32);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        scaleTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        peakPaint.setColor(0xFFFF9999);
        peakPaint.setTextSize(48);
        peakPaint.setTextAlign(Paint.Align.CENTER);
        peakPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));


        peakDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        peakDotPaint.setColor(0xffff0000);
        peakDotPaint.setStyle(Paint.Style.FILL);
        peakDotPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        float outerRadius = Math.min(width, height) / 2f;


        drawTriCircle(canvas, centerX, centerY, outerRadius);

        drawScales(canvas, centerX, centerY, outerRadius);

        // Peaks receive the outer-ring radius as their scale. Their radius ratio, itself clamped
        // to 0.267–0.8, multiplies that again, so dots fall between about 0.21 and 0.64 of the
        // half-size.
        drawPeaks(canvas, centerX, centerY, outerRadius * OUTER_RADIUS_RATIO);
    }

    private void drawTriCircle(Canvas canvas, float centerX, float centerY, float outerRadius) {
        canvas.drawCircle(centerX, centerY, outerRadius * INNER_RADIUS_RATIO, circlePaint); // 内圈
        canvas.drawCircle(centerX, centerY, outerRadius * MIDDLE_RADIUS_RATIO, circlePaint); // 中圈
        canvas.drawCircle(centerX, centerY, outerRadius * OUTER_RADIUS_RATIO, circlePaint); // 外圈
    }

    private void drawScales(Canvas canvas, float centerX, float centerY, float outerRadius) {
        float radius = outerRadius * FULL_RADIUS_RATIO;

        // Ticks every 10 degrees, 36 in total; multiples of 30 get a 30 px tick and a label 55 px
        // inside the rim, others a 15 px tick.
        for (int degree = 0; degree < 360; degree += 10) {
            float rad = (float) Math.toRadians(degree);
            boolean isMainScale = degree % 30 == 0;
            float startRadius = radius - (isMainScale ? 30 : 15);

            float x1 = centerX + startRadius * (float) Math.sin(rad);
            float y1 = centerY - startRadius * (float) Math.cos(rad);
            float x2 = centerX + radius * (float) Math.sin(rad);
            float y2 = centerY - radius * (float) Math.cos(rad);

            canvas.drawLine(x1, y1, x2, y2, scalePaint);

            if (isMainScale) {
                float textX = centerX + (radius - 55) * (float) Math.sin(rad);
                float textY = centerY - (radius - 55) * (float) Math.cos(rad);
                canvas.save();
                canvas.translate(textX, textY);
                // Rotating by the degree value turns each label tangent to the rim, so 180 reads
                // upside down at the bottom.
                canvas.rotate(degree);
                canvas.drawText(String.valueOf(degree), 0, 0, scaleTextPaint);
                canvas.restore();
            }
        }
    }

    private void drawPeaks(Canvas canvas, float centerX, float centerY, float maxDistanceRadius) {
        int size = Math.min(3, nearbyPeaks.size());
        for (int i = 0; i < size; i++) {
            PeakItem peak = nearbyPeaks.get(i);

            // calculateAngle takes longitude before latitude, while getDistance takes latitude
            // first; swapping either order misplaces the dot.
            double angle = calculateAngle(currentLongitude, currentLatitude, peak.getLongitude(), peak.getLatitude());

            //根据山峰距离地图中心的距离,计算出在圆圈中的位置
            double distance = CommonUtils.getDistance(currentLatitude, currentLongitude, peak.getLatitude(), peak.getLongitude());
            double radiusRatio = calculateRadiusRatio(distance);
            // E.g. a peak 10 km away gives ratio 0.667, so the dot sits at 0.667 ×
            // maxDistanceRadius from the centre.
            float pointRadius = (float) radiusRatio * maxDistanceRadius;

            float rad = (float) Math.toRadians(angle);
            float x = centerX + pointRadius * (float) Math.sin(rad);
            float y = centerY - pointRadius * (float) Math.cos(rad);

            // 绘制山峰圆点
            canvas.drawCircle(x, y, 9, peakDotPaint);

            // 绘制山峰名称
            canvas.save();
            canvas.translate(x, y);
            // After rotation, local +y points toward the centre, so the name is drawn 50 px inward
            // from its dot and tangent to the circle.
            canvas.rotate((float) angle);
            canvas.drawText(peak.getName(), 0, 50, peakPaint);
            canvas.restore();
        }
    }

    private double calculateRadiusRatio(double distanceMeters) {
        // 距离映射到0.267-0.8的半径范围
        // 使用对数函数使近距离区分度更高
        double logDistance = Math.log10(Math.max(100, distanceMeters) / 100); // 最小100米起
        // The clamps put everything within about 631 m on the inner ring value and everything
        // beyond about 25 km on the outer value.
        return Math.max(INNER_RADIUS_RATIO, Math.min(OUTER_RADIUS_RATIO, logDistance / 3)); // 3≈log10(100km/100m)
    }

    private double calculateAngle(double startLon, double startLat, double endLon, double endLat) {
        // 计算方位角（正北为0，顺时针方向）
        double lonDiff = endLon - startLon;
        double latDiff = endLat - startLat;
        // Treats degree differences as plane coordinates; atan2 with east first and north second
        // gives a clockwise angle from north. A peak due east gives 90, and due west gives −90,
        // shifted to 270.
        double angle = Math.toDegrees(Math.atan2(lonDiff, latDiff));
        return angle < 0 ? angle + 360 : angle;
    }

    public void updateNearbyPeaks(List<PeakItem> peaks) {
        // Null is replaced by an empty list so drawPeaks can always call size().
        this.nearbyPeaks = peaks != null ? peaks : new ArrayList<>();
        invalidate();
    }

    public void updateCurrentLocation(double latitude, double longitude) {
        this.currentLatitude = latitude;
        this.currentLongitude = longitude;
        invalidate();
    }
}
