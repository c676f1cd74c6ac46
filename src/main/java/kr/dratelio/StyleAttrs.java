package kr.dratelio;

/**
 * Attribute sets of res/values/attrs.xml, read by index.
 */
public final class StyleAttrs {
    /**
     * Aliases of the R.styleable arrays, so R's index constants still apply.
     */
    public static final int[] FlowLayout = R.styleable.FlowLayout;
    public static final int[] FlowLayout_LayoutParams = R.styleable.FlowLayout_LayoutParams;
    public static final int[] HelperView = R.styleable.HelperView;
}
