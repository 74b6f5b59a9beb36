/*
 * Shows a single image banner ad in a horizontal LinearLayout and reports the outcome to a
 * BannerAdView controller. LoadListener handles the image load, and TimeoutTask, posted on
 * timeoutHandler, fails the ad if the image is still not visible when it runs. On a good load,
 * AdPlatform.showOnly is asked to show the layout; the image is then made visible and impression
 * and tracking GET requests are sent. Every failure goes through fail, which tears down the image
 * before the controller tries the next ad.
 */
package com.rentanix.adnext.ad.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.banner.view.BannerAdView;
import com.rentanix.adnext.model.AdResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import java.lang.ref.WeakReference;

public class BannerLayout extends LinearLayout {
	
	
	/**
	 * Held weakly, so every reader checks get() for null: the view may be collected, or cleared by
	 * release.
	 */
	public WeakReference<ImageView> imageRef;
	public Context context = null;
	public AdResponse adItem = null;
	/**
	 * Holds the pending TimeoutTask. Release and a good load both cancel all its callbacks and
	 * null it, so a late timeout cannot fail an ad that already showed.
	 */
	public Handler timeoutHandler = null;
	BannerAdView controller;
	private String mediaKey;
	
	public BannerLayout(BannerAdView controller, final Context context, final String mediaKey) {
        super(context);
        this.context = context;
        this.controller = controller;
        this.mediaKey = mediaKey;
        setOrientation(LinearLayout.HORIZONTAL);
        setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The controller is notified only when openInBrowser reports true. A null adItem
					// throws and the click is dropped.
					if (AdPlatform.getInstance().openInBrowser(BannerLayout.this.context, adItem.clkUrl, BannerLayout.this.mediaKey, 1, 1, 4)) {
						BannerLayout.this.controller.notifyClicked();
						BannerLayout.this.controller.notifyListener();
					}
				} catch (Exception e) {}
			}
		});
	}
	
	/**
	 * All eight radii, an x and a y for each of four corners, are zero, so the shape has square
	 * corners. The ff top byte of the colour makes the fill opaque.
	 */
	public static ShapeDrawable createRoundedBackground()
    {
        float[] outerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        
        RoundRectShape r = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(r);
        
        shapeDrawable.getPaint().setColor(0xff2aa3f5);
        
        return shapeDrawable;  
    }
	
	/**
	 * The timeout is cancelled first so it cannot call fail again during teardown. The pending
	 * image load is then cancelled before the view is destroyed. Platform exceptions are
	 * swallowed, so the reference is still cleared.
	 */
	private void release() {
		
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		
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
	 * Empties this layout before the controller is asked for another ad.
	 */
	public final void fail() {
		release();
        controller.tryNextAd();
	}
	
	/**
	 * Runs the same teardown as a failure, but does not ask for the next ad.
	 */
	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}
	
	/**
	 * A missing, collected or not yet VISIBLE image counts as a timeout. An image that
	 * LoadListener made visible means the ad showed, and the task does nothing.
	 */
	public static final class TimeoutTask implements Runnable {

		final BannerLayout owner;

		public TimeoutTask(BannerLayout owner) {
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
	
	public void pause() {}
	public void resume() {}
	
	/**
	 * Set on child views, so a tap on them runs the layout's own click listener from the
	 * constructor.
	 */
	public static final class ClickForwarder implements OnClickListener {

		final BannerLayout owner;

		public ClickForwarder(BannerLayout owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(View v) {
			owner.performClick();
		}
	}
	
	public static final class LoadListener implements ImageLoadingListener {

		final BannerLayout owner;

		public LoadListener(BannerLayout owner) {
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
						// A callback for any other view is ignored, so only the load for the
						// current image can show the ad.
						if (owner.imageRef.get() == view) {
							if (owner.timeoutHandler != null) {
								owner.timeoutHandler.removeCallbacksAndMessages(null);
								owner.timeoutHandler = null;
							}
							
							if ((owner.imageRef == null) || (owner.imageRef.get() == null)) {
								owner.fail();
								return;
							}

							// Impression and tracking are sent only after showOnly succeeded.
							// Otherwise the ad fails.
							if (AdPlatform.getInstance().showOnly(owner, owner.controller)) {
								
								owner.imageRef.get().setVisibility(View.VISIBLE);
								// Reports ad type 4, where the media banner reports 2, and also
								// sends the tracking URL.
								owner.controller.refreshByAdType(4);
								owner.controller.animateView(owner);

					            if ((owner.adItem != null) && (owner.adItem.impUrl != null)) {
					                HttpTask impressionTask = new HttpTask();
					                impressionTask.execute(owner.adItem.impUrl, null, HttpTask.HttpMethod.GET);
					            }

					            if ((owner.adItem != null) && (owner.adItem.trackingUrl != null)) {
									HttpTask trackingTask = new HttpTask();
									trackingTask.execute(owner.adItem.trackingUrl, null,
											HttpTask.HttpMethod.GET);
								}
					        } else {
					        	owner.fail();
					        }
						}
						
					}
				} catch (Exception e) {}
				
			} else {
				owner.fail();
			}
		}
	}
	
}
