package com.rentanix.adnext;

import android.graphics.Bitmap;
import android.view.View;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.k.b.b.b_2;
import com.rentanix.adnext.k.b.o.a_2;

/**
 * Handles image loading for one AdView. A bitmap marks it loaded; a null bitmap or a failure
 * releases the image and empties the view.
 */
public final class AdImageLoadListener implements a_2{

	final AdView view;

	public AdImageLoadListener(AdView view) {
		this.view = view;
	}

	@Override
	public final void a() {

	}

	@Override
	public final void a(String imageUri) {
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingCancelled - imagUri : " + imageUri);
	}

	@Override
	public final void a(String imageUri, View view,
			Bitmap loadedImage) {
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		// A completed load that yields no bitmap is handled the same way as a failure.
		if(loadedImage != null) {
			this.view.loaded = true;
			return;
		}

		//FAIL Process
		try {
			if(this.view.image != null) 
				AdPlatform.getInstance().releaseImage(this.view.image);
			if(this.view.image != null) 
				AdPlatform.getInstance().releaseView(this.view.image);
		} catch(Exception e) {

		}
		if(this.view.image != null) {
			this.view.image.clearFocus();
			this.view.image = null;
		}
		this.view.removeAllViews();
	}

	@Override
	public final void a(String imageUri, b_2 failReason) {
		// failReason must be non-null because its field is read while logging.
		AdLogger.getInstance().logDebug(AdImageLoadListener.class, "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.a);

		try {
			if(this.view.image != null) 
				AdPlatform.getInstance().releaseImage(this.view.image);
			if(this.view.image != null) 
				AdPlatform.getInstance().releaseView(this.view.image);
		} catch(Exception e) {

		}
		if(this.view.image != null) {
			this.view.image.clearFocus();
			this.view.image = null;
		}
		this.view.removeAllViews();
	}
}
