/*
 * Sizes an ad container in dp and pixels under one of several layout modes. Each layout method
 * records the mode, reads the screen size from AdPlatform, derives a dp width and height, and then
 * usually calls applyLayout to fit them to the 320:480 base ratio and convert them to pixels.
 * refreshLayout replays whichever mode is stored, using the remembered offsets, targets, parent
 * view or aspect flag. Subclasses decide which ads they accept and handle show and close events.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.rentanix.adnext.config.AdPlatform;

public abstract class BaseAdLayout extends FrameLayout {
	
	/**
	 * width and height are in dp; pixelWidth and pixelHeight are always derived from them with
	 * dpToPx.
	 */
	protected int width;
	protected int height;
	protected int pixelWidth;
	protected int pixelHeight;
	
	/**
	 * Screen sizes are in pixels, and maxWidth and maxHeight are those sizes minus the margins
	 * chosen in updateScreenSize.
	 */
	protected int screenWidth;
	protected int screenHeight;
	protected int maxWidth;
	protected int maxHeight;
	protected int orientation;
	
	/**
	 * The base ratio also caps the dp size in most branches of applyLayout, so the result never
	 * exceeds 320x480 there.
	 */
	protected int baseWidth = 320;
	protected int baseHeight = 480;
	protected int padding = 20;
	
	public static final int LAYOUTMODE_NONE = 0;
	public static final int LAYOUTMODE_PADDED = 1;
	public static final int LAYOUTMODE_FIT = 2;
	public static final int LAYOUTMODE_OFFSET = 3;
	public static final int LAYOUTMODE_PARENTVIEW = 4;
	public static final int LAYOUTMODE_FULLSCREEN = 5;
	public static final int LAYOUTMODE_SPLASH = 6;
	
	/**
	 * Determines which computation refreshLayout replays; the public layout methods set it.
	 */
	public int layoutMode = LAYOUTMODE_NONE;
	
	protected ViewGroup parentView = null;
	
	/**
	 * Target size in dp, read by FIT mode; layoutWithOffset also stores its capped width here.
	 */
	protected int targetWidth = 0; 
	protected int targetHeight = 0; 
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Affects only landscape: when false, height drives width; when true, width drives height.
	 */
	private boolean keepAspect = false;
	public boolean expanded;
	
	public View.OnClickListener clickListener;

	protected Context context;
	
	public BaseAdLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public abstract boolean acceptAd(Object adInfo);
	
	// The usable area is the screen minus a margin that grows with the screen size.
	private void updateScreenSize() {
		screenWidth = AdPlatform.getInstance().getScreenWidth(context);
		screenHeight = AdPlatform.getInstance().getScreenHeight(context);
		orientation = context.getResources().getConfiguration().orientation;
		// Example: a 1080x1920 screen gets margins of 80 and 100, giving maxWidth 1000 and
		// maxHeight 1820.
		int margin;
		if (screenWidth < 700)
			margin = 25;
		else if (screenWidth < 1000)
			margin = 50;
		else
			margin = 80;
		maxWidth = screenWidth - margin;
		if (screenHeight < 700)
			margin = 40;
		else if (screenHeight < 1000)
			margin = 70;
		else
			margin = 100;
		maxHeight = screenHeight - margin;
	}
	
	// Scales width/height to the base aspect ratio and computes the pixel size.
	private void applyLayout() {
		// In portrait, non-offset modes derive height from width. For example, width 300 gives
		// height 450, while width 360 would give 540 and is capped to 320x480. Offset mode instead
		// keeps whichever dimension fits: with width 300 and height 400, the derived height of 450
		// is too tall, so width becomes 266.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (layoutMode == LAYOUTMODE_OFFSET)
			{
				int tempHeight = (int) (((float)width / baseWidth) * baseHeight);
				if (tempHeight > height)
				{
					width = (int) (((float)height / baseHeight) * baseWidth);
					if (width > baseWidth)
						width = baseWidth;
				}
				else
					height = tempHeight;
			}
			else
			{
				height = (int) (((float)width / baseWidth) * baseHeight);
				if (height > baseHeight)
				{
					height = baseHeight;
					width = baseWidth;
				}
			}
		}
		else
		{
			// In landscape, offset mode leaves both dimensions as computed. Without keepAspect,
			// height 300 gives width 200, capped at 320, and height is kept.
			if (layoutMode != LAYOUTMODE_OFFSET)
			{
				if (!keepAspect)
				{
					width = (int) (((float)height / baseHeight) * baseWidth);
					if (width > baseWidth)
						width = baseWidth;
				}
				else
				{
					height = (int) (((float)width / baseWidth) * baseHeight);	
					if (height > baseHeight)
					{
						height = baseHeight;
						width = baseWidth;
					}
				}
			}
		}
		
		pixelWidth = dpToPx(width);
		pixelHeight = dpToPx(height);
	}
	
	protected final int dpToPx(int dp) {
		// The cast truncates the fractional pixel rather than rounding it.
		int ret = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		return ret;
	}
	
	public abstract void onAdShown();
	
	public abstract void onAdClosed();
	
	public final void layoutFullScreen() {
		keepAspect = false;
		layoutMode = LAYOUTMODE_FULLSCREEN;
		screenWidth = AdPlatform.getInstance().getScreenWidth(context);
		screenHeight = AdPlatform.getInstance().getScreenHeight(context);
		orientation = context.getResources().getConfiguration().orientation;
		// Uses the whole screen with no margins, and skips applyLayout, so the base aspect ratio
		// is not enforced.
		maxWidth = screenWidth;
		maxHeight = screenHeight;
		width = AdPlatform.getInstance().pxToDp(context, maxWidth);
		height = AdPlatform.getInstance().pxToDp(context, maxHeight);
		pixelWidth = dpToPx(width);
		pixelHeight = dpToPx(height);
	}
	
	public final void layoutWithOffset(int offsetX, int offsetY) {
		layoutMode = LAYOUTMODE_OFFSET;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		updateScreenSize();
		// The usable width in dp is capped at 400 and stored as targetWidth.
		if (orientation == Configuration.ORIENTATION_PORTRAIT ? AdPlatform.getInstance().pxToDp(context,  maxWidth) > 400
				: AdPlatform.getInstance().pxToDp(context, maxWidth) > 400)
				targetWidth = 400;
			else
				targetWidth = AdPlatform.getInstance().pxToDp(context,  maxWidth);
		int targetWidthPx = AdPlatform.getInstance().dpToPx(context, targetWidth);
		// The offsets are subtracted in dp before applyLayout fits the result to the base ratio.
		width = AdPlatform.getInstance().pxToDp(context, targetWidthPx) - offsetX;
		height = AdPlatform.getInstance().pxToDp(context, maxHeight) - offsetY;
		applyLayout();
	}
	
	public final void layoutPadded(boolean padding, boolean keepAspect) {
		this.keepAspect = keepAspect;
		layoutMode = padding ? LAYOUTMODE_PADDED : LAYOUTMODE_NONE;
		updateScreenSize();
		if (padding)
		{	
			// Subtracts the 20 dp padding field; the boolean parameter shadows it and only selects
			// this branch.
			width = AdPlatform.getInstance().pxToDp(context, maxWidth) - this.padding;
			height = AdPlatform.getInstance().pxToDp(context, maxHeight) - this.padding;
		}
		else {
			width = AdPlatform.getInstance().pxToDp(context, maxWidth);
			height = AdPlatform.getInstance().pxToDp(context, maxHeight);
		}
		applyLayout();
	}
	
	public final void refreshLayout() {
		int targetW, targetH;
		switch (layoutMode) {
		case LAYOUTMODE_NONE:
			layoutPadded(false, keepAspect);
			break;
			
		case LAYOUTMODE_PADDED: 
			layoutPadded(true, keepAspect);
			break;
			
		case LAYOUTMODE_FIT:
			targetW = targetWidth;
			targetH = targetHeight;
			layoutMode = LAYOUTMODE_FIT;
			targetWidth = targetW;
			targetHeight = targetH;

			// Targets are converted to pixels so they can be compared with the pixel limits, then
			// each is clamped and converted back to dp.
			int targetWidthPx = AdPlatform.getInstance().dpToPx(context, targetWidth);
			int targetHeightPx = AdPlatform.getInstance().dpToPx(context, targetHeight);
			updateScreenSize();
			width = (targetWidthPx > maxWidth) ? AdPlatform.getInstance().pxToDp(context, maxWidth) : AdPlatform.getInstance().pxToDp(context, targetWidthPx);
			height = (targetHeightPx > maxHeight) ? AdPlatform.getInstance().pxToDp(context, maxHeight) : AdPlatform.getInstance().pxToDp(context, targetHeightPx);
			applyLayout();
			break;
			
		case LAYOUTMODE_OFFSET:
			layoutWithOffset(offsetX, offsetY);
			break;
			
		case LAYOUTMODE_PARENTVIEW:
		{
			ViewGroup temp = parentView;
			layoutMode = LAYOUTMODE_PARENTVIEW;
			parentView = temp;
			
			// Requires parentView to be non-null, and uses its current pixel size, which is 0
			// before it has been laid out.
			int parentWidth = parentView.getWidth();
			int parentHeight = parentView.getHeight();
			updateScreenSize();
			width = (parentWidth > maxWidth) ? AdPlatform.getInstance().pxToDp(context, maxWidth) : AdPlatform.getInstance().pxToDp(context, parentWidth);
			height = (parentHeight > maxHeight) ? AdPlatform.getInstance().pxToDp(context, maxHeight) : AdPlatform.getInstance().pxToDp(context, parentHeight);
			applyLayout();
			break;
		}
			
		case LAYOUTMODE_FULLSCREEN:
			layoutFullScreen();
			break;
			
		case LAYOUTMODE_SPLASH:
				// Splash mode only fills the parent; width, height and the pixel sizes are not
				// recomputed.
				setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layoutMode = LAYOUTMODE_SPLASH;
				break;
			
		// Unknown modes leave every size unchanged.
		default:
			break;
		}
	}

	public void setAdClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}

}
