/*
 * Turns a WebView into a video-finding browser with a card-based home screen, a URL bar and a
 * download button. Pages open through loadPage, which checks the address on a background task
 * before the WebView loads it. The WebView callbacks keep currentUrl, pageTitle and the URL bar up
 * to date, and they fill videoList from several sources: resource sniffing, script hooks injected
 * into Facebook pages, the Vimeo client and plain page URLs. The floating button reads videoList
 * and offers a download dialog. Downloads run as VideoDownloadTask jobs, which are recorded in a
 * static list.
 */
package com.free.videodownloader.browser.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import lib.browser.core.data.model.BookmarkItem;
import lib.browser.core.data.model.DownloadRecord;
import lib.browser.core.data.model.VideoItem;
import lib.browser.core.data.db.DatabaseHelper;

import com.free.videodownloader.browser.R;
import com.free.videodownloader.browser.service.VideoDownloadTask;
import com.free.videodownloader.browser.util.AppUtils;
import com.free.videodownloader.browser.util.DialogPermissionUtils;
import com.free.videodownloader.browser.util.PermissionRequester;
import com.free.videodownloader.browser.util.PermissionUtils;
import com.free.videodownloader.browser.util.UrlUtils;
import com.free.videodownloader.browser.util.VideoListUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import vimeo.VimeoCallback;
import vimeo.VimeoClient;
import vimeo.VimeoResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The activity registers itself as the click listener for the home-screen cards in onResume, so
 * onClick here only sees those cards.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private ArrayList<BookmarkItem> bookmarkList;
	/**
	 * This is the address the browser is on. Page callbacks, history results and the URL bar all
	 * set it, and onLoadResource, onPause and saveLastPage read it.
	 */
	public String currentUrl = "";
	private DatabaseHelper bookmarkDatabase;
	/**
	 * Holds a code for where the page came from: 1 means Facebook, 2 Instagram, 4 Dailymotion and
	 * 6 a typed or passed URL. When the page finishes loading, onProgressChanged sets it to 100,
	 * and onBackPressed treats 100 as the only state in which it may return to the home layout.
	 */
	private int pageType;
    /**
     * Static, so ids keep going up across activity instances. startDownload increments it before
     * use, so the first download id is 201.
     */
    public static int downloadCounter = 200;
	public ProgressBar progressBar;
	private TextView blinkText;
	private Animation blinkAnimation;
	public EditText urlEdit;
	public WebView webView;
	public FrameLayout loadingLayout;
	private FloatingActionButton downloadFab;
    /**
     * Static and true from the start. loadPage clears it through setNotAtHomePage, and
     * resetHomePage sets it again.
     */
    public static boolean atHomePage = true;
    public VideoDownloadTask downloader;
    public RelativeLayout homeLayout;
    /**
     * Shared static record of every download started through startDownload, each paired with its
     * counter id.
     */
    public static ArrayList<DownloadRecord> downloadTasks = new ArrayList();
	private CardView facebookCard, instagramCard, rateCard, dailymotionCard, bookmarkCard, downloadCard, historyCard;
	public MenuItem refreshItem;
	public MenuItem bookmarkItem;
    /**
     * onPause stores the YouTube page address here and clears it otherwise. initViews reloads it
     * when it is not empty.
     */
    private String urlBeforePause = "";
    private String pageTitle = "";
	private InterstitialAd interstitialAd;
	private AdView adView;
    /**
     * Remembers the last media page handed to addDailymotionVideo, so that repeated history
     * updates for the same URL don't add duplicate entries.
     */
    public String lastMediaUrl = "";
	public String lastVimeoUrl = "";
	/**
	 * Refreshed from settings in every onPostResume. updateCurrentPage only writes history rows
	 * while this is true.
	 */
	private boolean historyEnabled = true;

	/**
	 * Videos found for the current page. Background detection adds to it only through
	 * runOnUiThread. setPageStarted and fetchVimeoVideos clear it, and the download button reads
	 * it.
	 */
	public ArrayList<VideoItem> videoList = new ArrayList<>();

	@Override
	@SuppressLint("RestrictedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		bookmarkDatabase = DatabaseHelper.getInstance(this);
		// initViews must run before resetHomePage and restoreStartPage, because both of those use
		// webView and urlEdit, which only exist once initViews has found them.
		initViews();
		resetHomePage();
		// May immediately load a saved start page, depending on settings.
		restoreStartPage();
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		loadInterstitialAd();
		// Only requests the storage permission below Android 13, using request code 1. If the user
		// denies it, onRequestPermissionsResult finishes the activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},1);
		}
		if(!PermissionUtils.hasPermission(this,AppUtils.permissionFirst)) {
			DialogPermissionUtils.showPermissionDialog(MainActivity.this);
		}

		if(!PermissionUtils.hasPermission(this, AppUtils.permissionSecond)){
			PermissionRequester.requestPermission(this);
		}
		// A launching intent can carry a "value" extra. Short keys pick a fixed site; any other
		// value is loaded as a URL.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.launchValue = extras.getString("value");
			if (this.launchValue.equals("fb")) {
				this.pageType = 1;
				loadPage("https://m.facebook.com");
			} else if (this.launchValue.equals("insta")) {
				this.pageType = 2;
				loadPage("https://www.instagram.com");
			} else if (this.launchValue.equals("daily")) {
				this.pageType = 4;
				loadPage("https://www.dailymotion.com");
			} else if (this.launchValue.contains("facebook")) {
				this.pageType = 6;
				loadPage(this.launchValue);
				this.downloadFab.setVisibility(View.GONE);
			} else {
				this.pageType = 6;
				loadPage(this.launchValue);
			}
		}
    }
    /**
     * Saves the current page as a bookmark, using type 1 where history rows use 0. It does nothing
     * when the address is blank. A result above -1 from insertItem counts as success, and only
     * then is the in-memory list updated.
     */
    private void bookmarkCurrentPage() {
        if (!this.currentUrl.trim().equals("")) {
            BookmarkItem addingBookmark = new BookmarkItem( this.pageTitle, this.currentUrl, 1);
            if (bookmarkDatabase.insertItem(addingBookmark) > -1) {
                Toast.makeText(this, getString( R.string.add_bookmark_success), Toast.LENGTH_SHORT).show();
                addBookmarkItem(new BookmarkItem(this.pageTitle, this.currentUrl, 1));
            }
        }
    }

	/**
	 * Loads one interstitial ad. On success it stores the ad and attaches the full-screen
	 * callbacks, but it does not show the ad. The home cards show it later if it is not null. On
	 * failure the field is set to null, so those cards skip the ad.
	 */
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, getResources().getString(R.string.add_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd){
				MainActivity.this.interstitialAd = interstitialAd;
				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				MainActivity.this.interstitialAd = null;
			}
		});
	}

	/**
	 * Shows a list dialog with one row per detected video. The rows are built in the same order as
	 * videoList, so a tapped index maps straight back to its VideoItem.
	 */
	@SuppressLint("ResourceType")
	private void showVideoPicker(final ArrayList<VideoItem> videoList) {
		final ArrayList<String> videoLabels = new ArrayList<>();
		for (int i = 0; i < videoList.size(); i++) {
			VideoItem videoItem = videoList.get(i);
			// Each row reads "title - label", for example "My page - 12.3 MB" or "My page - 720p".
			videoLabels.add(pageTitle + " - " + videoItem.getLabel());
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, videoLabels));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.pick_video));
		builder.setView(listView);
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is built before the item listener is set, so the listener can dismiss it
		// after opening the per-video dialog.
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				askDownloadOrOpenItem(videoList.get(index));
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notice));
		builder.setMessage(getResources().getString(R.string.tv_notice));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Reads the startup setting. 0 (the default) leaves the home screen showing. 1 loads the saved
	 * home page, which defaults to "about:blank". 2 reloads the last page that saveLastPage
	 * stored.
	 */
	private void restoreStartPage() {
		SharedPreferences settings = getSharedPreferences("video_downloader_settings", MODE_PRIVATE);
		String homePageUrl = settings.getString("settings_home_page_url", "about:blank");
		int startUpPage = settings.getInt("settings_start_up_page", 0);
		if (startUpPage == 1) {
			loadPage(homePageUrl);
		}
		if (startUpPage == 2) {
			// The last page lives in a separate preferences file from the settings, because
			// saveLastPage clears its whole file on every write.
			loadPage(getSharedPreferences("video_downloader_main", MODE_PRIVATE).getString("settings_last_page_url", ""));
		}
	}


	/**
	 * Only attaches callbacks to the ad that was just loaded. After it has been shown the field is
	 * set to null, and after it is dismissed a fresh ad is requested, so each loaded ad can be
	 * shown once.
	 */
	private void showInterstitialAd() {

		interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				loadInterstitialAd();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {

			}

			@Override
			public void onAdShowedFullScreenContent() {
				interstitialAd = null;
			}
		});
	}


private void setNotAtHomePage() {
		atHomePage = false;
	}

	/**
	 * Replaces the in-memory bookmark list with the database contents. addBookmarkItem appends to
	 * this list, so it must run first.
	 */
	private void loadBookmarks() {
		bookmarkList = bookmarkDatabase.getBookmarks();
	}

	/**
	 * Finds all views and sets up the URL bar, the download button and the WebView. It registers
	 * the WebView callbacks, which update the page state and collect candidate videos into
	 * videoList.
	 */
	private void initViews() {
		downloader = new VideoDownloadTask();
		blinkText = findViewById(R.id.textView_Blink);
		blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
		blinkText.startAnimation(blinkAnimation);
		homeLayout = findViewById(R.id.relative_home);
		facebookCard = findViewById(R.id.cardView_fk);
		instagramCard = findViewById(R.id.cardView_itgm);
		rateCard = findViewById(R.id.cardView_rate);
		dailymotionCard = findViewById(R.id.cardView_dmtn);
		bookmarkCard = findViewById(R.id.cardView_bookmark);
		downloadCard = findViewById(R.id.cardView_download);
		historyCard = findViewById(R.id.cardView_history);
		urlEdit = findViewById(R.id.editView_web);
		// The URL bar starts non-focusable so the keyboard doesn't pop up. A touch makes it
		// focusable, and hideKeyboard makes it non-focusable again.
		urlEdit.setFocusableInTouchMode(false);
		urlEdit.setFocusable(false);
		// Returns false so the touch still reaches the EditText and places the cursor as usual.
		urlEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				urlEdit.setFocusableInTouchMode(true);
				urlEdit.setFocusable(true);
				return false;
			}
		});
		urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Either a hardware Enter key or the IME "done" action submits the typed text as a
				// new URL, with pageType 6.
				if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					pageType = 6;
					hideKeyboard(MainActivity.this, urlEdit);
					currentUrl = urlEdit.getText().toString();
					loadPage(currentUrl);
				}
				return false;
			}
		});
		downloadFab = findViewById(R.id.fabDownload);
		downloadFab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onDownloadClicked(videoList);
			}
		});
		webView = findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The injected page scripts call this object under the name "FBDownloader", so both names
		// must match.
		webView.addJavascriptInterface(new FacebookJsBridge(this), "FBDownloader");
		if (!urlBeforePause.equals("") && urlBeforePause != null) {
			webView.loadUrl(urlBeforePause);
		}
		loadingLayout = findViewById(R.id.frameLayout);
		progressBar = findViewById(R.id.progressBar);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Each setting is looked up by reflection and set on its own. Any lookup or call failure
		// is caught and ignored, so the WebView setup carries on regardless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE}).invoke(webSettings, new Object[]{Boolean.valueOf(true)});
				WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE}).invoke(webSettings, new Object[]{Boolean.valueOf(true)});
				WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class}).invoke(webSettings, new Object[]{"/data/data/" + getPackageName() + "/databases/"});
				// 8388608 bytes is 8 × 1024 × 1024, an 8 MiB cache limit.
				WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE}).invoke(webSettings, new Object[]{Long.valueOf(8388608)});
				WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class}).invoke(webSettings, new Object[]{"/data/data/" + getPackageName() + "/cache/"});
				WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE}).invoke(webSettings, new Object[]{Boolean.valueOf(true)});
			} catch (NoSuchMethodException e) {
				// setting not available on this WebView version
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		// The progress bar is shown on every progress update. The loading overlay is only hidden,
		// and the WebView shown, once progress reaches 100.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					webView.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					// This is what makes pageType equal 100 after a full load, which onBackPressed
					// relies on.
					pageType = newProgress;
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// Runs whenever the WebView records a visited URL, which also covers in-page
			// navigation. It updates the title and URL bar and queues media detection for known
			// hosts.
			public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
				super.doUpdateVisitedHistory(webView, url, isReload);
				setPageInfo(url, webView.getTitle());
				// For Twitter status pages the title is trimmed to the text after "status".
				if (url.contains("twitter.com") && webView.getTitle() != null && webView.getTitle().contains("status")) {
					int statusIndex = webView.getTitle().indexOf("status");
					if (statusIndex != -1) {
						// Skips "status" (6 characters) plus 2 more. For a title of "ab status:
						// hi", indexOf gives 3, 3 + 8 = 11, and the substring is "hi". Math.min
						// keeps the start within the title length.
						setPageInfo(url, webView.getTitle().substring(Math.min(statusIndex + 6 + 2, webView.getTitle().length())));
					}
				}
				// For these hosts the page URL itself is added as a video with an empty label, at
				// most once per distinct URL.
				if ((url.contains("dailymotion.com") || url.contains("soundcloud.com") || url.contains("imgur.com") || url.contains("9gag.com")) && !lastMediaUrl.equals(url)) {
					lastMediaUrl = url;
					addDailymotionVideo(url);
				}
				// Vimeo pages are resolved through the Vimeo client, once per distinct URL. That
				// call clears videoList first.
				if (url.contains("vimeo.com") && !lastVimeoUrl.equals(url)) {
					lastVimeoUrl = url;
					fetchVimeoVideos(url);
				}
			}

			// Runs for every resource the page loads. Only pages whose currentUrl doesn't match
			// the listed hosts are handled. Facebook pages get the script hooks, and all other
			// pages have each resource URL checked for video content.
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (!(currentUrl.contains("youtube.com") || currentUrl.equals("soundcloud.com") || currentUrl.contains("dailymotion.com") || currentUrl.contains("vimeo.com") || currentUrl.contains("soundcloud.com"))) {
					if (currentUrl.contains("facebook.com")) {
						// Defines and runs prepareVideo, which finds inline-video elements and
						// makes a click call FBDownloader.processVideo with the source and the
						// video id. The two-argument bridge method opens the download dialog.
						// Deleting data-sigil keeps each element from matching the query again on
						// later passes.
						webView.loadUrl("javascript:(window.prepareVideo = function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
						// Also sets prepareVideo as the window load handler, so elements present
						// at load time get hooked too.
						webView.loadUrl("javascript:(function() { window.onload=prepareVideo;})()");
					} else {
						detectVideoUrl(url);
					}
				}
			}

			// Uses the same status-title trimming as doUpdateVisitedHistory, falling back to the
			// raw title.
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				if (view.getTitle() != null && view.getTitle().contains("status")) {
					int statusIndex = view.getTitle().indexOf("status");
					if (statusIndex != -1) {
						setPageInfo(url, view.getTitle().substring(Math.min(statusIndex + 6 + 2, view.getTitle().length())));
						return;
					}
					return;
				}
				setPageInfo(url, view.getTitle());
			}

			// Records the finished page, which writes a history row when history is on. For status
			// titles it records a second time with the trimmed title.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateCurrentPage(url, view.getTitle());
				if (view.getTitle() != null && view.getTitle().contains("status")) {
					int statusIndex = view.getTitle().indexOf("status");
					if (statusIndex != -1) {
						updateCurrentPage(url, view.getTitle().substring(Math.min(statusIndex + 6 + 2, view.getTitle().length())));
					}
				}
				if (currentUrl.contains("facebook.com")) {
					// This variant passes only the source URL. That reaches the one-argument
					// bridge method, which measures the file and adds it to videoList instead of
					// opening a dialog.
					webView.loadUrl("javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\");');}}})()");
				}
			}

			// Routes through setPageStarted, which clears videoList for the new page and redirects
			// YouTube URLs.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (view.getTitle() != null && view.getTitle().contains("status")) {
					int statusIndex = view.getTitle().indexOf("status");
					if (statusIndex != -1) {
						setPageStarted(url, view.getTitle().substring(Math.min(statusIndex + 6 + 2, view.getTitle().length())));
						return;
					}
					return;
				}
				setPageStarted(url, view.getTitle());
			}

			// Shows the loading overlay for in-page navigation, while leaving the loading decision
			// to the default WebViewClient behaviour.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadingLayout.setVisibility(View.VISIBLE);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
    }

    /**
     * Checks an address off the main thread before loading it. It first tries the
     * UrlUtils-resolved form, then the same address with a leading "http:" changed to "https:".
     * Each try uses a 1000 ms connect timeout.
     */
    private class ResolveUrlTask extends AsyncTask<String, Void, Boolean> {
        private String resolvedUrl = "";
        private String originalUrl = "";

        /**
         * Returns true only on an HTTP 200. Any other code from both tries, or an IOException from
         * either one, returns false. If the address already starts with "https:", the second try
         * requests the same URL again.
         */
        public Boolean doInBackground(String... params) {
            this.resolvedUrl = params[0];
            this.originalUrl = params[0];
            try {
                this.resolvedUrl = UrlUtils.resolveUrl(this.resolvedUrl);
                HttpURLConnection con = (HttpURLConnection) new URL(this.resolvedUrl).openConnection();
                con.setConnectTimeout(1000);
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
                this.resolvedUrl = this.resolvedUrl.replaceFirst("^http:", "https:");
                con = (HttpURLConnection) new URL(this.resolvedUrl).openConnection();
                con.setConnectTimeout(1000);
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread. It loads the address that answered 200, or else
         * UrlUtils.fallbackUrl of the address as the user gave it.
         */
        public void onPostExecute(Boolean isValid) {
            super.onPostExecute(isValid);
            if (isValid) {
                webView.loadUrl(this.resolvedUrl);
            } else {
                webView.loadUrl(UrlUtils.fallbackUrl(this.originalUrl));
            }
        }
    }

	/**
	 * The default of 1 means history is saved unless the setting says otherwise.
	 */
	private void loadHistorySetting() {
		if (getSharedPreferences("video_downloader_settings", MODE_PRIVATE).getInt("settings_save_history", 1) == 1) {
			historyEnabled = true;
		} else {
			historyEnabled = false;
		}
	}

	/**
	 * Runs from onPause so the last URL survives for the "start from last page" startup option.
	 */
	private void saveLastPage() {
		SharedPreferences sharedPreferences = getSharedPreferences("video_downloader_main", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Clears the whole file before writing, so this key is the only entry it ever holds.
		editor.clear();
		editor.putString("settings_last_page_url", currentUrl);
		editor.commit();
	}

	/**
	 * Returns to the home state. It stops any page load, empties the URL bar and reloads
	 * bookmarks.
	 */
	private void resetHomePage() {
		atHomePage = true;
		webView.stopLoading();
		urlEdit.setText("");
		loadBookmarks();
	}

	private void addBookmarkItem(BookmarkItem bookmarkItem) {
		bookmarkList.add(bookmarkItem);
	}

    /**
     * Blocks on the network, so it is only called from a worker thread (see processVideo). A video
     * is added only when its reported length rounds to more than 0.1 MB. The add happens on the UI
     * thread with a duplicate check.
     */
    public void fetchVideoSize(String videoUrl) {
        try {
			 int fileLength = new URL(videoUrl).openConnection().getContentLength();
			 // Converts bytes to MB and truncates to one decimal place. For 5,000,000 bytes:
			 // 4.768… × 10 = 47.68, truncated to 47, divided by 10 gives 4.7. An unknown length of
			 // -1 goes negative and fails the check below.
			 double fileSize = fileLength / 1048576.0d;
            fileSize = fileSize * 10.0d;
            fileSize = (int) fileSize;
            fileSize = fileSize / 10.0d;
            // Files of 0.1 MB or less are dropped. For example, 100,000 bytes gives 0.095… → 0.9 →
            // 0 → 0.0.
            if (fileSize > 0.1d) {

                VideoItem videoItem = new VideoItem(videoUrl, fileSize + " MB");
                // The list is only changed on the UI thread, so the add doesn't race with the
                // clears in setPageStarted and fetchVimeoVideos.
                runOnUiThread(() -> {
                    if (!VideoListUtils.contains(videoList, videoItem)) {
                        videoList.add(videoItem);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks one page resource on a new thread. If its Content-Type header contains "video", the
     * byte-range suffix is stripped and the length of the full file is measured, using the same
     * 0.1 MB rule and duplicate check as fetchVideoSize.
     */
    public void detectVideoUrl(final String videoUrl) {
        new Thread() {
            public void run() {
                URLConnection connection = null;
                try {
                    connection = new URL(videoUrl).openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the connection could not be opened, the resource is skipped silently.
                if (connection != null) {
                    String type = connection.getHeaderField("Content-Type");
                    if (type != null && type.contains("video")) {
                        try {
                            // The length is taken from the stripped URL, so the size reflects the
                            // whole file rather than one requested range.
                            String strippedVideoUrl = stripByteRange(videoUrl);
                            int fileLength = new URL(strippedVideoUrl).openConnection().getContentLength();
                            double fileSize = fileLength / 1048576.0d;
                            fileSize = fileSize * 10.0d;
                            fileSize = (int) fileSize;
                            fileSize = fileSize / 10.0d;
                            if (fileSize > 0.1d) {
                                VideoItem videoItem = new VideoItem(strippedVideoUrl, fileSize + " MB");
                                runOnUiThread(() -> {
                                    if (!VideoListUtils.contains(videoList, videoItem)) {
                                        videoList.add(videoItem);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

	/**
	 * Replaces the list with Vimeo renditions of the page. The list is cleared first, then each
	 * available quality is added in the order 1080p, 720p, 540p, 360p. Missing qualities are
	 * skipped, and errors add nothing.
	 */
	public void fetchVimeoVideos(String videoUrl) {
		videoList.clear();

		VimeoClient.getInstance().fetchVideos(videoUrl, null, new VimeoCallback() {

			@Override
			public void onSuccess(VimeoResult result) {
				String file1080 = result.getFiles().get("1080p");
				String file720 = result.getFiles().get("720p");
				String file540 = result.getFiles().get("540p");
				String file360 = result.getFiles().get("360p");
				if (file1080 != null) {
					VideoItem vItem = new VideoItem(file1080, "1080p");
					if (!VideoListUtils.contains(videoList, vItem)) {
						videoList.add(vItem);
					}
				}
				if (file720 != null) {
					VideoItem vItem = new VideoItem(file720, "720p");
					if (!VideoListUtils.contains(videoList, vItem)) {
						videoList.add(vItem);
					}
				}
				if (file540 != null) {
					VideoItem vItem = new VideoItem(file540, "540p");
					if (!VideoListUtils.contains(videoList, vItem)) {
						videoList.add(vItem);
					}
				}
				if (file360 != null) {
					VideoItem vItem = new VideoItem(file360, "360p");
					if (!VideoListUtils.contains(videoList, vItem)) {
						videoList.add(vItem);
					}
				}

			}

			@Override
			public void onError(Throwable error) {

			}
		});
	}

    public String stripByteRange(String videoUrl) {
        int endIndex = videoUrl.indexOf("&bytestart");
        if (endIndex == -1) {
            return videoUrl;
        }
        return videoUrl.substring(0, endIndex);
    }

    /**
     * Moves the size lookup off the calling thread, because fetchVideoSize does blocking network
     * I/O.
     */
    @JavascriptInterface
    public void processVideo(String videoUrl) {
        new Thread(new Runnable() {
            public void run() {
                fetchVideoSize(videoUrl);
            }
        }).start();
    }

	/**
	 * Offers to download or open a single URL. The message is only the page title followed by " -
	 * ", with no quality or size label.
	 */
	public void askDownloadOrOpen(final String videoUrl) {
		String message = pageTitle + " - ";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ask_download));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startDownload(videoUrl);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openVideo(videoUrl);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Same dialog as askDownloadOrOpen, but the message includes the item's label, for example its
	 * size or quality.
	 */
	public void askDownloadOrOpenItem(VideoItem videoItem) {
		final String videoUrl = videoItem.getUrl();
		String message = pageTitle + " - " + videoItem.getLabel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ask_download));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startDownload(videoUrl);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openVideo(videoUrl);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Updates the title, the current URL and the URL bar without writing history.
	 */
	public void setPageInfo(String pageUrl, String pageTitle) {
		this.pageTitle = pageTitle;
		currentUrl = pageUrl;
		urlEdit.setText(currentUrl);
	}

	/**
	 * Gives each download the next counter id and the current page title, runs it on the shared
	 * thread-pool executor so several downloads can run at once, and records it in downloadTasks.
	 */
	public void startDownload(String videoUrl) {
        downloadCounter++;
        this.downloader = new VideoDownloadTask(this, downloadCounter, this.pageTitle, videoUrl);
        this.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        downloadTasks.add(new DownloadRecord(this.downloader, downloadCounter));
	}

	/**
	 * Like setPageInfo, but also writes a history row (type 0) when history is on.
	 */
	public void updateCurrentPage(String pageUrl, String pageTitle) {
		this.pageTitle = pageTitle;
		currentUrl = pageUrl;
		urlEdit.setText(currentUrl);
		if (historyEnabled) {
			bookmarkDatabase.insertItem(new BookmarkItem(this.pageTitle, currentUrl, 0));
		}
	}

	/**
	 * Closes the soft keyboard and makes the view non-focusable again, so the next touch is needed
	 * to re-enable typing.
	 */
	public void hideKeyboard(Activity activity, View view) {
		((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		view.setFocusableInTouchMode(false);
		view.setFocusable(false);
	}

	/**
	 * Request code 1 is the bookmarks screen and 2 is the history screen. Each returns the chosen
	 * URL under its own extra key, and a null URL is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String url = data.getStringExtra("resultUrlBookmarks");
			if (url != null) {
				this.currentUrl = url;
				loadPage(url);
			}
		}
		if (requestCode == 2 && resultCode == RESULT_OK) {
			String url = data.getStringExtra("resultUrlHistory");
			if (url != null) {
				this.currentUrl = url;
				loadPage(url);
			}
		}
	}

	/**
	 * Back only leaves the activity when on the home screen. After a full page load (pageType 100)
	 * it hides the browser and shows the home cards. In any other state it shows a toast and
	 * stays.
	 */
	@SuppressLint("RestrictedApi")
	public void onBackPressed() {
		if (atHomePage || homeLayout.getVisibility() != View.GONE) {
			super.onBackPressed();
		} else if (pageType == 100) {
			refreshItem.setVisible(false);
			bookmarkItem.setVisible(false);
			homeLayout.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			urlEdit.setText("");
			downloadFab.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, getString( R.string.cant_back), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Site cards load a fixed address and then show a pending interstitial. The bookmark and
	 * history cards open their screens for a result, which onActivityResult handles.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cardView_bookmark:
				startActivityForResult(new Intent(this, BookmarksActivity.class), 1);
				return;
			case R.id.cardView_dmtn:
				this.pageType = 4;
				loadPage("https://www.dailymotion.com");
				if (interstitialAd!=null){
					interstitialAd.show(MainActivity.this);
				}
				return;
			case R.id.cardView_download:
				try {
					// Opening the downloads screen is refused while the most recent download task
					// reports that it is still downloading. Any exception here is caught, and
					// nothing opens.
					if (this.downloader.isDownloading) {
						Toast.makeText(this, "downloading please wait", Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(this, DownloadActivity.class));
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			case R.id.cardView_fk:
				this.pageType = 1;
				loadPage("https://m.facebook.com");
				if (interstitialAd !=null){
				     interstitialAd.show(MainActivity.this);
                }
				return;
			case R.id.cardView_history:
				startActivityForResult(new Intent(this, HistoryActivity.class), 2);
				return;
			case R.id.cardView_itgm:
				this.pageType = 2;
				loadPage("https://www.instagram.com");
                if (interstitialAd!=null){
					interstitialAd.show(MainActivity.this);
				}
				return;
			case R.id.cardView_rate:
				AppUtils.rateApp(this);
				return;
			default:
				return;
		}
	}
	/**
	 * Set from the launching intent's "value" extra in onCreate.
	 */
	String launchValue = "";

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Only the back key's down event is handled here. It steps back in the WebView history if
	 * possible and otherwise finishes the activity. All other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
		return true;
	}

	/**
	 * Refresh reloads whatever text is in the URL bar, so an edited address is loaded through the
	 * usual checks.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_back:
				finish();
				break;
			case R.id.action_bookmark:
				bookmarkCurrentPage();
				break;
			case R.id.action_refresh_page:
				hideKeyboard(this, urlEdit);
				currentUrl = urlEdit.getText().toString();
				loadPage(currentUrl);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the last page on every pause. On YouTube pages it remembers the address and swaps the
	 * WebView to the mobile home page.
	 */
	public void onPause() {
		super.onPause();
		saveLastPage();
		if (currentUrl.contains("youtube.com")) {
			urlBeforePause = webView.getUrl();
			webView.loadUrl("https://m.youtube.com");
			return;
		}
		urlBeforePause = "";
	}

    /**
     * History saving is re-read on each resume, so a change made in the settings screen takes
     * effect when the user comes back.
     */
    @Override
    public void onPostResume() {
		super.onPostResume();
		loadHistorySetting();
	}

	/**
	 * Captures the refresh and bookmark items for later use by onBackPressed, and hides both while
	 * the home layout is visible.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		refreshItem = menu.findItem(R.id.action_refresh_page);
		bookmarkItem = menu.findItem(R.id.action_bookmark);
		if (homeLayout.getVisibility() == View.VISIBLE) {
			refreshItem.setVisible(false);
			bookmarkItem.setVisible(false);
		}
		return true;
	}

	/**
	 * Registered with the WebView as "FBDownloader". The injected scripts pick an overload by
	 * argument count: two arguments open the download dialog, and one argument queues a size
	 * check.
	 */
	public class FacebookJsBridge {
		Context mContext;

		FacebookJsBridge(Context c) {
			this.mContext = c;
		}

		@JavascriptInterface
		public void processVideo(String videoUrl, String videoId) {
			// JavaScript interface calls don't arrive on the UI thread, so the dialog is posted to
			// it.
			runOnUiThread(() -> askDownloadOrOpen(videoUrl));
		}

		@JavascriptInterface
		public void processVideo(String videoUrl) {
			MainActivity.this.processVideo(videoUrl);
		}
	}

	public void openVideo(String videoUrl) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.parse(videoUrl), "video/*");
		startActivity(intent);
	}

	/**
	 * Code 1 is the storage request from onCreate. An empty result, or a denial of the first
	 * permission, finishes the activity.
	 */
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				if (grantResults.length <= 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					finish();
				}
				break;
		}

	}

	/**
	 * The card click listeners are set again on every resume.
	 */
	public void onResume() {
		super.onResume();
		facebookCard.setOnClickListener(this);
		instagramCard.setOnClickListener(this);
		rateCard.setOnClickListener(this);
		dailymotionCard.setOnClickListener(this);
		bookmarkCard.setOnClickListener(this);
		downloadCard.setOnClickListener(this);
		historyCard.setOnClickListener(this);
	}

	/**
	 * Adds the page URL as a video with an empty label. It does no duplicate check of its own,
	 * since the caller uses lastMediaUrl for that.
	 */
	public void addDailymotionVideo(String videoUrl) {
		VideoItem videoItem = new VideoItem(videoUrl, "");
		videoList.add(videoItem);
	}

	/**
	 * Queues a download through the system DownloadManager into a "FacebookVideos" folder on
	 * external storage, named after the video id. Any failure is reported in a toast instead of
	 * being thrown.
	 */
	@JavascriptInterface
	public void processVideo(final String videoUrl, String videoId) {
        try {
            String folderName = Environment.getExternalStorageDirectory() + File.separator + "FacebookVideos" + File.separator;
            if (!new File(folderName).exists()) {
                new File(folderName).mkdir();
            }
            // Both paths are made canonical so that an id containing path segments, such as
            // "../x", ends up outside the folder. The check below then rejects it.
            File folder = new File(folderName).getCanonicalFile();
            File target = new File(folder, videoId + ".mp4").getCanonicalFile();
            // The IllegalArgumentException is caught below and shown as "Download Failed".
            if (!folder.equals(target.getParentFile())) {
                throw new IllegalArgumentException("Invalid video id: " + videoId);
            }
            String path = "file://" + folderName + "/" + videoId + ".mp4";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
            request.setDestinationUri(Uri.parse(path));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(this, "Download Started", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Download Failed: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No videos shows the notice dialog, one video goes straight to its download dialog, and two
     * or more open the picker.
     */
    public void onDownloadClicked(ArrayList<VideoItem> videoList) {
        if (videoList.size() <= 0) {
            showNoticeDialog();
        } else if (videoList.size() == 1) {
            askDownloadOrOpenItem(videoList.get(0));
        } else {
            showVideoPicker(videoList);
        }
    }

    /**
     * The central way to open an address. It shows the browser, redirects YouTube to a warning
     * plus google.com, hides the download button on m.facebook.com, marks the app as off the home
     * page and hands the address to ResolveUrlTask.
     */
    @SuppressLint("RestrictedApi")
	public void loadPage(String pageUrl) {
		downloadFab.setVisibility(View.VISIBLE);
		homeLayout.setVisibility(View.GONE);
		// The check ignores case, so "YouTube.com" is caught too. The substitute address doesn't
		// match, so the recursion stops after one call.
		if (pageUrl.toLowerCase().contains("youtube.com")) {
			new AlertDialog.Builder(this).setTitle(getString( R.string.warning))
					.setMessage(getString(R.string.war_youtube)).
					setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
			loadPage("https://google.com");
			return;
		}
		if (pageUrl.toLowerCase().contains("https://m.facebook.com")) {
			this.downloadFab.setVisibility(View.GONE);
		}
		setNotAtHomePage();
		// The WebView does not load here. ResolveUrlTask loads it later on the UI thread, once the
		// address has been checked.
		new ResolveUrlTask().execute(pageUrl);
	}

	/**
	 * Called when each page starts. It applies the same YouTube redirect as loadPage, then resets
	 * the page state.
	 */
	public void setPageStarted(String pageUrl, String pageTitle){

		if (pageUrl.toLowerCase().contains("youtube.com")) {
			new AlertDialog.Builder(this).setTitle(getString( R.string.warning))
					.setMessage(getString(R.string.war_youtube)).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			this.loadPage("https://google.com");
			return;
		}
		// Videos from the previous page are dropped, so the download button only offers videos
		// from the page now loading.
		this.videoList.clear();
		this.pageTitle = pageTitle;
		this.currentUrl = pageUrl;
		this.urlEdit.setText(pageUrl);
	}
}
