/*
 * Hosts the game: at start it shows a downloaded or bundled splash image, sends a device id in an
 * init request, then takes the player through the agreement page and the permission prompts before
 * handing the init data to mJConnectN. JS calls arrive through the handlers in setJCNCallback,
 * which start the native engine in initEgret and drive Mi account login, payment, app and store
 * launching, image saving and game video loading, most of them answering with a "1" or "0" string.
 * Two Handlers move work onto the main thread: mHandler for delayed login retries and
 * mDownloadHandler for a video download once a remote check succeeds. Fields such as mInitBean,
 * mIsLogin, beanPath and the three exists flags carry state between calls, so order matters: init
 * passes data on only after requestData has parsed a response, and modoLoadGameVideo sets the
 * flags that modoPlayGameVideo later reads.
 */
package com.ixtalix.hzw.mi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixtalix.hzw.mi.http.BaseHttp;
import com.ixtalix.hzw.mi.http.InitHttp;
import com.ixtalix.hzw.mi.utils.Android5497Util;
import com.ixtalix.hzw.mi.utils.CheckPag;
import com.ixtalix.hzw.mi.utils.FileUtil;
import com.ixtalix.hzw.mi.utils.SavePhotoUtil;
import com.ixtalix.hzw.mi.utils.StringToBitMap;
import com.google.gson.Gson;
import com.lorriria.driverlibrary.JConnectN;
import com.lorriria.driverlibrary.activity.ModoGameWebviewActivity;
import com.lorriria.driverlibrary.bean.ConnectionBean;
import com.lorriria.driverlibrary.bean.InitBean;
import com.lorriria.driverlibrary.bean.ModoPlayGameVideoBean;
import com.lorriria.driverlibrary.bean.NativeConfig;
import com.lorriria.driverlibrary.bean.PackNameBean;
import com.lorriria.driverlibrary.bean.UrlBean;
import com.lorriria.driverlibrary.bean.Userinfo;
import com.lorriria.driverlibrary.preload.PreloadUtil;
import com.lorriria.driverlibrary.util.CommonUtil;
import com.lorriria.driverlibrary.util.ConsoleLogUtil;
import com.lorriria.driverlibrary.util.LogUtil;
import com.lorriria.driverlibrary.util.SPUtil;
import com.lorriria.driverlibrary.util.ToastUtil;
import com.lorriria.driverlibrary.view.MainView;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import zlc.season.rxdownload2.RxDownload;
import zlc.season.rxdownload2.entity.DownloadStatus;
import zlc.season.rxdownload2.function.Utils;

/**
 * Extends CheckPermissionsActivity, which supplies checkPermission, setPremissionsCallback and
 * requestPermissions; permissionCheck depends on them because this class does not define them.
 */
public class MainActivity extends CheckPermissionsActivity {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Reset to false by mHandler when a FINISH_APP message arrives.
     */
    private boolean isExit = false;
    private final int FINISH_APP = 4;
    private final int DELAY_TIME = 6;
    private final long DELAY_LOGIN_TIME = 200L; // 延迟登录时长
    private final int MODO_LOGIN = 7; // 延迟登录
    /**
     * Set in findView to the external files directory with a trailing slash; it stays null when
     * getExternalFilesDir returns null, and downLoadPage then returns at once.
     */
    private static String SAVE_LOADPAGE_PATH;
    private JConnectN mJConnectN;

    int locale = 1;

    /**
     * Null until initEgret runs, so the lifecycle methods check it before pausing or resuming the
     * engine.
     */
    private EgretNativeAndroid nativeAndroid;
    private boolean isHaveWriteExtPermisson = true;
    /**
     * Set true only by a login that returns code 0 with account info; modoLogin skips new logins
     * while it is true, and onNewIntent clears it so a queued retry can run.
     */
    private boolean mIsLogin = false; // true:登陆
    private String mUrl;

    private final String LOCAL_USER = "local_user";
    /**
     * The first bridge login runs at once; once a login has succeeded, later login requests are
     * posted to mHandler with DELAY_LOGIN_TIME instead.
     */
    private boolean isFirstLogin = true;
    /**
     * Set true when a permission answer arrives or on devices below Android 6.0; requestSdk reads
     * it to decide whether a retry is allowed.
     */
    private boolean isCheckPermission = false;

    // 防沉迷轮询
    private final int ANTI_ADDICTION = 8; // 防沉迷延迟
    private final int ANTI_ADDICTION_TIME = 10000; // 防沉迷延迟时长
    private Map<String, Boolean> antiMap;
    private String anti_addiction_string = "anti_addiction_string";
    private Long startTime;

    // 用户信息
    private Userinfo mUserinfo;
    private ConnectionBean mLoginConnnectionBean; // 用于延迟登陆
    private ConnectionBean mPlayGameVideoConnectionBean; // 用于播放视频，便于视频返回回调ConnectionBean

    private Context mContext = this;

    /**
     * Whether the video from the last modoLoadGameVideo call is bundled in assets; when false,
     * isNetworkFileExists asks the server.
     */
    private boolean isResExists = true;


    /**
     * Built while the activity is constructed on the main thread, so it runs on the main looper.
     * isNetworkFileExists posts what=1 with the ConnectionBean after the remote file answered 200,
     * and this starts downloadVideoFile.
     */
    Handler mDownloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ConnectionBean connectionBean = (ConnectionBean) msg.obj;
                    // isNetworkExists was written by the background thread before it posted this
                    // message.
                    if (isNetworkExists) {
                        Log.d("TAG", "isLocalExists4=" + isNetworkExists);
                        // Uses the beanPath field as it stands when the message is handled, not
                        // the value it had when the message was posted.
                        downloadVideoFile(connectionBean, beanPath);
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * Main-thread handler for FINISH_APP and MODO_LOGIN; delayed login messages carry the
     * ConnectionBean in obj and go through modoLogin, so they are dropped when mIsLogin is already
     * true.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH_APP: // 双击退出,退出应用程序
                    MainActivity.this.isExit = false;
                    break;
                case MODO_LOGIN: // 延迟登录
                    ConnectionBean connectionBean = (ConnectionBean) msg.obj;
                    modoLogin(connectionBean);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Opened in onCreate on the userAgreementResult preferences file; it holds both the agreement
     * flag and the permissionCheck flag.
     */
    SharedPreferences sp = null;
    /**
     * Parsed init response, set on the UI thread in requestData and read by init, initEgret and
     * requestSdk.
     */
    private InitBean mInitBean; // 初始化返回数据实体类
    String mInitBeanMsg = ""; // 初始化返回信息

    /**
     * Fixed package that the no-argument OpenApp and both OpenMarket overloads target.
     */
    private final String packageName = "cn.modocommunity.android";
    /**
     * Page opened in a browser by the no-argument OpenWebUrl when neither the app nor the store
     * can be opened.
     */
    private final String WebUrl = "https://h5coml.vivo.com.cn/h5coml/appdetail_h5/browser_v2/index.html?appId=YOUR_APP_ID";
    /**
     * Store app package; OpenMarket checks for it, and modoScore opens ScoreActivity only when it
     * is installed.
     */
    private final String MarketName = "com.xiaomi.market";

    /**
     * Order matters: sp must be opened before requestData reads the agreement flag, and findView
     * must create mJConnectN and register its callbacks before the init request's results use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstLogin = true;
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sp = getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
        findView();
        requestData();

    }

    /**
     * The permission prompt is shown only on the first run; later runs go straight to init, and
     * permissionCheck itself calls init once its answers are in.
     */
    private void doRequestPermission() {
        if (!sp.getBoolean("permissionCheck", false)) {
            permissionCheck();

            // Saved before the user answers, so a run that ends during the prompt also skips the
            // prompt on the next start.
            Editor edit = sp.edit();
            edit.putBoolean("permissionCheck", true);
            edit.apply();
        } else {
            init();
        }
    }

    /**
     * Fallback chain: the installed app, then its store page, then the browser page, where each
     * step runs only when the one before it fails.
     */
    private void OpenApp() {
        if (CheckPag.checkApkExist(this, packageName)) {
            if (!CheckPag.openPackage(this, packageName)) {
                OpenMarket();
            }
        } else {
            OpenMarket();
        }
    }

    /**
     * Reports "1" only when the package is installed and opens; the && skips openPackage when
     * checkApkExist is false.
     */
    private void OpenApp(ConnectionBean connectionBean, String pkgName) {
        String result = CheckPag.checkApkExist(this, pkgName) && CheckPag.openPackage(this, pkgName) ? "1" : "0";
        mJConnectN.modoStatusCallback(connectionBean, result);
    }

    /**
     * Same store-then-browser chain as the second half of OpenApp, with no result reported.
     */
    private void OpenMarket() {
        if (CheckPag.checkApkExist(this, MarketName)) {
            if (!CheckPag.openMarket(this, MarketName, packageName)) {
                OpenWebUrl();
            }
        } else {
            OpenWebUrl();
        }
    }

    /**
     * The market attempt always uses the fixed packageName and reports "1" when the market opens.
     * The url argument is used only in the browser fallback.
     */
    private void OpenMarket(ConnectionBean connectionBean, String url) {
        if (CheckPag.checkApkExist(this, MarketName)) {
            if (!CheckPag.openMarket(this, MarketName, packageName)) {
                OpenWebUrl(connectionBean, url);
            } else {
                mJConnectN.modoStatusCallback(connectionBean, "1");
            }
        } else {
            OpenWebUrl(connectionBean, url);
        }
    }

    /**
     * Result of openChrome is ignored here, unlike the overload that reports to JS.
     */
    private void OpenWebUrl() {
        CheckPag.openChrome(this, WebUrl);
    }

    /**
     * Last step of the OpenMarket(ConnectionBean, String) chain, which answers "1" or "0" from
     * whether openChrome succeeded.
     */
    private void OpenWebUrl(ConnectionBean connectionBean, String url) {
        mJConnectN.modoStatusCallback(connectionBean, CheckPag.openChrome(this, url) ? "1" : "0");
    }

    /**
     * Shows a consent dialog unless the userAgreementResult flag is already saved, in which case
     * it only calls onUserAgreed. Agreeing saves the flag in the same preferences file that sp
     * uses, and refusing ends the process.
     */
    private void alertUserAgreement() {
        Log.d(TAG, "alertUserAgreement: ");
        SharedPreferences agreementSp = getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
        if (agreementSp.getBoolean("userAgreementResult", false)) {
            MiCommplatform.getInstance().onUserAgreed(this);
            Log.d(TAG, "alertUserAgreement: agreed");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重要提示");
        builder.setMessage("请同意用户协议");
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MiCommplatform.getInstance().onUserAgreed(MainActivity.this);
                Editor edit = agreementSp.edit();
                edit.putBoolean("userAgreementResult", true);
                edit.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Kills the app process rather than just finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.create().show();
        Log.d(TAG, "alertUserAgreement: show");
    }

    private ImageView mLoadingIv;
    private RelativeLayout loading_pb;
    private RelativeLayout rl_content;
    private MainView mMainView;
    /**
     * Holds the engine view on Android 11 and later, see initEgret.
     */
    protected ScrollView mScrollView;

    /**
     * Connects the layout's progress, tips and debug views to a new MainView, builds mJConnectN
     * from it and registers the bridge callbacks. It then picks the splash image: the downloaded
     * file when it exists, otherwise the bundled one.
     */
    private void findView() {
        boolean hasNotchScreen = CommonUtil.hasNotchScreen(this);

        rl_content = findViewById(R.id.content);

        RelativeLayout rl_loading = findViewById(R.id.loading_view);

        ProgressBar pb_progressPb = findViewById(R.id.progress_pb);// 横向进度条加载
        TextView tv_progressTv = findViewById(R.id.progress_tv);// 进度显示
        TextView tv_tipsTv = findViewById(R.id.tips_tv);// 提示文字

        loading_pb = findViewById(R.id.loading_pb);
        mLoadingIv = findViewById(R.id.loading_iv);

        TextView tv_memory = findViewById(R.id.tv_memory);// 内存显示
        Button btn_console = findViewById(R.id.console_btn);// debug


        mMainView = new MainView(this);
        mMainView.setLoadingView(pb_progressPb, tv_progressTv, tv_tipsTv);// 加载进度
        mMainView.setDebugView(tv_memory, btn_console, "1.0.0"); // 调试视图
        mMainView.setLogoView(loading_pb, null, hasNotchScreen);
        mJConnectN = new JConnectN(this, mMainView);
        mScrollView = findViewById(R.id.scrollView);
        setJCNCallback();
        // 设置loading视图
        mJConnectN.setLoadingView(rl_loading);

        // getExternalFilesDir returns null when shared storage is unavailable, which leaves
        // SAVE_LOADPAGE_PATH null.
        if (mContext.getExternalFilesDir(null) != null) {
            SAVE_LOADPAGE_PATH = mContext.getExternalFilesDir(null).getAbsolutePath() + "/";
        }
        // With a null path, string concatenation yields "nullxm_loading.jpg", which is why the
        // condition below tests for null before consulting file.exists.
        File file = new File(SAVE_LOADPAGE_PATH + LOADPAGE_IMAGE_NAME);

        if (SAVE_LOADPAGE_PATH == null || !file.exists()) {
            mLoadingIv.setImageResource(R.mipmap.loading_bg);
            // Clearing the saved URL means the next successful requestData downloads the splash
            // again, since any non-empty server URL then differs from the stored one.
            SPUtil.getInstance(mContext).putString(LOADPAGE_SP_KEY, "");
        } else {
            showLoadingImg(file);
        }
    }


    /**
     * 权限处理完成后初始化
     */
    private void init() {
        // onUserAgreed is called here on every init even when the agreement flow already called
        // it.
        MiCommplatform.getInstance().onUserAgreed(this);

        // The bridge is marked initialised even when mInitBean is null; it then gets no data and
        // mUrl stays unset.
        mJConnectN.setInit(true);
        if (mInitBean != null) {
            // mUrl is the value the bridge's init handler later returns to JS.
            mUrl = mInitBean.url;
            mJConnectN.setHaveWriteExtPermisson(isHaveWriteExtPermisson);
            mJConnectN.getSdkDataSuc(mInitBean);
        }
    }

    /**
     * Sends a real device id only once the agreement flag is saved; before that it sends the fixed
     * string "modo" and getOrCreateDeviceId is not called.
     */
    private void requestData() {
        boolean check = sp.getBoolean("userAgreementResult", false);
        String deviceId = check ? getOrCreateDeviceId() : "modo";
        InitHttp.packInit(this, deviceId, new BaseHttp.RequestCallback() {
            @Override
            public void success(String msg) {
                // Handling runs through runOnUiThread because it starts activities and touches
                // fields that the UI thread also reads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInitBeanMsg = msg;
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, so every later use of mInitBean
                        // checks it first.
                        mInitBean = gson.fromJson(mInitBeanMsg, InitBean.class);
                        if (mInitBean != null && mInitBean.getData() != null) {
                            // 服务端返回的最新loadPageUrl
                            String loadPageServerUrl = mInitBean.getData().getApp_load_page_url();

                            if (loadPageServerUrl != null) {
                                // 数据库保存的loadPageUrl
                                String savedLoadPageUrl = SPUtil.getInstance(mContext).getString(LOADPAGE_SP_KEY);
                                // 比较两个版本后判断是否要做操作
                                if (!loadPageServerUrl.isEmpty() && !loadPageServerUrl.equals(savedLoadPageUrl)) {
                                    // 下载图片并自动保存，也会更新sp中保存的Url
                                    downLoadPage(loadPageServerUrl);
                                }
                            }
                        }

                        // With the agreement already saved, it goes straight to permissions.
                        // Otherwise PolicyActivity is shown when the server sent an agreement URL
                        // and onActivityResult continues from there; with no URL or no data, the
                        // agreement step is skipped.
                        if (check) {
                            MiCommplatform.getInstance().onUserAgreed(MainActivity.this);
                            doRequestPermission();

                        } else {
                            if (mInitBean != null && mInitBean.data != null) {
                                String agreementUrl = mInitBean.data.agreementUrl;
                                if (agreementUrl != null) {
                                    Intent intent = new Intent(MainActivity.this, PolicyActivity.class);
                                    intent.putExtra("agreement_url", agreementUrl);
                                    startActivityForResult(intent, PolicyActivity.POLICY_REQUEST_CODE);
                                } else {
                                    doRequestPermission();
                                }
                            } else {
                                doRequestPermission();
                            }
                        }
                    }
                });
            }

            @Override
            public void fail(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed init request is reported to the bridge; JS can retry it through
                        // requestSdk, which re-runs requestData while mInitBean is still null.
                        mJConnectN.getSdkDataFail(msg);
                    }
                });
            }
        });
    }

    /**
     * Prefers the stored id, then CommonUtil.getDeviceId, then a fresh UUID, and writes the result
     * back so later runs get the same value; the write also happens when the stored id was reused.
     */
    private String getOrCreateDeviceId() {
        String result = SPUtil.getInstance(this).getString("deviceId");
        if (TextUtils.isEmpty(result)) {
            result = CommonUtil.getDeviceId(this);
            if (TextUtils.isEmpty(result)) {
                result = CommonUtil.getMyUUID();
            }
        }
        SPUtil.getInstance(this).putString("deviceId", result);
        return result;
    }

    /**
     * Re-queues a pending bridge login after a short delay when the activity receives a new
     * intent; mLoginConnnectionBean is cleared only by a successful login, so each new intent
     * retries until then.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (mLoginConnnectionBean != null) {
            mIsLogin = false; // 重置为未登录状态，否则会阻断登陆
            Message msg = Message.obtain();
            msg.what = MODO_LOGIN;
            msg.obj = mLoginConnnectionBean;
            mHandler.sendMessageDelayed(msg, DELAY_LOGIN_TIME);
        }
    }

    /**
     * Creates the native engine, exposes it to JS through mJConnectN, applies either the supplied
     * NativeConfig or fixed defaults, then loads url and inserts the engine view at index 0,
     * beneath the container's other children.
     */
    private void initEgret(NativeConfig nativeConfig, String url) {
        nativeAndroid = new EgretNativeAndroid(this);
        mJConnectN.setExternalInterface(nativeAndroid);// 注册native对象到js层
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the engine loads; the video handlers join it with JS paths, and a malformed
        // url leaves it as the empty string.
        mGameDomain = getDomain(url);
        if (nativeConfig != null) {
            nativeAndroid.config.useCutout = true;
            nativeAndroid.config.immersiveMode = true;
            // 调试模式
            nativeAndroid.config.showFPS = nativeConfig.showFPS;
            nativeAndroid.config.fpsLogTime = nativeConfig.fpsLogTime;

            // 禁用
            nativeAndroid.config.disableNativeRender = nativeConfig.disableNativeRender;
            nativeAndroid.config.clearCache = nativeConfig.clearCache;
            nativeAndroid.config.loadingTimeout = nativeConfig.loadingTimeout;
            // With config mode "zip" the engine gets PreloadUtil.preloadPath, the same root that
            // downloadVideoFile writes video files under.
            if (mInitBean.data.configUrl != null && "zip".equals(mInitBean.data.configUrl.mode)) {
                nativeAndroid.config.preloadPath = PreloadUtil.preloadPath;
            }
        } else {
            // 非调试模式
            nativeAndroid.config.useCutout = true;
            nativeAndroid.config.immersiveMode = true;
            // 调试模式
            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            // 禁用
            nativeAndroid.config.disableNativeRender = false;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;
        }
        ConsoleLogUtil.logI("加载的地址：" + url, "login", 2);

        // On failure the engine view is never attached, and only a console log records it.
        if (!nativeAndroid.initialize(url)) {
            ConsoleLogUtil.logE("原生引擎加载失败：" + url, "login", 2);
            return;
        }
        FrameLayout frameLayout = nativeAndroid.getRootFrameLayout();
        // On Android 11 and later the engine view goes into the ScrollView and Android5497Util is
        // attached to the activity; on older versions it is added straight to the content
        // RelativeLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mScrollView != null) {
            mScrollView.addView(frameLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mScrollView.setVisibility(View.VISIBLE);
            Android5497Util.assistActivity(this);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(layoutParams);
            RelativeLayout mRl = findViewById(R.id.content);
            mRl.addView(frameLayout, 0);
        }
    }

    /**
     * Scheme and authority of the engine url, set by initEgret and joined with video paths in
     * modoLoadGameVideo and downloadVideoFile.
     */
    public static String mGameDomain;

    /**
     * Keeps only protocol and authority: a url with protocol http, authority h:8080 and path
     * /g/i.html gives http, then ://, then h:8080, dropping the path. A malformed url prints a
     * stack trace and returns "".
     */
    public static String getDomain(String url) {
        String result = "";
        try {
            URL mUrl = new URL(url);
            result = mUrl.getProtocol() + "://" + mUrl.getAuthority();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Guard used by the bridge login and by every delayed retry; the retry inside login calls
     * login directly and bypasses it.
     */
    private void modoLogin(ConnectionBean modoConnectionBean) {
        if (mIsLogin) return;
        login(modoConnectionBean);
    }

    /**
     * Starts the Mi account login. Only code 0 with non-null account info sets mIsLogin, fills a
     * Userinfo, reports it through loginSuccess and clears the pending bean so onNewIntent stops
     * re-queuing it. Code 0 without account info changes nothing, and every other code leaves
     * mIsLogin false.
     */
    private void login(ConnectionBean modoConnectionBean) {
        MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    case 0: // 登陆成功
                        if (accountInfo != null) {
                            isFirstLogin = false;
                            mIsLogin = true; // 成为登陆状态
                            mUserinfo = new Userinfo(); // 传递的用户信息类
                            mUserinfo.setUid(accountInfo.getUid());
                            mUserinfo.setSessionId(accountInfo.getSessionId());
                            mUserinfo.setNikename(accountInfo.getNikename());
                            mJConnectN.loginSuccess(modoConnectionBean, mUserinfo);
                            mLoginConnnectionBean = null;
                        }

                        break;
                    case -12:
                        mIsLogin = false;
                        Log.e("denglushibai", String.valueOf(code));
                        break;
                    case -102:
                        mIsLogin = false;
                        Log.e("denglushibai", String.valueOf(code));
                        // Code -102 starts a new login straight away, with no delay.
                        login(modoConnectionBean); // 再次调用登陆
                        break;
                    case -18006:
                        Log.e("denglushibai", String.valueOf(code));
                        mIsLogin = false;
                        break;
                    default:
                        mIsLogin = false;
                        Log.e("denglushibai", String.valueOf(code));
                        break;
                }
            }
        });
    }

    /**
     * Builds a MiBuyInfo from order id, user info and amount and starts miUniPay. amount must be a
     * whole number as text: "6" gives 6, while "6.00" or null makes Integer.parseInt throw.
     */
    private void xiaoMiPay(String cpOrderId, String amount, String cpUserInfo, int vip, int balance, int lv, String roleName, String roleId, final String serverName) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpOrderId);
        miBuyInfo.setCpUserInfo(cpUserInfo);
        miBuyInfo.setAmount(Integer.parseInt(amount));
        MiCommplatform.getInstance().miUniPay(MainActivity.this, miBuyInfo, new OnPayProcessListener() {

            @Override
            public void finishPayProcess(int code) {
            }

        });

    }

    /**
     * Left-pads a version part to three digits so the parts join into one fixed-width number: "1"
     * becomes "001", "12" becomes "012", and "123" or longer stays as is.
     */
    private String getVersionNum(String num) {
        int length = num.length();
        switch (length) {
            case 1:
                num = "00" + num;
                break;
            case 2:
                num = "0" + num;
                break;
        }
        return num;
    }

    /**
     * 与js通讯回调
     */
    private void setJCNCallback() {
        // Handlers below run when JS calls in through mJConnectN; those that answer pass back the
        // ConnectionBean they received to the matching mJConnectN method.
        mJConnectN.setJCNCallback(new JConnectN.JConnectNCallback() {
            @Override
            public void init(ConnectionBean modoConnectionBean) {
                // Returns mUrl as copied by init from the init response; it is null if init has
                // not yet run with data.
                mJConnectN.initCallback(modoConnectionBean, mUrl);
            }

            @Override
            public void login(ConnectionBean modoConnectionBean) {
                // Stored first so that onNewIntent can re-queue this same request until a login
                // succeeds.
                mLoginConnnectionBean = modoConnectionBean;
                if (isFirstLogin) {
                    modoLogin(modoConnectionBean);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MODO_LOGIN;
                    msg.obj = modoConnectionBean;
                    mHandler.sendMessageDelayed(msg, DELAY_LOGIN_TIME);
                }
            }

            @Override
            public void loginSuc() {
                LogUtil.i(TAG, "调用loginSuc");
            }

            @Override
            public void loginFail(String errMsg) {
                LogUtil.i(TAG, "mainactivity 登录失败:" + errMsg);
            }

            @Override
            public void doJsReady(ConnectionBean modoConnectionBean) {
                LogUtil.i(TAG, "调用doJsReady");
                // "1.0.0" splits into "1", "0" and "0"; padding gives "1" + "000" + "000" =
                // "1000000", which parses to 1000000. 1001001 is used only if parsing fails.
                String version = "1.0.0";
                String[] verSplit = version.split("\\.");
                int verLen = verSplit.length;
                String ver = verSplit[0] + getVersionNum(verSplit[1]) + getVersionNum(verSplit[2]);
                int verNum = 1001001;
                try {
                    verNum = Integer.parseInt(ver);
                } catch (Exception e) {
                    // 解析失败时使用默认版本号
                }
                // API names handed to JS together with the version data in doJsReadyCallback.
                String[] apis = {"share", "evaluate", "custService", "bindPhone", "androidBtnBack", "invite", "screenShot", "setLang", "setGameArea", "playVideo", "bindAccount", "appAgreement", "saveImageToLocal", "enterFanPage", "loadVideo", "clearResCache", "setVolume", "sdkOnEvent", "notifyAuth", "probe", "gameVideo"};
                List<String> aApiList = Arrays.asList(apis);
                String currentGameLang = CommonUtil.getSysLanguage(MainActivity.this);
                // Last language stored under LANGUAGE_CACHE; this class only reads that key.
                String lastGameLang = SPUtil.getInstance(MainActivity.this).getString("LANGUAGE_CACHE");// 记录的上次语言
                mJConnectN.doJsReadyCallback(modoConnectionBean, version, 1, verNum, currentGameLang, lastGameLang, "0.1.14", aApiList);


            }

            @Override
            public void runProgress(int total, int loaded, String proText, String tipText) {
                LogUtil.i(TAG, "调用runProgress");
            }

            @Override
            public void closeLoading() {
                LogUtil.i(TAG, "调用closeLoading");
            }

            // Finishes this activity and starts a new MainActivity, which repeats the init,
            // agreement and permission flow; the saved flags let it skip dialogs already answered.
            @Override
            public void reloadGame() {
                // 销毁当前页面
                finish();
                // 跳转到MainActivity
                Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent2);
            }

            @Override
            public void exitGame() {
                // Goes through the same Mi exit flow as the back key.
                LogUtil.i(TAG, "调用exitGame");
                onAppExit();
            }

            @Override
            public void pay(String cpOrderId, String amount, String cpUserInfo, int vip, int balance, int lv, String roleName, String roleId, String serverName) {
                LogUtil.i(TAG, "遊戲調用支付");
                // 小米的支付则用这种方法
                xiaoMiPay(cpOrderId, amount, cpUserInfo, vip, balance, lv, roleName, roleId, serverName);
            }

            @Override
            public void accountCreate(String accountId) {
                LogUtil.i(TAG, "调用accountCreate");
            }

            @Override
            public void roleLogin(Long roleId, String roleName, String roleServer, Long roleLevel, String createTime) {
            }

            // Re-runs the init request when no init data has arrived yet, or after the permission
            // flow has finished (isCheckPermission), so a retry never reopens the agreement or
            // permission screens while they are up.
            @Override
            public void requestSdk() {
                if (isCheckPermission || mInitBean == null) {
                    requestData();
                }
            }

            @Override
            public void initEngine(NativeConfig nativeConfig, String url) {
                // JS supplies the engine config and url, and initEgret does the rest.
                initEgret(nativeConfig, url);
            }

            @Override
            public void accountLogin() {
            }

            @Override
            public void playVideo(ConnectionBean modoConnectionBean, Integer event, String path) {
            }

            @Override
            public void playVideoErr(ConnectionBean modoConnectionBean, Integer event, String path) {
            }

            @Override
            public void sdk2Adjust(String msg) {
            }

            @Override
            public void roleCreate(Long roleId, String roleName, String roleServer, Long roleLevel) {
                LogUtil.i(TAG, "调用roleCreate");
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onJSError(String msg) {
            }

            @Override
            public void roleLevelUp(String roleName, String roleServer, Long roleLevel) {
                LogUtil.i(TAG, "调用roleLevelUp");
            }

            // Gson encodes the data string as a quoted JSON string, and the result is then
            // URL-encoded for the query parameter.
            @Override
            public void showConversation(String data) {
                String json = null;
                try {
                    json = URLEncoder.encode(new Gson().toJson(data), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    json = "";
                }
                String url = "https://support.example/customer/to/page?data=" + json;
                ModoGameWebviewActivity.open(MainActivity.this, url);
            }

            // Opens ScoreActivity only when the store app is installed, and answers "1" to JS in
            // either case.
            @Override
            public void modoScore(ConnectionBean connectionBean) {
                if (CheckPag.checkApkExist(MainActivity.this, MarketName)) {
                    ScoreActivity.open(MainActivity.this);
                }
                if (mJConnectN != null) {
                    mJConnectN.modoScoreCallback(connectionBean, "1");
                }
            }

            // Tries to open the package named by JS and answers "1" or "0"; when no PackNameBean
            // is sent it shows a toast and answers "0".
            @Override
            public void gotoBonbon(ConnectionBean connectionBean, PackNameBean packNameBean) {
                if (packNameBean != null) {
                    OpenApp(connectionBean, packNameBean.packageName);
                } else {
                    ToastUtil.showMsg(MainActivity.this, "未传参数");
                    mJConnectN.modoStatusCallback(connectionBean, "0");
                }
            }

            // Starts the store-then-browser chain in OpenMarket(ConnectionBean, String); a null
            // UrlBean gets a toast and a "0" answer.
            @Override
            public void gotoBonbonWeb(ConnectionBean connectionBean, UrlBean urlBean) {
                if (urlBean != null) {
                    OpenMarket(connectionBean, urlBean.url);
                } else {
                    ToastUtil.showMsg(MainActivity.this, "未传参数");
                    mJConnectN.modoStatusCallback(connectionBean, "0");
                }
            }

            // Checks installation only: "1" when the named package is present, "0" when it is
            // absent or no PackNameBean was sent.
            @Override
            public void checkBonbonPackage(ConnectionBean connectionBean, PackNameBean packNameBean) {
                if (packNameBean != null) {
                    String result = CheckPag.checkApkExist(MainActivity.this, packNameBean.packageName) ? "1" : "0";
                    mJConnectN.modoStatusCallback(connectionBean, result);
                } else {
                    ToastUtil.showMsg(MainActivity.this, "未传参数");
                    mJConnectN.modoStatusCallback(connectionBean, "0");
                }
            }

            // First of the two video steps: it records the bean and path, checks assets under
            // "game" plus the path, then isNetworkFileExists decides the answer and may start a
            // download. Example: path "/v/a.mp4" checks asset "game/v/a.mp4" and the remote
            // mGameDomain + "/v/a.mp4".
            @Override
            public void modoLoadGameVideo(ConnectionBean modoConnectionBean, ModoPlayGameVideoBean modoPlayGameVideoBean) {
                mPlayGameVideoConnectionBean = modoConnectionBean;
                beanPath = modoPlayGameVideoBean.path;

                isResExists = isAssetsFileExists("game" + beanPath);
                Log.d("MainActivitt", "beanPath == " + (mGameDomain + beanPath));
                isNetworkFileExists(modoConnectionBean, mGameDomain + beanPath);
            }


            // Second step: passes PlayGameVideoActivity the three flags from the last load call
            // plus the path; its result code returns through onActivityResult and is sent to JS as
            // text.
            @Override
            public void modoPlayGameVideo(ConnectionBean modoConnectionBean, ModoPlayGameVideoBean modoPlayGameVideoBean) {
                mPlayGameVideoConnectionBean = modoConnectionBean;
                beanPath = modoPlayGameVideoBean.path;
                PlayGameVideoActivity.open(MainActivity.this, isResExists, isNetworkExists, isSdExists, beanPath);
            }

            // Decodes the base64 text to a Bitmap and saves it to the system gallery, answering
            // "1" only when both steps succeed and "0" when either fails.
            @Override
            public void modoSaveImgToLocal(ConnectionBean connectionBean, String base64) {
                StringToBitMap stringToBitMap = new StringToBitMap();
                stringToBitMap.stringtoBitmap(base64, new StringToBitMap.StringToBitmapCallbace() {
                    @Override
                    public void success(Bitmap bitmap) {
                        SavePhotoUtil savePhotoUtil = new SavePhotoUtil();
                        savePhotoUtil.saveToSystemGallery(MainActivity.this, bitmap, new SavePhotoUtil.SaveToSystemCallback() {
                            @Override
                            public void success() {
                                if (mJConnectN != null) {
                                    mJConnectN.savePhotoCallback(connectionBean, "1");
                                }
                            }

                            @Override
                            public void fail() {
                                if (mJConnectN != null) {
                                    mJConnectN.savePhotoCallback(connectionBean, "0");
                                }
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        if (mJConnectN != null) {
                            mJConnectN.savePhotoCallback(connectionBean, "0");
                        }
                    }
                });
            }

            @Override
            public void certification(ConnectionBean connectionBean) {
            }

            @Override
            public void share(ConnectionBean connectionBean, Integer type, String path) {

            }
        });
    }

    /**
     * Pauses the engine while the activity is in the background; onStart and onResume both resume
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    /**
     * Counts permission answers, granted or refused; init runs once it reaches the number of
     * permissions requested.
     */
    int requestPermissionCount; // 权限请求计数次数

    /**
     * init runs at once when all three permissions are already held or the device is below Android
     * 6.0; otherwise it waits for the permission answers counted below.
     */
    private void permissionCheck() {
        // Android 6.0以上需要动态申请授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] needPermissions = {//需要请求的权限(可多个)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
            };
            boolean hasPermission = checkPermission(needPermissions);
            if (!hasPermission) {
                ConsoleLogUtil.logI("验证授权：checkPermission");
                setPremissionsCallback(new CheckPermissionsActivity.PremissionsCallback() {
                    @Override
                    public void premissionSuccess(String per) {
                        isCheckPermission = true;
                        requestPermissionCount++;
                        ConsoleLogUtil.logI("授权成功：" + per + ",requestPermissionCount:" + requestPermissionCount + ",needPermissionsLength:" + needPermissions.length);
                        // 返回授权结果
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(per) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(per)) {
                            isHaveWriteExtPermisson = true;
                        }
                        // Example: three permissions are requested, and answers of write granted,
                        // read refused and phone granted bring the count to 1, 2 and 3, so init
                        // runs on the third. isHaveWriteExtPermisson ends false, because the last
                        // storage answer decides it.
                        if (requestPermissionCount >= needPermissions.length) { // 授权结束回调
                            init();
                        }
                    }

                    @Override
                    public void premissionFailed(String per) {
                        isCheckPermission = true;
                        requestPermissionCount++;
                        ConsoleLogUtil.logI("授权失败：" + per + ",requestPermissionCount:" + requestPermissionCount + ",needPermissionsLength:" + needPermissions.length);
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(per) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(per)) {
                            isHaveWriteExtPermisson = false;
                        }
                        if (requestPermissionCount >= needPermissions.length) { // 授权结束回调
                            init();
                        }
                    }
                });
                requestPermissions("读取手机存储权限", needPermissions);
            } else {
                init();
            }
        } else {
            // Below Android 6.0 these permissions are granted at install, so no request is made.
            isCheckPermission = true;
            init();
        }
    }

    /**
     * Handles two sources. For PolicyActivity, OK saves the agreement flag and continues to
     * permissions, while cancel ends the process. For PlayGameVideoActivity, the result code is
     * forwarded to JS as text, for example "-1" for RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == PolicyActivity.POLICY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                MiCommplatform.getInstance().onUserAgreed(this);
                Editor edit = sp.edit();
                edit.putBoolean("userAgreementResult", true);
                edit.apply();
                doRequestPermission();
            } else if (resultCode == RESULT_CANCELED) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        if (requestCode == PlayGameVideoActivity.REQUEST_CODE_PLAY_GAME_VIDEO) {
            if (mPlayGameVideoConnectionBean != null && mJConnectN != null) {
                mJConnectN.modoPlayGameVideoCallback(mPlayGameVideoConnectionBean, String.valueOf(resultCode));
            }
        }
    }

    /**
     * Consumes only the first back event of a press; repeated events from a held key fall through
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onAppExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hands exit to the Mi SDK; only code 10001 ends the process, and any other code keeps the app
     * running.
     */
    private void onAppExit() {
        MiCommplatform.getInstance().miAppExit(MainActivity.this, new OnExitListner() {
            @Override
            public void onExit(int code) {
                switch (code) {
                    case 10001:
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 设置底部导航栏跟状态栏
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies immersive mode each time the window regains focus, since dialogs and other
        // windows can bring the system bars back.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    // 隐藏底部导航栏
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏底部导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // When the status bar shows again (the FULLSCREEN bit is cleared), the same flags are set
        // once more so the bars hide again; the listener is replaced on each focus gain.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏底部导航栏
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                }
            }
        });
    }

    private static final String LOADPAGE_IMAGE_NAME = "xm_loading.jpg"; // 启动图片名称
    private static final String LOADPAGE_SP_KEY = "load_page_sp"; // 启动图片地址的sp键
    /**
     * Subscription of the splash download, disposed when it completes.
     */
    private Disposable disposable;

    /**
     * Appends "zh_640x1386.jpg" to the server prefix and downloads it as LOADPAGE_IMAGE_NAME with
     * up to three threads and two retries. The prefix is stored under LOADPAGE_SP_KEY only on
     * completion, so findView shows the new image on the next start. Example: prefix "p/" fetches
     * "p/zh_640x1386.jpg".
     */
    private void downLoadPage(final String url) {
        if (SAVE_LOADPAGE_PATH == null) return;
        File file = new File(SAVE_LOADPAGE_PATH);
        if (file.exists()) {
            file.delete();
        }
        StringBuilder stringBuilder = new StringBuilder(url).append("zh_")
                .append("640x1386.jpg");
        // sample passes at most one progress status per 500 ms to onNext, which only logs it.
        RxDownload
                .getInstance(mContext)
                .maxThread(3)
                .maxRetryCount(2)
                .download(stringBuilder.toString(), LOADPAGE_IMAGE_NAME, file.getAbsolutePath())
                .subscribeOn(Schedulers.io())
                .sample(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(DownloadStatus downloadStatus) {
                        LogUtil.e(TAG, "下载进度：" + downloadStatus.getPercent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e(TAG, "下载失败：" + e.getMessage());
                        SPUtil.getInstance(mContext).putString(LOADPAGE_SP_KEY, ""); // 下载失败时候清除本地sp不一致因子，方便下次下载
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.e(TAG, "下载完成：");
                        SPUtil.getInstance(mContext).putString(LOADPAGE_SP_KEY, url); // 记录当前版本
                        Utils.dispose(disposable);
                    }
                });
    }

    /**
     * Skips Glide's memory and disk caches, so a file replaced under the same name is decoded from
     * disk again rather than taken from a cache.
     */
    private void showLoadingImg(File file) {
        Glide.with(mContext)
                .load(file)
                .apply(new RequestOptions().dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(mLoadingIv);
    }


    /**
     * 获取文件名称+后缀
     */
    private String getFileName(String filePath) {
        // Example: "a/b/c.mp4" gives "c.mp4"; with no slash, lastIndexOf returns -1 and the whole
        // string is returned.
        int slashIndex = filePath.lastIndexOf("/");
        return filePath.substring(slashIndex + 1);
    }

    /**
     * Last path JS asked about, shared by the load and play steps and read by mDownloadHandler.
     */
    private String beanPath = "";
    /**
     * Whether the last remote check got a 200; like isSdExists it starts true, and both are passed
     * to PlayGameVideoActivity.
     */
    private boolean isNetworkExists = true;
    private boolean isSdExists = true;

    /**
     * Maps the remote URL to a file under PreloadUtil.preloadPath by turning "://" into "/".
     * Example: a domain with scheme https and host g.host and path "/v/a.mp4" give preloadPath +
     * "https/g.host/v/a.mp4". A path outside preloadPath answers "0" at once, an existing file
     * sets isSdExists, and otherwise a thread downloads it.
     */
    private void downloadVideoFile(ConnectionBean modoConnectionBean, String beanPath) {
        String networkUrl = mGameDomain + beanPath;
        String domainPath = mGameDomain.replace("://", "/");
        String filePath = PreloadUtil.preloadPath + domainPath + beanPath;
        String localPathDir = filePath.replace(getFileName(filePath), "");
        File file = new File(filePath);
        // isInsideDir compares canonical paths, so a path whose ".." segments lead out of
        // preloadPath is refused before anything is written.
        if (!isInsideDir(PreloadUtil.preloadPath, file)) {
            isSdExists = false;
            if (mJConnectN != null) {
                mJConnectN.modoLoadGameVideoCallback(modoConnectionBean, "0");
            }
            return;
        }
        if (file.exists()) {
            isSdExists = true;
        } else {
            isSdExists = false;
            // The download runs on its own thread, while the answer after this block is sent right
            // away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    FileOutputStream fos = null;
                    // 保存临时文件
                    String tmpFilePath = filePath + ".tmp";
                    File tmpFile = null;
                    boolean flag = false;
                    try {
                        // Downloads into a ".tmp" sibling and renames it only at the end of a 200
                        // answer, so a half-written or empty file is never left at filePath for the
                        // exists() check to find next time.
                        FileUtil.createDirectoryIfNeeded(localPathDir);
                        tmpFile = FileUtil.recreateFile(file.getPath() + ".tmp");
                        FileUtil.deleteFileIfExists(file.getPath()); // 如果存在此文件，则删除之后再写入
                        URL url = new URL(networkUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        int code = connection.getResponseCode();
                        // Only a 200 answer is written out; any other status leaves flag false.
                        if (code == HttpURLConnection.HTTP_OK) {
                            inputStream = connection.getInputStream();
                            fos = new FileOutputStream(tmpFile, true);
                            int len;
                            byte[] buffer = new byte[1024 * 4];
                            while ((len = inputStream.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            flag = tmpFile.renameTo(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream, file and connection even when reading failed; errors
                        // while closing are only printed.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (flag) {
                        LogUtil.e(TAG, "下载完成");
                        FileUtil.copyFile(tmpFilePath, filePath);
                        FileUtil.deleteFileIfExists(filePath + ".tmp");
                    }
                }
            }).start();
        }
        // Sent whether or not a download thread was started, carrying whatever isNetworkFileExists
        // left in isNetworkExists.
        if (mJConnectN != null) {
            mJConnectN.modoLoadGameVideoCallback(modoConnectionBean, isNetworkExists ? "1" : "0");
        }
    }


    /**
     * Resolves both paths to canonical form and accepts the folder itself or anything under it.
     * The separator suffix keeps a sibling such as "/data/pre2" from matching the base
     * "/data/pre", and a resolution error counts as outside.
     */
    private boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(String.valueOf(baseDir)).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opening the stream is the only way to test whether an asset exists. The stream is closed
     * at once.
     */
    private boolean isAssetsFileExists(String path) {
        try {
            getAssets().open(path).close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }


    /**
     * Asks the network only when the video is not bundled; bundled videos answer "1" at once on
     * the calling thread. Otherwise a background thread sends a GET and treats a 200 as present,
     * then either posts to mDownloadHandler, which downloads and answers, or answers "0" itself.
     * Here beanPath is the full URL, not the field.
     */
    private void isNetworkFileExists(final ConnectionBean modoConnectionBean, final String beanPath) {
        if (!isResExists) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    try {
                        Request request = new Request.Builder().url(beanPath).get().build();
                        Call call = client.newCall(request);
                        Response response = call.execute();
                        // The response is closed right after reading the status code;
                        // downloadVideoFile fetches the body again with its own connection.
                        isNetworkExists = response.code() == HttpURLConnection.HTTP_OK;
                        response.close();
                        if (isNetworkExists) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = modoConnectionBean;
                            // Posted so that downloadVideoFile starts from the main thread rather
                            // than this worker thread.
                            mDownloadHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isNetworkExists = false;
                    }
                    // 文件不存在网络上也没有，直接走JS回调
                    if (!isNetworkExists) {
                        if (mJConnectN != null) {
                            mJConnectN.modoLoadGameVideoCallback(modoConnectionBean, isNetworkExists ? "1" : "0");
                        }
                    }

                    // Logs the final result of the check, including the exception case, which
                    // counts as not found.
                    Log.d("TAG", "isLocalExists3=" + isNetworkExists);
                }
            }).start();
        } else {
            if (mJConnectN != null) {
                mJConnectN.modoLoadGameVideoCallback(modoConnectionBean, "1");
            }
        }
    }
}
