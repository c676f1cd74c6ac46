/*
 * Measures a path once at construction. Its length comes from PathMeasure over the open path,
 * first contour only. Its bounds come from a Region filled with the path under a clip covering all
 * int coordinates.
 */
package kr.dratelio.view.helpers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * A path with its paint, measured length and bounds.
 */
public class PathShape {

    final Paint paint;
    final Path path;
    final float length;
    final Rect bounds;

    private static final Region clipBounds = new Region(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * Shared scratch region that each construction overwrites; getBounds returns a new Rect.
     */
    private static final Region boundsRegion = new Region();

    PathShape(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
        final PathMeasure meter = new PathMeasure(path, false);
        this.length = meter.getLength();
        boundsRegion.setPath(path, clipBounds);
        bounds = boundsRegion.getBounds();
    }
}
