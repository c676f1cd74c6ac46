package kr.dratelio.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import kr.dratelio.R;
import kr.dratelio.StyleAttrs;

/**
 * Layout that arranges its children in rows, based on layout parameters and the size required
 * by the children. For each row, it will place as many views as will fit within the size of row,
 * optionally horizontal spacing can be customized for each view as well as forcing a new row.
 */
public class InflikrFlowLayout extends ViewGroup {
    // default horizontal spacing between views
    private int defaultHorizontalSpacing;
    // vertical spacing between rows of views
    private int verticalSpacing;

    /**
     * Creates layout parameters for this layout, always as {@link FlowLayoutParams}.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return createDefaultLayoutParams();
    }

    /**
     * Calls {@link #createLayoutParams(AttributeSet)} to generate layout parameters for the given
     * attributes.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return createLayoutParams(attrs);
    }

    /**
     * Calls {@link #convertLayoutParams(ViewGroup.LayoutParams)} to convert the given generic layout
     * parameters into {@link FlowLayoutParams}.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return convertLayoutParams(p);
    }

    /**
     * Create the flow layout with horizontal and vertical spacing specified in the given attributes.
     */
    public InflikrFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index, so the indexes must match the order of
        // StyleAttrs.FlowLayout. Missing values default to 0px.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.FlowLayout);
        try {
            defaultHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
        } finally {
            // The TypedArray is recycled even if reading fails.
            a.recycle();
        }

        // This paint is used only for the spacing and line-break markers drawn in drawChild.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2f);
    }

    /**
     * Arranges child views in rows based on their layout parameters and assuming the following
     * size requirements for each:
     * <ul>
     * <li><strong>Height</strong> - each row is as high as the maximum preferred height of the
     * views placed in it;</li>
     * <li><strong>Width</strong> - each row will receive as many views as will fit into its width
     * and then create a new row. All views issue and honor their preferred width</li>
     * </ul>
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row limit is the right edge inside the padding. Rows start at the left padding, so
        // comparisons use x positions inside this view. For example, a spec of 300 with right
        // padding 10 and left padding 10 puts row items at x 10 up to 290.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // With an UNSPECIFIED width no child ever wraps, and forced line breaks are ignored too,
        // so all children share one row.
        boolean widthKnown = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int height = getPaddingTop();
        int currentWidth = getPaddingLeft();
        int currentHeight = 0;
        boolean breakLine = false;
        int spacing = 0;

        final int count = getChildCount();
        for (int j = 0; j < count; j++) {
            View child = getChildAt(j);

            // measure each child
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();

            // A negative per-view spacing means "not set" and falls back to the layout default.
            // Params built from XML default to -1.
            spacing = (flp.horizontalSpacing >= 0) ? flp.horizontalSpacing : defaultHorizontalSpacing;

            // do we need a new row?
            if (widthKnown && (breakLine || currentWidth + child.getMeasuredWidth() > sizeWidth)) {
                height += currentHeight + verticalSpacing;
                currentHeight = 0;
                // The trailing spacing after the row's last view is not part of the row's width.
                width = Math.max(width, currentWidth - spacing);
                currentWidth = getPaddingLeft();
            }

            // set the layout position of this view into the layout parameters structure
            flp.x = currentWidth;
            // These positions already include padding and are read back by onLayout. Measuring
            // must run before layout.
            flp.y = height;

            // offset by child width and horizontal between views
            currentWidth += child.getMeasuredWidth() + spacing;
            // maximum height of the row
            currentHeight = Math.max(currentHeight, child.getMeasuredHeight());

            // A line break on this view only takes effect when the next child is placed.
            breakLine = flp.lineBreak;
        }

        // still works as the bigger height of the final row
        height += currentHeight;
        // adjust if the current width of this row was the largest (eg too wide to be considered new line and a single item)
        width = Math.max(width, currentWidth - spacing);

        // Until here width and height exclude the right and bottom padding.
        width += getPaddingRight();
        height += getPaddingBottom();

        // set the resulting width and height resolving the desired values against the size specs
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();

            // Positions are relative to this layout, so l and t are not needed. Children keep
            // their measured size.
            child.layout(flp.x, flp.y, flp.x + child.getMeasuredWidth(), flp.y + child.getMeasuredHeight());
        }
    }

    // draws markers for custom horizontal spacing and forced line breaks
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Markers are drawn after the child so they appear on top of it. Only an explicit positive
        // spacing gets a marker; default spacing shows nothing. For example, spacing 10 at right
        // edge 100 draws a line from x 100 to 110 with 8px ticks at both ends.
        boolean res = super.drawChild(canvas, child, drawingTime);
        FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();
        if (flp.horizontalSpacing > 0) {
            float x = child.getRight();
            float y = child.getTop() + child.getHeight() / 2f;
            canvas.drawLine(x, y - 4f, x, y + 4f, mPaint);
            canvas.drawLine(x, y, x + flp.horizontalSpacing, y, mPaint);
            canvas.drawLine(x + flp.horizontalSpacing, y - 4f, x + flp.horizontalSpacing, y + 4f, mPaint);
        }
        // A small L-shaped hook, 6px each way, at the child's right edge marks a forced break.
        if (flp.lineBreak) {
            float x = child.getRight();
            float y = child.getTop() + child.getHeight() / 2f;
            canvas.drawLine(x, y, x, y + 6f, mPaint);
            canvas.drawLine(x, y + 6f, x + 6f, y + 6f, mPaint);
        }
        return res;
    }

    /**
     * Only allows adding layout params as {@link FlowLayoutParams}. Prevents adding other layout params.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert the params through generateLayoutParams, so the
        // casts in measure, layout and draw always see FlowLayoutParams.
        return p instanceof FlowLayoutParams;
    }

    /**
     * Creates layout parameters for adding views with width and height as wrap_content. Never null.
     */
    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the layout parameters to match the given attributes.
     */
    public FlowLayoutParams createLayoutParams(AttributeSet attrs)
    {
        return new FlowLayoutParams(getContext(), attrs);
    }

    /**
     * Converts generic layout parameters to this layout params.
     */
    protected FlowLayoutParams convertLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are kept. Spacing ends up 0, not the default, and line break is
        // false.
        return new FlowLayoutParams(p.width, p.height);
    }
    private Paint mPaint;
}
