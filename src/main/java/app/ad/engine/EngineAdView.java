/*
 * Wraps TriDContentsView for an engine ad loaded from a path, and decides through hitTest which
 * touches the view claims. When no area is set, every touch gets defaultTouch, which is true.
 */
package app.ad.engine;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adnext.adrra.trid.TriDCallback;
import com.rentanix.adnext.adrra.trid.TriDContentsView;

public class EngineAdView extends TriDContentsView {

    private boolean defaultTouch = true;

    private boolean hasArea = false;
    private float areaLeft = -1.0f;
    private float areaTop = -1.0f;
    private float areaWidth = 0.0f;
    private float areaHeight = 0.0f;

    public EngineAdView(Context context, TriDCallback triDCallback, String path) {
        super(context, null, null, null, triDCallback, path, false, false);
    }

    @Override
    public boolean hitTest(MotionEvent event) {
        // Coordinates are truncated to whole pixels before the test. An area counts only when left
        // and top are not -1 and width and height are non-zero; otherwise the default applies.
        // Example: an area at 100,200 sized 50 by 50 accepts x 150, y 250 and rejects x 151, since
        // the bounds are inclusive.
        float x = (int) event.getX();
        float y = (int) event.getY();
        if (this.hasArea) {
            if (this.areaLeft == -1.0f || this.areaTop == -1.0f || this.areaWidth == 0.0f || this.areaHeight == 0.0f) {
                return this.defaultTouch;
            }
            return this.areaLeft <= x && x <= this.areaLeft + this.areaWidth && this.areaTop <= y && y <= this.areaTop + this.areaHeight;
        }
        return this.defaultTouch;
    }
}
