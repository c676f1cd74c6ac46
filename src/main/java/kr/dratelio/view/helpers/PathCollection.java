/*
 * Pairs a caller-supplied Paint with an initially empty list of PathShape entries.
 */
package kr.dratelio.view.helpers;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class PathCollection {

    private final List<PathShape> paths = new ArrayList<PathShape>();
    private final Paint paint;

    public PathCollection(Paint paint) {
        this.paint = paint;
    }

}
