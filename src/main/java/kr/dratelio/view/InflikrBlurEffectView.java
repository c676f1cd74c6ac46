/*
 * A black overlay whose opacity and scale follow its vertical offset. Its setY also moves and
 * scales the parent of the stream view in the hosting InflikrActivity. Only blackPaint is drawn.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;

public class InflikrBlurEffectView extends View {

    private RectF bounds;

    private Paint dimPaint;

    private Paint blackPaint;

    public InflikrBlurEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InflikrBlurEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrBlurEffectView(Context context) {
        super(context);
        init();
    }

    private void init() {
        dimPaint = new Paint();
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        // The bounds follow the display size, not the view's own size, both here and on every size
        // change.
        bounds = new RectF(0, 0, InflikrApp.getDisplaySize().x, InflikrApp.getDisplaySize().y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, InflikrApp.getDisplaySize().x, InflikrApp.getDisplaySize().y);
    }

    @Override
    public void setY(float y) {
        // The offset is mapped linearly: black alpha is |y| / heightFactor × 200, and scale runs
        // from 1.0 at y 0 down to 0.95 when alpha reaches 255. With heightFactor 500 and y 250,
        // alpha is 127, black alpha 100 and scale about 0.975. The 0–255 range holds only while
        // |y| stays within heightFactor.
        float heightFactor = InflikrApp.getDisplaySize().y / TransitionHelper.distanceFactor;
        int alpha = (int) ((1 / heightFactor) * Math.abs(y) * (255));
        int blackAlpha = (int) ((1 / heightFactor) * Math.abs(y) * (200));


        float scale = (0.05f * ((255f - alpha) / 255f)) + 0.95f;
        setScaleX(scale);
        setScaleY(scale);

        ((View) ((InflikrActivity) getContext()).getStreamView().getParent()).setScaleX(scale);
        ((View) ((InflikrActivity) getContext()).getStreamView().getParent()).setScaleY(scale);


        super.setY(y);


        ((View) ((InflikrActivity) getContext()).getStreamView().getParent()).setY(y);


        dimPaint.setAlpha(alpha);

        blackPaint.setAlpha(blackAlpha);

        invalidate();


    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds != null) {
            canvas.drawRect(bounds, blackPaint);
        }
    }
}
