/*
 * Shows a full-screen ad from the ADNext InterstitialAd loader, with a checkbox and a cancel
 * button. onCreate builds the loader from AppState.appKey, initializes it, then requests a 320x480
 * ad whose results arrive as messages on a main-thread handler. Code 1 carries the ad view, which
 * is then shown; -1 reports failure and closes the activity; 2 only logs a click. The cancel
 * button finishes the activity, first saving today's date to the popupDate preferences when the
 * box is checked. Pause, resume and destroy are forwarded to the loader.
 */
package com.quadera.smartview.donga;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentanix.adnext.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IntersDynamicActivity extends AppCompatActivity
{
	private SharedPreferences prefs;
	private View adView = null;
	private InterstitialAd adLoader;
	CheckBox cb = null;
	ImageButton btn = null;
	View containerView = null;

	private void showAdView()
	{
		// The controls are made visible even when no ad view is stored; only adding to the
		// container depends on adView.
		cb.setVisibility(View.VISIBLE);
		btn.setVisibility(View.VISIBLE);

		if (adView != null)
		{
			containerView.setBackgroundColor(Color.WHITE);
			((ViewGroup)findViewById(R.id.container)).addView(adView);
		}
	}

	private void requestAd()
	{
		// Bound to the main looper so showAdView touches views on the UI thread, whichever thread
		// the loader sends from.
		Handler handler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				try
				{
					switch (msg.what)
					{
					case 1:
						Log.d("ADNext", "[Dynamic] onReceiveAd ");
						adView = (View) msg.obj;
						showAdView();
						break;

					case -1:
						Log.d("ADNext", "[Dynamic] onFailedToReceiveAd " + msg.obj);
						Toast.makeText(IntersDynamicActivity.this, "광고수신 실패", Toast.LENGTH_SHORT).show();
						finish();
						break;

					case 2:
						Log.d("ADNext", "[Dynamic] onClickAd");
						break;
					}
				}
				catch (Exception e)
				{
				}
			}
		};

		if (adLoader != null)
		{
			adLoader.requestInterstitial(320, 480, handler);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_adlib_inters_dynamic);
		containerView = findViewById(R.id.container_view);
		// The loader must exist before requestAd runs, since requestAd does nothing while adLoader
		// is null.
		adLoader = new InterstitialAd(AppState.appKey);
		adLoader.initialize(this);

		requestAd();

		cb = findViewById(R.id.checkBox);
		btn = findViewById(R.id.cancelBtn);

		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(cb.isChecked()) {
					Calendar calendar = Calendar.getInstance();
					Date date = calendar.getTime();
					// Saved as a yyyy-MM-dd string in the default locale under the key popupDate,
					// overwriting any earlier value; commit writes synchronously before the
					// activity finishes.
					String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(date);

					//팝업창 날짜저장을 위한 SharedPreferences
					prefs = getSharedPreferences("popupDate", 0);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("popupDate", today);
					edit.commit();
                }

				IntersDynamicActivity.this.finish();
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		adLoader.release(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		adLoader.onPause(this);
		super.onPause();
		// 애니메이션 해제
		overridePendingTransition(0,0);

	}

	@Override
	protected void onResume() {
		adLoader.onResume(this);
		super.onResume();

	}


}
