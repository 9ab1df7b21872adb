/*
 * Runs the browser screen. It keeps the toolbar, tab strip, help overlay, ad containers and a
 * shared remote session view in step with a list of tab objects. The constructor sets up only
 * non-view state. initViews must run next: it looks up the views, builds the settings controller
 * and restores saved tabs and cookies from private files. User actions and callbacks from the
 * remote view pass through this controller: session connected or stopped, remote tabs opened or
 * loading, cookies received, and drag and tap gestures. Each active tab is shown either as its own
 * WebView in the container or as the shared remote view. After changes, state is saved on a
 * background thread, driven by a 10-second debounce. Cookies flow both ways: WebView cookies of
 * visited domains are gathered and sent to the remote session when it starts, and cookies it
 * reports are kept in a per-domain store.
 */
package com.renrino.appviewer.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrino.appviewer.AVEditText;
import com.renrino.appviewer.BookmarkData;
import com.renrino.appviewer.BookmarkManager;
import com.renrino.appviewer.BrowserObject;
import com.renrino.appviewer.BrowserObjects;
import com.renrino.appviewer.BrowserURLObject;
import com.renrino.appviewer.CookieObject;
import com.renrino.appviewer.HighlighterLayout;
import com.renrino.appviewer.KeyEventListener;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.MainLayout;
import com.renrino.appviewer.TabFolder;
import com.renrino.appviewer.adapters.BrowserUrlAdapter;
import com.renrino.appviewer.network.AsyncHttpRequest;
import com.renrino.appviewer.network.RequestCallback;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.LRUSet;
import com.renrino.remote.DelayTimer;
import com.renrino.remote.RemoteConnection;
import com.renrino.remote.RemoteUtils;
import com.renrino.vpn.R;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Serves as focus, long-click and list-item listener for its own views, and as action and gesture
 * listener for the remote view and the browser views. Most methods read view fields that stay null
 * until initViews has run.
 */
@SuppressLint("DefaultLocale")
public class BrowserViewController implements View.OnFocusChangeListener, View.OnLongClickListener, AdapterView.OnItemClickListener, BrowserActionListener, GestureListener {
    /**
     * Help overlay spacing in dp. It is multiplied by density before use, so 40 becomes 80 px at
     * density 2.
     */
    private static int helpTextMargin = 40;
    private static int helpButtonMargin = 10;
    /**
     * Config request in flight. While it is non-null, startFlashConnection starts no second
     * request; both request callbacks clear it.
     */
    AsyncHttpRequest remoteFetcher;
    /**
     * Retry timer for startFlashConnection after a failed config fetch. It is cancelled before
     * each new attempt so at most one retry is queued.
     */
    DelayTimer pendingTask;
    public boolean isEnabled;
    public ViewGroup settingsContainer;
    /**
     * Cookies gathered by buildCookieEntries and pushed by sendCookies. Keys are the two-label
     * domain suffix plus ":" plus the cookie name, e.g. ".example.com:sid".
     */
    Hashtable<String, CookieEntry> cookieEntries;
    private View plusButton;
    private TabFolder tabFolder;
    private AVEditText flashKeyboardText;
    private ListView settingsList;
    ImageButton rightButton;
    ImageButton refreshButton;
    ImageButton stopButton;
    ImageButton settingsButton;
    ImageButton clearTextButton;
    View viewHighlighter;
    private TextView helpText;
    private Button helpNextButton;
    private ViewGroup tabScrollView;
    /**
     * Debounce timer for suggestion requests. It is replaced on every keystroke in the URL field.
     */
    DelayTimer suggestTask;
    ImageView clickFlashHelp;
    private BookmarkViewController bookmarkPanel;
    /**
     * Timer that hides activityText 3 seconds after updateSearchText shows the address in it.
     */
    private DelayTimer searchTask;
    /**
     * Last config response that parsed as JSON. A failed parse keeps the previous value.
     */
    JSONObject configJson;
    private View currentBrowserView;
    /**
     * Lower-cased, trimmed, non-blank lines of the raw adblock resource.
     */
    HashSet<String> adBlockList;
    /**
     * Cookies reported by the remote session, keyed by domain and then by cookie name. The store
     * is written to the private file "appsv_cks" and read back at start.
     */
    private HashMap<String, HashMap<String, CookieObject>> cookieStore;
    ImageButton leftButton;
    private ViewGroup adContainer;
    private View houseAdView;
    private View bannerAdView;
    RelativeLayout textSearchLayout;
    private RelativeLayout bookmarkView;
    /**
     * True while a drag moves the page view itself, not just the toolbar. It is set by onDrag or
     * onOverScrollBottom and cleared on tap or drag end.
     */
    private boolean isDragging;
    private ViewGroup webviewContainer;
    private ViewGroup waitingView;
    private View connectingIcon;
    private DelayTimer houseAdTask;
    /**
     * While this close-ad delay timer exists, updateFlashAds will not show the banner again.
     */
    DelayTimer adCloseTask;
    private ImageButton normalScreenButton;
    ImageButton flashButton;
    private ImageButton fullScreenButton;
    ImageButton loveButton;
    ImageButton globeButton;
    private ImageButton keyboardButton;
    private ImageButton mouseModeButton;
    private ImageButton closeAdButton;
    private ViewGroup topLayout;
    private ViewGroup topbarLayout;
    ViewGroup flashGlobeLayout;
    ViewGroup refreshStopLayout;
    private ViewGroup buttonLayout;
    private ViewGroup linkMenu;
    private ViewGroup overflowButtonsLayout;
    private View shareFacebook;
    View emailLink;
    private View addBookmark;
    private View shareTwitter;
    private View sendToAnotherApp;
    ProgressBar progressBar;
    TextView activityText;
    private View topHighlighter;
    private View leftHighlighter;
    private View rightHighlighter;
    private View bottomHighlighter;
    /**
     * Time the connection attempt began, used to report how long the session took to connect.
     */
    private long flashStartTime;
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    private com.google.android.gms.ads.AdRequest adRequest;
    DelayTimer adTask;
    private View helpTarget;
    public BrowserObjects browserObjects;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public EditText urlText;
    public RemoteViewBrowser flashView;
    public HighlighterLayout highlighterLayout;
    public BrowserSettingsController settingsController;
    TextWatcher keyboardTextWatcher;
    TextWatcher urlTextWatcher;
    /**
     * Idle timer that disconnects the remote session 120 seconds after flash use stops, unless
     * flash is used again first.
     */
    DelayTimer flashDisconnectTask;
    public DelayTimer bannerTask;
    public DelayTimer closeButtonTask;
    /**
     * Set when the remote side asks for fullscreen. showTopbar consumes it once and reopens the
     * remote keyboard.
     */
    public boolean flashKeyboardPending;
    /**
     * Save debounce timer used by startDelayedTask.
     */
    DelayTimer statusTask;
    public MainLayout mainLayout;
    public ViewGroup mainContainer;
    /**
     * Handler on the main looper. All timers, network callbacks and posted UI work in this class
     * run on it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String searchUrlTemplate = "https://www.google.com/search?q={search}";
    /**
     * Counter compared with the free trial limit in showUpgradeDialog. It starts at 1,000,000 and
     * each successful remote connection adds one.
     */
    public long interstitialDelay = 1000000L;
    int maxTabs = 5;
    int maxCookies = 5;
    /**
     * Delay handed to DelayTimer after the close-ad button is pressed, before ads may return.
     */
    int closeAdDelay = 10;
    public int countLimit = 10;
    /**
     * Percent of loaded banners that MainLayout replaces with the house ad.
     */
    public int houseAdPercent = 10;
    /**
     * Whether the top bar was hidden when a small screen forced it open, so MainLayout hides it
     * again only then.
     */
    public boolean wasTopbarHidden = false;
    /**
     * Session count reported when the user converts.
     */
    public long sessionCount;
    public String upgradeMessage = CommonUtils.getOverriddenString(R.string.upgrade_to_premium_default_message);
    private long flashConnectedTime = 0L;
    private long flashStoppedTime = 0L;
    public String defaultUrl = "http://www.google.com";
    public boolean isTopbarHidden = false;
    String lastQuery = "";
    public float density = 1.0F;
    public boolean isFullscreen = false;
    /**
     * Config fetch state: 0 when idle or failed, 1 while a fetch runs, 2 once a response parsed as
     * JSON. toggleFlashMode skips the fetch only when this is 2.
     */
    public int configState = 0;
    boolean isPending = false;
    /**
     * Drag distance already used to move the page view. onDrag adds it to the next event's
     * vertical delta and then resets it.
     */
    float pointerY = 0.0F;
    /**
     * Side of the help target where the text goes: -1 centered, 0 left, 1 right, 2 above, 3 below.
     * This follows from the margins set in showHelpHighlight.
     */
    private int helpDirection = -1;
    /**
     * Re-shows the stored help stage without advancing it.
     */
    Runnable helpRunnable =
            new Runnable() {
                public void run() {
                    showHelpStage(false);
                }
            };
    /**
     * Fades the help highlight frame out over one second. showHelpHighlight starts it at half
     * opacity.
     */
    Runnable highlightRunnable =
            new Runnable() {
                public void run() {
                    viewHighlighter.animate().alpha(0.0F).setDuration(1000L);
                }
            };
    MainActivity activity;
    private BrowserWebViewClient webViewClient;
    public BrowserChromeClient webChromeClient;
    public ListView urlHistoryList;
    CookieManager cookieManager;
    /**
     * Remote tab ids that already have a local tab, so a repeated open report does not create a
     * duplicate tab. "0" is the main remote tab.
     */
    private HashMap<String, String> openedFlashTabs;

    /**
     * Sets up only non-view state. urlHistoryList is the one view looked up here, so the
     * activity's content view must already be set.
     */
    public BrowserViewController(MainActivity activity) {
        this.activity = activity;
        CommonUtils.setActivity(activity);
        // Session count captured once at construction. It is not refreshed later.
        sessionCount = BrowserSettingsController.getCurrentSessions();
        webViewClient = new BrowserWebViewClient(this);
        webChromeClient = new BrowserChromeClient(this);
        urlHistoryList = (ListView) this.activity.findViewById(R.id.urlHistory);
        cookieManager = CookieManager.getInstance();
        loadAdBlockList();
        openedFlashTabs = new HashMap<String, String>();
        // Screen density. It converts the dp constants in this class to pixels.
        density = this.activity.getResources().getDisplayMetrics().density;
    }

    // Loads the ad block host list from the raw resource
    @SuppressLint("DefaultLocale")
    private void loadAdBlockList() {
        adBlockList = new HashSet<String>();
        InputStream inputStream = activity.getResources().openRawResource(R.raw.adblock);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        try {
            while ((line = buffreader.readLine()) != null) {
                // Lower-casing makes lookups case-insensitive for hosts that are lower-cased the
                // same way.
                line = line.trim().toLowerCase();
                if (!line.isEmpty() && !adBlockList.contains(line)) {
                    adBlockList.add(line);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds and loads one interstitial, only on the free tier, and only if none has been created
     * yet, so it happens at most once per controller.
     */
    final void showInterstitial() {
        if (interstitialAd == null && CommonUtils.isExpired()) {
            CommonUtils.logDebug("Interstitial id activated");
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            });
            com.google.android.gms.ads.AdRequest.Builder adBuilder = new com.google.android.gms.ads.AdRequest.Builder();
            try {
                String weburl = browserObjects.getActiveObject().getWeburl();
                if (weburl != null) {
                    // Content URLs longer than 512 characters are cut to their first 511.
                    if (weburl.length() > 512) weburl = weburl.substring(0, 511);

                    // Pages on the listed search sites send no content URL with the request.
                    if (weburl.contains("vendor.example") || weburl.contains("yahoo.co") ||
                            weburl.contains("ask.co") || weburl.contains("bing.co") || weburl.contains("google.co")) {
                        weburl = null;
                    }
                    if (weburl != null) adBuilder.setContentUrl(weburl);
                }
            } catch (Exception e) {
            }

            adRequest = adBuilder.build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Slides the top layout up by the toolbar height. In toolbar mode 1 the container's top margin
     * is also dropped so the page fills the freed space. buttonLayout is set INVISIBLE rather than
     * GONE, so its layout space is kept.
     */
    private void hideToolbar() {
        topLayout.animate().translationY(-topbarLayout.getHeight());
        if (BrowserSettingsController.getToolbarMode() == 1) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) webviewContainer.getLayoutParams();
            if (params.topMargin != 0) {
                params.topMargin = 0;
                webviewContainer.setLayoutParams(params);
            }
        }
        if (normalScreenButton.getVisibility() != View.VISIBLE) {
            normalScreenButton.setVisibility(View.VISIBLE);
        }
        if (buttonLayout.getVisibility() == View.VISIBLE) {
            buttonLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads saved tabs and then settles on one of three starts: fresh, wiped, or restored.
     */
    private void restoreBrowsers() {
        restoreBrowserState();
        // No usable saved state: create one homepage tab, select it and save right away, so the
        // next launch finds a file.
        if (browserObjects == null) {
            browserObjects = new BrowserObjects();
            browserObjects.setDelegate(tabFolder);
            addBrowserObject(null, true, false, null, false);
            selectTab(0);
            startDelayedTask(true);
        } else if (settingsController.isClearDataOnExit() && browserObjects != null) {
            closeAllBrowsers();
            selectTab(0);
            startDelayedTask(true);
        }

        // Every tab starts outside flash mode, because no remote session is connected at launch.
        for (BrowserObject object : browserObjects) {
            object.setFlashMode(false);
        }
    }

    public BrowserObjects getBrowserObjects() {
        return browserObjects;
    }

    public BrowserSettingsController getSettingsController() {
        return settingsController;
    }

    private String buildUrlPrefix(Boolean https, String[] dparts, int dc, String[] pparts, int pc) {
        StringBuilder builder = new StringBuilder();
        if (https) {
            builder.append("https://");
        } else {
            builder.append("http://");
        }
        appendDomainParts(builder, dparts, dc);
        appendPathParts(builder, pparts, pc);
        return builder.toString();
    }

    /**
     * Leading-dot domain for cookie matching. [www, example, com] with dc 2 gives ".example.com";
     * a dc below 2 yields just ".".
     */
    private String buildDomainSuffix(String[] dparts, int dc) {
        StringBuilder builder = new StringBuilder();
        builder.append(".");
        appendDomainParts(builder, dparts, dc);
        return builder.toString();
    }

    /**
     * Fetches the config, retrying on failure with a delay that doubles each time: 1, 2, 4 and so
     * on, with no upper bound.
     */
    private void startFlashConnection(final double loadDelay) {
        // A request already running resets the state to 0 and returns without queuing another.
        if (remoteFetcher != null) {
            configState = 0;
            return;
        }
        // Drop any queued retry so only one retry chain exists.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        configState = 1;

        startFlashAuth(
                new Runnable() {
                    @Override
                    public void run() {
                        configState = 2;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        configState = 0;
                        // Retry later with a longer delay
                        pendingTask =
                                new DelayTimer(
                                        mainHandler,
                                        loadDelay,
                                        false,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                startFlashConnection(loadDelay * 2);
                                            }
                                        });
                        pendingTask.start();
                    }
                });
    }

    /**
     * Sends a GET to the server URL built by CommonUtils. The success runnable runs only when the
     * response parses as JSON; network errors and non-JSON bodies both run the failure runnable.
     */
    private void startFlashAuth(final Runnable success, final Runnable failure) {
        String url = CommonUtils.buildServerUrl(activity, "NO");
        remoteFetcher =
                new AsyncHttpRequest(
                        mainHandler,
                        new RequestCallback() {
                            @Override
                            public void onStarted(AsyncHttpRequest request) {
                            }

                            @Override
                            public void onTextLoaded(AsyncHttpRequest request, String text) {
                                // Cleared before running either runnable, so a callback may start
                                // a new request at once.
                                remoteFetcher = null;
                                // A response that is not JSON is treated as failure; configJson
                                // keeps its previous value in that case.
                                try {
                                    configJson = new JSONObject(text);
                                } catch (Exception e) {
                                    failure.run();
                                    return;
                                }
                                success.run();
                            }

                            @Override
                            public void onBitmapLoaded(AsyncHttpRequest request, Bitmap image) {
                            }

                            @Override
                            public void onError(AsyncHttpRequest request, Exception ex) {
                                remoteFetcher = null;
                                failure.run();
                            }
                        });
        remoteFetcher.requestGet(url);
    }

    /**
     * Dims everything except a padded frame around the target by sizing four strips around it. It
     * then places the help text and the next button on the chosen side. show=false hides the
     * overlay and forgets the target.
     */
    private void showHelpHighlight(String text, View target, int direction, Boolean hideNext, boolean show) {
        if (!show) {
            highlighterLayout.setVisibility(View.GONE);
            viewHighlighter.animate().cancel();
            helpTarget = null;
        } else {
            highlighterLayout.setVisibility(View.VISIBLE);
            helpTarget = target;
            helpDirection = direction;
            if (text != null) {
                helpText.setText(Html.fromHtml(text));
            }
            int left;
            int top;
            int width;
            int height;
            if (helpTarget == null) {
                left = 0;
                top = 0;
                width = 0;
                height = 0;
            } else {
                // Frame padding is 5 dp per side. At density 2, a 50x40 target at (100,200)
                // becomes left 90, top 190, width 70, height 60.
                left = (int) (getViewX(helpTarget) - 5.0F * density);
                top = (int) (getViewY(helpTarget) - 5.0F * density);
                width = (int) (helpTarget.getWidth() + 10.0F * density);
                height = (int) (helpTarget.getHeight() + 10.0F * density);
            }
            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topHighlighter.getLayoutParams();
            // Top strip covers everything above the frame. The bottom strip takes the remaining
            // height; in the example that is the layout height minus 250.
            topParams.height = top;
            topHighlighter.setLayoutParams(topParams);
            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomHighlighter.getLayoutParams();
            bottomParams.height = mainLayout.getHeight() - height - top;
            bottomHighlighter.setLayoutParams(bottomParams);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftHighlighter.getLayoutParams();
            leftParams.width = left;
            leftHighlighter.setLayoutParams(leftParams);
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightHighlighter.getLayoutParams();
            rightParams.width = mainLayout.getWidth() - width - left;
            rightHighlighter.setLayoutParams(rightParams);
            viewHighlighter.animate().cancel();
            // Text box is 220 dp wide. Its wrap-content height sets where the button lands.
            RelativeLayout.LayoutParams textParams =
                    new RelativeLayout.LayoutParams((int) (220.0F * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams buttonParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = (int) (helpButtonMargin * density);
            if (helpTarget != null) {
                helpNextButton.setVisibility(hideNext.booleanValue() ? View.GONE : View.VISIBLE);
                switch (helpDirection) {
                    case -1:
                        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        buttonParams.addRule(RelativeLayout.BELOW, R.id.helpText);
                        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
                        break;
                    case 0:
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        textParams.rightMargin = (int) (mainLayout.getWidth() - left + helpTextMargin * density);
                        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
                        // Target centre below mid-screen: pin the button to the bottom and stack
                        // the text above it. Otherwise the text starts at the top with the button
                        // under it.
                        if (height / 2 + top > mainLayout.getHeight() / 2) {
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            buttonParams.bottomMargin = (int) (helpTextMargin * density);
                            textParams.addRule(RelativeLayout.ABOVE, R.id.helpNextButton);
                        } else {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            buttonParams.addRule(RelativeLayout.BELOW, R.id.helpText);
                        }
                        break;
                    case 1:
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        textParams.leftMargin = (int) (left + width + helpTextMargin * density);
                        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
                        if (height / 2 + top > mainLayout.getHeight() / 2) {
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            buttonParams.bottomMargin = (int) (helpTextMargin * density);
                            textParams.addRule(RelativeLayout.ABOVE, R.id.helpNextButton);
                        } else {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            buttonParams.addRule(RelativeLayout.BELOW, R.id.helpText);
                        }
                        break;
                    case 2:
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        textParams.addRule(RelativeLayout.ABOVE, R.id.helpNextButton);
                        // Bottom margin lifts the button and text above the target's top edge by
                        // the help margin.
                        buttonParams.bottomMargin = mainLayout.getHeight() - top + (int) (helpTextMargin * density);
                        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
                        if (width / 2 + left > mainLayout.getWidth() / 2) {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                        break;
                    case 3:
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        textParams.topMargin = (int) (top + height + helpTextMargin * density);
                        // Layouts at least 320 dp tall put the button under the text. Shorter ones
                        // put it beside the text to save height.
                        if (mainLayout.getHeight() / density >= 320.0F) {
                            buttonParams.addRule(RelativeLayout.BELOW, R.id.helpText);
                            buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
                        }
                        // Text goes on the side of the screen where the target's centre lies.
                        if (width / 2 + left > mainLayout.getWidth() / 2) {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            if (mainLayout.getHeight() / density < 320.0F) {
                                buttonParams.rightMargin = (int) (helpButtonMargin * density);
                                buttonParams.addRule(RelativeLayout.LEFT_OF, R.id.helpText);
                                buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.helpText);
                            }
                        } else {
                            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            if (mainLayout.getHeight() / density < 320.0F) {
                                buttonParams.leftMargin = (int) (helpButtonMargin * density);
                                buttonParams.addRule(RelativeLayout.RIGHT_OF, R.id.helpText);
                                buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.helpText);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Frame starts half opaque and highlightRunnable fades it out, drawing the eye to
                // the target.
                viewHighlighter.setAlpha(0.5F);
                highlightRunnable.run();
            } else {
                viewHighlighter.setAlpha(0.0F);
                helpNextButton.setVisibility(View.VISIBLE);
                textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                buttonParams.addRule(RelativeLayout.BELOW, R.id.helpText);
                buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.helpText);
            }
            helpText.setLayoutParams(textParams);
            helpNextButton.setLayoutParams(buttonParams);
            // Layout is requested on a later main-loop turn, after the new parameters are in
            // place.
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            highlighterLayout.requestLayout();
                        }
                    });
        }
    }

    /**
     * Appends the last dc labels joined by dots. A dc below 2 or above the label count appends
     * nothing.
     */
    private void appendDomainParts(StringBuilder builder, String[] dparts, int dc) {
        if (dc < 2 || dc > dparts.length) return;
        for (int i = dparts.length - dc; i < dparts.length; i++) {
            if (i != dparts.length - dc) builder.append(".");
            builder.append(dparts[i]);
        }
    }

    final void resetSettings() {
        BrowserSettingsController.resetDefaults();
    }

    /**
     * Counts every flash attempt in the lbolt setting. getLoadingState reads the same counter, so
     * the flash help icon stops appearing after the first attempt.
     */
    final void showUpgradeDialog() {
        int lbolt = CommonUtils.getIntSetting(CommonUtils.SettingNames.lbolt, 0) + 1;
        CommonUtils.setIntSetting(CommonUtils.SettingNames.lbolt, lbolt);
        // Premium users skip the dialog and go straight to the update check and connection.
        if (!CommonUtils.isExpired()) {
            checkForceUpdate();
        } else {
            CommonUtils.getStringSetting(CommonUtils.SettingNames.admob, "NO");

            // Open count is only used for the log line, with 0 shown as 1.
            int openCount = getOpenCount();
            if (openCount == 0) {
                openCount = 1;
            }
            CommonUtils.logDebug(
                    "Times opened "
                            + com.zemariamm.appirater.AppiraterUtils.launches(activity)
                            + " Number of times showing "
                            + openCount);
            String string = activity.getString(R.string.start_subscription_message);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity)
                            .setTitle("Upgrade to Premium")
                            .setMessage(string)
                            .setPositiveButton(
                                    R.string.upgrade,
                                    new DialogInterface.OnClickListener() {
                                        // Buttons were disabled by toggleFlashMode. Each exit from
                                        // this dialog re-enables them.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            globeButton.setEnabled(true);
                                            flashButton.setEnabled(true);
                                            settingsController.showUpgradeOrPurchase(false, "FlashButton");
                                        }
                                    });
            // The free-trial button is added only while the ads-continue setting holds and the
            // counter is below the configured trial limit.
            if (isAdsContinued() && interstitialDelay < BrowserSettingsController.getFreeTrialLimit()) {
                builder.setNegativeButton(
                        "Continue Free Trial",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                checkForceUpdate();
                            }
                        });
            }
            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            globeButton.setEnabled(true);
                            flashButton.setEnabled(true);
                        }
                    });
            // A finishing activity cannot show a dialog, so the buttons are re-enabled directly.
            if (!activity.isFinishing()) {
                builder.show();
            } else {
                globeButton.setEnabled(true);
                flashButton.setEnabled(true);
            }
        }
    }

    private int getOpenCount() {
        return CommonUtils.getIntSetting(CommonUtils.SettingNames.dnum, 1);
    }

    private boolean isAdsContinued() {
        return CommonUtils.getBooleanSetting(CommonUtils.SettingNames.adscont, true);
    }

    /**
     * Final gate before connecting. It stops the idle disconnect and clears ads, then compares the
     * installed version with the forced minimum. If the installed version is older it shows an
     * update dialog and stops; otherwise it starts the session.
     */
    final void checkForceUpdate() {
        if (browserObjects.getActiveObject() != null) {
            CommonUtils.trackNavigation(browserObjects.getActiveObject().getWeburl(), true, false);
        }
        if (flashDisconnectTask != null) {
            flashDisconnectTask.cancel();
            flashDisconnectTask = null;
        }
        removeBannerAds();
        removeHouseAds();
        try {
            // Versions are compared as floats, so "1.5" against a forced "1.6" shows the dialog. A
            // versionName that does not parse throws, and the catch then falls through to
            // resumeFlashSession.
            float version =
                    Float.parseFloat(
                            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            float forceVersion = Float.parseFloat(CommonUtils.getStringSetting(CommonUtils.SettingNames.forceversion, "0.0"));
            CommonUtils.logDebug("The current version " + version + " vs force version " + forceVersion);

            if (forceVersion > version) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity)
                                .setTitle(CommonUtils.getOverriddenString(R.string.updatetitle))
                                .setMessage(CommonUtils.getOverriddenString(R.string.updateapp))
                                .setPositiveButton(
                                        CommonUtils.getOverriddenString(R.string.updatenow),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                final String appPackageName = activity.getPackageName();
                                                try {
                                                    activity.startActivity(
                                                            new Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    activity.startActivity(
                                                            new Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    Uri.parse(
                                                                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        });
                if (!activity.isFinishing()) {
                    builder.show();
                }
                globeButton.setEnabled(true);
                flashButton.setEnabled(true);
                return;
            }
        } catch (Exception e) {
        }
        resumeFlashSession();
    }

    /**
     * Shows the active tab's view in the container and keeps the stop and refresh buttons in step
     * with its loading state. Flash tabs share flashView; other tabs each attach their own
     * WebView.
     */
    final void refreshActiveTab() {
        if (browserObjects.getActiveObject() != null) {
            if (browserObjects.getActiveObject().isFlashMode()) {
                // Remove the current web view in the container
                if (currentBrowserView != flashView) {
                    webviewContainer.removeView(currentBrowserView);
                }

                flashView.setVisibility(View.VISIBLE);
                flashView.bringToFront();
                // The GL surface resumes and any pending idle disconnect is cancelled, since flash
                // is in use again.
                if (flashView.glView != null) {
                    flashView.glView.onResume();
                    if (flashDisconnectTask != null) {
                        CommonUtils.logDebug("Cancel handler disconnect timer");
                        flashDisconnectTask.cancel();
                        flashDisconnectTask = null;
                    }
                }

                currentBrowserView = flashView;
                updateFlashAds();
                // In mode 1, or mode 0 with the bar hidden, the view sits at the top with no
                // translation.
                if (BrowserSettingsController.getToolbarMode() == 1
                        || (BrowserSettingsController.getToolbarMode() == 0 && isTopbarHidden)) {
                    currentBrowserView.setTranslationY(0);
                }
                RemoteUtils.log("Flash mode web view...");
                flashView.activateTab(browserObjects.getActiveObject().getTabId());
                flashView.bringToFront();
            } else {
                RemoteUtils.log("Normal mode...");
                if (currentBrowserView != null && currentBrowserView != browserObjects.getActiveObject().getBrowser() && currentBrowserView != flashView) {
                    webviewContainer.removeView(currentBrowserView);
                }

                // Leaving the remote view: hide it, pause GL, and close this tab's remote tab
                // unless it is the main tab "0".
                if (currentBrowserView == flashView) {
                    currentBrowserView.setVisibility(View.INVISIBLE);

                    if (flashView.glView != null) {
                        flashView.glView.onPause();
                    }

                    if (browserObjects.getActiveObject().getTabId() != null
                            && !browserObjects.getActiveObject().getTabId().equals("0")) {
                        flashView.closeTab(browserObjects.getActiveObject().getTabId());
                        openedFlashTabs.remove(browserObjects.getActiveObject().getTabId());
                    }
                    // If no tab is left in flash mode, the session stops, and the idle disconnect
                    // timer begins.
                    stopFlashIfNone();
                }
                // The WebView is attached on first show. Later switches only bring it to front.
                if (browserObjects.getActiveObject().getBrowser().getParent() != webviewContainer) {
                    WebView browser = browserObjects.getActiveObject().getBrowser();
                    webviewContainer.addView(browser);
                    if (BrowserSettingsController.getToolbarMode() == 1
                            || (BrowserSettingsController.getToolbarMode() == 0 && isTopbarHidden)) {
                        browser.setTranslationY(0);
                    }
                }
                removeBannerAds();
                removeHouseAds();
                browserObjects.getActiveObject().getBrowser().bringToFront();
                currentBrowserView = browserObjects.getActiveObject().getBrowser();
            }

            stopButton.setVisibility((browserObjects.getActiveObject().isLoading ? View.VISIBLE : View.GONE));
            refreshButton.setVisibility((browserObjects.getActiveObject().isLoading ? View.GONE : View.VISIBLE));
        }
    }

    /**
     * Stops the session, keeping the connection for the idle timeout, only when no tab is in flash
     * mode.
     */
    private void stopFlashIfNone() {
        boolean hasFlash = false;
        for (int i = 0; i < browserObjects.size(); i++) {
            if (browserObjects.get(i).isFlashMode()) {
                hasFlash = true;
                break;
            }
        }
        if (!hasFlash) {
            stopFlashSession(false);
        }
    }

    /**
     * Restores tabs from "appsv_boj2" and cookies from "appsv_cks". Any exception before the
     * cookie file is read skips it, and the finally block still leaves an empty cookie store.
     */
    private void restoreBrowserState() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // Load BrowserObjects first
            fis = activity.getApplicationContext().openFileInput("appsv_boj2");
            ois = new ObjectInputStream(fis);
            try {
                browserObjects = (BrowserObjects) ois.readObject();
                browserObjects.setDelegate(tabFolder);
            } finally {
                ois.close();
            }
            if (browserObjects == null) return;
            fis.close();
            // Saved state without a visited-domain set gets a new one capped at 1000 entries.
            if (browserObjects.domainsVisited == null) {
                browserObjects.domainsVisited = new LRUSet<>(1000);
            }
            // An empty saved list counts as no state, so restoreBrowsers creates a fresh tab.
            if (browserObjects.size() == 0) {
                browserObjects = null;
                return;
            }

            // An out-of-range saved index falls back to the first tab.
            if (browserObjects.getActiveObjectIndex() < 0
                    || browserObjects.getActiveObjectIndex() >= browserObjects.size()) {
                browserObjects.setActiveObjectIndex(0);
            }
            for (BrowserObject object : browserObjects) {
                // Links that are not part of the saved data are re-attached, and each tab is
                // registered with the tab strip.
                object.parent = browserObjects;
                object.remoteBrowser = flashView;
                tabFolder.addTab(browserObjects, object);
            }
            tabFolder.selectTab(
                    browserObjects,
                    browserObjects.getActiveObjectIndex());

            // Select the restored tab once the layout is ready
            View.OnLayoutChangeListener onLayoutChangeListener =
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(
                                View v,
                                int left,
                                int top,
                                int right,
                                int bottom,
                                int oldLeft,
                                int oldTop,
                                int oldRight,
                                int oldBottom) {
                            mainLayout.removeOnLayoutChangeListener(this);
                            selectTab(browserObjects.getActiveObjectIndex());
                        }
                    };
            mainLayout.addOnLayoutChangeListener(onLayoutChangeListener);

            fis = activity.getApplicationContext().openFileInput("appsv_cks");
            ois = new ObjectInputStream(fis);
            try {
                cookieStore = (HashMap<String, HashMap<String, CookieObject>>) ois.readObject();
            } catch (Exception ex) {
            }
            if (cookieStore == null) {
                cookieStore = new HashMap<String, HashMap<String, CookieObject>>();
            }
        } catch (Exception e) {
            CommonUtils.logDebug("Restore Browser Error:" + e.getLocalizedMessage());
        } finally {
            try {
                if (ois != null) ois.close();
                if (fis != null) fis.close();
            } catch (Exception e) {
                CommonUtils.logDebug("RESTORE Browser:" + e.getMessage());
            }
            // cookieStore is never left null, even when both files fail to load or no tab is saved.
            if (cookieStore == null) cookieStore = new HashMap<String, HashMap<String, CookieObject>>();
        }
    }

    /**
     * Copies tabs and cookies on the calling thread, then writes them on a new thread, so the UI
     * can keep changing the originals during the write.
     */
    final void saveBrowserState() {
        try {
            final BrowserObjects objectBrowsers = getBrowserObjects();
            if (objectBrowsers != null) {
                final BrowserObjects copy = objectBrowsers.getCopy();
                // clone() is shallow, so each per-domain map is cloned as well.
                final HashMap<String, HashMap<String, CookieObject>> cookieCopy =
                        (HashMap<String, HashMap<String, CookieObject>>) cookieStore.clone();
                for (Map.Entry<String, HashMap<String, CookieObject>> domain : cookieCopy.entrySet()) {
                    domain.setValue((HashMap<String, CookieObject>) domain.getValue().clone());
                }
                new Thread(
                        new Runnable() {
                            public void save(
                                    BrowserObjects objectBrowsers,
                                    HashMap<String, HashMap<String, CookieObject>> cookies) {
                                FileOutputStream fos = null;
                                ObjectOutputStream oos = null;
                                try {
                                    // MODE_PRIVATE replaces the file. If writing the tabs fails,
                                    // the cookie file is not written in that run.
                                    fos = activity.getApplicationContext().openFileOutput("appsv_boj2", Context.MODE_PRIVATE);
                                    oos = new ObjectOutputStream(fos);
                                    try {
                                        oos.writeObject(objectBrowsers);
                                    } finally {
                                        oos.close();
                                    }
                                    fos.close();
                                    CommonUtils.logDebug("Browser Saved State");

                                    fos = activity.getApplicationContext().openFileOutput("appsv_cks", Context.MODE_PRIVATE);
                                    oos = new ObjectOutputStream(fos);
                                    try {
                                        oos.writeObject(cookies);
                                    } finally {
                                        oos.close();
                                    }
                                    fos.close();

                                    CommonUtils.logDebug("Cookies Saved State");
                                } catch (Exception e) {
                                    CommonUtils.logDebug("Save Browser State Error:" + e.getMessage());
                                } finally {
                                    try {
                                        if (oos != null) oos.close();
                                        if (fos != null) fos.close();
                                    } catch (Exception e) {
                                        CommonUtils.logDebug("Save Browser State Error:" + e.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void run() {
                                save(copy, cookieCopy);
                            }
                        })
                        .start();
            }
        } catch (Exception e) {
            CommonUtils.logDebug("Error saving browser state");
        }
    }

    /**
     * Shows the URL field's text in activityText for 3 seconds. Each call restarts the timer, and
     * the search placeholder text is not shown.
     */
    private void updateSearchText() {
        if (urlText.getText() != null
                && urlText.getText().toString().equals(CommonUtils.getOverriddenString(R.string.type_here_to_search))) {
            return;
        }
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }

        activityText.setVisibility(View.VISIBLE);
        activityText.setText(urlText.getText().toString());
        searchTask =
                new DelayTimer(
                        mainHandler,
                        3.0,
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                searchTask = null;
                                activityText.setVisibility(View.GONE);
                            }
                        });
        searchTask.start();
    }

    private Hashtable<String, CookieEntry> getCookieEntries() {
        return cookieEntries;
    }

    // Collects the cookies of every visited domain; domains without cookies are forgotten
    private void buildCookieEntries() {
        cookieEntries = new Hashtable<String, CookieEntry>();
        CookieManager cookieManager = CookieManager.getInstance();
        ArrayList<String> staleEntries = new ArrayList<String>();
        LRUSet set;
        synchronized (browserObjects.domainsVisited) {
            // Cloned under the lock so the slow cookie queries run without holding it.
            set = (LRUSet) browserObjects.domainsVisited.clone();
        }
        for (String entry : (Set<String>) set.keySet()) {
            String[] entries = entry.split(":");
            String domain = entries[0];
            String path = entries[1];
            String[] dparts = domain.split("\\.");
            String[] pparts = path.split("/");
            // Single-label hosts cannot form a two-label suffix and are forgotten.
            if (dparts.length < 2) {
                staleEntries.add(entry);
                continue;
            }

            String prefix = buildDomainSuffix(dparts, 2);
            boolean hasCookie = false;

            // HTTPS first, then HTTP
            for (int k = 0; k < 2; k++) {
                boolean https = k == 0;
                int dc = dparts.length;
                int pc = pparts.length;
                String check = cookieManager.getCookie(buildUrlPrefix(https, dparts, dc, pparts, pc));
                if (check != null) {
                    hasCookie = parseCookies(cookieEntries, prefix, dparts, pparts, dc, pc, check, https) || hasCookie;

                    // Path walk: "/a/", then "/", then "/" again for pc 0. It stops at the first
                    // level with no cookies.
                    for (int sub = pparts.length - 1; sub >= 0; sub--) {
                        String subUrl = buildUrlPrefix(https, dparts, dc, pparts, sub);
                        String subCheck = cookieManager.getCookie(subUrl);
                        if (subCheck == null) {
                            break;
                        }
                        if (parseCookies(cookieEntries, prefix, dparts, pparts, dc, sub, subCheck, https)) {
                            hasCookie = true;
                        }
                    }

                    // Domain walk with the full path: "example.com" for three labels. It stops at
                    // two labels or at the first domain with no cookies.
                    for (int sub = dparts.length - 1; sub >= 2; sub--) {
                        String subUrl = buildUrlPrefix(https, dparts, sub, pparts, pc);
                        String subCheck = cookieManager.getCookie(subUrl);
                        if (subCheck == null) {
                            break;
                        }
                        hasCookie = parseCookies(cookieEntries, prefix, dparts, pparts, sub, pc, subCheck, https) || hasCookie;
                    }
                }
            }
            // Entries where nothing was found at any level are removed from the visited set under
            // its lock.
            if (!hasCookie) {
                staleEntries.add(entry);
            }
        }
        synchronized (browserObjects.domainsVisited) {
            for (String staleEntry : staleEntries) {
                browserObjects.domainsVisited.remove(staleEntry);
            }
        }
    }

    /**
     * Takes every flash tab back to its local WebView. The tab's URL is reloaded with one fixed
     * marker swapped for another, as loadUrlInput does. Then a debounced save is scheduled.
     */
    private void stopAllFlashTabs() {
        for (BrowserObject entry : getBrowserObjects()) {
            if (entry.isFlashMode()) {
                entry.setFlashMode(false);
                if (entry.getBrowser() != null) {
                    entry.getBrowser().loadUrl(entry.getWeburl().replace("APN11596", "APN11597"));
                    updateScrollPosition();
                }
                // Only the active tab changes the buttons and the visible view.
                if (entry == browserObjects.getActiveObject()) {
                    setFlashButtons(false);
                    refreshActiveTab();
                    updateScrollPosition();
                }
            }
        }
        startDelayedTask(false);
    }

    private boolean isPhysicalKeyboard() {
        return activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * Fades in the flash hint only before any flash attempt has been counted and while the active
     * tab is local.
     */
    private void showFlashHelpIcon() {
        if (getLoadingState() == 0 && !browserObjects.getActiveObject().isFlashMode()) {
            clickFlashHelp.setVisibility(View.VISIBLE);
            clickFlashHelp.setAlpha(0);
            clickFlashHelp.animate().cancel();
            clickFlashHelp.animate().alpha(1);
            clickFlashHelp.animate().setListener(null);
        }
    }

    /**
     * The second argument both makes the new WebView load the homepage and stores the homepage as
     * the tab's URL; when it is false, the view loads nothing and the URL is empty.
     * addBrowserObject passes its focus flag here.
     */
    private BrowserObject createBrowserObject(
            BrowserObject object, boolean secure, boolean focus, String userAgent, boolean addHistory) {
        String url = settingsController.getHomepage();
        int index =
                browserObjects.add(object, flashView, createWebView(url, secure, null), "New Tab",
                        !secure ? "" : url, focus, userAgent, addHistory);
        return browserObjects.get(index);
    }

    private String buildPathSuffix(String[] pparts, int pc) {
        StringBuilder builder = new StringBuilder();
        appendPathParts(builder, pparts, pc);
        return builder.toString();
    }

    /**
     * Writes "/" then each non-empty segment followed by "/", so ["", a, b] with pc 3 gives
     * "/a/b/". A pc above the segment count appends nothing, not even "/".
     */
    private void appendPathParts(StringBuilder builder, String[] pparts, int pc) {
        if (pc > pparts.length) return;
        builder.append("/");
        for (int i = 0; i < pc; i++) {
            if (pparts[i].isEmpty()) continue;
            builder.append(pparts[i]);
            builder.append("/");
        }
    }

    /**
     * Maps the font-size setting to a WebView text zoom percent, e.g. level 4 to 125. Level 3 and
     * unknown levels give 100.
     */
    private int textZoomForLevel(int settingsTextZoom) {
        int textZoom;
        switch (settingsTextZoom) {
            case 0:
                textZoom = 25;
                break;
            case 1:
                textZoom = 50;
                break;
            case 2:
                textZoom = 75;
                break;
            case 4:
                textZoom = 125;
                break;
            case 5:
                textZoom = 150;
                break;
            case 6:
                textZoom = 200;
                break;
            default:
                textZoom = 100;
                break;
        }
        return textZoom;
    }

    /**
     * Sums left offsets up the parent chain to mainLayout. The view must sit inside mainLayout;
     * getViewY works the same way with top offsets.
     */
    private int getViewX(View view) {
        return view == mainLayout ? 0 : getViewX((ViewGroup) view.getParent()) + view.getLeft();
    }

    /**
     * Opens the share dialog with the page link. A completion without a post id means the user
     * closed it without posting.
     */
    private void shareOnFacebook(String url) {
        Bundle params = new Bundle();
        params.putString("link", url);
        ((WebDialog.FeedDialogBuilder) new WebDialog.FeedDialogBuilder(
                activity, Session.getActiveSession(), params)
                .setOnCompleteListener(
                        new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if (error == null) {
                                    final String postId = values.getString("post_id");
                                    if (postId != null) {
                                        Toast.makeText(activity, "Posted", Toast.LENGTH_SHORT).show();
                                        CommonUtils.trackEvent(
                                                CommonUtils.EventCategory.UI,
                                                CommonUtils.EventAction.Click,
                                                "ShareFacebook");
                                    } else {
                                        Toast.makeText(
                                                activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    Toast.makeText(
                                            activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }))
                .build()
                .show();
    }

    private int getViewY(View view) {
        return view == mainLayout ? 0 : getViewY((ViewGroup) view.getParent()) + view.getTop();
    }

    // Make sure we perform operations on main UI thread
    private void postOnMainHandler(final String message) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Brings the toolbar back. A keyboard request left pending by fullscreen is replayed once, and
     * only when updateKeyboard is set.
     */
    private void showTopbar(boolean updateKeyboard) {
        if (flashKeyboardPending && updateKeyboard) {
            flashKeyboardPending = false;
            if (flashView.isConnected()) {
                flashView.showKeyboard();
            }
        }

        // In toolbar mode 1 the page container is pushed below the bar by a top margin instead of
        // being overlaid.
        if (BrowserSettingsController.getToolbarMode() == 1) {
            RelativeLayout.LayoutParams rlParams =
                    (RelativeLayout.LayoutParams) webviewContainer.getLayoutParams();
            if (rlParams.topMargin != topbarLayout.getHeight()) {
                rlParams.topMargin = topbarLayout.getHeight();
                webviewContainer.setLayoutParams(rlParams);
            }
        }
        if (normalScreenButton.getVisibility() == View.VISIBLE) {
            normalScreenButton.setVisibility(View.INVISIBLE);
        }
        if (buttonLayout.getVisibility() != View.VISIBLE) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        if (topLayout.getTranslationY() != 0) {
            topLayout.animate().translationY(0);
        }
    }

    /**
     * Flash tabs show the turn-off, mouse-mode and keyboard buttons. Local tabs show only the
     * flash button.
     */
    final void setFlashButtons(boolean isFlash) {
        globeButton.setVisibility(isFlash ? View.VISIBLE : View.GONE);
        flashButton.setVisibility(isFlash ? View.GONE : View.VISIBLE);
        mouseModeButton.setVisibility(isFlash ? View.VISIBLE : View.GONE);
        keyboardButton.setVisibility(!isFlash ? View.GONE : View.VISIBLE);
    }

    final void setKeyboardVisible(boolean visible) {
        flashKeyboardPending = visible;
    }

    /**
     * The newAds setting, default true, picks which ad system to clear. The newer one is handed to
     * mainLayout; the older one removes and destroys its AdView and cancels its timers.
     */
    public void removeBannerAds() {
        if (CommonUtils.getBooleanSetting(CommonUtils.SettingNames.newAds, true)) {
            if (mainLayout.adView != null) {
                RelativeLayout layout = (RelativeLayout) mainLayout.findViewById(R.id.newAdContainer);
                mainLayout.removeAd();
                layout.setVisibility(View.GONE);
            }
        } else {
            if (bannerAdView != null) {
                CommonUtils.logDebug("Stopping banner ads");
                closeAdButton.setVisibility(View.INVISIBLE);
                if (closeButtonTask != null) {
                    closeButtonTask.cancel();
                    closeButtonTask = null;
                }
                if (adCloseTask != null) {
                    adCloseTask.cancel();
                    adCloseTask = null;
                }
                adContainer.removeView(bannerAdView);
                if (AdView.class.isInstance(bannerAdView)) {
                    ((AdView) bannerAdView).setAdListener((com.google.android.gms.ads.AdListener) null);
                    ((AdView) bannerAdView).destroy();
                }
                bannerAdView = null;
            }
            adContainer.setVisibility(View.GONE);
            if (bannerTask != null) {
                bannerTask.cancel();
                bannerTask = null;
            }
        }
    }

    /**
     * Only the older ad system uses the house ad. With newAds on, nothing happens here.
     */
    public void removeHouseAds() {
        if (!CommonUtils.getBooleanSetting(CommonUtils.SettingNames.newAds, true) && houseAdView != null) {
            CommonUtils.logDebug("Stopping house ad");
            adContainer.removeView(houseAdView);
            houseAdView = null;
            if (houseAdTask != null) {
                houseAdTask.cancel();
                houseAdTask = null;
            }
            closeAdButton.setVisibility(View.INVISIBLE);
            if (closeButtonTask != null) {
                closeButtonTask.cancel();
                closeButtonTask = null;
            }
            if (adCloseTask != null) {
                adCloseTask.cancel();
                adCloseTask = null;
            }
            adContainer.setVisibility(View.GONE);
        }
    }

    public void updateFlashAds() {
        if (CommonUtils.getBooleanSetting(CommonUtils.SettingNames.newAds, true)) {
            // The free tier's banner shows over a flash tab, unless a closed ad is still waiting
            // out its delay.
            if (browserObjects.getActiveObject().isFlashMode() && CommonUtils.isExpired() && adCloseTask == null) {
                mainLayout.findViewById(R.id.newAdContainer).setVisibility(View.VISIBLE);
                mainLayout.loadBannerAd();
            }
        } else if (bannerAdView == null && browserObjects.getActiveObject() != null) {
            browserObjects.getActiveObject().isFlashMode();
        }
    }

    /**
     * Clears the hidden input before showing the soft keyboard. The watcher is detached during the
     * reset so clearing sends nothing to the remote session.
     */
    public void showKeyboard() {
        CommonUtils.logDebug("URLTextField: keyboardShow");
        flashKeyboardText.requestFocus();
        flashKeyboardText.removeTextChangedListener(keyboardTextWatcher);
        flashKeyboardText.setText("");
        flashKeyboardText.addTextChangedListener(keyboardTextWatcher);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(flashKeyboardText, 0, new ShowResultReceiver(this, mainHandler));
    }

    /**
     * Also clears the pending keyboard flag, so showTopbar will not reopen it.
     */
    public void hideKeyboard() {
        CommonUtils.logDebug("Hide keyboard");
        flashKeyboardText.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(flashKeyboardText.getWindowToken(), 0);
        setKeyboardVisible(false);
    }

    public void showFlashKeyboard() {
        CommonUtils.logDebug("keyboardSelected()");
        flashKeyboardText.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(flashKeyboardText, 0, new KeyboardResultReceiver(this, mainHandler));
    }

    /**
     * Removes ads and starts adCloseTask. updateFlashAds skips the banner while the task exists;
     * when it ends, the task is cleared and ads are reconsidered.
     */
    public void closeAdButtonClick() {
        CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.Click, "CloseAdButton");
        removeBannerAds();
        removeHouseAds();
        adCloseTask =
                new DelayTimer(
                        mainHandler,
                        closeAdDelay,
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                adCloseTask = null;
                                updateFlashAds();
                            }
                        });
        adCloseTask.start();
    }

    /**
     * Cycles the navigation mode 0, 1, 2 and back to 0. It saves the mode, updates the icon, tells
     * a connected session, and shows the mode's name.
     */
    public void cycleMouseMode() {
        String message = "";
        int mode = (BrowserSettingsController.getFlashNavigation() + 1) % 3;
        settingsController.setFlashNavigation(mode);
        updateFlashModeIcon(mode);
        if (flashView.isConnected()) {
            flashView.setMouseMode(mode);
        }
        if (mode == 0) {
            message = CommonUtils.getOverriddenString(R.string.flashmode_0);
        } else if (mode == 1) {
            message = CommonUtils.getOverriddenString(R.string.flashmode_1);
        } else if (mode == 2) {
            message = CommonUtils.getOverriddenString(R.string.flashmode_2);
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the toolbar and menus and moves the page to the top. The flash hint fades out and is
     * set GONE once the fade ends.
     */
    public void enterFullscreen() {
        if (!isTopbarHidden) {
            isTopbarHidden = true;
            isNormalScreenPressed();
            if (clickFlashHelp.getVisibility() == View.VISIBLE) {
                clickFlashHelp.animate().cancel();
                clickFlashHelp.animate().alpha(0).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                clickFlashHelp.setVisibility(View.GONE);
                            }
                        });
            }
        }
        hideToolbar();
        hideMenus();
        View view = browserObjects.getActiveObject().getView();
        // The page view moves to translation 0 so it fills the space the bar left.
        if (view != null && view.getTranslationY() != 0) {
            view.animate().translationY(0);
        }
    }

    public void showTextSearch() {
        textSearchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends every entry from the last buildCookieEntries run to the remote view. onSessionStarting
     * builds them first. Any exception is logged and ends the loop.
     */
    public void sendCookies() {
        Hashtable<String, CookieEntry> entries = getCookieEntries();
        try {
            Enumeration<CookieEntry> enumeration = entries.elements();
            while (enumeration.hasMoreElements()) {
                CookieEntry entry = enumeration.nextElement();
                flashView.sendCookie(entry.cookieHost, entry.cookiePath, entry.cookieName, entry.cookieValue,
                        entry.cookieSecure, false, true, "");
                CommonUtils.logDebug("Sending cookie:" + entry.cookieHost + "," + entry.cookiePath + ","
                        + entry.cookieName + "," + entry.cookieSecure);
            }
        } catch (Exception e) {
            CommonUtils.logDebug("Send cookies exception:" + e.getMessage());
        }
    }

    //private void
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public WebView createWebView(String url, boolean load, String userAgent) {
        WebView view = new BrowserWebView(this, activity, this);

        view.setBackgroundColor(Color.WHITE);
        view.getSettings().setEnableSmoothTransition(true);
        view.getSettings().setSupportZoom(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setLightTouchEnabled(true);
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        view.getSettings().setDomStorageEnabled(true);
        String databasePath =
                mainLayout
                        .getContext()
                        .getApplicationContext()
                        .getDir("database", Context.MODE_PRIVATE)
                        .getPath();
        view.getSettings().setDatabasePath(databasePath);
        view.getSettings().setDatabaseEnabled(true);
        String appcachepath = mainLayout.getContext().getApplicationContext().getDir("appcache", Context.MODE_PRIVATE).getPath();
        view.getSettings().setAppCachePath(appcachepath);
        view.getSettings().setAppCacheEnabled(true);
        // Text zoom follows the font-size setting; updateTextZoom applies later changes to
        // existing views.
        int textZoom = textZoomForLevel(BrowserSettingsController.getFontSize());

        view.getSettings().setTextZoom(textZoom);

        // From API 16, pages loaded from file URLs may not read other files or origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getSettings().setAllowFileAccessFromFileURLs(false);
            view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(webChromeClient);
        // User agent: the one passed in, else the chosen preset (index 0 means none), else the
        // default with the app's suffix.
        if (userAgent == null) {
            int agIndex = CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_USERAGENT, 0);
            if (agIndex != 0) {
                userAgent = BrowserSettingsController.userAgentStrings[agIndex];
            }
        }
        if (userAgent != null) {
            view.getSettings().setUserAgentString(userAgent);
        } else {
            userAgent = view.getSettings().getUserAgentString();
            view.getSettings().setUserAgentString(userAgent + " " + CommonUtils.getOverriddenString(R.string.vpn_user_agent_addition));
        }
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        view.setLayoutParams(params);

        // Toolbar mode 0 with a visible bar overlays the page, so the view is shifted down by the
        // bar height.
        if (BrowserSettingsController.getToolbarMode() == 0 && !isTopbarHidden) {
            view.setTranslationY(topLayout.getHeight());
        }
        // Returns false so the WebView still receives the touch after menus close.
        view.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideMenus();
                        return false;
                    }
                });

        // Downloads are handed to any app that can view the URL. A failure to start one is
        // ignored.
        view.setDownloadListener(
                new DownloadListener() {
                    @Override
                    public void onDownloadStart(
                            String url,
                            String userAgent,
                            String contentDisposition,
                            String mimetype,
                            long contentLength) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                        }
                    }
                });
        if (load) {
            view.loadUrl(url);
        }

        return view;
    }

    /**
     * The new tab goes at the end of the list, so index size-1 selects it.
     */
    public BrowserObject addBrowserObject(
            BrowserObject referrer, boolean focus, boolean addHistory, String userAgent, boolean isFlashTab) {
        BrowserObject object = createBrowserObject(referrer, focus, addHistory, userAgent, isFlashTab);
        selectTab(browserObjects.size() - 1);
        updateScrollPosition();
        return object;
    }

    /**
     * Closing the active tab first selects another: the tab that opened it if still present, else
     * the most recently activated tab. Example: with three tabs and the last one closing, index 1
     * is the default, but tab 0 wins if it was activated later.
     */
    public void closeTab(int tabLocation) {
        if (browserObjects.size() > 1 && tabLocation == browserObjects.getActiveObjectIndex()) {
            UUID parent = browserObjects.getActiveObject().getCreatorUniqueId();
            int parentTab = browserObjects.findObjectByUniqueId(parent);
            if (parentTab == -1) {
                long lastActivated;
                int index;

                if (tabLocation >= browserObjects.size() - 1) {
                    index = tabLocation - 1;
                } else {
                    index = tabLocation + 1;
                }
                lastActivated = browserObjects.get(index).lastActivatedTime;
                for (int i = 0; i < browserObjects.size(); i++) {
                    if (i == tabLocation) continue;
                    if (browserObjects.get(i).lastActivatedTime > lastActivated) {
                        lastActivated = browserObjects.get(i).lastActivatedTime;
                        index = i;
                    }
                }
                selectTab(index);
            } else {
                selectTab(parentTab);
            }
        }
        // A flash tab closes its remote tab, or blanks the remote view when it is the main tab
        // "0". The session stops if no flash tab remains.
        if (browserObjects.get(tabLocation).isFlashMode()) {
            browserObjects.get(tabLocation).setFlashMode(false);
            String tabId = browserObjects.get(tabLocation).getTabId();
            if (!tabId.equals("0")) {
                flashView.closeTab(tabId);
                openedFlashTabs.remove(tabId);
            } else {
                flashView.loadUrl("about:blank");
            }
            stopFlashIfNone();
        }
        // Closing the only tab replaces it with a fresh homepage tab, so the list keeps one tab.
        if (browserObjects.size() == 1) {
            browserObjects.remove(0);
            String url = settingsController.getHomepage();
            WebView v = createWebView(url, true, null);
            browserObjects.add(null, flashView, v, "New Tab", url, false, null, false);
            selectTab(0);
        } else {
            browserObjects.remove(tabLocation);
        }
        hideMenus();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Snaps the toolbar open or shut when a drag on the active page ends, in toolbar mode 0. With
     * a 100 px bar, a translation of -60 is past half and hides it.
     */
    @Override
    public void onDragEnd(View view) {
        isDragging = false;
        if ((browserObjects.getActiveObject().getBrowser() == view
                || (browserObjects.getActiveObject().isFlashMode() && flashView == view))
                && BrowserSettingsController.getToolbarMode() == 0) {
            if (isTopbarHidden) {
                if (topLayout.getTranslationY() < (-0.5 * topbarLayout.getHeight())) {
                    enterFullscreen();
                } else {
                    // Layouts no taller than 200 dp keep the bar hidden.
                    if (mainLayout.getHeight() > CommonUtils.scaleRound(200, density)) {
                        exitFullscreen(false);
                    } else {
                        // The layout is too small to show the toolbar
                        enterFullscreen();
                    }
                }
            } else {
                if (topLayout.getTranslationY() > (-0.5 * topbarLayout.getHeight())) {
                    exitFullscreen(false);
                } else {
                    enterFullscreen();
                }
            }
        }
    }

    /**
     * Moves the toolbar and, while dragging, the page with the finger in mode 0. A positive
     * relativeY hides the bar. The bar's translation is clamped to [-bar height, 0] and the page's
     * to [0, bar height].
     */
    @Override
    public void onDrag(View view, float relativeX, float relativeY) {
        if (pointerY != 0) {
            relativeY += pointerY;
            pointerY = 0;
        }
        if ((browserObjects.getActiveObject().getBrowser() == view
                || (browserObjects.getActiveObject().isFlashMode() && flashView == view))
                && BrowserSettingsController.getToolbarMode() == 0) {
            // A drag of the page starts when the page is already shifted, or when a downward pull
            // starts at the top of a scrolled page.
            if (!isDragging) {
                if (view.getTranslationY() != 0) {
                    isDragging = true;
                }
            }
            if (!isDragging) {
                if (relativeY < 0 && BrowserWebView.class.isInstance(view)) {
                    if (((BrowserWebView) view).getScrollY() == 0) {
                        isDragging = true;
                    }
                }
            }
            float top = view.getTranslationY();
            if (isDragging) {
                // Example: bar 100, page at 100, relativeY 30: the page goes to 70 and the bar to
                // -30.
                float webviewTrans = top - relativeY;
                if (webviewTrans > topbarLayout.getHeight()) {
                    webviewTrans = topbarLayout.getHeight();
                }
                if (webviewTrans < 0) {
                    webviewTrans = 0;
                }
                view.setTranslationY(webviewTrans);
                // The distance the page moved this time is stored and added to the next event's
                // delta.
                if (top != webviewTrans) {
                    pointerY = top - webviewTrans;
                }
            }

            float translation = topLayout.getTranslationY() - relativeY;
            if (translation < -topbarLayout.getHeight()) {
                translation = -topbarLayout.getHeight();
            }
            if (translation > 0) {
                translation = 0;
            }
            if (translation != topLayout.getTranslationY()) {
                topLayout.setTranslationY(translation);
            }
            if (normalScreenButton.getVisibility() == View.VISIBLE) {
                normalScreenButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Marks the session ready. It records the connect time, applies the saved mouse mode, pushes
     * cookies, and loads the active tab's URL remotely, using its desktop variant when
     * toDesktopUrl gives one.
     */
    @Override
    public void onSessionConnected(RemoteViewBrowser view) {
        connectingIcon.clearAnimation();
        waitingView.setVisibility(View.GONE);
        flashConnectedTime = System.currentTimeMillis();
        CommonUtils.trackTiming("Flash", "FlashConnectTime", "FlashConnectSuccess", flashConnectedTime - flashStartTime);

        // Set the default mouse mode
        view.setMouseMode(BrowserSettingsController.getFlashNavigation());
        updateFlashModeIcon(BrowserSettingsController.getFlashNavigation());

        sendCookies();
        String weburl = browserObjects.getActiveObject().getWeburl();
        String url = CommonUtils.toDesktopUrl(weburl);
        if (url == null) {
            url = weburl;
        }
        flashView.loadUrl(url);
        updateScrollPosition();
        globeButton.setEnabled(true);
        flashButton.setEnabled(true);
        // Premium users with ad blocking at setting 0 get the remote ad blocker turned on.
        if (BrowserSettingsController.getAdBlockSetting() == 0 && !CommonUtils.isExpired()) {
            flashView.sendCommand("abtrue");
        }

        Toast.makeText(activity, CommonUtils.getOverriddenString(R.string.vpn_session_started), Toast.LENGTH_SHORT).show();
        interstitialDelay = interstitialDelay + 1;
        updateFlashAds();
    }

    /**
     * Clears the connecting UI and reports the session length, then returns every flash tab to
     * local mode and removes ads.
     */
    @Override
    public void onSessionStopped(RemoteViewBrowser view, String reason) {
        connectingIcon.clearAnimation();
        waitingView.setVisibility(View.GONE);
        CommonUtils.logDebug("Flash session stopped - " + reason);
        flashStoppedTime = System.currentTimeMillis();

        long seconds = flashStoppedTime - flashConnectedTime;
        CommonUtils.logDebug("Total Flash time:" + seconds);
        // Sessions longer than 180000 ms (three minutes) count as a significant event for the
        // rating prompt.
        if (flashConnectedTime > 0 && seconds > 180000L) {
            CommonUtils.logDebug("Total Flash time:" + seconds + " exceeds. Register times for rating.");
            com.zemariamm.appirater.AppiraterUtils.significantEvent(activity);
        }
        // A connected time of 0 means the session never connected, so no session timing is sent.
        // It is reset afterwards for the next session.
        if (flashConnectedTime > 0) {
            CommonUtils.trackTiming(
                    "Flash",
                    "FlashSessionTime",
                    "FlashSessionEndReason:" + reason,
                    seconds);
        }
        flashConnectedTime = 0;
        stopAllFlashTabs();
        removeBannerAds();
        removeHouseAds();
        flashButton.setEnabled(true);
        globeButton.setEnabled(true);
    }

    @Override
    public void onRemoteTabOpened(
            RemoteViewBrowser view, final String tabId, final String title, final String url) {
        CommonUtils.logDebug("Tab ID:" + tabId + " Title:" + title + " URL:" + url);
        // The tab has been previously opened
        for (BrowserObject object : browserObjects) {
            if (object != null
                    && object.getBrowser() != null
                    && object.isFlashMode() && object.getTabId() != null && object.getTabId().equals(tabId)) {
                object.updateLocation(title, url);
                updateUrlField(url);
                return;
            }
        }
        // Open the new tab
        if (openedFlashTabs.get(tabId) == null) {
            if (url != null
                    && !url.equals("about:blank")) {
                openedFlashTabs.put(tabId, tabId);
                if (BrowserSettingsController.getNewTabMode() == 1) {
                    CommonUtils.logDebug("Creating new tab..." + tabId);
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    BrowserObject object = addBrowserObject(null, false, false, null, false);
                                    object.setFlashMode(true);
                                    object.setTabId(tabId);
                                    object.updateLocation(title, url);
                                    setFlashButtons(true);
                                    refreshActiveTab();
                                }
                            });
                } else {
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                }
                // Either way a debounced save is scheduled.
                startDelayedTask(false);
            }
        }
    }

    @Override
    public void onRemoteTabLoading(RemoteViewBrowser view, String tabId, boolean loading) {
        for (int i = 0; i < browserObjects.size(); i++) {
            if (browserObjects.get(i).isFlashMode()
                    && browserObjects.get(i).getTabId() != null
                    && browserObjects.get(i).getTabId().equals(tabId)) {
                browserObjects.get(i).isLoading = loading;
            }
        }
        if (browserObjects.getActiveObject().isFlashMode()
                && browserObjects.getActiveObject().getTabId() != null
                && browserObjects.getActiveObject().getTabId().equals(tabId)) {
            if (loading) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (!progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(true);
                }
            } else {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (loading) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            } else {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void fetchSuggestions(String query) {
        // The query is URL-encoded, so "a b" is sent as "a%20b".
        String requestUrl = "https://google.com/complete/search?output=toolbar&q=" + Uri.encode(query);

        new AsyncHttpRequest(
                mainHandler,
                new RequestCallback() {
                    @Override
                    public void onStarted(AsyncHttpRequest request) {
                    }

                    @Override
                    public void onTextLoaded(AsyncHttpRequest request, String text) {
                    }

                    @Override
                    public void onBitmapLoaded(AsyncHttpRequest request, Bitmap image) {
                    }

                    @Override
                    public void onError(AsyncHttpRequest request, Exception ex) {
                        CommonUtils.logDebug("Response null");
                    }
                })
                .requestGet(requestUrl);
    }

    /**
     * Stores a cookie from the remote session under its domain and name, replacing any earlier
     * cookie of that name. The domain fills both domain fields of the entry.
     */
    @Override
    public void onCookieReceived(String domain, String path, String name, String value, boolean isHttpOnly, boolean isSecure, boolean hasExpire, String expires) {
        try {
            RemoteUtils.log("Received cookie from server - %s, %s,%s,%s,%s,%s,%s",
                    domain, path, name, isHttpOnly ? "true" : "false", isSecure ? "true" : "false", hasExpire ? "true" : "false", expires);

            HashMap<String, CookieObject> cookieList = cookieStore.get(domain);

            if (cookieList == null) {
                cookieList = new HashMap<String, CookieObject>();
                cookieStore.put(domain, cookieList);
            }
            CookieObject entry = cookieList.get(name);
            if (entry != null) {
                cookieList.remove(entry);
            }
            entry = new CookieObject(name, value, domain, domain, path, isHttpOnly, isSecure, expires, hasExpire);

            cookieList.put(name, entry);
        } catch (Exception e) {
            CommonUtils.logDebug("flashReceivedCookie Exception:" + e.getMessage());
        }
    }

    /**
     * Takes all tabs out of flash mode. removeFlash=true disconnects now; false keeps the
     * connection for 120 seconds, reusing a pending timer if one exists, so quick re-use avoids
     * reconnecting.
     */
    public void stopFlashSession(boolean removeFlash) {
        removeBannerAds();
        removeHouseAds();
        flashView.loadUrl("about:blank");
        Toast.makeText(activity, CommonUtils.getOverriddenString(R.string.vpn_session_turned_off), Toast.LENGTH_SHORT).show();
        if (removeFlash) {
            if (flashDisconnectTask != null) {
                flashDisconnectTask.cancel();
                flashDisconnectTask = null;
            }
            flashView.disconnect("Flash turned off");
            flashView.shutdown();
        } else {
            // Disconnect later unless flash is used again
            if (flashDisconnectTask == null) {
                CommonUtils.logDebug("Flash handler disconnect timer started...");
                flashDisconnectTask =
                        new DelayTimer(
                                mainHandler,
                                120.0,
                                false,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        flashDisconnectTask = null;
                                        CommonUtils.logDebug("Stopping flash connection now!");
                                        flashView.disconnect("Flash idle timeout");
                                        flashView.shutdown();
                                    }
                                });
                flashDisconnectTask.start();
            }
        }

        CommonUtils.logDebug("Stopping Flash session manually...");
        // Turn off all flash connections
        stopAllFlashTabs();
        if (browserObjects.getActiveObject() != null) {
            CommonUtils.trackNavigation(browserObjects.getActiveObject().getWeburl(), true, false);
        }
    }

    // Extract Cookie entries from a Cookie string
    public boolean parseCookies(Hashtable<String, CookieEntry> cookieEntries, String prefix,
                                String[] dparts, String[] pparts, int dc, int pc, String cookie, boolean https) {
        String[] pair = cookie.split(";");
        String cookieHost = buildDomainSuffix(dparts, dc);
        String path = buildPathSuffix(pparts, pc);
        boolean result = false;

        for (int i = 0; i < pair.length; i++) {
            // Limit 2 keeps any '=' inside the value.
            String entry[] = pair[i].split("=", 2);
            String name = entry[0].trim();

            String id = prefix + ":" + name;
            CookieEntry place = cookieEntries.get(id);
            if (place == null) {
                String value;
                if (entry.length > 1) {
                    value = entry[1];
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // An unsupported charset skips this cookie. Other decode errors, such as a
                        // bad % sequence, keep the raw value.
                        continue;
                    } catch (Exception e) {
                        // Keep the raw value
                    }
                } else {
                    value = "";
                }
                place = new CookieEntry(this);
                place.cookieName = name;
                place.cookieValue = value;
                place.cookieHost = cookieHost;
                place.cookiePath = path;
                place.cookieSecure = https;
                cookieEntries.put(id, place);

                result = true;
            } else {
                if (place.cookieSecure && !https) {
                    place.cookieSecure = false;
                    result = true;
                }
                if (place.cookieHost.length() > cookieHost.length()) {
                    if (place.cookieHost.endsWith(cookieHost)) {
                        place.cookieHost = cookieHost;
                        result = true;
                    }
                }
                if (place.cookiePath.length() > path.length()) {
                    if (place.cookiePath.startsWith(path)) {
                        place.cookiePath = path;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    // Select a different browser
    public void selectTab(int index) {
        browserObjects.setActiveObjectIndex(index);
        BrowserObject object = browserObjects.getActiveObject();
        // A tab may have no WebView yet, for example after restore. One is created that loads its
        // stored URL with its own user agent.
        if (object.getBrowser() == null) {
            object.setBrowser(
                    createWebView(object.getWeburl(), true,
                            object.getUserAgentString()));
        }
        setFlashButtons(object.isFlashMode());
        refreshActiveTab();
        hideMenus();
        object.getBrowser().requestFocus();
        progressBar.setVisibility(View.GONE);
        updateUrlField(object.getWeburl());
        if (BrowserSettingsController.getToolbarMode() == 0) {
            if (isTopbarHidden) {
                exitFullscreen(true);
            }
        }
    }

    /**
     * In mode 0, a tap on a page at translation 0 while the bar is not flagged hidden hides the
     * bar.
     */
    @Override
    public void onTap(View view) {
        isDragging = false;
        if ((browserObjects.getActiveObject().getBrowser() == view
                || (browserObjects.getActiveObject().isFlashMode() && flashView == view))
                && BrowserSettingsController.getToolbarMode() == 0
                && view.getTranslationY() == 0) { // View fully open
            if (!isTopbarHidden) {
                enterFullscreen();
            }
        }
    }

    @Override
    public void onTitleChanged(RemoteViewBrowser browser, final String title) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (browserObjects.getActiveObject().getBrowser() != null
                                && browserObjects.getActiveObject().getBrowser().getTitle() != null) {
                            activityText.setText(title);
                        }
                    }
                });
    }

    public void loadUrlInput(String text) {
        boolean isWebUrl = false;
        flashKeyboardText.requestFocus();
        if (text == null || text.trim().isEmpty()) return;
        String weburl = text;

        // The search placeholder text stands for the homepage.
        if (text.equals(CommonUtils.getOverriddenString(R.string.type_here_to_search))) {
            weburl = settingsController.getHomepage();
        }
        try {
            if (Patterns.WEB_URL.matcher(weburl).matches()) {
                if (!weburl.startsWith("http://") && !weburl.startsWith("https://")) {
                    weburl = "http://" + weburl;
                }
                isWebUrl = true;
            } else if (URLUtil.isHttpsUrl(weburl) || URLUtil.isHttpUrl(weburl)) {
                isWebUrl = true;
            } else {
                try {
                    // Hand other schemes to an app that can open them
                    Uri uri = Uri.parse(weburl);
                    // Plain words parse with a null scheme. The resulting exception is caught, and
                    // the text falls through to search.
                    if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        boolean isValid = mainLayout.getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                        if (isValid) {
                            mainLayout.getContext().startActivity(intent);
                            return;
                        }
                    }
                } catch (Exception eIntent) {
                }
            }
        } catch (Exception e) {
            isWebUrl = false;
        }
        if (!isWebUrl) {
            // "foo bar" becomes the search template with "foo%20bar".
            weburl = searchUrlTemplate.replace("{search}", Uri.encode(text));
            CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.Search, "TypeSearch");
            CommonUtils.trackSearch(text, browserObjects.getActiveObject().isFlashMode());
        } else {
            // Search pages are never opened in flash mode
            try {
                String host = Uri.parse(weburl).getHost();
                if (host != null) {
                    // Pages on these search hosts leave flash mode before loading.
                    if (host.endsWith("search.ask.com") || host.endsWith("search.vendor.example")) {
                        if (browserObjects.getActiveObject() != null && browserObjects.getActiveObject().isFlashMode()) {
                            browserObjects.getActiveObject().setFlashMode(false);
                            setFlashButtons(false);
                            refreshActiveTab();
                        }
                    }
                }
            } catch (Exception e1) {
            }
        }
        // Connected flash tabs load remotely. Others load in their WebView with one fixed marker
        // swapped, as stopAllFlashTabs does.
        if (browserObjects.getActiveObject().isFlashMode() && flashView.isConnected()) {
            flashView.loadUrl(weburl);
        } else {
            browserObjects.getActiveObject().getBrowser().loadUrl(weburl.replace("APN11596", "APN11597"));
        }

        updateUrlField(weburl);
        hideMenus();
    }

    /**
     * Shows the toolbar and menus go away. Only a page caught between 0 and the bar height, as
     * after a partial drag, is animated down to the bar height; a page at 0 stays there.
     */
    public void exitFullscreen(boolean setKeyboardState) {
        if (isTopbarHidden) {
            isTopbarHidden = false;
            showFlashHelpIcon();
        }
        showTopbar(setKeyboardState);
        hideMenus();
        if (browserObjects.getActiveObject() != null) {
            View view = browserObjects.getActiveObject().getView();
            if (view != null) {
                if (view.getTranslationY() != topLayout.getHeight() && view.getTranslationY() != 0) {
                    view.animate().translationY(topLayout.getHeight());
                }
            }
        }
    }

    boolean isNormalScreenPressed() {
        return CommonUtils.getBooleanSetting(CommonUtils.SettingNames.normalScreenPressed, false);
    }

    public void updateFlashModeIcon(int settingsMouseMode) {
        if (settingsMouseMode == 0) {
            mouseModeButton.setImageResource(R.drawable.finger);
        } else if (settingsMouseMode == 1) {
            mouseModeButton.setImageResource(R.drawable.icon_pointer);
        } else if (settingsMouseMode == 2) {
            mouseModeButton.setImageResource(R.drawable.drag_hand);
        }
    }

    /**
     * An overscroll at the bottom starts drag mode, so the next onDrag moves the page and the bar.
     */
    @Override
    public void onOverScrollBottom(View ov) {
        isDragging = true;
    }

    // Update the web address box
    public synchronized void updateUrlField(final String urlField) {
        if (urlField != null) {
            if (!urlText.isFocused()) {
                // Detached so the programmatic change does not open history or fetch suggestions.
                urlText.removeTextChangedListener(urlTextWatcher);

                String fieldText = urlField;
                try {
                    String host = Uri.parse(fieldText).getHost();
                    if (host != null) {
                        // Listed search hosts show the search placeholder instead of their URL.
                        if (host.endsWith("ask.com") || host.endsWith("search.vendor.example") || host.endsWith("search.yahoo.com")) {
                            fieldText = CommonUtils.getOverriddenString(R.string.type_here_to_search);
                        }
                        // Search pages are never opened in flash mode
                        if (host.endsWith("search.ask.com") || host.endsWith("search.vendor.example")) {
                            if (browserObjects.getActiveObject() != null && browserObjects.getActiveObject().isFlashMode()) {
                                browserObjects.getActiveObject().setFlashMode(false);
                                setFlashButtons(false);
                                refreshActiveTab();
                            }
                        }
                    }
                } catch (Exception e1) {
                }

                if (fieldText.startsWith("http://")) {
                    fieldText = urlField.substring(7);
                }
                if (!urlText.getText().toString().equals(fieldText)) {
                    urlText.setText(fieldText);
                }
                updateSearchText();
                if (browserObjects.getActiveObject() != null) {
                    CommonUtils.trackNavigation(
                            browserObjects.getActiveObject().getWeburl(),
                            browserObjects.getActiveObject().isFlashMode(),
                            false);
                }
                urlText.addTextChangedListener(urlTextWatcher);

                // Moving focus to the hidden input takes it off the address field.
                flashKeyboardText.requestFocus();
            }
            // Free-tier flash tabs get ads, except on the listed search sites.
            if (browserObjects.getActiveObject() != null
                    && browserObjects.getActiveObject().isFlashMode()
                    && CommonUtils.isExpired()) {
                if (!urlField.contains("vendor.example")
                        && !urlField.contains("search.yahoo.co")
                        && !urlField.contains("ask.co")) {
                    updateFlashAds();
                } else {
                    CommonUtils.logDebug("Entering vendor and yahoo domain...remove ads...");
                    removeBannerAds();
                    removeHouseAds();
                }
            }
            if (!browserObjects.getActiveObject().isFlashMode()) {
                // A fixed success page, reached in a local tab, loads a fixed tutorial page.
                if (urlField.equals("http://www.android.vendor.example/success/index.html")) {
                    loadUrlInput("http://www.android.vendor.example/tutorial/index.html");
                }
            }
        }
    }

    /**
     * true saves now. false waits 10 seconds, and any further call restarts the wait, so three tab
     * changes within 10 seconds produce one save, 10 seconds after the last.
     */
    public void startDelayedTask(boolean shouldSave) {
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
        if (shouldSave) {
            saveBrowserState();
        } else {
            statusTask =
                    new DelayTimer(
                            mainHandler,
                            10.0,
                            false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    startDelayedTask(true);
                                    statusTask = null;
                                }
                            });
            statusTask.start();
        }
    }

    boolean isFlashKeyboardPressed() {
        return CommonUtils.getBooleanSetting(CommonUtils.SettingNames.flashKeyboardPressed, false);
    }

    /**
     * Shows the stored help tour stage, advancing first when nextStage is set. The default of 12
     * is past the last stage, so the overlay stays hidden unless a stage below 12 has been stored.
     */
    public void showHelpStage(boolean nextStage) {
        int stage = CommonUtils.getIntSetting(CommonUtils.SettingNames.helpStage, 12);

        if (nextStage) {
            stage = stage + 1;
            CommonUtils.setIntSetting(CommonUtils.SettingNames.helpStage, stage);
        }
        // Stage 9 points at the overflow buttons. It is skipped when none were moved there, as on
        // larger screens.
        if (stage == 9) {
            if (overflowButtonsLayout.getChildCount() == 0) {
                stage = stage + 1;
                CommonUtils.setIntSetting(CommonUtils.SettingNames.helpStage, stage);
            }
        }

        if (stage > 11) {
            showHelpHighlight(null, null, 0, false, false);
        } else {
            // Each stage closes menus and shows the toolbar so its target is on screen.
            hideMenus();
            exitFullscreen(true);
            helpNextButton.setText(R.string.next);
            switch (stage) {
                case 0:
                    showHelpHighlight(
                            "<b>Welcome to " + CommonUtils.getOverriddenString(R.string.app_name) + "</b><p>The best web browser for Android with flash support.</p>",
                            null,
                            -1,
                            false, true);
                    break;
                case 1:
                    showHelpHighlight(
                            "Here are your <b>tabs</b>. You can drag this <b>bar</b> to see all the tabs if you have many tabs.",
                            tabScrollView,
                            3,
                            false, true);
                    break;
                case 2:
                    showHelpHighlight(
                            "Click this <b>+</b> button to create a new <b>tab</b>",
                            plusButton,
                            3,
                            false, true);
                    break;
                case 3:
                    showHelpHighlight(
                            "Click this <b>down arrow</b> or swipe up to hide the toolbar.",
                            fullScreenButton,
                            2,
                            false, true);
                    break;
                case 4:
                    // Stage 4 hides the bar first so the restore button it points at is visible.
                    enterFullscreen();
                    showHelpHighlight(
                            "Click this <b>up arrow</b> or swipe down to show the toolbar.",
                            normalScreenButton,
                            2,
                            false, true);
                    break;
                case 5:
                    toggleMenuLinks();
                    showHelpHighlight(
                            "Click on the <b>love</b> button for various actions you can do with the current page.",
                            loveButton,
                            3,
                            false, true);
                    break;
                case 6:
                    showHelpHighlight(
                            "You can <b>search</b> directly in the <b>URL</b> box by typing in your search term.",
                            urlText,
                            3,
                            false, true);
                    break;
                case 7:
                    showHelpHighlight(
                            "Click on the <b>VPN</b> button to activate flash mode.",
                            flashButton,
                            3,
                            false, true);
                    break;
                case 8:
                    showHelpHighlight(
                            "Click on the <b>settings</b> menu to see additional options.",
                            settingsButton,
                            0,
                            false, true);
                    // Stage 8 opens settings and stage 9 closes them again. Stage 10 closes them
                    // only when stage 9 was not skipped.
                    toggleSettings();
                    break;
                case 9:
                    toggleSettings();
                    showHelpHighlight(
                            "To conserve space, we have moved some buttons here.",
                            overflowButtonsLayout,
                            3,
                            false, true);
                    break;
                case 10:
                    if (overflowButtonsLayout.getChildCount() != 0) {
                        toggleSettings();
                    }
                    showHelpHighlight(
                            "You can hold the <b>back</b> button to show your browser history",
                            leftButton,
                            3,
                            false, true);
                    break;
                case 11:
                    showHelpHighlight(
                            "Thanks for choosing " + CommonUtils.getOverriddenString(R.string.app_name) + ". Have fun!",
                            null,
                            -1,
                            false, true);
                    helpNextButton.setText(R.string.finish);
                    break;
                default:
                    break;
            }
        }
    }

    boolean isMouseModePressed() {
        return CommonUtils.getBooleanSetting(CommonUtils.SettingNames.mouseModePressed, false);
    }

    /**
     * Pauses GL rendering when the remote view is showing, then removes ads, brings the toolbar
     * back and stops cookie sync while the activity is paused.
     */
    public void onPause() {
        if (currentBrowserView != null) {
            if (!(currentBrowserView instanceof WebView)) {
                if (currentBrowserView instanceof RemoteConnection) {
                    if (flashView.glView != null) {
                        flashView.glView.onPause();
                    }
                }
            }
        }
        removeBannerAds();
        removeHouseAds();
        exitFullscreen(true);
        CookieSyncManager.getInstance().stopSync();
    }

    public void onStart() {
        CommonUtils.logDebug("Browserview onStart()");
        if (getSettingsController().isClearDataOnExit()) {
            getSettingsController().resetAllData();
        }
    }

    public void onDestroy() {
        if (bookmarkPanel != null) {
            bookmarkPanel.release();
        }
    }

    /**
     * Reverses onPause and also tries to load an interstitial for free-tier users.
     */
    public void onResume() {
        CommonUtils.logDebug("Browserview onResume()");

        showInterstitial();

        exitFullscreen(true);

        updateFlashAds();
        CookieSyncManager.getInstance().startSync();

        if (!(currentBrowserView instanceof WebView)) {
            if (currentBrowserView instanceof RemoteConnection) {
                if (flashView.glView != null) {
                    flashView.glView.onResume();
                }
            }
        }
    }

    /**
     * Runs on every layout of mainLayout. Mode 1 with a visible bar puts the container below the
     * bar; any other case uses no margin.
     */
    public void updateLayout() {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) webviewContainer.getLayoutParams();
        int topMargin = rlParams.topMargin;
        if (isTopbarHidden || BrowserSettingsController.getToolbarMode() != 1) {
            rlParams.topMargin = 0;
        } else {
            rlParams.topMargin = topbarLayout.getHeight();
        }
        // Only a changed margin is laid out again, since this runs on every layout of mainLayout.
        if (rlParams.topMargin != topMargin) {
            webviewContainer.setLayoutParams(rlParams);
        }
        // Mode 1 never overlays, so the active page keeps translation 0.
        if (BrowserSettingsController.getToolbarMode() == 1) {
            if (browserObjects.getActiveObject() != null) {
                View view = browserObjects.getActiveObject().getView();
                if (view != null) {
                    view.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Looks up and wires every view, then creates the settings controller and restores the tabs.
     * The order matters: restoreBrowsers needs tabFolder, flashView and settingsController set.
     */
    public void initViews() {
        mainLayout = (MainLayout) activity.findViewById(R.id.mainLayout);
        mainLayout.setController(this);

        mainContainer = (ViewGroup) activity.findViewById(R.id.mainContainer);
        flashView = (RemoteViewBrowser) activity.findViewById(R.id.flashView);

        waitingView = (ViewGroup) activity.findViewById(R.id.waitingView);
        connectingIcon = activity.findViewById(R.id.connectingIcon);
        activityText = (TextView) activity.findViewById(R.id.activityText);

        topLayout = (ViewGroup) activity.findViewById(R.id.topLayout);
        topbarLayout = (ViewGroup) activity.findViewById(R.id.topbarLayout);
        highlighterLayout = (HighlighterLayout) activity.findViewById(R.id.highlighterLayout);
        highlighterLayout.setController(this);
        topHighlighter = activity.findViewById(R.id.topHighlighter);
        leftHighlighter = activity.findViewById(R.id.leftHighlighter);
        rightHighlighter = activity.findViewById(R.id.rightHighlighter);
        bottomHighlighter = activity.findViewById(R.id.bottomHighlighter);
        viewHighlighter = activity.findViewById(R.id.viewHighlighter);
        // Tapping the highlight frame or the next button advances the help tour.
        viewHighlighter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHelpStage(true);
                    }
                });

        helpText = (TextView) activity.findViewById(R.id.helpText);
        helpNextButton = (Button) activity.findViewById(R.id.helpNextButton);
        helpNextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHelpStage(true);
                    }
                });
        webviewContainer = (ViewGroup) activity.findViewById(R.id.webviewContainer);
        clickFlashHelp = (ImageView) activity.findViewById(R.id.clickFlashHelp);
        clickFlashHelp.setImageResource(R.drawable.clickflash_vpn);

        bookmarkView = (RelativeLayout) activity.findViewById(R.id.bookmarkView);

        flashGlobeLayout = (ViewGroup) activity.findViewById(R.id.flashGlobeLayout);
        refreshStopLayout = (ViewGroup) activity.findViewById(R.id.refreshStopLayout);
        buttonLayout = (ViewGroup) activity.findViewById(R.id.buttonLayout);

        adContainer = (ViewGroup) activity.findViewById(R.id.adContainer);

        progressBar = (ProgressBar) activity.findViewById(R.id.webprogressBar);
        progressBar.setProgressDrawable(
                activity.getResources().getDrawable(R.drawable.progressbar_url));

        linkMenu = (ViewGroup) activity.findViewById(R.id.linkMenu);
        shareFacebook = activity.findViewById(R.id.shareFacebook);

        shareFacebook.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareOnFacebook(browserObjects.getActiveObject().getWeburl());
                        hideMenus();
                    }
                });
        emailLink = activity.findViewById(R.id.emailLink);
        emailLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text =
                                browserObjects.getActiveObject().getWeburl();
                        Intent emailIntent =
                                new Intent(Intent.ACTION_SEND)
                                        .putExtra(Intent.EXTRA_TEXT, text)
                                        .setType("message/rfc822");
                        try {
                            activity.startActivity(
                                    Intent.createChooser(emailIntent, "Email"));
                            hideMenus();
                            CommonUtils.trackEvent(
                                    CommonUtils.EventCategory.UI,
                                    CommonUtils.EventAction.Click,
                                    "ShareEmail");
                        } catch (Exception e) {
                        }
                    }
                });
        sendToAnotherApp = activity.findViewById(R.id.sendToAnotherApp);
        sendToAnotherApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg1) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, browserObjects.getActiveObject().getWeburl());
                        try {
                            activity.startActivity(Intent.createChooser(shareIntent, null));
                        } catch (Exception e) {
                        }
                        hideMenus();
                    }
                });
        shareTwitter = activity.findViewById(R.id.shareTwitter);
        shareTwitter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent tweet =
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://twitter.com/intent/tweet?url="
                                                    + Uri.encode(browserObjects.getActiveObject().getWeburl())));
                            activity.startActivity(tweet);
                            hideMenus();
                        } catch (Exception ex) {
                        }
                    }
                });

        addBookmark = activity.findViewById(R.id.addBookmark);
        addBookmark.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg1) {
                        hideMenus();
                        addDefaultBookmarks();
                    }
                });

        leftButton = (ImageButton) activity.findViewById(R.id.leftButton);
        View.OnClickListener onClickBack =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        goBack();
                    }
                };
        leftButton.setOnClickListener(onClickBack);
        // Long-pressing back or forward opens the tab's history list via onLongClick.
        leftButton.setOnLongClickListener(this);

        plusButton = activity.findViewById(R.id.plusButton);
        plusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMenus();
                        addBrowserObject(null, true, false, null, false);
                        startDelayedTask(false);
                    }
                });

        tabScrollView = (ViewGroup) activity.findViewById(R.id.tabScrollView);
        tabFolder = (TabFolder) activity.findViewById(R.id.tabFolder);
        tabFolder.setController(this);
        rightButton = (ImageButton) activity.findViewById(R.id.rightButton);
        View.OnClickListener onClickForward =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        goForward();
                    }
                };
        rightButton.setOnClickListener(onClickForward);
        rightButton.setOnLongClickListener(this);

        refreshButton = (ImageButton) activity.findViewById(R.id.refreshButton);
        View.OnClickListener onClickRefresh =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        reloadPage();
                    }
                };
        refreshButton.setOnClickListener(onClickRefresh);
        stopButton = (ImageButton) activity.findViewById(R.id.stopButton);
        View.OnClickListener onClickStop =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        stopPage();
                    }
                };
        stopButton.setOnClickListener(onClickStop);
        settingsButton = (ImageButton) activity.findViewById(R.id.settingsButton);
        View.OnClickListener onClickSettings =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        toggleSettings();
                    }
                };
        settingsButton.setOnClickListener(onClickSettings);
        clearTextButton = (ImageButton) activity.findViewById(R.id.clearText);
        View.OnClickListener onClickClearText =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        clearUrlField();
                    }
                };
        clearTextButton.setOnClickListener(onClickClearText);
        normalScreenButton = (ImageButton) activity.findViewById(R.id.normalScreenButton);
        View.OnClickListener onClickNormalScreen =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        exitFullscreen(true);
                    }
                };
        normalScreenButton.setOnClickListener(onClickNormalScreen);

        flashButton = (ImageButton) activity.findViewById(R.id.flashButton);
        flashButton.setImageResource(R.drawable.icon_vpn);
        View.OnClickListener onClickFlashLocal =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        toggleFlashMode();
                    }
                };
        flashButton.setOnClickListener(onClickFlashLocal);

        globeButton = (ImageButton) activity.findViewById(R.id.globeButton);
        globeButton.setImageResource(R.drawable.icon_vpn_off);
        View.OnClickListener onClickFlashRemote =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        stopFlashSession(false);
                    }
                };
        globeButton.setOnClickListener(onClickFlashRemote);

        fullScreenButton = (ImageButton) activity.findViewById(R.id.fullScreenButton);
        View.OnClickListener onClickFullScreen =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        enterFullscreen();
                    }
                };
        fullScreenButton.setOnClickListener(onClickFullScreen);

        loveButton = (ImageButton) activity.findViewById(R.id.loveButton);
        View.OnClickListener onClickMenuLinks =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        toggleMenuLinks();
                    }
                };
        loveButton.setOnClickListener(onClickMenuLinks);
        keyboardButton = (ImageButton) activity.findViewById(R.id.keyboardButton);
        View.OnClickListener onClickKeyboard =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        showFlashKeyboard();
                    }
                };
        keyboardButton.setOnClickListener(onClickKeyboard);
        mouseModeButton = (ImageButton) activity.findViewById(R.id.mouseModeButton);
        View.OnClickListener onClickMouseMode =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        cycleMouseMode();
                    }
                };
        mouseModeButton.setOnClickListener(onClickMouseMode);

        closeAdButton = (ImageButton) activity.findViewById(R.id.closeAdButton);
        View.OnClickListener onClickCloseAd =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        closeAdButtonClick();
                    }
                };
        closeAdButton.setOnClickListener(onClickCloseAd);

        // Find edit text view for the address URL
        urlText = (EditText) activity.findViewById(R.id.urlText);
        urlText.setSelectAllOnFocus(true);
        TextView.OnEditorActionListener onAddress =
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The Enter, Done and Go keys submit the address. Other editor actions are
                        // left to the system.
                        boolean isDone =
                                actionId == EditorInfo.IME_NULL
                                        || actionId == EditorInfo.IME_ACTION_DONE
                                        || actionId == EditorInfo.IME_ACTION_GO;
                        if (isDone) {
                            loadUrlInput(v.getText().toString());
                        }
                        return isDone;
                    }
                };
        urlTextWatcher =
                new TextWatcher() {
                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        // Emptying the field closes menus. Any other text shows history and
                        // schedules suggestions.
                        if (s.length() == 0) {
                            hideMenus();
                        } else {
                            showBookmarkHistory();
                            scheduleSearchSuggest();
                        }
                    }

                    @Override
                    public void beforeTextChanged(
                            final CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                    }
                };

        urlText.addTextChangedListener(urlTextWatcher);
        urlText.setOnEditorActionListener(onAddress);
        View.OnClickListener onUrlTextClick =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        urlText.selectAll();
                    }
                };
        urlText.setOnClickListener(onUrlTextClick);
        View.OnFocusChangeListener onFocusListener =
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean isFocused) {
                        BrowserViewController.this.onFocusChange(v, isFocused);
                    }
                };
        urlText.setOnFocusChangeListener(onFocusListener);
        urlHistoryList.setOnItemClickListener(this);

        flashKeyboardText = (AVEditText) activity.findViewById(R.id.flashKeyboardText);

        keyboardTextWatcher =
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            final CharSequence s,
                            int start,
                            int before,
                            int count) {
                        final BrowserObject browser = browserObjects.getActiveObject();

                        // Characters the soft keyboard types go to the remote session as key presses
                        for (int i = start; browser != null && browser.isFlashMode() && i < start + count; i++) {
                            flashView.sendKey(s.charAt(i), true);
                            flashView.sendKey(s.charAt(i), false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(
                            final CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                    }
                };
        flashKeyboardText.addTextChangedListener(keyboardTextWatcher);
        flashKeyboardText.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
        // Hardware key events reach the remote view only while the active tab is in flash mode.
        flashKeyboardText.setInputListener(
                new KeyEventListener() {
                    @Override
                    public void handleKeyEvent(KeyEvent event) {
                        final BrowserObject browser = browserObjects.getActiveObject();

                        if (browser != null && browser.isFlashMode() && event != null) {
                            flashView.dispatchKeyEvent(event);
                        }
                    }
                });
        settingsList = (ListView) activity.findViewById(R.id.settingsList);
        settingsContainer = (ViewGroup) activity.findViewById(R.id.settingsLayout);

        textSearchLayout = (RelativeLayout) activity.findViewById(R.id.textSearchLayout);

        activity.findViewById(R.id.nextButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browserObjects.getActiveObject().getBrowser().findNext(true);
                    }
                });
        activity.findViewById(R.id.closeButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browserObjects.getActiveObject().getBrowser().clearMatches();
                        textSearchLayout.setVisibility(View.GONE);
                    }
                });
        final EditText searchField = (EditText) activity.findViewById(R.id.searchField);
        // Enter in the find field hides the keyboard and highlights all matches in the active
        // WebView.
        searchField.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm =
                                    (InputMethodManager)
                                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                            browserObjects.getActiveObject().getBrowser().findAll(searchField.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

        overflowButtonsLayout = (ViewGroup) activity.findViewById(R.id.overflowButtonsLayout);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen size in dp; the smaller side decides. A 360x640 dp phone gives 360.
        float w = CommonUtils.scaleDown(size.x, density);
        float h = CommonUtils.scaleDown(size.y, density);
        if (w < h) {
            h = w;
        }

        // Move buttons to the overflow layout on small screens
        if (h <= 400) {
            overflowButtonsLayout.setVisibility(View.VISIBLE);

            ((ViewGroup) leftButton.getParent()).removeView(leftButton);
            LinearLayout.LayoutParams rParams =
                    new LinearLayout.LayoutParams(
                            (int) (46 * density),
                            (int) (46 * density),
                            1f);
            leftButton.setLayoutParams(rParams);
            overflowButtonsLayout.addView(leftButton);

            ((ViewGroup) rightButton.getParent()).removeView(rightButton);
            rParams =
                    new LinearLayout.LayoutParams(
                            (int) (46 * density),
                            (int) (46 * density),
                            1f);
            rightButton.setLayoutParams(rParams);
            overflowButtonsLayout.addView(rightButton);
            if (h <= 320) {
                ((ViewGroup) refreshStopLayout.getParent()).removeView(refreshStopLayout);
                rParams =
                        new LinearLayout.LayoutParams(
                                (int) (46 * density),
                                (int) (46 * density),
                                1f);
                refreshStopLayout.setLayoutParams(rParams);
                overflowButtonsLayout.addView(refreshStopLayout);
            }
        }

        // The remote view gets the activity, settings updates and this controller as listener
        // before any tab is restored.
        settingsController = new BrowserSettingsController(activity, settingsList, this);
        flashView.setActivity(activity);
        settingsController.addSettingListener(flashView);
        flashView.setListener(this);
        hideMenus();
        restoreBrowsers();

        showFlashHelpIcon();

        View.OnLayoutChangeListener layoutListener =
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        updateLayout();
                    }
                };

        mainLayout.addOnLayoutChangeListener(layoutListener);
        showHelpStage(false);
    }

    /**
     * Toggles the share menu, closing the other menus first.
     */
    protected void toggleMenuLinks() {
        if (linkMenu.getVisibility() == View.VISIBLE) {
            hideMenus();
        } else {
            hideMenus();
            linkMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detached while clearing so the empty text does not trigger the URL watcher's menu handling.
     */
    public void clearUrlField() {
        // Clear and focus
        urlText.removeTextChangedListener(urlTextWatcher);
        urlText.setText("");
        urlText.addTextChangedListener(urlTextWatcher);
        urlText.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(
                urlText,
                0,
                new EmptyResultReceiver(this, mainHandler));
    }

    /**
     * Two one-time setup steps, each guarded by its own flag. The first adds a default bookmark
     * and saves it; the second only refreshes the manager. The method then opens a bookmark panel
     * for the current page, releasing any previous panel.
     */
    public void addDefaultBookmarks() {
        if (!CommonUtils.getBooleanSetting(CommonUtils.SettingNames.addbookmarkv1, false)) {
            CommonUtils.setBooleanSetting(CommonUtils.SettingNames.addbookmarkv1, true);
            BookmarkData data =
                    new BookmarkData(
                            "http://www.amazon.com/?_encoding=UTF8&tag=AFFILIATE_TAG&linkCode=ur2&camp=1789&creative=390957",
                            "Amazon Shopping",
                            false,
                            "/");
            BookmarkManager bookmarkHelper =
                    new BookmarkManager(
                            this, "/", data, browserObjects.getActiveObject(), getBrowserObjects(), activity);
            bookmarkHelper.refresh();
            bookmarkHelper.addBookmark(
                    "Amazon Shopping",
                    "http://www.amazon.com/?_encoding=UTF8&tag=AFFILIATE_TAG&linkCode=ur2&camp=1789&creative=390957");
            bookmarkHelper.saveBookmarks();
            bookmarkHelper.refresh();
        }
        if (!CommonUtils.getBooleanSetting(CommonUtils.SettingNames.addbookmarkv2, false)) {
            CommonUtils.setBooleanSetting(CommonUtils.SettingNames.addbookmarkv2, true);
            BookmarkData data =
                    new BookmarkData(
                            "http://www.amazon.com/?_encoding=UTF8&tag=AFFILIATE_TAG&linkCode=ur2&camp=1789&creative=390957",
                            "Amazon Shopping",
                            false,
                            "/");
            new BookmarkManager(
                    this, "/", data, browserObjects.getActiveObject(), getBrowserObjects(), activity).refresh();
        }

        ListView bookmarkView = (ListView) activity.findViewById(R.id.bookmarkListView);
        BookmarkData data =
                new BookmarkData(
                        browserObjects.getActiveObject().getWeburl(),
                        browserObjects.getActiveObject().getWebtitle(),
                        false,
                        "/");
        BookmarkManager bookmarkHelper =
                new BookmarkManager(
                        this, "/", data, browserObjects.getActiveObject(), getBrowserObjects(), activity);
        if (bookmarkPanel != null) {
            bookmarkPanel.release();
        }
        bookmarkPanel = new BookmarkViewController(activity, bookmarkView, this, bookmarkHelper, "/", "Bookmarks", true);
        bookmarkPanel.show();
    }

    /**
     * Shows the active tab's history under the address field. Its width is two thirds of the field
     * with a floor of 240 dp; at density 2 a 300 px field gives 480 px. It returns true in every
     * case, so a long press is always consumed.
     */
    public boolean showBookmarkHistory() {
        if (browserObjects.getActiveObject().getHistoryList() != null
                && browserObjects.getActiveObject().getHistoryList().size() > 0) {
            urlText.requestFocus();
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) urlHistoryList.getLayoutParams();
            params.width = (int) (urlText.getWidth() * 0.66);
            if (params.width < (240 * density)) {
                params.width = (int) (240 * density);
            }

            urlHistoryList.setLayoutParams(params);
            urlHistoryList.setVisibility(View.VISIBLE);
            ArrayList<BrowserURLObject> takeList = new ArrayList<BrowserURLObject>();
            takeList.addAll(browserObjects.getActiveObject().getHistoryList());
            BrowserUrlAdapter urlAdapter = new BrowserUrlAdapter(activity.getApplicationContext(), takeList);
            urlHistoryList.setAdapter(urlAdapter);
            urlAdapter.notifyDataSetChanged();
        }
        return true;
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainLayout.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Closes the first tab as many times as there were tabs. The last call replaces the final tab,
     * leaving one fresh homepage tab.
     */
    void closeAllBrowsers() {
        int tabCount = browserObjects.size();
        for (int i = 0; i < tabCount; i++) {
            closeTab(0);
        }
    }

    /**
     * Losing address focus closes history. Gaining it closes the other menus, selects the text and
     * opens the keyboard.
     */
    @Override
    public void onFocusChange(View v, boolean isSelected) {
        if (v.getId() == R.id.urlText) {
            if (!isSelected) {
                urlHistoryList.setVisibility(View.GONE);
            } else {
                hideMenus();
                urlText.setHint(R.string.urlhint);
                urlText.selectAll();
                InputMethodManager imm =
                        (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(urlText, 0);
            }
        } else if (v.getId() == R.id.settingsList) {
            hideMenus();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BrowserURLObject host = (BrowserURLObject) urlHistoryList.getItemAtPosition(position);
        if (host.getWeburl() == null) {
            String searchUrl = searchUrlTemplate.replace("{search}", Uri.encode(host.getWebtitle()));
            CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.Search, "SuggestClick");
            CommonUtils.trackSearch(host.getWebtitle(), browserObjects.getActiveObject().isFlashMode());
            String weburl;
            // A single word with a dot is opened as an address when it forms a valid URL
            if (host.getWebtitle() != null &&
                    !host.getWebtitle().contains(" ") && host.getWebtitle().contains(".")) {
                try {
                    weburl = host.getWebtitle();
                    if (!weburl.startsWith("http")) {
                        weburl = "http://" + host.getWebtitle();
                    }
                    new URL(weburl);
                } catch (Exception ex) {
                    weburl = searchUrl;
                }
            } else {
                weburl = searchUrl;
            }
            loadUrlInput(weburl);
        } else {
            loadUrlInput(host.getWeburl());
        }
        urlHistoryList.setVisibility(View.GONE);
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.rightButton || v.getId() == R.id.leftButton) {
            return showBookmarkHistory();
        }
        return false;
    }

    /**
     * Applies the current font-size zoom to every tab that already has a WebView.
     */
    public void updateTextZoom() {
        int textZoom = textZoomForLevel(BrowserSettingsController.getFontSize());
        for (BrowserObject object : browserObjects) {
            WebView view = object.getBrowser();
            if (view != null) {
                view.getSettings().setTextZoom(textZoom);
            }
        }
    }

    public void fetchConfig() {
        startFlashConnection(1.0);
    }

    /**
     * Waits 0.3 seconds after a keystroke. It fetches only if the text is unchanged and the task
     * was not cancelled by a newer keystroke.
     */
    public void scheduleSearchSuggest() {
        if (suggestTask != null) {
            suggestTask.cancel();
            suggestTask = null;
        }
        final String query = urlText.getText().toString();
        suggestTask =
                new DelayTimer(
                        mainHandler,
                        0.3,
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (query.equals(urlText.getText().toString())) {
                                    if (suggestTask != null) {
                                        lastQuery = urlText.getText().toString();
                                        fetchSuggestions(lastQuery);
                                    }
                                }
                            }
                        });
        suggestTask.start();
    }

    /**
     * Null checks let this run before initViews has found these views.
     */
    public void hideMenus() {
        if (settingsContainer != null) {
            if (settingsContainer.getVisibility() == View.VISIBLE) {
                settingsContainer.setVisibility(View.GONE);
            }
        }
        if (urlHistoryList != null) {
            if (urlHistoryList.getVisibility() == View.VISIBLE) {
                urlHistoryList.setVisibility(View.GONE);
            }
        }
        if (linkMenu != null) {
            if (linkMenu.getVisibility() == View.VISIBLE) {
                linkMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The settings list is rebuilt each time it opens, and the keyboard is hidden.
     */
    public void toggleSettings() {
        if (settingsContainer.getVisibility() == View.VISIBLE) {
            hideMenus();
        } else {
            hideMenus();
            settingsController.buildSettingsList();
            if (settingsContainer.getVisibility() != View.VISIBLE) {
                settingsContainer.setVisibility(View.VISIBLE);
            }
            urlText.clearFocus();
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
        }
    }

    public void goBack() {
        hideMenus();
        browserObjects.getActiveObject().goBack();
    }

    public void goForward() {
        hideMenus();
        browserObjects.getActiveObject().goForward();
    }

    public void reloadPage() {
        hideMenus();
        if (browserObjects.getActiveObject().isFlashMode()) {
            flashView.reload();
        } else {
            browserObjects.getActiveObject().reload();
        }
    }

    public void stopPage() {
        if (browserObjects.getActiveObject().isFlashMode()) {
            flashView.stop();
        } else {
            browserObjects.getActiveObject().getBrowser().stopLoading();
        }
    }

    /**
     * Turns the active tab into flash mode. A connected session switches it over at once.
     * Otherwise the config is fetched unless already loaded, and the upgrade dialog follows
     * whether the fetch succeeded or not. That dialog leads to checkForceUpdate and
     * resumeFlashSession.
     */
    public void toggleFlashMode() {
        boolean shouldContinue = true;
        if (browserObjects.getActiveObject() != null) {
            String weburl = browserObjects.getActiveObject().getWeburl();
            try {
                Uri uri = Uri.parse(weburl);
                String host = uri.getHost();
                if (host != null) {
                    // Pages on these search hosts are refused flash mode with a message.
                    if (host.endsWith("search.ask.com") || host.endsWith("search.vendor.example")) {
                        Toast.makeText(activity, R.string.this_page_does_not_need_flash, Toast.LENGTH_SHORT).show();
                        shouldContinue = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (!shouldContinue) return;

        if (flashView.isConnected()) {
            if (flashDisconnectTask != null) {
                flashDisconnectTask.cancel();
                flashDisconnectTask = null;
            }

            // Only the active tab stays in flash mode
            boolean activate = true;
            for (BrowserObject object : getBrowserObjects()) {
                if (object != browserObjects.getActiveObject()) {
                    if (object.isFlashMode()) {
                        object.setFlashMode(false);
                        if (!object.getTabId().equals("0")) {
                            flashView.closeTab(object.getTabId());
                        }
                        object.setTabId(null);
                        if (object.getBrowser() != null) {
                            object.getBrowser().loadUrl(object.getWeburl().replace("APN11596", "APN11597"));
                        }
                    }
                }
            }
            flashView.activateTab("0");
            browserObjects.getActiveObject().setFlashMode(activate);
            browserObjects.getActiveObject().setTabId("0");
            String weburl = browserObjects.getActiveObject().getWeburl();
            String url = CommonUtils.toDesktopUrl(weburl);
            if (url == null) {
                url = weburl;
            }

            flashView.loadUrl(url);

            refreshActiveTab();
            setFlashButtons(activate);
            updateFlashAds();
            updateScrollPosition();

            flashView.resume();
            Toast.makeText(activity, CommonUtils.getOverriddenString(R.string.vpn_session_started), Toast.LENGTH_SHORT).show();
        } else {
            // With no connected network, only an alert is shown.
            if (!isNetworkAvailable()) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Internet not available")
                        .setMessage("Internet is currently not available on this device. Please check your network connection and try again.")
                        .setPositiveButton(
                                "Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                if (!activity.isFinishing()) {
                    dialog.show();
                }
                return;
            }
            // Disabled until the dialog or connection path re-enables them, which blocks repeated
            // taps.
            globeButton.setEnabled(false);
            flashButton.setEnabled(false);
            if (configState != 2) {
                startFlashAuth(
                        new Runnable() {
                            @Override
                            public void run() {
                                configState = 2;
                                showUpgradeDialog();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                showUpgradeDialog();
                            }
                        });
            } else {
                showUpgradeDialog();
            }
        }
    }

    /**
     * Starts the remote connection if needed and puts the active tab on remote tab "0" at once.
     * The page itself loads in onSessionConnected.
     */
    public void resumeFlashSession() {
        CommonUtils.logDebug("Resuming with flash session phase 2");
        flashKeyboardPending = false;
        if (!flashView.isConnected()) {
            CommonUtils.logDebug("Connecting...");
            Toast.makeText(activity, CommonUtils.getOverriddenString(R.string.vpn_session_starting), Toast.LENGTH_SHORT).show();
            if (BrowserSettingsController.getFlashLocal() == 0) {
                Toast.makeText(
                        activity,
                        CommonUtils.getOverriddenString(R.string.flashlocalwarning),
                        Toast.LENGTH_SHORT)
                        .show();
            }
            waitingView.setVisibility(View.VISIBLE);
            connectingIcon.clearAnimation();
            // The connecting icon spins 14400 degrees over 60 seconds, which is 40 turns.
            connectingIcon.animate().rotationBy(14400).setDuration(60000);

            hideMenus();
            flashStartTime = System.currentTimeMillis();
            flashView.start(activity.getBaseContext(), this);
        }
        browserObjects.getActiveObject().setFlashMode(true);
        browserObjects.getActiveObject().setTabId("0");
        openedFlashTabs.put("0", "0");
        // The local WebView stops loading, since the page now comes from the remote session.
        if (browserObjects.getActiveObject().getBrowser() != null) {
            browserObjects.getActiveObject().getBrowser().stopLoading();
        }
        setFlashButtons(true);
        refreshActiveTab();
    }

    /**
     * A touch on the remote page takes focus off the address field. With a hardware keyboard,
     * focus goes to the hidden input so keys reach the session.
     */
    @Override
    public void onRemoteTouch() {
        if (urlText.isFocused()) {
            urlText.clearFocus();
        }
        hideMenus();
        if (isPhysicalKeyboard()) {
            flashKeyboardText.requestFocus();
        }
    }

    public HashMap<String, HashMap<String, CookieObject>> getCookieStore() {
        return cookieStore;
    }

    @Override
    public void onShowKeyboard() {
        showKeyboard();
    }

    @Override
    public void onHideKeyboard() {
        hideKeyboard();
    }

    @Override
    public void onKeyboardRequested() {
        showFlashKeyboard();
    }

    /**
     * The bar hides and the keyboard is marked pending, so showing the bar again reopens it. For
     * free-tier users the flash hint is retried after 3000 ms.
     */
    @Override
    public void onFullscreenRequested() {
        enterFullscreen();

        flashKeyboardPending = true;
        if (CommonUtils.isExpired()) {
            mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            showFlashHelpIcon();
                        }
                    },
                    3000L);
        }
    }

    @Override
    public void onMouseModeRequested() {
        cycleMouseMode();
    }

    /**
     * Scrolls the active page to the top. Flash tabs get a remote scroll command with a large
     * negative value; local ones animate scrollY to 0 over 400 ms. In mode 0 with the bar shown,
     * the view is then shifted below the bar.
     */
    public void updateScrollPosition() {
        BrowserObject object = browserObjects.getActiveObject();
        if (object == null) {
            return;
        }
        View view;
        if (object.isFlashMode()) {
            view = flashView;
            flashView.sendCommand("sb0,-10000000");
        } else {
            view = object.getBrowser();
            ObjectAnimator animator =
                    ObjectAnimator.ofInt(view, "scrollY", new int[]{view.getScrollY(), 0});
            animator.setDuration(400);
            animator.start();
        }
        if (BrowserSettingsController.getToolbarMode() == 0) {
            if (!isTopbarHidden) {
                if (view.getTranslationY() != topLayout.getHeight()) {
                    view.animate().translationY(topbarLayout.getHeight());
                }
            }
        }
    }

    /**
     * Gathers cookies before the session starts, so sendCookies on connect has fresh entries.
     */
    @Override
    public void onSessionStarting() {
        buildCookieEntries();
    }

    /**
     * Counter that showUpgradeDialog raises on every flash attempt. Zero means flash has never
     * been tried.
     */
    int getLoadingState() {
        return CommonUtils.getIntSetting(CommonUtils.SettingNames.lbolt, 0);
    }

    public int getFlashEngine() {
        return BrowserSettingsController.getFlashEngine();
    }

    /**
     * Fetches the profile again now that it can carry the advertising id.
     */
    public void onAdIdReady() {
        startFlashConnection(1.0);
    }

    /**
     * After a purchase, ads are cleared and the settings list is rebuilt.
     */
    public void onPurchaseConfirmed() {
        removeBannerAds();
        removeHouseAds();
        settingsController.buildSettingsList();
    }
}
