/*
 * Builds the dialog creative view. The constructor reads every field of the campaign object once,
 * and later campaign changes do not reach an existing view. Taps go out only through the Handler
 * given to setHandler. A tap before setHandler or after release sends nothing. The image and close
 * button sit in one fixed-size box, centred in this view.
 */
package com.rentanix.adnext.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

import org.json.JSONObject;

/**
 * The creative of a dialog campaign entry, shown by AdlibDialogActivity for type "dialog".
 *
 * The creative is the campaign object of did that ImageLoaderHolder holds:
 * {"did":"D1","img":<image URL>,"clk":<landing URL>,"action":20|30|40,"bgcolor":"#RRGGBB"}.
 * The image fills a box of the given dp size in the middle of the view. A tap on it sends the
 * handler what "action" (20 when absent) with the landing URL, and the close button sends what 10.
 * Without a landing URL a tap does nothing.
 */
public class BannerAdView extends FrameLayout {

	private Handler handler = null;

	private ImageView imageView = null;

	private ImageView closeButton = null;

	private String clickUrl = null;

	/**
	 * Kept at 20 when the creative is missing or has no "action".
	 */
	private int action = 20;

	public BannerAdView(Context context, String type, String did, int width, int height) {
		super(context);

		String imageUrl = null;
		String bgColor = null;
		// With no creative, for example before the campaign is loaded, all fields stay null: the
		// box shows only the close button and image taps do nothing.
		JSONObject creative = ImageLoaderHolder.getInstance().getDialog(did);
		// A failure partway through keeps the fields read so far. For example, a non-numeric
		// "action" throws after img and clk are set, and bgcolor stays null.
		try {
			if (creative != null) {
				if (!creative.isNull("img"))
					imageUrl = creative.getString("img");

				if (!creative.isNull("clk"))
					clickUrl = creative.getString("clk");

				if (!creative.isNull("action"))
					action = creative.getInt("action");

				if (!creative.isNull("bgcolor"))
					bgColor = creative.getString("bgcolor");
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(BannerAdView.class, e);
		}

		FrameLayout box = new FrameLayout(context);
		FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(AdPlatform.dpToPx(context, width), AdPlatform.dpToPx(context, height));
		boxParams.gravity = Gravity.CENTER;
		box.setLayoutParams(boxParams);

		imageView = new ImageView(context);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bgColor != null) {
			try {
				// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". A value it rejects
				// throws, and that is ignored, leaving no background.
				imageView.setBackgroundColor(Color.parseColor(bgColor));
			} catch (Exception e) {}
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty clickUrl counts as absent, so such a tap sends nothing.
				if (clickUrl != null && !clickUrl.equals(""))
					send(action, clickUrl);
			}
		});
		box.addView(imageView);

		if (imageUrl != null)
			AdPlatform.getInstance().loadImageInto(imageUrl, imageView);

		closeButton = new ImageView(context);
		// The 32 dp close button sits 8 dp in from the box's top right. It is added after the
		// image, so it draws above it and gets taps at that spot first.
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(AdPlatform.dpToPx(context, 32), AdPlatform.dpToPx(context, 32));
		closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
		closeParams.topMargin = AdPlatform.dpToPx(context, 8);
		closeParams.rightMargin = AdPlatform.dpToPx(context, 8);
		closeButton.setLayoutParams(closeParams);
		AdPlatform.getInstance().loadImageInto("assets://adnext/adlib_btn_close.png", closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(10, null);
			}
		});
		box.addView(closeButton);

		addView(box);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private void send(int what, String url) {
		// The URL travels as msg.obj; the close message carries null.
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, what, url));
	}

	/**
	 * Called from the activity's onDestroy: no message is sent after this.
	 */
	public void release() {
		// The handler is cleared first, so a click during teardown sends nothing.
		handler = null;

		if (imageView != null) {
			// Pending loads are cancelled before the drawable is cleared, so a late load cannot
			// set the image again.
			AdPlatform.getInstance().cancelImage(imageView);
			imageView.setImageDrawable(null);
		}

		if (closeButton != null)
			AdPlatform.getInstance().cancelImage(closeButton);

		removeAllViews();
	}
}
