/*
 * Shows a native ad inside a BaseAdLayout. acceptAd parses the JSON into an AdResponse and builds
 * either a video surface (DetailedRecord) or an image view (SimpleRecord) in mediaContainer.
 * updateScreenSize then rebuilds rootLayout with the media and, if space allows, an info panel
 * (icon, headline, rating) and a summary panel. Playback starts in surfaceCreated once the
 * SurfaceView has its surface, and surfaceChanged overlays a play button that opens a full player.
 * Attaching to a window fires the impression and tracking requests; detaching, or a failed video
 * setup, runs onAdClosed, which releases the player and the views.
 */
package com.rentanix.adnext.nativeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adnext.BaseAdLayout;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.model.SimpleRecord;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class NativeAdView extends BaseAdLayout implements SurfaceHolder.Callback {

	/**
	 * Outermost child; updateScreenSize empties and refills it on every call, so views added to it
	 * elsewhere do not survive a relayout.
	 */
	private LinearLayout rootLayout = null;
	/**
	 * True for a DetailedRecord ad; it picks the click argument, the height source in
	 * updateScreenSize and the info panel's placement logic.
	 */
	private boolean isVideo = false;
	private String videoPath = null;
	/**
	 * Holds the video surface or the image, plus the play button for video; package-visible fields
	 * here are read by the inner listeners and VideoLaunchListener.
	 */
	FrameLayout mediaContainer = null;
	/**
	 * VideoLaunchListener casts this to DetailedRecord when the play button is tapped.
	 */
	AdResponse adContent = null;

	private JSONObject adJson = null;
	String mediaKey = null;
	private ImageView cimageView;
	/**
	 * Created only in the image branch of acceptAd; onAdClosed clears its pending delayed check
	 * and nulls it.
	 */
	private Handler handler = null;

	private MediaPlayer cmediaPlayer = null;
	private SurfaceView surfaceView = null;

	/**
	 * Replaced on each surfaceChanged; the previous instance is removed from mediaContainer first.
	 */
	PlayButtonView playButton = null;

	/**
	 * Set by the image load callback and read by the 2-second delayed check.
	 */
	private boolean imageLoaded = false;

	public NativeAdView(Context context, String mediaKey) {
		super(context);
		rootLayout = new LinearLayout(context);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);
		this.addView(rootLayout);

		mediaContainer = new FrameLayout(context);
		this.mediaKey = mediaKey;

		// Forwards the tap to any clickListener set on the base layout, then opens clkUrl, passing
		// 2 as the fourth argument for video and 1 for an image; the other arguments are fixed.
		rootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onClick(v);

				if (isVideo)
					AdPlatform.getInstance().openInBrowser(context, adContent.clkUrl, mediaKey, 2, 2, 4);
				else
					AdPlatform.getInstance().openInBrowser(context, adContent.clkUrl, mediaKey, 1, 2, 4);

			}
		});

	}

	// Mutes the player; otherwise restores it to full volume on a logarithmic scale.
	private void setMute(Boolean mute) {
		if (cmediaPlayer != null) {
			// log(1.0) is 0, so attenuation is 0 and the unmuted volume computes to 1.0 on both
			// channels.
			float attenuation = (float) (Math.log(1.0) / Math.log(100.0));
			if (mute) {
				cmediaPlayer.setVolume(0.0F, 0.0F);
				return;
			}
			float volume = 1.0F - attenuation;
			cmediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Returns true only when a cached file exists for videoPath and the new player accepted it as
	 * its data source; the player is neither prepared nor given a display here.
	 */
	private boolean prepareVideo() {
		if (videoPath == null)
			return false;
		String ppath = AdCache.getInstance().findVideoPath(videoPath);
		if (null == ppath)
			return false;
		boolean bsuccess = false;
		try {
			// Hands any earlier player back to AdCache before replacing it, so repeated acceptAd
			// calls leave one tracked player.
			if (cmediaPlayer != null)
			{
				AdCache.getInstance().releasePlayer(cmediaPlayer);
			}
			cmediaPlayer = new MediaPlayer();
			AdCache.getInstance().trackPlayer(cmediaPlayer);

			FileInputStream in = null;
			try {
				String path = AdCache.getInstance().findVideoPath(videoPath);
				in = new FileInputStream(path);
				cmediaPlayer.setDataSource(in.getFD());
				bsuccess = true;
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(NativeAdView.class, e);
			return false;
		}

		return bsuccess;

	}

	/**
	 * Returns true only when the ad was laid out. A non-JSONObject argument, a parse failure or a
	 * zero width throws into the empty catch and yields false.
	 */
	@Override
	public final boolean acceptAd(Object object) {

		try {
			adJson = (JSONObject) object;

			adContent = AdCache.getInstance().parseAd(adJson);

			FrameLayout.LayoutParams param = null;
			// Offset mode lets the root wrap its content; the other modes fix it to the slot's
			// pixel size until updateScreenSize relaxes the height.
			if (layoutMode == LAYOUTMODE_OFFSET)
				param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			else
				param = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
			param.gravity = Gravity.CENTER;
			rootLayout.setLayoutParams(param);

			if (adContent instanceof DetailedRecord) {
				isVideo = true;
				videoPath = ((DetailedRecord) adContent).mainUrl;

				if (prepareVideo()) {

					// 16:9 height from the slot width, e.g. 720 * 9 / 16 = 405.
					int vheight = pixelWidth * 9 / 16;

					FrameLayout.LayoutParams videoparam = new FrameLayout.LayoutParams(pixelWidth, vheight);
					videoparam.gravity = Gravity.CENTER;

					// The surface and its callback are created once; the video starts only when
					// Android calls surfaceCreated on this view.
					if (surfaceView == null) {
						surfaceView = new SurfaceView(context);
						surfaceView.getHolder().addCallback(this);
						surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
						surfaceView.setZOrderOnTop(true);
						surfaceView.setLayoutParams(videoparam);

						mediaContainer.addView(surfaceView);
					}

					updateScreenSize();

					return true;

				} else {
					// A failed video setup tears down the view and falls through to return false.
					onAdClosed();
				}

			} else if (adContent instanceof SimpleRecord) {
				isVideo = false;
				ImageView civ = new ImageView(getContext());
				civ.setBackgroundColor(0);

				// Keeps the image's aspect ratio, e.g. 720 * 250 / 600 = 300. A width of 0
				// throws ArithmeticException.
				int ivh = pixelWidth * adContent.imageHeight / adContent.width;
				civ.setLayoutParams(new FrameLayout.LayoutParams(pixelWidth, ivh));
				cimageView = civ;
				imageLoaded = false;
				if (cimageView != null) {
					mediaContainer.addView(cimageView);

					handler = new Handler();
					// Logs once if the image has not loaded within 2 seconds; onAdClosed removes
					// this callback if the ad closes first.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (imageLoaded == false)
								AdLogger.getInstance().logDebug(getClass(), "Imageview loading time is delayed.");
						}
					}, 2000);

					// isVideo was just set to false, so the link is the SimpleRecord's mainUrl.
					String link = isVideo ? ((DetailedRecord) adContent).category : ((SimpleRecord) adContent).mainUrl;

					AdPlatform.getInstance().loadImage(link, cimageView, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							AdLogger.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							AdLogger.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
							if (loadedImage == null)
								return;
							try {
								// Ignores callbacks for a view that onAdClosed has nulled or a
								// later ad has replaced, then lays out again now the image exists.
								if (cimageView != null && cimageView == view) {
									imageLoaded = true;
									updateScreenSize();
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							AdLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
						}
					});
					// Returns true before the image arrives; the layout is redone in
					// onLoadingComplete.
					return true;
				}
			}

		} catch (Exception e) {

		}
		return false;

	}

	/**
	 * Also reached from onConfigurationChanged; each call rebuilds the panels from scratch.
	 */
	@Override
	public final void onAdShown() {
		refreshLayout();

		updateScreenSize();
	}

	/**
	 * Rebuilds the whole view tree: sizes the media, puts it in rootLayout, then spends the height
	 * left in pixelHeight on an info panel and, if room remains, a summary panel. A panel is kept
	 * only if its measured height is strictly smaller than the space left, so a tight slot shows
	 * the media alone.
	 */
	private void updateScreenSize() {
		int contentHeight = 0;
		FrameLayout.LayoutParams param = null;
		// Unlike acceptAd, fixed modes here wrap the height so the panels can stack under the
		// media.
		if (layoutMode == LAYOUTMODE_OFFSET)
			param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		else
			param = new FrameLayout.LayoutParams(pixelWidth, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		rootLayout.setLayoutParams(param);

		if (adContent == null)
			return;

		if (adContent instanceof DetailedRecord) {
			// Same 16:9 height as in acceptAd; the surface and its container both take it.
			int vheight = pixelWidth * 9 / 16;
			FrameLayout.LayoutParams videoparam = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
			videoparam.width = pixelWidth;
			videoparam.height = vheight;
			surfaceView.setLayoutParams(videoparam);

			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(pixelWidth, vheight);
			mediaContainer.setLayoutParams(containerParams);

		} else if (adContent instanceof SimpleRecord) {
			// Same aspect-ratio height as in acceptAd, applied to both the image and its
			// container.
			int ih = pixelWidth * adContent.imageHeight / adContent.width;
			if (cimageView != null) {
				FrameLayout.LayoutParams imgparam = (FrameLayout.LayoutParams) cimageView.getLayoutParams();
				imgparam.width = pixelWidth;
				imgparam.height = ih;
				cimageView.setLayoutParams(imgparam);

				FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(pixelWidth, ih);
				mediaContainer.setLayoutParams(containerParams);

			}
		}

		// Emptying both containers also drops the play button and any panels from an earlier call,
		// so nothing piles up across relayouts.
		mediaContainer.removeAllViews();
		rootLayout.removeAllViews();

		if (adContent instanceof DetailedRecord) {
			mediaContainer.setBackgroundColor(Color.BLACK);
			mediaContainer.addView(surfaceView);
		} else if (adContent instanceof SimpleRecord && cimageView != null) {
			mediaContainer.setBackgroundColor(Color.BLACK);
			mediaContainer.addView(cimageView);
		}

		rootLayout.addView(mediaContainer);

		if (isVideo) {
			if (surfaceView == null)
				return;
			AdLogger.getInstance().logDebug(NativeAdView.class, "video height:" + surfaceView.getLayoutParams().height);

			// Height left for text, e.g. a 720x600 video slot: 600 - 405 = 195.
			contentHeight = pixelHeight - surfaceView.getLayoutParams().height;
		} else {
			if (cimageView == null)
				return;
			AdLogger.getInstance().logDebug(NativeAdView.class, "image height:" + cimageView.getLayoutParams().height);

			contentHeight = pixelHeight - cimageView.getLayoutParams().height;
		}

		// The media fills or overflows the slot, so no panels are built.
		if (contentHeight <= 0)
			return;

		int defaultPadding = dpToPx(10);

		LinearLayout infoPanel = new LinearLayout(getContext());
		infoPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		infoPanel.setOrientation(LinearLayout.VERTICAL);
		infoPanel.setPadding(defaultPadding, defaultPadding, defaultPadding, dpToPx(10));

		RelativeLayout infoFrame = new RelativeLayout(getContext());
		infoFrame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		ImageView iconImgView = new ImageView(getContext());
		// A fixed id lets the text column be placed RIGHT_OF the icon in the RelativeLayout.
		iconImgView.setId(1);
		RelativeLayout.LayoutParams iconparam = new RelativeLayout.LayoutParams(dpToPx(45), dpToPx(45));
		iconparam.addRule(RelativeLayout.CENTER_VERTICAL);
		iconImgView.setLayoutParams(iconparam);
		infoFrame.addView(iconImgView);

		AdPlatform.getInstance().loadImageInto(adContent.iconUrl, iconImgView);

		LinearLayout textColumn = new LinearLayout(getContext());
		RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		sparam.addRule(RelativeLayout.RIGHT_OF, iconImgView.getId());
		sparam.leftMargin = dpToPx(10);
		sparam.addRule(RelativeLayout.CENTER_VERTICAL);

		textColumn.setLayoutParams(sparam);
		textColumn.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(getContext());
		FrameLayout.LayoutParams tparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(tparam);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		titleView.setTextColor(0xff222222);
		titleView.setText(adContent.headline);
		titleView.setPaintFlags(titleView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		textColumn.addView(titleView);

		RatingBar ratingBar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
		FrameLayout.LayoutParams bparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingBar.setLayoutParams(bparam);
		// A small RatingBar's progress drawable is a layer list; the first two layers get the gray
		// tint and the third, the filled stars, gets the orange one.
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		stars.getDrawable(0).setColorFilter(0xff888888, PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(0xff888888, PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(2).setColorFilter(0xffffb22d, PorterDuff.Mode.SRC_ATOP);
		ratingBar.setRating(adContent.rating);
		textColumn.addView(ratingBar);

		infoFrame.addView(textColumn);

		infoPanel.addView(infoFrame);

		// Measured with AT_MOST against the width and the remaining height, so its natural height
		// can be compared with what is left.
		infoPanel.measure(MeasureSpec.makeMeasureSpec(pixelWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

		AdLogger.getInstance().logDebug(NativeAdView.class, "textFrame.getMeasuredHeight():" + infoPanel.getMeasuredHeight());
		AdLogger.getInstance().logDebug(NativeAdView.class, "availableHeight:" + contentHeight);

		// Not even the info panel fits, so the ad shows the media only.
		if (infoPanel.getMeasuredHeight() >= contentHeight)
		{
			return;
		}

		// What the summary may use, e.g. 195 - 80 = 115 if the info panel measures 80.
		contentHeight -= infoPanel.getMeasuredHeight();

		LinearLayout featurePanel = new LinearLayout(getContext());
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		featurePanel.setLayoutParams(panelParams);
		if (Build.VERSION.SDK_INT < 16)
			featurePanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 1));
		else
			featurePanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 1));

		featurePanel.setOrientation(LinearLayout.VERTICAL);
		featurePanel.setPadding(defaultPadding, defaultPadding, defaultPadding, dpToPx(16));

		TextView featureView = new TextView(getContext());

		FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		featureView.setLayoutParams(fparam);

		featureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		featureView.setTextColor(0xff222222);

		featureView.setPadding(0, 0, 0, 0);
		featureView.setText(adContent.summary);

		featurePanel.addView(featureView);

		featurePanel.measure(MeasureSpec.makeMeasureSpec(pixelWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

		AdLogger.getInstance().logDebug(NativeAdView.class, "textFrame2.getMeasuredHeight():" + featurePanel.getMeasuredHeight());
		AdLogger.getInstance().logDebug(NativeAdView.class, "availableHeight:" + contentHeight);

		// The summary does not fit, so only the info panel is added.
		if (featurePanel.getMeasuredHeight() >= contentHeight) {

			// Modes other than NONE, PADDED and FULLSCREEN put the info panel at index 0, above
			// the media, with rounded style 0; those three append it below the media with style 1.
			if (layoutMode != LAYOUTMODE_NONE
					&& layoutMode != LAYOUTMODE_PADDED
					&& layoutMode != LAYOUTMODE_FULLSCREEN) {
				if (Build.VERSION.SDK_INT < 16)
					infoPanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 0));
				else
					infoPanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 0));
				rootLayout.addView(infoPanel, 0);
			} else {
				if (Build.VERSION.SDK_INT < 16)
					infoPanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 1));
				else
					infoPanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 1));
				rootLayout.addView(infoPanel);
			}
		} else {

			if (layoutMode != LAYOUTMODE_NONE
					&& layoutMode != LAYOUTMODE_PADDED
					&& layoutMode != LAYOUTMODE_FULLSCREEN) {
				if (Build.VERSION.SDK_INT < 16)
					infoPanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 0));
				else
					infoPanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 0));
				if (Build.VERSION.SDK_INT < 16)
					featurePanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 1));
				else
					featurePanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 1));

				rootLayout.addView(infoPanel, 0);
			} else {
				// Below the media with a summary under it, the info panel gets a plain white
				// background and the summary carries rounded style 1.
				infoPanel.setBackgroundColor(Color.WHITE);
				if (Build.VERSION.SDK_INT < 16)
					featurePanel.setBackgroundDrawable(AdPlatform.getInstance().createRoundedDrawable(context, 1));
				else
					featurePanel.setBackground(AdPlatform.getInstance().createRoundedDrawable(context, 1));

				rootLayout.addView(infoPanel);
			}

			// Appended last, so the summary ends at the bottom whether the info panel went above
			// or below the media.
			rootLayout.addView(featurePanel);
		}

	}

	/**
	 * Tears down everything the ad created; it runs on detach and when video setup fails.
	 * Exceptions are swallowed, so teardown never throws to the caller.
	 */
	@Override
	public final void onAdClosed() {
		try {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			if (cmediaPlayer != null)
				AdCache.getInstance().releasePlayer(cmediaPlayer);
			AdPlatform.getInstance().destroyView(surfaceView);

			AdPlatform.getInstance().destroyView(rootLayout);
			if (cimageView != null) {
				// Cancels the load before cimageView is nulled, so a late onLoadingComplete fails
				// its identity check.
				AdPlatform.getInstance().cancelImage(cimageView);
				AdPlatform.getInstance().destroyView(cimageView);
				cimageView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the impression and tracking GETs each time the view is attached, before the superclass
	 * runs; failures are ignored.
	 */
	@Override
	protected void onAttachedToWindow() {
		try {
			if (adContent != null) {
				if (adContent.impUrl != null) {
					new HttpTask().execute(adContent.impUrl, null, HttpTask.HttpMethod.GET);
				}
				if (adContent.trackingUrl != null) {
					new HttpTask().execute(adContent.trackingUrl, null, HttpTask.HttpMethod.GET);
				}

			}

		} catch (Exception e) {

		}

		super.onAttachedToWindow();
	}

	/**
	 * Rebuilds the layout for the new configuration before the superclass handles it.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		onAdShown();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		onAdClosed();
		super.onDetachedFromWindow();
	}

	/**
	 * After a 1-second delay, swaps in a new play button at the bottom-right of the media
	 * container; removing the old one first keeps a single button.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AdLogger.getInstance().logDebug(NativeAdView.class, "surfaceChanged");
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (playButton != null) {
					try {
						mediaContainer.removeView(playButton);
					} catch (Exception e) {
					}
				}

				playButton = new PlayButtonView(context);

				// The button draws on its own surface, which must also sit on top to show over the
				// video surface.
				playButton.setZOrderOnTop(true);

				FrameLayout.LayoutParams btnparam = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(context, 30),
						AdPlatform.getInstance().dpToPx(context, 30));
				btnparam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				playButton.setLayoutParams(btnparam);

				playButton.setOnClickListener(new VideoLaunchListener(NativeAdView.this));

				mediaContainer.addView(playButton);
			}
		}, 1000);

	}

	/**
	 * Playback path: a fresh player is bound to this holder, set to loop, prepared asynchronously
	 * and started muted in onPrepared. A file-open error is only logged, and the method still
	 * tries to prepare.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AdLogger.getInstance().logDebug(NativeAdView.class, "surfaceCreated");
		try {

			// Replaces any player built by prepareVideo with one bound to this surface's holder.
			AdCache.getInstance().releasePlayer(cmediaPlayer);
			cmediaPlayer = new MediaPlayer();
			AdCache.getInstance().trackPlayer(cmediaPlayer);
			cmediaPlayer.setDisplay(holder);
			FileInputStream in = null;
			try {
				String path = AdCache.getInstance().findVideoPath(videoPath);
				in = new FileInputStream(path);
				cmediaPlayer.setDataSource(in.getFD());
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
			cmediaPlayer.setLooping(true);
			cmediaPlayer.prepareAsync();

			cmediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					AdLogger.getInstance().logDebug(getClass(), "MediaPlayer onPrepared");
					setMute(Boolean.TRUE);
					cmediaPlayer.start();
				}
			});

			cmediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					AdLogger.getInstance().logError(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
					// Returning false makes MediaPlayer call its OnCompletionListener, and none is
					// set here.
					return false;
				}
			});
		} catch (Exception e) {
			AdLogger.getInstance().logException(NativeAdView.class, e);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AdLogger.getInstance().logDebug(NativeAdView.class, "surfaceDestroyed");
	}

	/**
	 * A transparent 30dp surface that draws the play icon once, when its surface is created, and
	 * nothing after.
	 */
	public class PlayButtonView extends SurfaceView implements SurfaceHolder.Callback {
		private Context context;

		public PlayButtonView(Context context) {
			super(context);
			this.context = context;
			getHolder().addCallback(this);

			getHolder().setFormat(PixelFormat.TRANSPARENT);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			Canvas c;
			synchronized (holder) {
				if (null != (c = holder.lockCanvas())) {
					try {
						c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						// The destination spans 5 to 25 by 6 to 24 dp, i.e. 20 by 18 dp, the size
						// the bitmap is scaled to, and it is centered in the 30dp square.
						Rect dst = new Rect(AdPlatform.getInstance().dpToPx(context, 5),
								AdPlatform.getInstance().dpToPx(context, 6),
								AdPlatform.getInstance().dpToPx(context, 25),
								AdPlatform.getInstance().dpToPx(context, 24));

						AssetManager assetManager = context.getAssets();
						if (assetManager != null) {
							InputStream istr = null;
							try {
								istr = assetManager.open(
										"adnext/native_full_play.png");
								Bitmap bi = BitmapFactory.decodeStream(istr);
								bi = Bitmap.createScaledBitmap(
										bi,
										AdPlatform.getInstance().dpToPx(context,
												20),
										AdPlatform.getInstance()
												.dpToPx(context, 18), true);
								c.drawBitmap(bi, null, dst, null);
								// The scaled copy is needed only for this one draw.
								bi.recycle();
							} catch (IOException e) {
								e.printStackTrace();
							}
							finally {
								if (istr != null) {
									try {
										istr.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} finally {

						// In finally, so the locked canvas is handed back even if drawing throws.
						holder.unlockCanvasAndPost(c);
					}

				}
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	}
}
