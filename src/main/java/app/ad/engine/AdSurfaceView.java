/*
 * Draws up to three tappable button images (close, replay, sound) on a transparent surface over
 * other content, and reports taps to a ProgressListener. The setters record asset paths and enable
 * buttons. updateLayout then places the enabled buttons right to left in buttonRects, and redraw
 * paints them. Touches repaint the buttons with the pressed one dimmed, and a release inside a
 * button sends its key 0, 1 or 2 to the listener. clearButtons empties the map and disables all
 * three, so the setters must be called again before the next layout.
 */
package app.ad.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AdSurfaceView extends SurfaceView {
    private Context context;
    /**
     * Maps a button key (0 close, 1 replay, 2 sound) to its on-screen rectangle in pixels; it is
     * filled only by layoutButtons and emptied only by clearButtons.
     */
    private HashMap<Integer, Rect> buttonRects = new HashMap<Integer, Rect>();
    private SurfaceHolder holder;
    private ProgressListener listener;
    private int buttonSize = 35; // dp ; button size
    private int buttonMargin = 5; // dp ; right margin of the buttons

    // the button states and image paths (close, replay, sound)
    private boolean closeEnabled = false;
    private boolean replayEnabled = false;
    private boolean soundEnabled = false;
    private String closePath = "";
    private String replayPath = "";
    private String soundPath = "";
    private String customClosePath = "";
    public AdSurfaceView(Context context, ProgressListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // dp to px calculation
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Using the DisplayMetrics object found above
        float scale = metrics.density;
        // Multiplying by the density turns the dp sizes into pixels, and the compound assignment
        // truncates to int; at density 2.0, 35 becomes 70 and 5 becomes 10.
        buttonSize *= scale;
        buttonMargin *= scale;

        this.holder = this.getHolder();
        // A transparent format lets the content underneath show wherever no button is drawn,
        // because every draw first clears the canvas to transparent.
        this.holder.setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Key 0 uses the custom close image instead of closePath whenever one is set and non-empty;
     * keys other than 0, 1 and 2 fall through with path unchanged.
     */
    private String getPathForButton(int buttonKey) {
        String path = "";
        switch (buttonKey) {
            case 0:
                path = closePath;
                if (customClosePath != null && !customClosePath.equals("")) {
                    path = customClosePath;
                }
                break;
            case 1:
                path = replayPath;
                break;
            case 2:
                path = soundPath;
                break;
            default:
                break;
        }
        return path;
    }

    /**
     * Opens and decodes the asset again on every draw, scales it to a buttonSize square and draws
     * it into rect; if the asset cannot be opened, the stack trace is printed and that button is
     * not drawn.
     */
    private void drawImage(Canvas canvas, String imagePath, Rect rect, Paint paint) {
        AssetManager assetManager = context.getAssets();
        if (assetManager != null) {
            InputStream istr = null;
            try {
                istr = assetManager.open(imagePath);
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, buttonSize, buttonSize, true);
                canvas.drawBitmap(resized, null, rect, paint);
                resized.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (istr != null) {
                    try {
                        istr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Places buttons from the right edge, inset by buttonMargin, in the order close, sound,
     * replay, each one buttonSize further left, with top at the given fraction of the view height.
     * Example: width 1080, buttonSize 70 and margin 10 with all three enabled put close at left
     * 1000, sound at 930 and replay at 860. A button that is disabled keeps any rectangle from an
     * earlier layout until clearButtons runs.
     */
    private void layoutButtons(float topRatio) {
        int left = getWidth() - buttonSize - buttonMargin;
        int top = (int) (getHeight() * topRatio);
        if (closeEnabled) {
            buttonRects.put(0, new Rect(left, top, left + buttonSize, top + buttonSize));
            left -= buttonSize;
        }
        if (soundEnabled) {
            buttonRects.put(2, new Rect(left, top, left + buttonSize, top + buttonSize));
            left -= buttonSize;
        }
        if (replayEnabled) {
            buttonRects.put(1, new Rect(left, top, left + buttonSize, top + buttonSize));
        }
    }

    /**
     * Returns true whenever the point lies in any button, so onTouchEvent consumes the event; the
     * listener is told only on ACTION_UP inside a button, so a press released outside every button
     * reports nothing.
     */
    private boolean handleTap(int x, int y, int state) {
        synchronized (buttonRects) {
            if (buttonRects.size() == 0) {
                return false;
            }
            for (Integer key : buttonRects.keySet()) {
                Rect rect = buttonRects.get(key);
                if (rect.contains(x, y)) {
                    if (state == MotionEvent.ACTION_UP) {
                        listener.onProgress(key);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The holder lock stops redraw, handleTouch and clearButtons from drawing to the surface at
     * the same time; lockCanvas returns null while the surface is not ready, and then nothing is
     * drawn.
     */
    public final void redraw() {
        // clear the screen and draw the buttons
        synchronized (holder) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (buttonRects.size() == 0) {
                        // Returning here still runs the finally block, so the cleared canvas is
                        // posted and the surface is unlocked.
                        return;
                    }
                    for (Integer key : buttonRects.keySet()) {
                        Rect rect = buttonRects.get(key);
                        String path = getPathForButton(key);
                        drawImage(canvas, path, rect, null);
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Needs the view to have its size already, because layoutButtons reads getWidth and getHeight.
     */
    public final void updateLayout(float topRatio) {
        layoutButtons(topRatio);
        redraw();
    }

    /**
     * Repaints every button and draws the one under an ACTION_DOWN point at alpha 100 of 255 to
     * show it pressed; for other states, buttons are drawn at full alpha except on ACTION_MOVE.
     */
    public void handleTouch(int x, int y, int state) {
        Paint paint = new Paint();
        paint.setAlpha(100);
        synchronized (holder) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (buttonRects.size() == 0) {
                        return;
                    }
                    for (Integer key : buttonRects.keySet()) {
                        Rect rect = buttonRects.get(key);
                        if (rect.contains(x, y) && state == MotionEvent.ACTION_DOWN) {
                            String path = getPathForButton(key);
                            drawImage(canvas, path, rect, paint);
                        } else {
                            if (state != MotionEvent.ACTION_MOVE) {
                                String path = getPathForButton(key);
                                drawImage(canvas, path, rect, null);
                            }
                        }
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Runs under the holder lock, so the map cannot be cleared while a redraw or handleTouch is
     * iterating it.
     */
    public final void clearButtons() {
        synchronized (holder) {
            buttonRects.clear();
            closeEnabled = false;
            replayEnabled = false;
            soundEnabled = false;
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of the super call is ignored; the return value depends only on whether a
        // button was hit.
        super.onTouchEvent(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        // Moves are not repainted, so the pressed look from ACTION_DOWN stays until the finger
        // lifts; ACTION_UP then repaints every button at full alpha.
        if (action != MotionEvent.ACTION_MOVE) {
            handleTouch(x, y, action);
        }
        if (handleTap(x, y, action)) {
            return true;
        }
        return false;
    }

    /**
     * Each path setter also enables its button, but positions change only on the next
     * updateLayout.
     */
    public void setClosePath(String path) {
        closeEnabled = true;
        closePath = path;
    }

    /**
     * Does not enable the close button; it only replaces the close image once setClosePath has
     * enabled it.
     */
    public void setCustomClosePath (String path) {
        customClosePath = path;
    }

    public void setReplayPath(String path) {
        replayEnabled = true;
        replayPath = path;
    }

    public void setSoundPath(String path) {
        soundEnabled = true;
        soundPath = path;
    }
}
