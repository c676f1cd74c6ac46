package kr.dratelio.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import kr.dratelio.R;
import kr.dratelio.StyleAttrs;

/**
 * Layout parameters required by the {@link InflikrFlowLayout} layout manager. Besides the regular
 * width and height properties it allows specifying custom horizontal spacing between views and forcing
 * a new row.
 */
public class FlowLayoutParams extends ViewGroup.LayoutParams {

    /**
     * Set by the layout's onMeasure and read by its onLayout, so both classes share this package.
     */
    int x;
    int y;


    /**
     * Custom horizontal spacing between this view and the next one.
     */
    public int horizontalSpacing;

    /**
     * If <code>true</code> forces a new row after this view.
     */
    public boolean lineBreak;

    public FlowLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);

        TypedArray a = c.obtainStyledAttributes(attrs, StyleAttrs.FlowLayout_LayoutParams);
        try {
            // -1 marks "not set" so the layout uses its default; an explicit 0 means no gap.
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
            lineBreak = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_breakLine, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Leaves horizontalSpacing at 0 and lineBreak false, so such views get no gap rather than the
     * default.
     */
    public FlowLayoutParams(int width, int height) {
        super(width, height);
    }
}
