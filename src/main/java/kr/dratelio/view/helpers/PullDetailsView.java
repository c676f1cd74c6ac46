/*
 * Custom view drawing a pull indicator: a circle open at its upper-right quarter with a long line
 * rising from its top. It is drawn as a bold dashed stroke plus a stamped arrow head. setDrag
 * trims and fades the indicator as drag grows, and setPhase does the same for the shapes in paths,
 * which onDraw draws under lock first. The view starts transparent and GONE.
 */
package kr.dratelio.view.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.StyleAttrs;

public class PullDetailsView extends View {
    private ReadyListener readyListener;
    private final PathCollection trail;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDuration;
    private float fadeScale;
    private float phase;
    private final Object lock = new Object();
    private List<PathShape> paths = new ArrayList<PathShape>(0);
    private float drag;
    private PathShape dragPath;
    private Paint arrowPaint;
    private int arrowSize;
    private int arrowWidth;
    private int arrowHeight;
    private int svgResource;
    private SpringSystem springSystem;

    public PullDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index before init, because createPaths copies mPaint's stroke
        // width and uses arrowSize. The defaults are stroke 5, the theme colour, fadeScale 10, and
        // arrow size, width and height of 50, 32 and 38 px.
        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleAttrs.HelperView, defStyle, 0);
        trail = new PathCollection(mPaint);
        try {
            if (a != null) {
                mPaint.setStrokeWidth(a.getFloat(0, 5f));
                mPaint.setColor(a.getColor(1, InflikrApp.getThemeColor()));
                mDuration = a.getInt(3, 2000);
                fadeScale = a.getFloat(4, 10f);
                arrowSize = a.getDimensionPixelSize(5, 50);
                arrowWidth = a.getDimensionPixelSize(6, 32);
                arrowHeight = a.getDimensionPixelSize(7, 38);

            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        init();
    }


    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        createPaths();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Must follow createPaths, since setDrag writes to dragPath and arrowPaint.
        setDrag(0f);
        setAlpha(0.0f);
        setVisibility(View.GONE);
        springSystem = SpringSystem.create();
    }

    private void createPaths() {
        Paint bold = new Paint(mPaint);
        // The indicator stroke is four times the base width: 20 with the default 5.
        bold.setStrokeWidth(bold.getStrokeWidth() * 4);
        final Path path = new Path();
        path.moveTo(0,0);
        path.lineTo(arrowSize * 6f, 0f);
        // A separate copy so it can carry the arrow effect while dragPath's paint carries the
        // dash.
        arrowPaint = new Paint(bold);

        dragPath = new PathShape(createCirclePath(arrowSize), bold);

    }

    public void setSvgResource(int svgResource) {
        // Only the first non-zero value is kept; zero counts as unset.
        if(this.svgResource == 0)
            this.svgResource = svgResource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() - getPaddingBottom());

            final int count = paths.size();
            for (int i = 0; i < count; i++) {
                final PathShape pathShape = paths.get(i);
                final Paint pathPaint = pathShape.paint;

                // Opacity stays full until phase passes 1 - 1/fadeScale. With fadeScale 10, phase
                // 0.95 gives 0.5 and alpha 127.
                final float fadeAlpha = Math.min(((1.0f - phase) * fadeScale), 1.0f);
                final int alpha = (int) (255 * fadeAlpha);
                pathPaint.setAlpha(alpha);

                canvas.drawPath(pathShape.path, pathPaint);
            }
            canvas.restore();
        }
        canvas.save();
        // Places the circle's top 3*arrowSize above the bottom padding and centres it by its
        // bounds width. With arrowSize 50 the circle spans from 150 to 50 px above that edge.
        canvas.translate(0,  getHeight() - getPaddingBottom() - (3 * arrowSize));
        canvas.translate((getWidth() - dragPath.bounds.width()) / 2f, 0);
        // Drawn twice: once with the dashed stroke, once with arrowPaint, whose effect stamps
        // arrow heads instead.
        canvas.drawPath(dragPath.path, dragPath.paint);
        canvas.drawPath(dragPath.path, arrowPaint);
        canvas.restore();
    }

    public void setOnReadyListener(ReadyListener pListener) {
        this.readyListener = pListener;
    }

    private void updatePhaseEffects() {
        final int count = paths.size();
        for (int i = 0; i < count; i++) {
            final PathShape pathShape = paths.get(i);
            pathShape.paint.setPathEffect(dashEffect(pathShape.length, phase, 0));
        }
    }

    public float getPhase() {
        return phase;
    }

    public void setPhase(float phase) {
        this.phase = phase;
        // Held so that effect updates do not interleave with onDraw's loop over paths.
        synchronized (lock) {
            updatePhaseEffects();
        }
        invalidate();
    }

    public float getDrag() {
        return drag;
    }

    public void setDrag(float drag) {
        this.drag = drag;
        // Both effects take arrowWidth as the minimum offset, so even at drag 0 the offset is not
        // zero.
        dragPath.paint.setPathEffect(dashEffect(dragPath.length, this.drag, arrowWidth));
        arrowPaint.setPathEffect(arrowEffect(dragPath.length, this.drag, arrowWidth));
        final float fadeAlpha = Math.min(((1.0f - this.drag) * fadeScale), 1.0f);
        final int alpha = (int) (255 * fadeAlpha);
        dragPath.paint.setAlpha(alpha);
        arrowPaint.setAlpha(alpha);
        invalidate();
    }

    private static PathEffect dashEffect(float length, float completeness, float min) {
        float interval = length;
        // The on and off intervals both equal the path length, so the phase shortens the drawn
        // part to the first length minus dashLength. Length 1000 at completeness 0.25 draws the
        // first 750.
        float dashLength = Math.max(completeness * length, min);
        return new DashPathEffect(new float[]{interval, interval}, dashLength);
    }

    private PathEffect arrowEffect(float length, float completeness, float min) {
        Path shape = createArrowPath(arrowWidth, arrowHeight);
        float interval = length;
        float arrowLength = Math.max(completeness * length, min);
        // With an advance equal to the path length, the arrow is stamped once per length and
        // rotated to follow the path; arrowLength shifts where it lands.
        return new PathDashPathEffect(shape, interval, arrowLength, PathDashPathEffect.Style.ROTATE);
    }

    // Circle approximated with quadratic curves, ending in a vertical line up from its top.
    private static Path createCirclePath(int size) {
        Path circle = new Path();
        RectF oval = new RectF(0, 0, size*2, size*2);

        final float cx = oval.centerX();
        final float cy = oval.centerY();
        final float rx = oval.width() / 2;
        final float ry = oval.height() / 2;

        final float sm1 = (float) (0.41421356237);
        final float sm2 = (float) (0.70710678118);

        final float m1x = sm1 * rx;
        final float m1y = sm1 * ry;
        final float m2x = sm2 * rx;
        final float m2y = sm2 * ry;

        final float left = oval.left;
        final float top = oval.top;
        final float right = oval.right;
        final float bottom = oval.bottom;

        // Six 45-degree quads run clockwise from the right edge, through the bottom and left, to
        // the top, leaving the upper-right quarter open. With size 50 the oval is 100 px square
        // and the line rises 530 px above it.
        circle.moveTo(right, cy);
        circle.quadTo(right, cy + m1y, cx + m2x, cy + m2y);
        circle.quadTo(cx + m1x, bottom, cx, bottom);
        circle.quadTo(cx - m1x, bottom, cx - m2x, cy + m2y);
        circle.quadTo(left, cy + m1y, left, cy);
        circle.quadTo(left, cy - m1y, cx - m2x, cy - m2y);
        circle.quadTo(cx - m1x, top, cx, top);
        circle.lineTo(cx, top - oval.height() * 5.3f);

        return circle;
    }


    private static Path createArrowPath(float w, float h) {
        final Path arrow = new Path();
        // A triangle pointing along +x, with its tip at w and its base at x=-2 spanning h; ROTATE
        // aligns +x with the path direction.
        arrow.moveTo(-2f, -h / 2f);
        arrow.lineTo(w , 0);
        arrow.lineTo(-2f, h / 2f);
        arrow.close();
        return arrow;
    }
}
