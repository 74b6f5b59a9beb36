/*
 * Shows one parsed ad either as a looping, muted video on a SurfaceView or as a scaled image, with
 * an optional title row and footer row fitted into the height the media leaves. acceptAd parses
 * the JSON through AdCache, builds the media view and returns whether the ad is taken.
 * updateScreenSize rebuilds the container's contents whenever the ad is shown, the configuration
 * changes or the image finishes loading. For video, the surface callbacks build the MediaPlayer
 * from the cached file. onAdClosed, which also runs on detach, releases the player, the pending
 * callbacks and the views. Clicks reach the external listener first and then open either a
 * full-screen player or the browser.
 */
package com.rentanix.adnext.nativeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.BaseAdLayout;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.model.SimpleRecord;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Newer-API calls such as setBackground are guarded by SDK_INT checks where they are used.
 */
@SuppressLint("NewApi")
public class MediaContentView extends BaseAdLayout implements SurfaceHolder.Callback {
    /**
     * Only child added by the constructor. updateScreenSize empties it and refills it with the
     * media view and the text rows on every call.
     */
    private LinearLayout container = null;
    /**
     * Set by acceptAd from the record type. It picks the click branch and which media view's
     * height is subtracted when fitting text.
     */
    public boolean isVideo = false;
    /**
     * Holds the DetailedRecord thumbUrl, which serves as the lookup key for AdCache.findVideoPath
     * in both prepareVideo and surfaceCreated.
     */
    private String videoPath = null;
    /**
     * Copied from DetailedRecord.priority. Only the value 1 changes click handling.
     */
    private int videoType = 0;
    private Context viewContext = null;
    private AdResponse adData = null;
    private JSONObject jsonData = null;
    /**
     * Created per image ad, only to post the two-second load check. onAdClosed clears its queue
     * and nulls it.
     */
    private Handler handler = null;
    /**
     * Every new player is registered with AdCache.trackPlayer and later handed to
     * AdCache.releasePlayer. It is replaced in prepareVideo and again in surfaceCreated.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Created lazily by the first video ad and kept for later ones. Its holder callbacks are this
     * class.
     */
    private SurfaceView surfaceView = null;
    /**
     * Passed unchanged to openInBrowser and to the full-screen player bundle.
     */
    private String mediaKey = null;
    /**
     * The RoundedImageView of the current image ad. It is null after onAdClosed, which lets the
     * load listener reject late results by identity.
     */
    private ImageView imageView;
    /**
     * Always the spinner from the latest surfaceCreated call. It stays null until a surface has
     * been created.
     */
    private ProgressBar progressBar = null;
    /**
     * Read only by the delayed two-second check. It is reset per image ad and set on a successful
     * load.
     */
    private boolean imageLoaded = false;

    /**
     * Image view that rounds its top corners in layout modes 0 and 1 and draws normally otherwise.
     */
    final class RoundedImageView extends ImageView {
        /**
         * Reused on every draw so onDraw allocates only the radii array.
         */
        private RectF bounds = null;
        private Path clipPath = null;

        public RoundedImageView(android.content.Context context) {
            super(context);

            this.bounds = new RectF();
            this.clipPath = new Path();
        }


        @Override
        public final void onDraw(Canvas canvas) {
            // Rounding applies only in layout modes 0 and 1. In those modes nothing is drawn while
            // there is no drawable.
            if (layoutMode == LAYOUTMODE_NONE || layoutMode == LAYOUTMODE_PADDED) {
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    bounds.set(drawable.getBounds());
                    // Maps the drawable's bounds through the image matrix so the clip follows the
                    // scaled picture rather than the whole view.
                    getImageMatrix().mapRect(bounds);

                    // ImageView draws its content offset by its padding, so the mapped bounds are
                    // shifted the same way to keep the clip over the picture.
                    bounds.offset(getPaddingLeft(), getPaddingTop());

                    clipPath.reset();
                    // The corner radius is 7 dp, converted to pixels through AdPlatform on each
                    // draw.
                    float pad = AdPlatform.getInstance().dpToPx(viewContext, 7);
                    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
                    // two top corners are rounded and the bottom edge stays square to join the
                    // text row below.
                    float[] arrays = new float[]{pad, pad, pad, pad, 0.0f, 0.0f, 0.0f, 0.0f};

                    clipPath.addRoundRect(bounds, arrays, Path.Direction.CCW);
                    // The clip is applied before super.onDraw, so the bitmap is cut to the rounded
                    // shape.
                    canvas.clipPath(clipPath);

                    super.onDraw(canvas);
                }
            } else {
                super.onDraw(canvas);
            }
        }
    }

    /**
     * The key is kept for click and browser calls. The ad content arrives later through acceptAd.
     */
    public MediaContentView(android.content.Context context, String key) {
        super(context);

        container = new LinearLayout(context);
        // The container is fully transparent, so only its children and their backgrounds are
        // visible.
        container.setBackgroundColor(0x00000000);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        // The spinner from surfaceCreated is later added beside this container, not inside it.
        addView(container);

        viewContext = context;
        mediaKey = key;

        container.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The external listener is told about every click before either branch below runs.
                if (MediaContentView.this.clickListener != null) {
                    MediaContentView.this.clickListener.onClick(view);
                }

                // For a type-1 video, a click opens the full-screen player instead of the normal
                // click handling. The early return keeps openInBrowser from running as well.
                if (MediaContentView.this.isVideo && MediaContentView.this.videoType == 1) {
                    // Stores how far playback got under the ad id, but only once playback has
                    // moved past 0.
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
                        AdCache.getInstance().setResumePosition(((DetailedRecord) adData).xid, mediaPlayer.getCurrentPosition());
                    }
                    try {
                        Intent intent = new Intent(viewContext, AdlibVideoPlayer.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("xid", ((DetailedRecord) adData).xid);
                        // play_url carries the same thumbUrl that was used as the cache key for
                        // the inline video.
                        bundle.putString("play_url", ((DetailedRecord) adData).thumbUrl);
                        bundle.putInt("video_length", ((DetailedRecord) adData).videoLength);
                        bundle.putString("clk_url", ((DetailedRecord) adData).clkUrl);
                        bundle.putString("v_report_url", ((DetailedRecord) adData).reportUrl);
                        bundle.putString("v_replay_url", ((DetailedRecord) adData).replayUrl);
                        bundle.putString("mediaKey", mediaKey);
                        bundle.putString("btnText", ((DetailedRecord) adData).buttonText);

                        bundle.putInt("inventory", 2);

                        intent.putExtras(bundle);
                        // startActivity runs with viewContext. A failure here is swallowed by the
                        // catch below, and the click-tracking request is then skipped.
                        viewContext.startActivity(intent);

                        // The click-tracking request is sent only if startActivity did not throw.
                        if (((DetailedRecord) adData).clickTrackingUrl != null) {
                            new HttpTask().execute(((DetailedRecord) adData).clickTrackingUrl, null, HttpTask.HttpMethod.GET);
                        }
                    } catch (Exception ignored) {
                    }

                    return;
                }

                // Non-type-1 clicks open clkUrl in the browser. Video and image ads differ only in
                // the first of the three integer arguments, 2 for video and 1 for image.
                if (isVideo) {
                    AdPlatform.getInstance().openInBrowser(viewContext, adData.clkUrl, mediaKey, 2, 2, 2);
                } else {
                    AdPlatform.getInstance().openInBrowser(viewContext, adData.clkUrl, mediaKey, 1, 2, 2);
                }
            }
        });
    }

    /**
     * When no player exists this does nothing. When muted, both channels are set to 0 and the
     * method returns early.
     */
    private void setMuted(Boolean muted) {
        if (mediaPlayer != null) {
            // logarithmic volume level, full volume when not muted
            float attenuation = (float) (Math.log(1.0) / Math.log(100.0));
            if (muted) {
                mediaPlayer.setVolume(0.0f, 0.0f);
                return;
            }
            // log(1) is 0, so attenuation is 0 and level is 1.0. Unmuting therefore always gives
            // full volume on both channels.
            float level = 1.0f - attenuation;
            mediaPlayer.setVolume(level, level);
        }
    }

    /**
     * Sizes the container for the layout mode, sizes the media view from pixelWidth, then rebuilds
     * the container with the media first and up to two text rows that fit in the height left over.
     */
    private void updateScreenSize() {
        FrameLayout.LayoutParams containerParams;
        // Mode 3 lets the container wrap its content. Every other mode pins it to pixelWidth by
        // pixelHeight.
        if (layoutMode == LAYOUTMODE_OFFSET) {
            containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            containerParams = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
        }
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);

        // Before an ad is accepted, only the container size is updated.
        if (adData == null) return;

        if (adData instanceof DetailedRecord) {
            // Video area is 16:9 of the ad width, e.g. 320 px wide gives 180 px high.
            int videoHeight = pixelWidth * 9 / 16;
            // The cast holds only after the view has been added to container once: LinearLayout
            // converts the FrameLayout params set in acceptAd into LinearLayout.LayoutParams on
            // addView, so this method must not run before acceptAd has attached the view.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = pixelWidth;
            params.height = videoHeight;
            // The width and height are written into the existing params object and set back, so
            // the view requests a new layout.
            surfaceView.setLayoutParams(params);
        } else if (adData instanceof SimpleRecord) {
            // Keeps the creative's aspect ratio with integer division, e.g. pixelWidth 320 and a
            // 600x500 creative give 320*500/600 = 266. adData.width must be nonzero.
            int imageHeight = pixelWidth * adData.imageHeight / adData.width;
            if (imageView != null) {
                // This cast holds for the same reason as the SurfaceView cast above: the
                // FrameLayout params from acceptAd were converted when the view was added to the
                // LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                params.width = pixelWidth;
                params.height = imageHeight;
                imageView.setLayoutParams(params);
            }
        }

        // The container is rebuilt from scratch on every call (onAdShown, configuration change,
        // image load), so text frames from an earlier call never pile up.
        container.removeAllViews();

        if (adData instanceof DetailedRecord) {
            // The media view is re-added first, so it is at index 0 before any text row is
            // inserted.
            container.addView(surfaceView);
        } else if (adData instanceof SimpleRecord && imageView != null) {
            container.addView(imageView);
        }

        // layout extend
        int availableHeight = 0;
        if (isVideo) {
            if (surfaceView != null) {
                AdLogger.getInstance().logDebug(MediaContentView.class, "video height:" + surfaceView.getLayoutParams().height);
                // Whatever height the media leaves is offered to the text rows, e.g. pixelHeight
                // 400 with a 180 px video leaves 220 px.
                availableHeight = pixelHeight - surfaceView.getLayoutParams().height;
            }
        } else {
            if (imageView != null) {
                AdLogger.getInstance().logDebug(MediaContentView.class, "image height:" + imageView.getLayoutParams().height);
                availableHeight = pixelHeight - imageView.getLayoutParams().height;
            }

        }

        // The check uses strictly more than 0, so media filling the whole height or more, leaving
        // 0 or a negative value, suppresses all text.
        if (availableHeight > 0) {
            // The 10 dp padding is shared by the title row and the footer row. Only their bottom
            // paddings differ.
            int padding = dpToPx(10);
            // The title row holds an icon on the left and a column on the right with the headline
            // and the summary.
            LinearLayout textFrame = new LinearLayout(this.getContext());
            textFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textFrame.setOrientation(LinearLayout.VERTICAL);
            textFrame.setPadding(padding, padding, padding, dpToPx(10));

            {
                RelativeLayout relativeLayout = new RelativeLayout(this.getContext());
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                ImageView imageView = new ImageView(this.getContext());
                // The id only has to be unique inside this RelativeLayout so the text column can
                // be placed RIGHT_OF the icon. This local shadows the imageView field.
                imageView.setId(1);
                // The icon is a fixed 40 dp square, vertically centered against the text column.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(params);
                relativeLayout.addView(imageView);

                // The icon is loaded with no listener, so its result never triggers another layout
                // pass.
                AdPlatform.getInstance().loadImageInto(adData.iconUrl, imageView);

                LinearLayout linearLayout = new LinearLayout(this.getContext());
                // The same params variable is reused for the text column next to the icon.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                params.leftMargin = dpToPx(10);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                linearLayout.setLayoutParams(params);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(this.getContext());
                title.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
                // The headline is kept to one ellipsized line, so long titles do not make the row
                // taller.
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                title.setTextColor(0xff222222);
                title.setText(adData.headline);
                // Bold comes from a paint flag on the existing typeface, not from a bold typeface.
                title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                linearLayout.addView(title);

                // The summary has no line limit, so a long description can make the row too tall
                // to fit and cause all text to be dropped.
                TextView description = new TextView(this.getContext());
                description.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
                description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                description.setTextColor(0xff939393);
                description.setText(adData.summary);
                linearLayout.addView(description);

                relativeLayout.addView(linearLayout);

                textFrame.addView(relativeLayout);
            }

            // An AT_MOST spec caps the measured height at availableHeight, so a row that needs
            // more reports exactly availableHeight and fails the strict less-than test below.
            textFrame.measure(View.MeasureSpec.makeMeasureSpec(pixelWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(
                            availableHeight, View.MeasureSpec.AT_MOST));

            AdLogger.getInstance().logDebug(MediaContentView.class, "textFrame.getMeasuredHeight():" + textFrame.getMeasuredHeight());

            AdLogger.getInstance().logDebug(MediaContentView.class, "availableHeight:" + availableHeight);

            // Rows are added only if they fit: the title row needs strictly less than the space
            // left, and the footer row needs strictly less than what remains after it. If the
            // footer does not fit, only the title row is shown. If the title does not fit, no text
            // is shown.
            if (textFrame.getMeasuredHeight() < availableHeight) {
                // For example, 220 px available and a 70 px title row leave 150 px to test the
                // footer against.
                availableHeight -= textFrame.getMeasuredHeight();

                {
                    // The footer row shows only the subtitle, measured against what the title row
                    // left.
                    LinearLayout footerFrame = new LinearLayout(this.getContext());
                    footerFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        footerFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                    } else {
                        footerFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                    }

                    footerFrame.setOrientation(LinearLayout.VERTICAL);
                    // The footer gets a 16 dp bottom padding, against 10 dp on the title row.
                    footerFrame.setPadding(padding, padding, padding, dpToPx(16));

                    TextView footer = new TextView(this.getContext());
                    footer.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
                    footer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                    footer.setTextColor(0xff222222);
                    footer.setPadding(0, 0, 0, 0);
                    footer.setText(adData.subtitle);
                    footerFrame.addView(footer);

                    // The same AT_MOST cap means a footer taller than the remaining height
                    // measures equal to it and is rejected.
                    footerFrame.measure(View.MeasureSpec.makeMeasureSpec(pixelWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(
                                    availableHeight, View.MeasureSpec.AT_MOST));

                    AdLogger.getInstance().logDebug(MediaContentView.class, "footerFrame.getMeasuredHeight():" + footerFrame.getMeasuredHeight());

                    AdLogger.getInstance().logDebug(MediaContentView.class, "availableHeight:" + availableHeight);

                    if (footerFrame.getMeasuredHeight() < availableHeight) {

                        // In modes 0 and 1 the text goes below the media. In every other mode the
                        // title row is inserted at index 0, above the media, while the footer row
                        // is still appended last.
                        if (layoutMode == LAYOUTMODE_NONE || layoutMode == LAYOUTMODE_PADDED) {
                            // With both rows present in modes 0 and 1, the title row gets a plain
                            // white fill and only the footer gets rounded drawable style 1.
                            textFrame.setBackgroundColor(0xFFFFFFFF);

                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                footerFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            } else {
                                footerFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            }

                            container.addView(textFrame);
                        } else {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                textFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 0));
                            } else {
                                textFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 0));
                            }

                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                footerFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            } else {
                                footerFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            }

                            // Inserting at index 0 moves the title row above the media view that
                            // was added first.
                            container.addView(textFrame, 0);
                        }
                        // The footer is appended after everything else in both modes.
                        container.addView(footerFrame);
                    } else {
                        // The title row alone is shown. It takes rounded style 1 when it sits
                        // below the media and style 0 when it is placed above it.
                        if (layoutMode == LAYOUTMODE_NONE || layoutMode == LAYOUTMODE_PADDED) {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                textFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            } else {
                                textFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 1));
                            }
                            container.addView(textFrame);
                        } else {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                textFrame.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(viewContext, 0));
                            } else {
                                textFrame.setBackground(AdPlatform.getInstance().createRoundedDrawable(viewContext, 0));
                            }
                            container.addView(textFrame, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that the cached video for videoPath can be opened and handed to a fresh player. Any
     * earlier player is released first.
     */
    private boolean prepareVideo() {
        // With no path there is nothing to look up, so the ad is rejected.
        if (videoPath == null)
            return false;

        // An ad whose video is not in the local cache is rejected, never streamed.
        if (AdCache.getInstance().findVideoPath(videoPath) == null)
            return false;

        try {
            // The player left from an earlier ad is released before a new one is tracked.
            if (mediaPlayer != null) {
                AdCache.getInstance().releasePlayer(mediaPlayer);
            }

            mediaPlayer = new MediaPlayer();
            AdCache.getInstance().trackPlayer(mediaPlayer);

            boolean prepared = false;

            FileInputStream fileInputStream = null;
            try {
                // The path is looked up again here, not reused from the check above.
                String cachePath = AdCache.getInstance().findVideoPath(videoPath);

                fileInputStream = new FileInputStream(cachePath);

                try {
                    // The stream can be closed right after this call because MediaPlayer keeps its
                    // own duplicate of the descriptor.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    // This is set only once setDataSource returns. Any exception leaves it false,
                    // and the method returns false.
                    prepared = true;
                } catch (Exception e) {
                    AdLogger.getInstance().logException(this.getClass(), e);
                }
            } catch (Exception e) {
                AdLogger.getInstance().logException(this.getClass(), e);
            } finally {
                // The stream is closed whether or not setDataSource succeeded. A close failure is
                // ignored.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // True only when the cached file opened and was accepted as a data source.
            // surfaceCreated later releases this player and builds a new one bound to the surface,
            // so this result mainly decides whether the video ad is accepted.
            return prepared;
        } catch (Exception e) {
            // This catches failures outside the file handling, such as player creation or release.
            AdLogger.getInstance().logException(MediaContentView.class, e);
            return false;
        }
    }

    @Override
    public final boolean acceptAd(Object data) {
        try {
            // Anything other than a JSONObject throws here, and the catch below turns it into a
            // refusal.
            jsonData = (JSONObject) data;
            // The subtype returned here, DetailedRecord or SimpleRecord, decides the video or
            // image path below.
            adData = AdCache.getInstance().parseAd(jsonData);

            FrameLayout.LayoutParams containerParams;
            // The container sizing is the same as at the start of updateScreenSize.
            if (layoutMode == LAYOUTMODE_OFFSET) {
                containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else {
                containerParams = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
            }
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);

            if (adData instanceof DetailedRecord) {
                isVideo = true;
                // The video branch reads its fields from the DetailedRecord, which the instanceof
                // check guarantees.
                videoPath = ((DetailedRecord) adData).thumbUrl;
                videoType = ((DetailedRecord) adData).priority;

                // A video that cannot be prepared tears the view down before the ad is refused.
                if (prepareVideo() == false) {
                    // onAdClosed releases the player and destroys the views, so this view is not
                    // reused after a refusal.
                    onAdClosed();
                    return false;
                }

                // The height is 16:9 of the width, for example 640 px wide gives 360 px high.
                int videoHeight = pixelWidth * 9 / 16;
                // These params are applied only when the SurfaceView is first created. Later ads
                // get their size from updateScreenSize.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pixelWidth, videoHeight);
                params.gravity = Gravity.CENTER;
                // The SurfaceView is created once and reused by later video ads. Its callbacks
                // drive playback through surfaceCreated.
                if (surfaceView == null) {
                    surfaceView = new SurfaceView(viewContext);
                    surfaceView.getHolder().addCallback(this);
                    surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

                    // Together with the transparent pixel format, this puts the video surface
                    // above the window's other content.
                    surfaceView.setZOrderOnTop(true);
                    surfaceView.setLayoutParams(params);
                    container.addView(surfaceView);
                }
                // Runs only after the surface is in the container, so the layout-params cast in
                // updateScreenSize holds.
                updateScreenSize();

                return true;
            } else if (adData instanceof SimpleRecord) {
                isVideo = false;
                // Each image ad gets a fresh view, so listener results for a previous view fail
                // the identity check.
                imageView = new RoundedImageView(getContext());
                imageView.setBackgroundColor(0);
                // Same aspect-ratio rule as updateScreenSize. A zero width throws here, is
                // swallowed below, and the ad is refused.
                int imageHeight = pixelWidth * adData.imageHeight / adData.width;
                imageView.setLayoutParams(new FrameLayout.LayoutParams(pixelWidth, imageHeight));

                // The flag is cleared before the load starts, so the delayed check only sees this
                // ad's result.
                imageLoaded = false;

                // This check always passes because the view was just created.
                if (imageView != null) {
                    container.addView(imageView);

                    // log when the image has not finished loading within 2 seconds
                    handler = new Handler();
                    // Diagnostics only: the task logs a slow load and changes nothing. onAdClosed
                    // removes it if still pending.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (imageLoaded == false) {
                                AdLogger.getInstance().logDebug(getClass(), "Imageview loading time is delayed.");
                            }
                        }
                    }, 2000);


                    // The main creative is loaded into the rounded view. Completion triggers a
                    // relayout, while cancellation and failure are only logged.
                    AdPlatform.getInstance().loadImage(((SimpleRecord) adData).mainUrl, imageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingCancelled(String imagUri, View view) {
                            AdLogger.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imagUri);
                        }

                        @Override
                        public void onLoadingComplete(String imagUri, View view, Bitmap loadedImage) {
                            AdLogger.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imagUri + ", loadedImage : " + loadedImage);
                            // A null bitmap is treated as no result. The flag stays false and the
                            // layout is not rebuilt.
                            if (loadedImage != null) {
                                try {
                                    // Identity check drops completions for an image view that a
                                    // later acceptAd replaced or that onAdClosed cleared.
                                    if (imageView != null && imageView == view) {
                                        imageLoaded = true;
                                        // The layout is rebuilt after the image is in place,
                                        // including the text rows fitted around the image height.
                                        updateScreenSize();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
                            // A failed load only logs. The view keeps its size from the ad's
                            // dimensions, with no bitmap.
                            AdLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
                        }

                        @Override
                        public void onLoadingStarted(String imagUri, View view) {

                        }
                    });
                    // The ad is accepted before the image finishes loading. Loading continues in
                    // the background.
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when parsing fails or the record is neither a video nor an image record.
        return false;
    }

    @Override
    public final void onAdShown() {
        // The superclass layout refresh runs first, so updateScreenSize sees its values.
        refreshLayout();

        updateScreenSize();
    }

    @Override
    public final void onAdClosed() {
        // stop video
        try {
            if (handler != null) {
                // Drops the pending 2-second check so it cannot run after the view is gone.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            // The player is handed back to AdCache for release.
            if (mediaPlayer != null) {
                AdCache.getInstance().releasePlayer(mediaPlayer);
            }
            AdPlatform.getInstance().destroyView(surfaceView);
            AdPlatform.getInstance().destroyView(container);
            if (imageView != null) {
                // The pending load for this view is cancelled before the view is destroyed.
                AdPlatform.getInstance().cancelImage(imageView);
                AdPlatform.getInstance().destroyView(imageView);
                // Clearing the field makes any late image-load callback fail its identity check.
                imageView = null;
            }
        } catch (Exception ignored) {
        }
        // Outside the try, so the spinner is recycled even if an earlier release step throws.
        AdPlatform.getInstance().destroyView(progressBar);
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // Fires the impression request every time the view is attached, so a detach and
            // re-attach reports again.
            if (adData != null && adData.impUrl != null)
                new com.rentanix.adnext.download.HttpTask().execute(adData.impUrl, null, HttpTask.HttpMethod.GET);
        } catch (Exception ignored) {
        }
        // The superclass call comes after the impression request. An impression failure is
        // swallowed and never blocks attachment.
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Recomputes sizes for the new configuration before the superclass handles it.
        onAdShown();
        // onAdShown already refreshes the layout and rebuilds the container before the superclass
        // sees the new configuration.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching releases the player, pending callbacks and views, the same as closing the ad.
        onAdClosed();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes need no action, because the surface's size comes from the layout params set
        // in updateScreenSize.
        AdLogger.getInstance().logDebug(MediaContentView.class, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface creation adds a new centered spinner to this layout. It is hidden once the
        // player is ready, fails or the surface goes away.
        progressBar = new ProgressBar(viewContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.VISIBLE);
        // The spinner is added to this layout, not to the container, so container.removeAllViews
        // in updateScreenSize does not remove it.
        addView(progressBar);

        AdLogger.getInstance().logDebug(MediaContentView.class, "surfaceCreated");
        try {
            // The player built by prepareVideo, or by an earlier surface, is released before a
            // player bound to this surface is created.
            AdCache.getInstance().releasePlayer(mediaPlayer);

            mediaPlayer = new MediaPlayer();
            AdCache.getInstance().trackPlayer(mediaPlayer);

            // The display must be set before preparing so that video frames go to this surface.
            mediaPlayer.setDisplay(holder);

            FileInputStream fileInputStream = null;
            try {
                // If the cache entry is gone, the path is null and opening the stream throws. That
                // is logged, and the data source is never set.
                String cachePath = AdCache.getInstance().findVideoPath(videoPath);

                fileInputStream = new FileInputStream(cachePath);

                try {
                    // If this fails the player stays idle, prepareAsync below throws
                    // IllegalStateException, and the outer catch hides the spinner.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                } catch (Exception e) {
                    AdLogger.getInstance().logException(this.getClass(), e);
                }
            } catch (Exception e) {
                AdLogger.getInstance().logException(this.getClass(), e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Looping is set before preparation, so the video restarts by itself once playing.
            mediaPlayer.setLooping(true);

            // Playback is looping and starts muted once preparation finishes in the background.
            mediaPlayer.prepareAsync();    // prepare in background
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // This runs once preparation finishes: the volume is set, playback starts and
                    // the spinner is hidden.
                    AdLogger.getInstance().logDebug(getClass(), "MediaPlayer onPrepared");
                    // Autoplay is always muted. setMuted(false) would restore full volume.
                    setMuted(Boolean.TRUE);

                    mediaPlayer.start();

                    // progressBar is read from the field when the callback runs, so it refers to
                    // the latest spinner.
                    progressBar.setVisibility(View.GONE);
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The what and extra codes are logged as received.
                    AdLogger.getInstance().logError(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);

                    progressBar.setVisibility(View.GONE);

                    // Returning false lets the player go on to its completion callback. None is
                    // set here.
                    return false;
                }
            });
        } catch (Exception e) {
            // Any failure while building or preparing the player hides the spinner so it does not
            // stay visible.
            progressBar.setVisibility(View.GONE);
            AdLogger.getInstance().logException(MediaContentView.class, e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the spinner is hidden here. The player itself is released in onAdClosed.
        AdLogger.getInstance().logDebug(MediaContentView.class, "surfaceDestroyed");
        // This hides whichever spinner the latest surfaceCreated stored.
        progressBar.setVisibility(View.GONE);
    }
}
