/*
 * Hosts a payment web page in a WebView and connects it to native code. The launch methods pack a
 * WebParam and a session key into the intent, and onCreate reads them back, preferring saved
 * state. It then wires the WebView clients and the SPBridge JavaScript interface, loads a URL or
 * inline HTML, and applies display options taken from the URL query. Page-facing calls go through
 * WebPageController, which is bound to this activity as its WebPageHost and receives lifecycle,
 * back, activity-result and keyboard events. The managerKey selects the PaySession shared with the
 * rest of the SDK, and every exit path either reports a cancel, reports the session's pending
 * result, or just finishes.
 */
package com.talnero.paysdk.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnero.common.appertizers.Logger;
import com.talnero.common.utils.Utils;
import com.talnero.common.utils.algo.HashUtils;
import com.talnero.paysdk.R;
import com.talnero.paysdk.base.activity.BaseTitleActivity;
import com.talnero.paysdk.base.config.SPConfigManager;
import com.talnero.paysdk.base.dialog.ConfirmDialog.DialogListener;
import com.talnero.paysdk.base.dialog.DialogHelper;
import com.talnero.paysdk.base.locale.LocaleHelper;
import com.talnero.paysdk.base.stats.EventTracker;
import com.talnero.paysdk.base.stats.StatsParamBuilder;
import com.talnero.paysdk.base.timing.PayTimer;
import com.talnero.paysdk.bean.SPPayListenerResult;
import com.talnero.paysdk.pay.entry.SPMerchantParam;
import com.talnero.paysdk.pay.session.PayResultNotifier;
import com.talnero.paysdk.pay.session.PaySession;
import com.talnero.paysdk.pay.session.PaySessionManager;
import com.talnero.paysdk.utils.MapUtils;
import com.talnero.paysdk.utils.NavigationBarUtils;
import com.talnero.paysdk.utils.PageExitChecker;
import com.talnero.paysdk.utils.StatusBarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SPWebActivity extends BaseTitleActivity implements View.OnClickListener, WebPageHost {

    private WebView webView;
    private ProgressBar progressBar;
    private SPWebChromeClient chromeClient;
    private SPWebViewClient webViewClient;

    /**
     * Used as the view whose visible display frame is measured when estimating the soft keyboard
     * height.
     */
    private View webContainer; // 包含webView的容器
    private WebParam webParam;
    private WebPageController pageController;
    private SPMerchantParam merchantParam;
    /**
     * True only when launched through start(), which sets the entryFromMerchant extra; it decides
     * whether a user cancel is reported back through PayResultNotifier.
     */
    private boolean fromMerchant = false;// 是否是商户启动的
    /**
     * Key of the PaySession in PaySessionManager that this page belongs to; 0 means no key was
     * passed in the intent.
     */
    private int managerKey;

    // 1: default, 2: no navigation, 3: full screen in landscape
    private int displayStyle = 1;

    /**
     * Last keyboard height sent to the page; reportKeyboardHeight compares against it so that only
     * changes are dispatched.
     */
    private int keyboardHeight = 0;

    /**
     * Launches as a merchant entry: the WebParam is nested inside a Bundle under the same
     * "webPara" key that parseIntent and onSaveInstanceState use, and entryFromMerchant is set so
     * a back-out reports CANCEL.
     */
    public static void start(Context ctx, WebParam webParam, int managerKey) {
        Intent intent = new Intent(ctx, SPWebActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("webPara", webParam);
        intent.putExtra("webPara", bundle);
        intent.putExtra("entryFromMerchant", true);
        intent.putExtra("keyManager", managerKey);
        ctx.startActivity(intent);
    }

    /**
     * Same packing as start() but with request code 1 and without entryFromMerchant, so user
     * cancels from this entry finish silently.
     */
    public static void startForResult(Activity activity, WebParam webParam, int managerKey) {
        Intent intent = new Intent(activity, SPWebActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("webPara", webParam);
        intent.putExtra("webPara", bundle);
        intent.putExtra("keyManager", managerKey);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sp_base_web_activity;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerView = findViewById(R.id.web_view_container);
        // Timing is initialised before anything else; trackPageView later reads a duration from
        // PayTimer.
        PayTimer.init();
        // The controller must exist before parseIntent and initViews, because getParam,
        // applyWebViewConfig and the JS bridge all route through it.
        initController();
        Logger.d("SPWebActivity", "onCreate " + Process.myTid() + " savedInstanceState=" + savedInstanceState + " this" + this);
        // Must run before initViews and loadContent, since they read webParam; a missing "webPara"
        // bundle makes the getParcelable call fail.
        parseIntent(savedInstanceState);
        initViews();
        loadContent();
        applyDisplayStyle();
        bindBackClick();
        trackPageView();
        registerKeyboardListener();
        // Restores the session key saved by onSaveInstanceState, but only when the intent itself
        // carried none (key 0).
        if (savedInstanceState != null){
            if (managerKey == 0){
                managerKey = savedInstanceState.getInt("storeManagerKey");
            }
        }
    }
    
    private void parseIntent(Bundle savedInstanceState) {
        Bundle bundle;
        // Saved state wins over the launch intent, so a recreated activity keeps any values added
        // through putParam before it was destroyed.
        if (savedInstanceState != null){
            bundle = savedInstanceState.getBundle("webPara");
            if (bundle == null){
                bundle = getIntent().getBundleExtra("webPara");
            }
        }else {
            bundle = getIntent().getBundleExtra("webPara");
        }
        webParam = bundle.getParcelable("webPara");
        managerKey = getIntent().getIntExtra("keyManager", 0);
        // Marks this key as the active session; the session also records this instance's hashCode,
        // which finishWithPendingResult later checks so only the activity that claimed the session
        // reports its result.
        PaySessionManager.getInstance().setActiveKey(managerKey);
        PaySession session = PaySessionManager.getInstance().getSession(managerKey);
        if (session != null ){
            session.setActivityHash(hashCode());
            if (session.getMerchantParam() != null){
                merchantParam = session.getMerchantParam();
            }
        }
        Logger.d("SPWebActivity", "parseIntent webParam=" +webParam.getUrl() +" extra=" +webParam.getExtra());
        Logger.d("SPWebActivity", "managerKey=" +managerKey +" merchantParam=" +(merchantParam != null ? merchantParam.toString() : "null"));
        fromMerchant = getIntent().getBooleanExtra("entryFromMerchant", false);
        if(merchantParam!=null){
            // The merchant's language is applied before the views are built, so later string
            // lookups use that locale.
            LocaleHelper.setLanguage(this,merchantParam.getLanguage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Estimates keyboard height on every layout pass. For example, a decor height of 2000, a
     * status bar of 60 and a visible frame 1100 tall give 2000 - 60 - 1100 = 840. That is above
     * 100, so a navigation bar height of, say, 120 is subtracted, giving 720.
     */
    private void registerKeyboardListener() {
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // rect will be populated with the coordinates of the area that is still visible
                webContainer.getWindowVisibleDisplayFrame(rect);
                int screenHeight = getWindow().getDecorView().getHeight();
                int keyboardHeight = screenHeight - StatusBarUtils.getStatusBarHeight(SPWebActivity.this) - (rect.bottom - rect.top);

                // Differences of 100 px or less are treated as no keyboard, so small layout shifts
                // are reported as 0.
                if (keyboardHeight > 100){
                    int windowDiff = NavigationBarUtils.getNavigationBarHeight(SPWebActivity.this);
                    keyboardHeight -= windowDiff;
                }else {
                    keyboardHeight = 0;
                }
                // The local value computed here is what is passed on; reportKeyboardHeight is what
                // updates the field.
                reportKeyboardHeight(keyboardHeight);
            }
        });
    }

    public void initController() {
        if (pageController == null) {
            pageController = new WebPageController();
            pageController.bindHost(this);
        }
    }

    private void initViews() {
        webContainer = this.findViewById(R.id.web_view_container);
        webView = this.findViewById(R.id.webView);
        progressBar = this.findViewById(R.id.pb);
        chromeClient = new SPWebChromeClient(this);
        webViewClient = new SPWebViewClient(this, webView);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        // Page scripts reach native code as window.SPBridge.invokeNative; calls arrive on a
        // WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "SPBridge");
        // Remote debugging of WebView contents is turned on only outside the production
        // configuration.
        if (!SPConfigManager.isProd() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The existing user agent is kept and an extra suffix is appended, so servers see both the
        // system string and the SDK marker.
        String ua = webView.getSettings().getUserAgentString();
        ua += "; Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Mobile Safari/537.36; TalneRoPaySDK";
        webView.getSettings().setUserAgentString(ua);
        // A webViewConfig entry may be a JSONObject or a JSON string. When webParam is null,
        // getParam returns "", and parsing that throws a JSONException, which is caught, so no
        // config is applied.
        Object webViewConfig = getParam("webViewConfig");
        if (webViewConfig != null){
            if (webViewConfig instanceof  JSONObject){
                applyWebViewConfig((JSONObject)webViewConfig);
            }else if (webViewConfig instanceof String){
                try {
                    applyWebViewConfig(new JSONObject((String)webViewConfig));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Utils.disableAccessibility(this);
    }

    /**
     * Inline HTML takes priority over the URL; the error view is shown only when there is neither
     * HTML nor URL, or no WebParam at all.
     */
    private void loadContent() {
        if (webParam != null) {
            if (TextUtils.isEmpty(webParam.getHtmlData())) {
                if (TextUtils.isEmpty(webParam.getUrl())) {
                    showErrorView();
                } else {
                    webView.loadUrl(webParam.getUrl());
                }
            } else {
                webView.loadData(webParam.getHtmlData(), "text/html", "utf-8");
            }
        } else {
            showErrorView();
        }
    }

    /**
     * applyPageParams runs first because it may overwrite displayStyle from the URL query before
     * the branch below reads it.
     */
    private void applyDisplayStyle() {
        applyPageParams();
        if (displayStyle == 1) {
            setTitleBarVisible(false);
        } else if (displayStyle == 2) {
            setTitleBarVisible(false);
            setNavigationVisible(false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Every style other than 1 and 2, including 3 and any unexpected number, lands here.
            // The title and right-side controls prefer resource ids and fall back to plain strings
            // when the id is 0.
            if (webParam != null) {
                if (webParam.getTitleResId() != 0) {
                    setTitleText(getResources().getString(webParam.getTitleResId()));
                } else {
                    setTitleText(webParam.getTitle());
                }

                if (webParam.getRightTextResId() != 0) {
                    setRightText(webParam.getRightTextResId());
                } else {
                    setRightText(webParam.getRightText());
                }

                if (webParam.getRightButtonResId() != 0) {
                    setRightButtonIcon(webParam.getRightButtonResId());
                } else {
                    setRightButtonText(webParam.getRightButtonText());
                }

                setOnBackClickListener(this);
                setOnRightClickListener(this);
            }
        }
    }

    /**
     * Reads display options from the URL query string. For example,
     * ?style=2&screen=horizontal&showClose=1 sets displayStyle to 2, requests landscape and shows
     * a close button that finishes the page. With no URL, the defaults stay.
     */
    private void applyPageParams(){
        String url = null;
        if (webParam != null) {
            url = webParam.getUrl();
        }
        if (url == null){
            return;
        }
        Map<String, String> param = com.talnero.net.url.UrlUtils.getQueryParams(url);
        String style = MapUtils.get(param, "style");
        String screen = MapUtils.get(param, "screen");
        String showClose = MapUtils.get(param, "showClose");
        // A missing style keeps the current value, and a non-numeric one such as "abc" falls back
        // to 1.
        if (!TextUtils.isEmpty(style)){
            try {
                displayStyle = Integer.parseInt(style);
            }catch (Exception e){
                displayStyle = 1;
            }
        }
        if ("vertical".equals(screen)){
            // The orientation is only requested when it differs, so a value that is already in
            // place is not requested again.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else if ("horizontal".equals(screen)){
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        if (!TextUtils.isEmpty(showClose)){
            // Any value other than "1" hides the close button; an absent value leaves it
            // untouched.
            boolean show = "1".equals(showClose);
            setCloseVisible(show);
            if (show){
                setOnCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePage();
                    }
                });
            }
        }
    }

    /**
     * Runs after applyDisplayStyle, so it replaces any back listener set there and makes the
     * title-bar back button follow the same chain as the hardware back key.
     */
    private void bindBackClick() {
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.left_textview
                || view.getId() == R.id.return_view) {
        } else if (view.getId() == R.id.right_textview) {
        } else if (view.getId() == R.id.right_button) {
            
        }
    }

    /**
     * Called by the WebView clients as loading progresses; the value is passed straight to the
     * ProgressBar.
     */
    @Override
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void updateProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void closePage() {
        finish();
    }

    /**
     * Builds "javascript:name(arg)" with arg inserted verbatim, so the caller must pass a valid
     * JavaScript expression. For example, name cb with arg {"ok":1} runs cb({"ok":1}). The call is
     * posted to the UI thread because WebView methods must run there, while bridge calls come from
     * another thread.
     */
    @Override
    public void callJsFunction(final String functionName, final String arg) {
        if (TextUtils.isEmpty(functionName)) {
            Logger.i("SPWebActivity", "runJs callback is empty. " + arg);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript:" + functionName + "(" + arg + ")");
                }
            }
        });
    }

    /**
     * Same posting as callJsFunction, but runs an arbitrary script body instead of a single
     * function call.
     */
    public void runJsCode(final String jsCode){
        if (TextUtils.isEmpty(jsCode)) {
            Logger.i("SPWebActivity", "runJs jsCode is empty. " + jsCode);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript:" + jsCode);
                }
            }
        });
    }

    /**
     * Returns "" rather than null when there is no WebParam, so callers should not read an empty
     * result as "key absent".
     */
    @Override
    public Object getParam(String key) {
        if (webParam != null) {
            return webParam.getValue(key);
        } else {
            return "";
        }
    }

    /**
     * Always returns a non-null string: empty when there is no WebParam or its extra is empty.
     */
    @Override
    public String getExtra() {
        String extra = "";
        if (webParam != null) {
            if (!TextUtils.isEmpty(webParam.getExtra())) {
                extra = webParam.getExtra();
            }
        }
        return extra;
    }

    /**
     * Writes are dropped when there is no WebParam or the key is empty; stored values persist
     * across recreation via onSaveInstanceState.
     */
    @Override
    public void putParam(String key, Object value) {
        if (webParam != null) {
            if (!TextUtils.isEmpty(key)) {
                webParam.putValue(key, value);
            }
        }
    }

    @Override
    public WebParam getWebParam() {
        return webParam;
    }

    @Override
    public boolean isWebPage() {
        return true;
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void applyWebViewConfig(JSONObject json) {
        if (getPageController() != null) {
            getPageController().applyWebViewConfig(json, webView);
        }
    }

    @Override
    protected int getTitleBarStyle() {
        return 0;
    }

    @Override
    public void onBackPressed(){
        handleBackPress();
    }

    /**
     * Back handling order: the controller gets the first chance; only if it does not consume the
     * event does the chain check a page exit dialog, then WebView history, then an activity exit
     * dialog, and finally finish with a user cancel. Each step that acts returns early.
     */
    public void handleBackPress(){
        {
            if (!getPageController().onBackPressed()) {
                if (checkPageExitDialog()) {
                    Logger.d("SPWebActivity", "onBackBtnPressed checkPopDialogWhenPageExit succeeded");
                    return;
                }

                // A page that has history goes back one step instead of closing the activity.
                if (goBackInWebView()) {
                    return;
                }

                if (checkActivityExitDialog()){
                    Logger.d("SPWebActivity", "onBackBtnPressed checkPopDialogWhenActivityExit succeeded");
                    return;
                }
                finishWithUserCancel();
                return;
            }
        }
    }

    /*
        finish based on user action(click back)
     */
    private void finishWithUserCancel() {
        // finish() only schedules the close, so the cancel notification below still runs on this
        // call.
        finish();
        //用户自己取消掉了，告诉他们一声
        if (fromMerchant) {
            String cancelMessage =getString(R.string.sp_common_error_user_cancel);
            PaySessionManager sessionManager = PaySessionManager.getInstance();
            PaySession session = sessionManager.getSession(managerKey);
            if (session != null) {
                SPPayListenerResult result = new SPPayListenerResult();
                result.setStatus(SPPayListenerResult.ResultStatus.CANCEL);
                result.setMessage(cancelMessage);
                result.setExtra(session.getExtra());
                // The result carries a fixed error code together with the session's extra, trade
                // number and order id, and is stored on the session before it is sent out.
                result.setErrorCode(10009);
                result.setTradeNo(session.getTradeNo());
                result.setOrderId(session.getOrderId());
                session.setResult(result);
                PayResultNotifier.notifyResult(result, managerKey);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getPageController() != null) {
            getPageController().onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumeTimers acts on WebView timers process-wide, so this also restarts timers paused
        // elsewhere, such as by the controller's onPause.
        if (webView != null) {
            webView.resumeTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
        if (getPageController() != null) {
            getPageController().onResume();
        }
    }

    @Override
    public void showToast(String extra) {
        Toast.makeText(this, extra, Toast.LENGTH_SHORT).show();
    }

    public SPMerchantParam getMerchantParam() {
        return merchantParam;
    }
    
    @Override
    public int getManagerKey() {
        return managerKey;
    }
    
    /**
     * Results from activities started by the page are forwarded to the controller, which owns the
     * page-side handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	getPageController().onActivityResult(requestCode, resultCode, data);
    };

    @Override
    protected int getStatusBarColor() {
        return R.color.color_1687fb;
    }

    public WebPageController getPageController() {
        return pageController;
    }
    
    /**
     * Reports the session's stored result only when this instance is the one recorded in
     * parseIntent via hashCode; a result with no status yet is marked PENDING first. The page
     * finishes in every case.
     */
    @Override
    public void finishWithPendingResult() {
        PaySessionManager manager = PaySessionManager.getInstance();
        PaySession session = manager.getSession(managerKey);
        if (session != null && session.getActivityHash() == hashCode()){
            SPPayListenerResult result = session.getResult();
            if (result != null && result.getStatus() == null){
                result.setStatus(SPPayListenerResult.ResultStatus.PENDING);
            }
            PayResultNotifier.notifyResult(session.getResult(), managerKey);
        }
        finish();
    }

    @Override
    public void onPageLoaded() {
    }

    @Override
    public boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only style 3 reacts: landscape hides the title bar and navigation and goes full screen,
     * while portrait restores them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){// 横屏
            if (displayStyle == 3){
                setFullScreen(true);
            }
        }else {
            if (displayStyle == 3){
                setFullScreen(false);
            }
        }
    }

    /**
     * The session key is stored only when positive, and PaySessionManager persists its own state
     * alongside. The WebParam is always stored in the same nested "webPara" form that parseIntent
     * reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("SPWebActivity", "onSaveInstanceState");
        if (managerKey > 0){
            outState.putInt("storeManagerKey", managerKey);
            PaySessionManager.getInstance().saveState();
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("webPara", webParam);
        outState.putBundle("webPara", bundle);
    }

    /**
     * Leaving full screen also sets the translucent status and navigation flags, so content keeps
     * drawing behind the system bars.
     */
    private void setFullScreen(boolean fullScreen){
        if (fullScreen){
            setTitleBarVisible(false);
            setNavigationVisible(false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            setTitleBarVisible(true);
            setNavigationVisible(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Events from native code, such as keyboard changes and GA stats, are all passed to the
     * controller by action name.
     */
    @Override
    public boolean dispatchEvent(String action, String extra) {
        return getPageController().dispatchEvent(action, extra);
    }

    @Override
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public boolean reportGaStats(String extra){
        return getPageController().dispatchEvent("GAStats", extra);
    }

    public void flushController(){
        getPageController().flush();
    }

    /**
     * Wraps every native invocation so no Throwable reaches the WebView thread. A failure is
     * tracked as a Hybrid event with the message and raw params, and returns "" to the page.
     */
    private class JsBridge {
        @JavascriptInterface
        public String invokeNative(String params) {
            try{
                return getPageController().invokeNative(params);
            }catch (Throwable e){
                Map<String, String> extraMap = new HashMap<>();
                extraMap.put("exception", e.getMessage());
                extraMap.put("extra", params);
                EventTracker.getInstance().onEventWithAction(SPWebActivity.this, "Hybrid", "VE_Stub", "/Cashier/Hybrid/0", extraMap);
            }
            return "";
        }
    }

    /**
     * Records a page-view event whose duration is read from PayTimer between two timing keys.
     */
    private void trackPageView(){
        long from = PayTimer.getDuration("key_pay_time", "key_pay_cashier_time");
        StatsParamBuilder paramBuilder = new StatsParamBuilder();
        Map<String, String> extra = paramBuilder.setDuration(from).build();
        EventTracker.getInstance().onEvent(this, "Page_In", "/Cashier/0/0", extra);
    }

    /**
     * Only changes are dispatched. For example, going from 0 to 720 sends
     * {"oldVal":0,"newVal":720} as onKeyBoardEvent, and a repeat of 720 sends nothing. The field
     * is updated before dispatch, so handlers that call getKeyboardHeight see the new value.
     */
    private void reportKeyboardHeight(int keyBoardHeight){
        if (this.keyboardHeight != keyBoardHeight){
            try {
                JSONObject extra = new JSONObject();
                extra.put("oldVal", this.keyboardHeight);
                extra.put("newVal", keyBoardHeight);
                this.keyboardHeight = keyBoardHeight;
                Logger.d("SPWebActivity", "onKeyBoardEvent " +extra.toString());
                dispatchEvent("onKeyBoardEvent", extra.toString());
            }catch (Exception e){
            }
        }
    }

    /**
     * Exit dialog settings are looked up by the hash of the current page URL, so entries must be
     * stored in ExitDialogCache under the same HashUtils.hash key; returns true when a dialog was
     * shown and the back press is consumed.
     */
    private boolean checkPageExitDialog(){
        if (webViewClient != null) {
            String pageUrl = webViewClient.getCurrentUrl();
            if (!TextUtils.isEmpty(pageUrl)) {
                pageUrl = HashUtils.hash(pageUrl);
                JSONObject dialogParams = (JSONObject) ExitDialogCache.getInstance().get(pageUrl);
                if (dialogParams != null) {
                    showExitDialog(dialogParams);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as checkPageExitDialog, consulted only after WebView history has no earlier
     * page.
     */
    private boolean checkActivityExitDialog(){
        if (webViewClient != null) {
            String pageUrl = webViewClient.getCurrentUrl();
            if (!TextUtils.isEmpty(pageUrl)) {
                pageUrl = HashUtils.hash(pageUrl);
                JSONObject dialogParams = (JSONObject) ExitDialogCache.getInstance().get(pageUrl);
                if (dialogParams != null) {
                    showExitDialog(dialogParams);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the exit confirmation from cached params. "buttons" holds a JSON string with okBtn
     * and cancelBtn labels, and a malformed one leaves both empty. exitType defaults to 1.
     */
    private void showExitDialog(JSONObject params){
        String content = params.optString("content");
        String okBtn = "";
        String cancelBtn = "";
        String buttonsStr = params.optString("buttons");
        if (!TextUtils.isEmpty(buttonsStr)){
            try {
                JSONObject buttons = new JSONObject(buttonsStr);
                okBtn = buttons.optString("okBtn");
                cancelBtn = buttons.optString("cancelBtn");
            }catch (Exception e){
            }
        }
        final int exitType = params.optInt("exitType", 1);

        // The back/forward list is only logged here; it does not affect the dialog.
        WebBackForwardList list = webView.copyBackForwardList();
        if (list!=null){
            for (int i=0;i<list.getSize();i++){
                Logger.d("SPWebActivity", "showExitDialog         backList i=" + i + " " + list.getItemAtIndex(i).getUrl());
            }
        }
        EventTracker.getInstance().onEvent(this, "Popup_Show", "/BankPay/Leave/0", null);
        DialogHelper.showDialog(this, null, content, cancelBtn, okBtn, new DialogListener() {
            @Override
            public void onCancel() {
                EventTracker.getInstance().onEvent(SPWebActivity.this, "Popup_Click", "/BankPay/Leave/Stay", null);
            }

            @Override
            public void onConfirm() {
                EventTracker.getInstance().onEvent(SPWebActivity.this, "Popup_Click", "/BankPay/Leave/Quit", null);
                // Even after the user confirms, exit is skipped when PageExitChecker blocks the
                // current URL, and the page stays open.
                if (PageExitChecker.isExitBlocked(webViewClient != null ? webViewClient.getCurrentUrl(): "")){
                    return;
                }
                // exitType 1 sends a quit notice and then reports the session's pending result; 2
                // reports a user cancel; any other value just closes the dialog without leaving.
                if (exitType == 1){
                    PayResultNotifier.notifyQuit(SPWebActivity.this, getManagerKey());
                    finishWithPendingResult();
                }else if (exitType == 2){
                    finishWithUserCancel();
                }
            }
        });
    }

    /**
     * The WebView is destroyed after the superclass teardown, so it releases its resources once
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("SPWebActivity", "onDestroy " +this +" " +isFinishing());
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * The web page's title replaces the configured one only when the WebParam asks for it and the
     * received title is not empty.
     */
    @Override
    public void onTitleReceived(String title) {
        if (webParam.isUseWebTitle() && !TextUtils.isEmpty(title)){
            setTitleText(title);
        }
    }
}
