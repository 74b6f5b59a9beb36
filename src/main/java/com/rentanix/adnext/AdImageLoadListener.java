/*
 * Reacts to image-loader callbacks for an AdView. A non-null bitmap marks the view as loaded. A
 * null bitmap or a load failure cancels and destroys the view's ImageView through AdPlatform,
 * drops that reference and empties the AdView.
 */
package com.rentanix.adnext;

import android.graphics.Bitmap;
import android.view.View;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

public final class AdImageLoadListener implements ImageLoadingListener{

	final AdView view;

	public AdImageLoadListener(AdView view) {
		this.view = view;
	}

	@Override
	public final void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public final void onLoadingCancelled(String imageUri, View view) {
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingCancelled - imagUri : " + imageUri);
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		// A completed load that delivers no bitmap is treated as a failure and runs the same
		// cleanup as onLoadingFailed.
		if(loadedImage != null) {
			this.view.loaded = true;
			return;
		}

		//FAIL Process
		try {
			// Exceptions from the AdPlatform calls are swallowed, so the ImageView is still
			// cleared and the AdView still emptied afterwards.
			if(this.view.image != null) 
				AdPlatform.getInstance().cancelImage(this.view.image);
			if(this.view.image != null) 
				AdPlatform.getInstance().destroyView(this.view.image);
		} catch(Exception e) {

		}
		if(this.view.image != null) {
			this.view.image.clearFocus();
			this.view.image = null;
		}
		// Runs even when no ImageView was set, so the AdView ends up with no children either way.
		this.view.removeAllViews();
	}

	@Override
	public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());

		// Same cleanup as the null-bitmap branch of onLoadingComplete.
		try {
			if(this.view.image != null) 
				AdPlatform.getInstance().cancelImage(this.view.image);
			if(this.view.image != null) 
				AdPlatform.getInstance().destroyView(this.view.image);
		} catch(Exception e) {

		}
		if(this.view.image != null) {
			this.view.image.clearFocus();
			this.view.image = null;
		}
		this.view.removeAllViews();
	}
}
