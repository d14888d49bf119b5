/*
 * Overlays an outline pin and an outline house on a SubsamplingScaleImageView image. setPin and
 * setToday store points in source-image coordinates, recompute the stroke width and call
 * invalidate. onDraw maps each point through sourceToViewCoord on every frame, so the markers
 * follow pans and zooms. A null point, or one with a zero x or a zero y, is not drawn.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class PinView extends SubsamplingScaleImageView {
    private PointF sPin, sToday;
    private int strokeWidth;
    public PinView(Context context, AttributeSet attr) {
        super(context, attr);
        initialise();
    }
    public PinView(Context context) {
        this(context, null);
    }
    public void setPin(PointF sPin) {
        this.sPin = sPin;
        initialise();
        invalidate();
    }
    public void setToday(PointF sToday) {
        this.sToday = sToday;
        initialise();
        invalidate();
    }
    private void initialise() {
        float density = getResources().getDisplayMetrics().densityDpi;
        // The int cast truncates: 480 dpi gives 9.6, stored as 9; the pin strokes at twice this
        // width and the house at once.
        strokeWidth = (int)(density/50f);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips the overlays until the view reports ready, since the scale and the coordinate
        // mapping used below are not yet set.
        if (!isReady()) {
            return;
        }
        // Marker unit in view pixels, growing with zoom; e.g. scale 0.5 on a 2000-pixel-wide
        // source gives 0.5*2000*0.07 = 70.
        final float scale = getScale() * getSWidth()*0.07f;
        // house marker for today's position
        if (sToday!=null) {
            if (sToday.x != 0 && sToday.y != 0) {
                PointF vToday = sourceToViewCoord(sToday);

                Paint path1Paint = new Paint();
                path1Paint.setAntiAlias(true);
                path1Paint.setStyle(Paint.Style.STROKE);
                path1Paint.setStrokeCap(Paint.Cap.ROUND);
                path1Paint.setStrokeWidth(strokeWidth*1);
                path1Paint.setColor(Color.argb(96,255,92,38));

                Path path1 = new Path();

                // House half-width lp and half-height tp; with a unit of 70 the house spans 112 by
                // 98 pixels around the point.
                float lp = scale * 8 / 10;
                float tp = scale * 7 / 10;
                float l = vToday.x - lp;
                float t = vToday.y - tp;
                float r = vToday.x+lp;

                float b = vToday.y+tp;

                // Traces the outline from the top of the left wall: walls inset by lp/3 on each
                // side, eaves two-thirds of the height below the top t, and the roof apex at the
                // centre of t.
                path1.moveTo(l + (lp / 3), t + (2 * tp / 3));
                path1.lineTo(l + (lp / 3), b);
                path1.lineTo(r - (lp / 3), b);
                path1.lineTo(r - (lp / 3), t + (2 * tp / 3));
                path1.lineTo(r, t + (2 * tp / 3));
                path1.lineTo(vToday.x, t);
                path1.lineTo(l, t + (2 * tp / 3));
                path1.lineTo(l + (lp / 3), t + (2 * tp / 3));
                path1.close();
                canvas.drawPath(path1, path1Paint);

            }
        }
        if (sPin==null) {
            return;
        }
        // pin marker
        if (sPin.x != 0 && sPin.y != 0) {
            PointF vPinPos = sourceToViewCoord(sPin);

            Paint path1Paint = new Paint();
            path1Paint.setAntiAlias(true);
            path1Paint.setStyle(Paint.Style.STROKE);
            path1Paint.setStrokeCap(Paint.Cap.ROUND);
            path1Paint.setStrokeWidth(strokeWidth*2);
            path1Paint.setColor(Color.argb(156,234,181,234));

            Path path1 = new Path();

            // The pin body spans ±scale horizontally and ±tp vertically, with tp = 0.9*scale; lp =
            // 9*scale only sets how far the upper control points reach.
            float lp = scale * 9;
            float tp = lp/10;
            float l = vPinPos.x - scale;
            float t = vPinPos.y - tp;
            float r = vPinPos.x + scale;
            float b = vPinPos.y + tp;

            // Four cubic curves form a mirrored outline: from tp/5 above the point out to the
            // upper-left lobe, down to the tip at the bottom centre b, then the same pair
            // reflected on the right back to the start.
            path1.moveTo(vPinPos.x, vPinPos.y - tp/5);
            path1.cubicTo(l+lp/14, t, l, t+tp/15,    l+scale/28, t+2*tp/3  ); //bagian atas kiri
            path1.cubicTo(l + scale / 14, b - tp, l + (scale * 1 / 7), b - (5 * tp / 6), vPinPos.x, b);         //bagian bawah kiri
            path1.cubicTo(r - (scale * 1 / 7), b - (5 * tp / 6), r - scale/14,  b - tp,   r-scale/28,  t+2*tp/3             );    //kanan bawah
            path1.cubicTo(r, t + (tp / 15), r - lp / 14, t, vPinPos.x, vPinPos.y - tp/5                                );    //kanan atas

            path1.close();
            canvas.drawPath(path1, path1Paint);

            if (sToday==null) {
                return;
            }
            // With both markers set, the house is drawn a second time, more opaque (alpha 156
            // instead of 96), with half-height tp2 = 0.63*scale taken from the pin's tp instead of
            // 0.7*scale.
            if (sToday.x != 0 && sToday.y != 0) {
                PointF vToday = sourceToViewCoord(sToday);

                Paint path2Paint = new Paint();
                path2Paint.setAntiAlias(true);
                path2Paint.setStyle(Paint.Style.STROKE);
                path2Paint.setStrokeCap(Paint.Cap.ROUND);
                path2Paint.setStrokeWidth(strokeWidth*1);
                path2Paint.setColor(Color.argb(156,255,92,38));

                Path path2 = new Path();

                float lp2 = scale*8/10;
                float tp2 = tp*7/10;
                float l2 = vToday.x-lp2;
                float t2 = vToday.y-tp2;
                float r2 = vToday.x+lp2;

                float b2 = vToday.y+tp2;

                path2.moveTo(l2 + (lp2 / 3), t2 + (2 * tp2 / 3));
                path2.lineTo(l2 + (lp2 / 3), b2);
                path2.lineTo(r2 - (lp2 / 3), b2);
                path2.lineTo(r2 - (lp2 / 3), t2 + (2 * tp2 / 3));
                path2.lineTo(r2, t2 + (2 * tp2 / 3));
                path2.lineTo(vToday.x, t2);
                path2.lineTo(l2, t2 + (2 * tp2 / 3));
                path2.lineTo(l2 + (lp2 / 3), t2 + (2 * tp2 / 3));
                path2.close();
                canvas.drawPath(path2, path2Paint);
            }
        }
    }
}
