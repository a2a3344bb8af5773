/*
 * Runs the app's launch screen. A view intent's URI goes straight to the player; otherwise the
 * screen fetches a version file and an ad-link file, then two seconds later a file naming a probe
 * URL, falling back to a mirror host on errors. When the probe URL answers, an app-open ad is
 * loaded; until then a non-cancelable dialog stays up while the probe repeats. Two option rows
 * load a Unity interstitial whose outcome, through load_data, either stores an end-of-day
 * timestamp or opens a web dialog, and ad failures open the stored link in a browser tab. All
 * delayed work runs on the shared _timer, which onDestroy cancels.
 */
package com.norridor.back;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FirstActivity extends AppCompatActivity {

 /**
  * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
  * with any other code are ignored.
  */
 private static final int REQUEST_STORAGE_PERMISSION = 100; // Request code for permissions

/**
 * Probe outcome: 0 before any probe failure, 1 after the first failure (when the blocking dialog
 * is shown), 2 once the probe URL answers; banCheck dismisses the dialog on seeing 2.
 */
private double probeState = 0;
/**
 * Selects the browser package _open_chrome_tab tries: 0 for the first, 1 for the second. It only
 * grows, so after one launch failure every later call skips the first package.
 */
private double browserAttempt = 0;
/**
 * Set to 1 after the first probe-file failure so the toast appears once while retries continue.
 */
private double connectionIssueShown = 0;
/**
 * Set to 1 or 0 by the two option rows before the interstitial loads; load_data reads it to pick
 * its branch.
 */
private double noAdsToday = 0;
/**
 * Reused by the update button; its action and data are overwritten on each tap.
 */
private Intent go = new Intent();
private String package_name = "";
/**
 * versionName read in initializeLogic and compared numerically with the fetched version file.
 */
private String your_version = "";
/**
 * Single timer shared by every delayed and repeating task. Its tasks run off the UI thread, hence
 * the runOnUiThread wrappers.
 */
private Timer _timer = new Timer();
private Calendar date = Calendar.getInstance();
private AppOpenAd appOpenAd;
private boolean isShowingAd = false;

private LinearLayout linear1;
private LinearLayout linear12;
private LinearLayout linear10;
private LinearLayout linear11;
private CardView cardview1;
private CardView cardview2;
private TextView textview1;
private TextView textview10;
private TextView textview11;
private TextView textview12;
private LinearLayout linear2;
private ImageView imageview1;
private ProgressBar progressBar1;
/**
 * Holds "internet" (probe URL), "play_back" (link for the browser tab) and "trend" (query for the
 * web dialog).
 */
private SharedPreferences adsPrefs;
private RequestNetwork internet;
private RequestNetwork start;
private RequestNetwork ver;
private RequestNetwork ads;

private TimerTask banCheck;
/**
 * Holds only the most recently scheduled one-shot task; several methods reassign it.
 */
private TimerTask delayedTask;
private RequestNetwork.RequestListener _internet_request_listener;
private RequestNetwork.RequestListener _start_request_listener;
private RequestNetwork.RequestListener _ver_request_listener;
private RequestNetwork.RequestListener _ads_request_listener;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.first);
		// Both ad SDKs are initialised before any load call; the Unity call passes true as its
		// test flag.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {}
				});_UnityAds("YOUR_UNITY_GAME_ID",true);
        initialize(_savedInstanceState);
		initializeLogic();
        // Handle deep links
        Intent intent = getIntent();
        // A view intent hands its data URI as the "url" extra to PlayerActivity and finishes, so
        // no startup request runs; if the data is null, neither branch does anything and the
        // layout stays as inflated.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String videoUrl = data.toString();
                Intent playerIntent = new Intent(this, PlayerActivity.class);
                playerIntent.putExtra("url", videoUrl);
                startActivity(playerIntent);
                finish();
            }

        } else {
            // Regular startup logic
            cardview2.setVisibility(View.GONE);
            // Both cards stay hidden behind the progress bar until InAppLoad or load_data reveals
            // them.
            cardview1.setVisibility(View.GONE);
            progressBar1.setVisibility(View.VISIBLE);
            
            // Tag "A" marks the primary host; the error listeners use it to try the mirror exactly
            // once.
            ver.startRequestNetwork(RequestNetworkController.GET, "http://main.files.example/App%20Host/Oplayback/ver4.txt", "A", _ver_request_listener);
            ads.startRequestNetwork(RequestNetworkController.GET, "http://main.files.example/App%20Host/ads.txt", "A", _ads_request_listener);

            // Delay the next network request
            delayedTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            start.startRequestNetwork(RequestNetworkController.GET, "http://main.files.example/App%20Host/adblock.txt", "A", _start_request_listener);
                        }
                    });
                }
            };
            // The probe-file request starts 2000 ms after the version and ad-link requests, and
            // runs on the UI thread.
            _timer.schedule(delayedTask, 2000);

		}
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		linear12 = findViewById(R.id.linear12);
		linear10 = findViewById(R.id.linear10);
		linear11 = findViewById(R.id.linear11);
		cardview1 = findViewById(R.id.cardview1);
		cardview2 = findViewById(R.id.cardview2);
		textview1 = findViewById(R.id.textview1);
		textview10 = findViewById(R.id.textview10);
		textview11 = findViewById(R.id.textview11);
		textview12 = findViewById(R.id.textview12);
		linear2 = findViewById(R.id.linear2);
		imageview1 = findViewById(R.id.imageview1);
		progressBar1 = findViewById(R.id.progressbar1);
		// All views and requesters must exist here before initializeLogic and the rest of onCreate
		// use them.
		adsPrefs = getSharedPreferences("ads", MODE_PRIVATE);
		internet = new RequestNetwork(this);
		start = new RequestNetwork(this);
		ver = new RequestNetwork(this);
		ads = new RequestNetwork(this);
		
		textview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
                checkPermissionAndProceed();
			}
		});
		
		// The two rows differ only in the noAdsToday value, which decides what load_data does
		// after the interstitial finishes or fails.
		linear10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				cardview2.setVisibility(View.GONE);
				progressBar1.setVisibility(View.VISIBLE);
				SketchwareUtil.showMessage(getApplicationContext(), "Wait Loading.....");
				UnityAds.load("Interstitial_Android", loadListener);
				noAdsToday = 1;
			}
		});
		
		linear11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				cardview2.setVisibility(View.GONE);
				progressBar1.setVisibility(View.VISIBLE);
				SketchwareUtil.showMessage(getApplicationContext(), "Wait Loading.....");
				UnityAds.load("Interstitial_Android", loadListener);
				noAdsToday = 0;
			}
		});
		
		_internet_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) 
			{
	// Setting 2 lets banCheck dismiss the blocking dialog on its next one-second tick.
	probeState = 2;
	loadAppOpenAd();
}
			@Override
			public void onErrorResponse(String _tag, String _message){
	// Only the first failure shows the dialog; later failures just retry.
	if (0 == probeState) {
		probeState = 1;
		_Account_Ban();
	}
	// Retries the stored probe URL with no delay or limit until it answers.
	internet.startRequestNetwork(RequestNetworkController.GET, adsPrefs.getString("internet", ""), "A", _internet_request_listener);
}
		};
		
		_ads_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) 
			{
				// A body containing "/head" is not taken as the link; the primary file is fetched
				// again with tag "A" for as long as that holds. Any other body becomes the
				// "play_back" link.
				if (_response.contains("/head")) {
	ads.startRequestNetwork(RequestNetworkController.GET, "http://main.files.example/App%20Host/ads.txt", "A", _ads_request_listener);
}
else {
	// commit writes synchronously, so the link is stored before a browser tab can read it.
	adsPrefs.edit().putString("play_back", _response).commit();
}
			}
			@Override
			public void onErrorResponse(String _tag, String _message){
// Only a tag "A" failure falls back to the mirror with tag "B"; a mirror failure ends the attempt,
// and "play_back" keeps its earlier value, or "" if never set.
if ("A".equals(_tag)) {
	ads.startRequestNetwork(RequestNetworkController.GET, "http://mirror.files.example/App%20Host/ads.txt", "B", _ads_request_listener);
}
}
		};
		
		_start_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) 
			{
	// The whole response body is used as the probe URL and saved so the error listener can retry
	// it.
	adsPrefs.edit().putString("internet", _response).commit();
	internet.startRequestNetwork(RequestNetworkController.GET, _response, "A", _internet_request_listener);
}
			@Override
			public void onErrorResponse(String _tag, String _message){
	if (0 == connectionIssueShown) {
		SketchwareUtil.showMessage(getApplicationContext(), "Internet connection issue..");
	}
	connectionIssueShown = 1;
	// Every failure retries the mirror with tag "A", so this repeats until one request succeeds.
	start.startRequestNetwork(RequestNetworkController.GET, "http://mirror.files.example/App%20Host/adblock.txt", "A", _start_request_listener);
}
		};
		
		_ver_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) 
			{
	try {
		// Both sides are parsed as doubles: a response of "4.1" against versionName "4.0"
		// schedules the update sheet, while "4.0" against "4.0" does not; a versionName such as
		// "1.2.3" throws and the catch drops the check.
		if (Double.parseDouble(_response) > Double.parseDouble(your_version)) {
			delayedTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The activity may be closing by the time the one-second delay ends,
							// so the sheet is skipped then.
							if (!isFinishing()) {
								_update_available();
							}
						}});
				}
			};
			_timer.schedule(delayedTask, 1000);
		}
	}catch(Exception e) {}
}
			@Override
			public void onErrorResponse(String _tag, String _message){
	// Same single mirror fallback as the ad-link listener.
	if ("A".equals(_tag)) {
		ver.startRequestNetwork(RequestNetworkController.GET,"http://mirror.files.example/App%20Host/Oplayback/ver4.txt","B",_ver_request_listener);
	}
}
		};
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denied permission leaves the user on this screen
        // with no message.
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSecondActivity();
        }
    }

    private void checkPermissionAndProceed() {
        String permission;
        // API 33 and above ask for video media access, older releases for external storage read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = android.Manifest.permission.READ_MEDIA_VIDEO;
        } else {
            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            openSecondActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_STORAGE_PERMISSION);
        }
    }
	
	private void initializeLogic() {
		package_name = "com.norridor.back";
		// On failure the exception text is toasted and your_version stays empty, so the later
		// parse throws and no update prompt appears.
		try {
			your_version = getPackageManager().getPackageInfo(package_name, PackageManager.GET_ACTIVITIES).versionName;
		}catch(Exception e) {
			showMessage(e.toString());
		}
		// Seeds the query suffix that load_data appends to the web dialog base URL.
		adsPrefs.edit().putString("trend", "treand.php?sample").commit();
	}

    private void openSecondActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

		/**
		 * Runs after the probe succeeds or when neither browser package launches. A loaded ad is
		 * shown at once; a failed load goes to InAppLoad so the cards still appear.
		 */
		private void loadAppOpenAd() {
			AdRequest adRequest = new AdRequest.Builder().build();
			AppOpenAd.load(this,
					"YOUR_APP_OPEN_AD_UNIT_ID",
					adRequest,
					AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
					new AppOpenAd.AppOpenAdLoadCallback() {
						@Override
						public void onAdLoaded(AppOpenAd ad) {
							appOpenAd = ad;
							showAppOpenAd();
							progressBar1.setVisibility(View.GONE);
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							InAppLoad();
						}
					});
		}

		private void showAppOpenAd() {
			// Blocks a second show while one ad is on screen; the flag is reset on dismissal or
			// show failure.
			if (appOpenAd != null && !isShowingAd) {
				isShowingAd = true;
				appOpenAd.show(this);
				appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						isShowingAd = false;
						// Cleared on dismissal so the used ad is not shown again; on a show
						// failure the reference is kept.
						appOpenAd = null;
						InAppLoad();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						isShowingAd = false;
						InAppLoad();
					}

					@Override
					public void onAdShowedFullScreenContent() {}
				});
			}
		}

		/**
		 * Inflates native_ad_card for each loaded ad and replaces the content of ad_container; a
		 * load failure is ignored and the container keeps what it had.
		 */
		private void loadNativeAd() {
			AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");

			builder.forNativeAd(nativeAd -> {
				NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad_card, null);
				populateNativeAdView(nativeAd, adView);
				FrameLayout container = findViewById(R.id.ad_container);
				container.removeAllViews();
				container.addView(adView);
			});

			builder.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError error) {}
			}).build().loadAd(new AdRequest.Builder().build());
		}

		/**
		 * Body and call-to-action assets are bound only when present, otherwise their views keep
		 * the layout's text.
		 */
		private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
			TextView headlineView = adView.findViewById(R.id.ad_headline);
			headlineView.setText(nativeAd.getHeadline());
			adView.setHeadlineView(headlineView);

			TextView bodyView = adView.findViewById(R.id.ad_body);
			if (nativeAd.getBody() != null) {
				bodyView.setText(nativeAd.getBody());
				adView.setBodyView(bodyView);
			}

			adView.setMediaView(adView.findViewById(R.id.ad_media));

			Button ctaButton = adView.findViewById(R.id.ad_call_to_action);
			if (nativeAd.getCallToAction() != null) {
				ctaButton.setText(nativeAd.getCallToAction());
				adView.setCallToActionView(ctaButton);
			}

			// Called after all asset views are registered on adView.
			adView.setNativeAd(nativeAd);
		}

    @Override
    public void onBackPressed() {
        // Back closes this activity directly.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops banCheck and any pending one-shot task, and the timer then refuses new
        // tasks.
        _timer.cancel();
    }

    /**
     * Shared end point of every app-open ad outcome: starts the native ad load and swaps the
     * progress bar for both cards.
     */
    public void InAppLoad() {
        loadNativeAd();
        progressBar1.setVisibility(View.GONE);
        cardview1.setVisibility(View.VISIBLE);
        cardview2.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Runs after the interstitial completes or fails; noAdsToday picks between storing an
	 * end-of-day mark and opening the web dialog.
	 */
	public void load_data() {
		if (1 == noAdsToday) {
		    cardview2.setVisibility(View.VISIBLE);
		    progressBar1.setVisibility(View.GONE);
		    textview10.setText("Sucessfull");
                  
		    // Set time to 11:59 PM today
                  Calendar endOfDay = Calendar.getInstance(); 
                  // For example, a call at 14:20 stores the millisecond time of 23:59:59.000 that
                  // day, in the device time zone, as a string.
                  endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                  endOfDay.set(Calendar.MINUTE, 59);
                  endOfDay.set(Calendar.SECOND, 59);
                  endOfDay.set(Calendar.MILLISECOND, 0); 

                  // Save end-of-day timestamp
                  SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                  // apply writes asynchronously; the key lives in the separate "MyPrefs" file, not
                  // in adsPrefs.
                  prefs.edit().putString("adshow", String.valueOf(endOfDay.getTimeInMillis())).apply();
            } else {
			     cardview2.setVisibility(View.VISIBLE);
			     progressBar1.setVisibility(View.GONE);
			     textview11.setText("Sucessfull");

			     String baseUrl = "https://tv.streams.example/tv/";
			     // An empty "trend" value leaves just the base URL.
			     String query = adsPrefs.getString("trend", "");

			     _open_web_dialog(baseUrl + query);
		    }
	}
	
	/**
	 * Both initialisation callbacks are empty, so success and failure look the same here.
	 */
	public void _UnityAds(final String _appID, final boolean _test) {
		 UnityAds.initialize(this, _appID, _test, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() { }
            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) { }
        });
	}
	
	/**
	 * The WebView is built in code and added to linear1 of the inflated layout; JavaScript and a
	 * fixed user-agent string are set on it after loadUrl has been called.
	 */
	public void _open_web_dialog(final String _url) {
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(FirstActivity.this);
		View view;
		view = getLayoutInflater().inflate(R.layout.oplayback, null);
		LinearLayout linear1 = view.findViewById(R.id.linear1);
		WebView webview = new WebView(this);
		webview.loadUrl(_url);
		linear1.addView(webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString("Mozilla/5.0 (Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
		dialog.setView(view);
		// Cancelable, so back or an outside tap closes the dialog along with its WebView.
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * Shown when the fetched version is higher. It cannot be dismissed, so the user either taps
	 * cancel, which finishes this activity, or opens the update link.
	 */
	public void _update_available() {
		BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(FirstActivity.this);
		View bottomSheetLayout = getLayoutInflater().inflate(R.layout.update,null);
		bottomSheetDialog.setContentView(bottomSheetLayout);
		// The sheet's own container is made transparent so the inflated layout's background shows.
		View parent = bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
		parent.setBackgroundResource(android.R.color.transparent);
		bottomSheetDialog.show();
		bottomSheetDialog.setCancelable(false);
		Button cancel = bottomSheetLayout.findViewById(R.id.button1);
		Button update = bottomSheetLayout.findViewById(R.id.button2);
		LinearLayout bg = bottomSheetLayout.findViewById(R.id.linear_bg);
		ImageView logo = bottomSheetLayout.findViewById(R.id.imageview1);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go.setAction(Intent.ACTION_VIEW);
				go.setData(Uri.parse("https://app-updates.example"));
				startActivity(go);
			}
		});
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor("#37474f"));
		gd.setCornerRadius(0);
		bg.setBackground(gd);
		logo.setElevation(5);
		GradientDrawable cancelBackground = new GradientDrawable();
		cancelBackground.setColor(Color.parseColor("#b0bec5"));
		cancelBackground.setCornerRadius(6);
		cancel.setBackground(cancelBackground);
		cancel.setElevation(1);
		gd = new GradientDrawable();
		gd.setColor(Color.parseColor("#b0bec5"));
		gd.setCornerRadius(6);
		update.setBackground(gd);
		update.setElevation(1);
	}
	
	/**
	 * Shows a non-cancelable dialog from the account layout and polls every second on the UI
	 * thread; once probeState becomes 2 the dialog is dismissed and the task cancels itself.
	 * Called only on the first probe failure.
	 */
	public void _Account_Ban() {
		AlertDialog.Builder fake_ban = new AlertDialog.Builder(FirstActivity.this);
		View banView = getLayoutInflater().inflate(R.layout.account, null);
		AlertDialog banDialog = fake_ban.create();
		banCheck = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (2 == probeState) {
							banDialog.dismiss();
							banCheck.cancel();
						}
					}});
			}
		};
		// Polling starts before the dialog is shown; the first check runs one second later.
		_timer.scheduleAtFixedRate(banCheck, 1000, 1000);
		banDialog.setView(banView);
		banDialog.setCancelable(false);
		banDialog.show();
	}
	
	/**
	 * Opens _url in a custom tab pinned to the browser package that browserAttempt selects, then
	 * starts AdgurdActivity 300 ms later. If the first package cannot launch, the count rises and
	 * the method calls itself with the stored play_back link; if the second also fails, an
	 * app-open ad is loaded instead.
	 */
	public void _open_chrome_tab(final String _url) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		        builder.setStartAnimations(this, R.anim.slide_in_up, R.anim.no_animation);
		        builder.setExitAnimations(this, R.anim.no_animation, R.anim.slide_out_down);
		        CustomTabsIntent customTabsIntent = builder.build();
		
		if (0 == browserAttempt) {
			try {
				customTabsIntent.intent.setPackage("com.android.chrome");
				         // getCurrentContext(this) resolves to the Context overload and returns
				         // this activity.
				         customTabsIntent.launchUrl(getCurrentContext(this), Uri.parse(_url));
				
				delayedTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent adgurdIntent = new Intent();
								    adgurdIntent.setClass(getApplicationContext(), AdgurdActivity.class);
								    adgurdIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								                startActivity(adgurdIntent);
								    overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation);
								
							}});
					}
				};
				// The short delay lets the tab start first; the no-animation flag plus
				// overridePendingTransition give AdgurdActivity its slide-in entry.
				_timer.schedule(delayedTask, 300);
			}catch(Exception e) {
				browserAttempt = browserAttempt + 1;
				// The retry uses the stored play_back link rather than _url; both callers in this
				// class pass that same link.
				_open_chrome_tab(adsPrefs.getString("play_back", ""));
			}
		}
		else {
			if (1 == browserAttempt) {
				try {
					customTabsIntent.intent.setPackage("com.microsoft.emmx");
					         customTabsIntent.launchUrl(getCurrentContext(this), Uri.parse(_url));
					
					delayedTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent adgurdIntent = new Intent();
									     adgurdIntent.setClass(getApplicationContext(), AdgurdActivity.class);
									     adgurdIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									                 startActivity(adgurdIntent);
									     overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation);
									
								}});
						}
					};
					_timer.schedule(delayedTask, 300);
				}catch(Exception e) {
					// When neither browser package launches, the flow falls back to the app-open
					// ad and, through it, to InAppLoad.
					loadAppOpenAd();
				}
			}
		}
	}
	
	/**
	 * A loaded interstitial is shown immediately; a load failure runs load_data and then opens the
	 * play_back link in a browser tab.
	 */
	private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
		@Override
		public void onUnityAdsAdLoaded(String placementId) {
			         UnityAds.show(FirstActivity.this, placementId, new UnityAdsShowOptions(), showListener);
		}
		
		@Override
		public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
			load_data();
			_open_chrome_tab(adsPrefs.getString("play_back", ""));
		}
	};
	
	/**
	 * A completed show runs load_data alone; a show failure also opens the browser tab, as a load
	 * failure does. Start and click need no action.
	 */
	private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
		@Override
		public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
			load_data();
			_open_chrome_tab(adsPrefs.getString("play_back", ""));
		}
		
		@Override
		public void onUnityAdsShowStart(String placementId) {}
		
		@Override
		public void onUnityAdsShowClick(String placementId) {}
		
		@Override
		public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
			load_data();
		}
	};
	
	
	/**
	 * The fragment overloads return the hosting activity; this class only calls the Context
	 * overload.
	 */
	public Context getCurrentContext(DialogFragment dialogfragment) {
		return dialogfragment.getActivity();
	}
	
	public Context getCurrentContext(Fragment fragment) {
		return fragment.getActivity();
	}
	
	public Context getCurrentContext(Context context) {
		return context;
	}
	
	/**
	 * Uses the application context; initializeLogic calls it for the version lookup error.
	 */
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Coordinates are relative to the window, not the screen.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive on both ends: getRandom(3, 5) calls nextInt(3) and adds 3, giving 3, 4 or 5. A
		// _max below _min makes the bound zero or negative, and nextInt throws.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// The sparse array can hold unchecked positions stored as false, so each value is tested
		// before its key is added.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels with the current density: 16 at density 2.0 gives 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Read from the current display metrics, so the value follows the current orientation.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}

}
