/*
 * Shows a banner ad and reports the outcome to a BannerAdView controller. The ad is either a plain
 * image or, when loaded is true, an image with a small looping muted video on top. LoadListener
 * reacts to the image load: for a video it checks the cached file with prepareMedia and adds a
 * SurfaceView whose creation callback builds the playing MediaPlayer, then calls showBanner, which
 * asks AdPlatform.showOnly to show the view and sends the impression. TimeoutTask fails the ad if
 * the image is still not visible when it runs, and every failure goes through fail, which releases
 * the player, views and timeout before the controller tries the next ad.
 */
package com.rentanix.adnext.ad.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.banner.view.BannerAdView;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class MediaBannerView extends FrameLayout implements SurfaceHolder.Callback{

	/**
	 * Selects the video path in LoadListener. Together with adType 1, it also makes a tap open the
	 * full-screen player instead of the browser.
	 */
	public boolean loaded = false;
	public String videoPath = null;
	public int adType = 0;
	public Context context = null;
	public AdResponse adItem = null;
	public Handler timeoutHandler = null;
	/**
	 * Each new player is registered with AdCache.trackPlayer, and the previous one is passed to
	 * releasePlayer before it is replaced.
	 */
	private MediaPlayer mediaPlayer = null;
	SurfaceView surfaceView = null;
	/**
	 * When true, the tiled asset background from the constructor is not applied, so a background
	 * set before the asset arrives is kept.
	 */
	public boolean hasBgColor = false;
    private BannerAdView controller;
    private String mediaKey;
    public WeakReference<ImageView> imageRef;
    
	public MediaBannerView(BannerAdView controller, Context context, final String mediaKey) {
        super(context);
        this.context = context;
        this.controller = controller;
        this.mediaKey = mediaKey;
        
        setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The DetailedRecord casts assume a video ad has that subtype. A
				// ClassCastException or a failed startActivity lands in the empty catch and the
				// tap does nothing. Click tracking is sent only after startActivity returns.
				if (loaded && adType == 1) {
					
					try {
						Intent i = new Intent(MediaBannerView.this.context, AdlibVideoPlayer.class);
						Bundle bundle = new Bundle();
						bundle.putString("play_url", ((DetailedRecord)adItem).mainUrl);
						bundle.putString("clk_url", ((DetailedRecord)adItem).clkUrl);
						bundle.putString("v_report_url", ((DetailedRecord)adItem).reportUrl);
						bundle.putString("v_replay_url", ((DetailedRecord)adItem).replayUrl);
						bundle.putString("mediaKey", MediaBannerView.this.mediaKey);
						bundle.putString("btnText", ((DetailedRecord)adItem).buttonText);
						bundle.putInt("inventory", 1);
						
						i.putExtras(bundle);
						MediaBannerView.this.context.startActivity(i);
						
						if (((DetailedRecord)adItem).clickTrackingUrl != null) {
							HttpTask task = new HttpTask();
							task.execute(((DetailedRecord)adItem).clickTrackingUrl, null, HttpTask.HttpMethod.GET);
						}
					} catch (Exception e) {}
					
				} else {
					try {
						// The controller hears of the click only when openInBrowser reports true. A
						// null adItem throws here and the click is dropped.
						if (AdPlatform.getInstance().openInBrowser(MediaBannerView.this.context, adItem.clkUrl, MediaBannerView.this.mediaKey, 1, 1, 2)) {
							MediaBannerView.this.controller.notifyClicked();
							MediaBannerView.this.controller.notifyListener();
						}
					} catch (Exception e) {}
				}
			}
		});
        
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(this.context);
		imageView.setLayoutParams(frameParams);
        
        AdPlatform platform = AdPlatform.getInstance();
		// The callback uses the decoded bitmap, not the target ImageView, to set this view's
		// background.
		platform.loadImage("assets://adnext/adlib_banner_bg.png", imageView, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The background loads asynchronously and may finish after a background colour was set.
				if (hasBgColor) {
					return;
				}
				// Tile the loaded image as the banner background
				BitmapDrawable bd = new BitmapDrawable(getResources(), loadedImage);
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

				// setBackground exists from API 16; older releases need setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					setBackground(bd);
				} else {
					setBackgroundDrawable(bd);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
    }
	
	public static final class LoadListener implements ImageLoadingListener {

		final MediaBannerView owner;

		public LoadListener(MediaBannerView owner) {
			this.owner = owner;
		}

		@Override
		public void onLoadingStarted(String imagUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
			AdLogger.getInstance().logDebug(LoadListener.class, "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
			owner.fail();
		}

		@Override
		public void onLoadingCancelled(String imagUri, View view) {
			AdLogger.getInstance().logDebug(LoadListener.class, "onLoadingCancelled - imagUri : " + imagUri);
		}

		@Override
		public void onLoadingComplete(String imagUri, View view, Bitmap loadedImage) {
			AdLogger.getInstance().logDebug(LoadListener.class, "onLoadingComplete - imagUri : " + imagUri + ", loadedImage : " + loadedImage);
			if (loadedImage != null) {
				
				try {
					if (owner.imageRef.get() != null) {
						if (owner.imageRef.get() == view) {
							
							// A video ad needs its cached file to open before the banner shows. If
							// prepareMedia returns false the ad fails rather than showing the
							// image alone.
							if (owner.loaded) {
								if (owner.prepareMedia()) {
									int videoWidth = AdPlatform.getInstance().dpToPx(owner.context, 88);
									int containerWidth = AdPlatform.getInstance().dpToPx(owner.context, 320);
									int containerHeight = AdPlatform.getInstance().dpToPx(owner.context, 50);
									
									FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(videoWidth, containerHeight);
									mediaParams.gravity = Gravity.CENTER;
									// A FrameLayout moves a centred child left by its right
									// margin. With a margin of (320 - 88) / 2 = 116 dp, the 88 dp
									// video, which centred would start at 116 dp in a 320 dp
									// banner, starts at 0, the left edge. At density 2 the margin
									// is 232 px.
									mediaParams.rightMargin = (containerWidth-videoWidth)/2;
									// The surface is built only once. Its holder callback is this
									// view, so surfaceCreated, not this listener, sets up the
									// player that draws on it.
									if (owner.surfaceView == null) {
										owner.surfaceView = new SurfaceView(owner.context);
										owner.surfaceView.getHolder().addCallback(owner);
										owner.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
										owner.surfaceView.setZOrderMediaOverlay(true);
										owner.surfaceView.setLayoutParams(mediaParams);
										owner.addView(owner.surfaceView);
									}
									owner.showBanner();
								} else {
									owner.fail();
								}
								
							} else {
								owner.showBanner();
							}
						}
					}
				} catch (Exception e) {}
			} else {
				owner.fail();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	final boolean prepareMedia() {
		boolean result = false;
		
		if (videoPath != null) {
			
			if (AdCache.getInstance().findVideoPath(videoPath) != null) {
				
				FileInputStream fileInputStream = null;
				
				try {
					
					AdCache.getInstance().releasePlayer(mediaPlayer);
					
					mediaPlayer = new MediaPlayer();
					AdCache.getInstance().trackPlayer(mediaPlayer);
					
					try {
						
						String path = AdCache.getInstance().findVideoPath(videoPath);
						fileInputStream = new FileInputStream(path);
						mediaPlayer.setDataSource(fileInputStream.getFD());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						
						result = true;
					} catch (Exception e) {
						AdLogger.getInstance().logException(getClass(), e);
					} finally {
						try {
							if (fileInputStream != null) {
								fileInputStream.close();
							}
						} catch (Exception e) {}
					}
					
				} catch (Exception e) {
					AdLogger.getInstance().logException(MediaBannerView.class, e);
					return false;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Cancelling the timeout first keeps TimeoutTask from failing an ad that is being shown. A
	 * false result from showOnly fails the ad.
	 */
	final void showBanner() {
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		
		if ((imageRef == null) || (imageRef.get() == null)) {
			fail();
			return;
		}

		if (AdPlatform.getInstance().showOnly(this, controller)) {
			
			imageRef.get().setVisibility(View.VISIBLE);
			// Reports ad type 2 to the controller; the image banner reports 4.
			controller.refreshByAdType(2);
			controller.animateView(this);

            // The impression is reported only after showOnly succeeded.
            if ((adItem != null) && (adItem.impUrl != null)) {
                HttpTask impressionTask = new HttpTask();
                impressionTask.execute(adItem.impUrl, null, HttpTask.HttpMethod.GET);
            }
        } else {
        	fail();
            return;
        }
	}
	
	/**
	 * The timeout goes first so it cannot re-enter fail. The player and surface go next, then the
	 * pending image load is cancelled before the image view is destroyed, and the reference and
	 * child views go last. Only the image step sits inside a catch.
	 */
	private void release() {
		
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		
		AdCache.getInstance().releasePlayer(mediaPlayer);
		
		AdPlatform.getInstance().destroyView(surfaceView);
		
		try {
			if (imageRef != null) {
				if (imageRef.get() != null) {
					AdPlatform.getInstance().cancelImage(imageRef.get());
					AdPlatform.getInstance().destroyView(imageRef.get());
				}
			}
		} catch (Exception e) {}
		
		if (imageRef != null) {
			imageRef.clear();
			imageRef = null;
		}
		
		this.removeAllViews();
	}
	
	/**
	 * Shared end of every failure path; tryNextAd runs after this view is emptied.
	 */
	public final void fail() {
		release();
        controller.tryNextAd();
	}

	/**
	 * Acts only on an existing player and swallows any exception the player throws in its current
	 * state; resumeVideo does the same.
	 */
	public void pauseVideo() {
		try {
			if (mediaPlayer != null){
				mediaPlayer.pause();
			}
		} catch (Exception e) {}
	}
	
	public void resumeVideo() {
		try {
			if (mediaPlayer != null){
				mediaPlayer.start();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Tears the view down like fail, but does not ask for the next ad.
	 */
	@Override
	protected void onDetachedFromWindow() {
		
		release();
		
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AdLogger.getInstance().logDebug(MediaBannerView.class, "surfaceChanged");
	}

	/**
	 * setDisplay ties a player to one holder, so each new surface gets a fresh player. The
	 * previous player, including the one from prepareMedia, is released first.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AdLogger.getInstance().logDebug(MediaBannerView.class, "surfaceCreated");
		try {
			
			AdCache.getInstance().releasePlayer(mediaPlayer);
			
			mediaPlayer = new MediaPlayer();
			AdCache.getInstance().trackPlayer(mediaPlayer);
			
			mediaPlayer.setDisplay(holder);
			FileInputStream fileInputStream = null;
			// A failing data source is only logged, and setup carries on with the same player.
			try {
				
				String path = AdCache.getInstance().findVideoPath(videoPath);
				fileInputStream = new FileInputStream(path);
				mediaPlayer.setDataSource(fileInputStream.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (Exception e) {}
			}
			
			// Looping keeps the video repeating. prepareAsync returns at once, and onPrepared
			// later mutes and starts playback.
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					AdLogger.getInstance().logDebug(getClass(), "MediaPlayer onPrepared");
					// Start playback muted
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(0.0f, 0.0f);
					}
					mediaPlayer.start();
				}
			});
			// Returning false leaves the error unhandled, so MediaPlayer goes on to its completion
			// listener, and none is set here.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					AdLogger.getInstance().logError(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
					return false;
				}
			});
		} catch (Exception e) {
			AdLogger.getInstance().logException(MediaBannerView.class, e);
		}
	}

	/**
	 * Nothing is freed when the surface goes; the player is released in release or when the next
	 * surface is created.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AdLogger.getInstance().logDebug(MediaBannerView.class, "surfaceDestroyed");
	}
	
	/**
	 * Follows the image banner's rule: a missing, collected or not yet VISIBLE image at run time
	 * fails the ad. showBanner makes the image visible and cancels this task.
	 */
	public static final class TimeoutTask implements Runnable {

		final MediaBannerView owner;

		public TimeoutTask(MediaBannerView owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			if ((owner.imageRef == null)
					|| (owner.imageRef.get() == null)
					|| (owner.imageRef.get().getVisibility() != View.VISIBLE)) {
				AdLogger.getInstance().logDebug(TimeoutTask.class, "Imageview loading time is delayed.");
				owner.fail();
			}
			return;
		}
	}
	
}
