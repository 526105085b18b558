/*
 * Connects an HTML5 game running in the Egret native runtime with the host SDK, in both
 * directions. The constructor starts a progress animation driven by a Handler and a 20-second
 * timeout message. getSdkDataSuc and getSdkDataFail take the SDK init result, retry requestSdk
 * within a budget, then start the engine either from the SDK URL (html mode) or from a downloaded
 * zip package (zip mode). setExternalInterface registers the JS-callable entry points: J2N
 * dispatches each JS event to a JConnectNCallback method, and the public *Callback methods put
 * their results into a ConnectionBean and send it back through N2J. Nothing reaches JS until
 * setExternalInterface has stored the runtime.
 */
package com.lorriria.driverlibrary;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvevik.pyy.mododriverlibrary.R;
import com.lorriria.driverlibrary.activity.ModoGameWebviewActivity;
import com.lorriria.driverlibrary.bean.AccountBean;
import com.lorriria.driverlibrary.bean.AdBean;
import com.lorriria.driverlibrary.bean.AuthBean;
import com.lorriria.driverlibrary.bean.ConnectionBean;
import com.lorriria.driverlibrary.bean.ConsoleBean;
import com.lorriria.driverlibrary.bean.CopyContent;
import com.lorriria.driverlibrary.bean.EvaluateScoreBean;
import com.lorriria.driverlibrary.bean.InitBean;
import com.lorriria.driverlibrary.bean.LoadingBean;
import com.lorriria.driverlibrary.bean.LogBean;
import com.lorriria.driverlibrary.bean.ModoPlayGameVideoBean;
import com.lorriria.driverlibrary.bean.ModoShareBean;
import com.lorriria.driverlibrary.bean.NativeConfig;
import com.lorriria.driverlibrary.bean.PackNameBean;
import com.lorriria.driverlibrary.bean.PayBean;
import com.lorriria.driverlibrary.bean.PayConnectionBean;
import com.lorriria.driverlibrary.bean.RoleLevelUpBean;
import com.lorriria.driverlibrary.bean.SavePhotoBean;
import com.lorriria.driverlibrary.bean.TagLayerBean;
import com.lorriria.driverlibrary.bean.TagModuleBean;
import com.lorriria.driverlibrary.bean.UrlBean;
import com.lorriria.driverlibrary.bean.Userinfo;
import com.lorriria.driverlibrary.preload.PreloadUtil;
import com.lorriria.driverlibrary.util.ConsoleLogUtil;
import com.lorriria.driverlibrary.util.LogUtil;
import com.lorriria.driverlibrary.util.ParseJsonUtil;
import com.lorriria.driverlibrary.util.SPUtil;
import com.lorriria.driverlibrary.util.ToastUtil;
import com.lorriria.driverlibrary.view.MainView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户游戏界面 与 SDK层的通信类
 * 用于H5调用的原生的Java方法JS
 */
public class JConnectN {
    private final String TAG = "JConnectN";
    /**
     * Used to run UI work for download and parse results, and as the Context for the clipboard,
     * preferences and the webview.
     */
    private Activity mActivity;
    /**
     * Null until setExternalInterface stores it; N2J drops every outgoing message while it is
     * null.
     */
    private EgretNativeAndroid mNativeAndroid;
    /**
     * Host-side receiver of SDK requests and JS events. It is null until setJCNCallback is called.
     */
    private JConnectNCallback mCallback;
    /**
     * Target for loading-progress updates, the debug panel and the failure dialogs (codes 101, 102
     * and 104); each use checks it for null.
     */
    private MainView mMainView;
    /**
     * Hidden when the LOAIDNG_FINISH message is handled, which is what reveals the game under it.
     */
    private View mLoadingView;

    /**
     * Progress bands on a 0–100 bar: connecting runs up to 25, JS loading up to 50, resource
     * loading up to 100.
     */
    private final int MAX_CONNECT_PROGRESS = 25;//用于init连接加载
    private final int MAX_JS_READY = 50;
    private final int MAX_LOAD_RESOURCE_PROGRESS = 100;
    /**
     * Milliseconds between two self-reposted progress ticks, so each band advances about one point
     * per second.
     */
    private final int DELAY_TIME_STEP = 1000;  //页面加载的步长

    /**
     * Handler message codes. Each loading stage re-posts its own code, and the next stage removes
     * the previous stage's code so that only one stage ticks at a time.
     */
    private final int LOAIDNG_CONNECT_NETWORK = 3;
    private final int LOAIDNG_DOWNLOADING_RESOURCE = 7;
    private final int LOAIDNG_FINISH = 8;
    private final int LOAIDNG_LOGIN = 9;
    private final int LOAIDNG_JS_FINISH = 16;

    /**
     * Single Gson instance used for all parsing of JS messages and all serialization of replies.
     */
    private Gson mGson;
    private InitBean mInitBean;//构造初始化调用请求，SDK返回js的url地址
    /**
     * Replaced on every J2N message. Callbacks receive this object and later fill its data to
     * reply under the same event name.
     */
    private ConnectionBean mConnectionBean;//JS传过来的数据封装，带事件event
    /**
     * A new instance is created for each zip download attempt.
     */
    private PreloadUtil mPreloadUtil;
    private final int DELAY_TIME = 6;//请求SDK超时检查的消息
    private TagModuleBean mTagModuleBean;
    private TagLayerBean mTagLayerBean;

    /**
     * Counts every init result, whether success, null or failure. Compared with
     * MAX_RELOAD_INIT_TIMES, it allows the first request plus three retries.
     */
    private int mReloadInitTimes = 0;
    private final int MAX_RELOAD_INIT_TIMES = 4;
    /**
     * Retry counters for zip mode. Each allows five attempts before falling back to html mode.
     */
    private int mReloadJsonTimes = 0;
    private int mReloadZipTimes = 0;
    /**
     * Shared by all Handler stages and by the J2N events that jump it, such as doJsReady to 50, a
     * finished runProgress to 100, and closeLoading, which shows 99.
     */
    private int mProgress; //计算进度
    /**
     * When true, the connect-stage timeout no longer triggers another requestSdk.
     */
    private boolean isInit = false;
    /**
     * Zip mode is chosen only when this is true; otherwise init always falls back to html mode.
     */
    private boolean isHaveWriteExtPermisson = false;

    public  void setJCNCallback(JConnectNCallback callback){
        mCallback = callback;
    }

    /**
     * The view passed in is only hidden, never shown, by this class.
     */
    public void setLoadingView(View view){
        mLoadingView = view;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    public void setHaveWriteExtPermisson(boolean isHaveWriteExtPermisson) {
        this.isHaveWriteExtPermisson = isHaveWriteExtPermisson;
    }

    /**
     * mHandler is a field initializer, so it already exists here; it binds to the calling thread's
     * Looper, so construction needs a Looper thread such as the main thread.
     */
    public JConnectN(Activity activity, MainView mainView){
        mGson = new Gson();
        mActivity = activity;
        mMainView = mainView;
        // Connect-stage trace: the first tick runs at once and sets progress to 2, and each later
        // tick adds 1 per second. The 25th tick, at about 24 s, makes it 26 (above 25) and
        // triggers the SDK retry check.
        mProgress = 1;
        mHandler.sendEmptyMessage(LOAIDNG_CONNECT_NETWORK);
        // Watchdog that only logs. It is cancelled when an init result arrives or when the last
        // retry fails.
        mHandler.sendEmptyMessageDelayed(DELAY_TIME, 20000L);
        LogUtil.i(TAG,"版本号：1.2.5");
    }

    /**
     * Called by the host with the SDK init response. A null bean is handled as a failure and uses
     * the same retry budget as getSdkDataFail.
     */
    public void getSdkDataSuc(InitBean initBean){
        mInitBean = initBean;
        ConsoleLogUtil.logI("请求到SDK的init数据", "login", 1);
        // Jumps the bar to the end of the connect band and starts the JS stage, which removes
        // pending connect ticks and climbs from 26 to 50.
        mProgress = MAX_CONNECT_PROGRESS;
        mHandler.sendEmptyMessage(LOAIDNG_JS_FINISH);
        // Incremented before the null check, so a null response counts as one of the four allowed
        // attempts.
        mReloadInitTimes ++;
        mHandler.removeMessages(DELAY_TIME);
        if(mInitBean == null){
            ConsoleLogUtil.logE("服务器发生错误,initBean返回为空","login",0);
            if(mReloadInitTimes < MAX_RELOAD_INIT_TIMES){
                LogUtil.e("TAG","重新加載的次數;" + mReloadInitTimes);
                if(mCallback!=null){
                    mCallback.requestSdk();
                }
            }else{
                if(mMainView != null){
                    mMainView.showNetFailDialog("游戏SDK初始化失败，请重启或者联系客服！错误码101");
                }
            }
            return;
        }

        // Without configUrl there is no package to fetch, so the engine loads mInitBean.url
        // directly.
        if(mInitBean.data.configUrl == null){//使用html模式
            ConsoleLogUtil.logI("启动model html model");
            if(mCallback!=null){
                mCallback.initEngine(mInitBean.data.nativeConfig, mInitBean.url);
            }
        } else {//使用zip模式
            // The literal is the receiver of equals, so a null mode safely falls to html mode; zip
            // also requires the write-storage flag.
            if("zip".equals(mInitBean.data.configUrl.mode)&&(isHaveWriteExtPermisson)){
                startZipModel();
            } else {
                ConsoleLogUtil.logI("启动model html model");
                if(mCallback!=null){
                    mCallback.initEngine(mInitBean.data.nativeConfig, mInitBean.url);
                }
            }
        }
    }

    /**
     * Trace: failures 1, 2 and 3 call requestSdk again. The fourth failure cancels the watchdog
     * and shows error 101. The watchdog stays pending during retries.
     */
    public void getSdkDataFail(String reason){
        mReloadInitTimes++;
        if(mReloadInitTimes < MAX_RELOAD_INIT_TIMES){
            LogUtil.e("TAG","重新加載的次數;" + mReloadInitTimes);
            if(mCallback!=null){
                mCallback.requestSdk();
            }
        }else{
            mHandler.removeMessages(DELAY_TIME);
            ConsoleLogUtil.logE("服务器发生错误："+reason,"login",0);
            if(mMainView != null){
                mMainView.showNetFailDialog("游戏SDK初始化失败，请重启或者联系客服！错误码101");
            }
        }
    }

    /**
     * json下载成功后，进行zip下载
     */
    private void startZipModel(){
        ConsoleLogUtil.logI("启动model zip model");
        String jsonUrl = mInitBean.data.configUrl.jsonUrl;
        ParseJsonUtil parseJsonUtil = new ParseJsonUtil();
        // When no host can be parsed from jsonUrl, the method returns without starting any mode.
        String baseHost = parseJsonUtil.parseHost(jsonUrl);
        if(TextUtils.isEmpty(baseHost)){
            return;
        }
        parseJsonUtil.parseFileJsonOnLine(jsonUrl, new ParseJsonUtil.ParseCallback() {
            @Override
            public void parseSuccess(String zipUrl, String baseHost) {
                LogUtil.e(TAG,"JSON解析成功：");
                downloadZip(baseHost,zipUrl);
            }

            @Override
            public void parseFail(String reason) {
                // Failure handling runs on the UI thread, where the retry counter is updated and
                // the method is called again.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReloadJsonTimes++;
                        ConsoleLogUtil.logE("JSON解析失败："+reason+"次数："+mReloadJsonTimes,"login",10003);
                        // The counter is incremented before this check. Failures 1–4 retry, and
                        // the fifth failure falls back to the SDK HTML URL, so there are five
                        // parse attempts in total.
                        if(mReloadJsonTimes<=4){
                            startZipModel();
                        } else {
                            ConsoleLogUtil.logI("json解析失败了，进入备用HTML模式");
                            if(mCallback!=null){
                                mCallback.initEngine(mInitBean.data.nativeConfig, mInitBean.url);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 开始下载zip包
     */
    private void downloadZip(String baseHost, String mZipUrl){
        // Zip path, step two: PreloadUtil downloads the package and reports the relative index
        // path of the game page.
        mPreloadUtil = new PreloadUtil(mActivity.getApplicationContext());
        mPreloadUtil.preloadGame(mZipUrl, baseHost, new PreloadUtil.PreloadCallback() {
            @Override
            public void downloadFinish(boolean isSuccess, String reason, String indexUrl) {
                // The result is handled on the UI thread so that the counters and engine start
                // always run there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isSuccess){
                            if(TextUtils.isEmpty(reason)){
                                ConsoleLogUtil.logI("zip下载完成");
                            } else {
                                // On success a non-empty reason is only logged as information; it
                                // does not change the outcome.
                                ConsoleLogUtil.logI(reason);
                            }

                            // Builds the local page address, for example baseHost "H/" + indexUrl
                            // "g/index.html" + "?" + params "a=1" gives "H/g/index.html?a=1".
                            String htmlUrl = baseHost + indexUrl + "?" + mInitBean.data.params;
                            if(mCallback!=null){
                                mCallback.initEngine(mInitBean.data.nativeConfig, htmlUrl);
                            }
                        } else {
                            mReloadZipTimes++;
                            ConsoleLogUtil.logE("zip下载失败，重载次数："+mReloadZipTimes,"login",10004);
                            if(TextUtils.isEmpty(reason)){
                                ConsoleLogUtil.logI("ZIP下载失败");
                            } else {
                                ConsoleLogUtil.logI(reason);
                            }
                            // Same budget as JSON parsing: downloads 1–5 are tried, and after the
                            // fifth failure the engine starts in html mode from mInitBean.url.
                            if(mReloadZipTimes<=4){
                                downloadZip(baseHost,mZipUrl);
                            } else {
                                ConsoleLogUtil.logI("zip解析失败了，进入备用HTML模式");
                                if(mCallback!=null){
                                    mCallback.initEngine(mInitBean.data.nativeConfig, mInitBean.url);
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    public void setExternalInterface(EgretNativeAndroid nativeAndroid) {
        if(nativeAndroid == null){
            return;
        }
        // Stored first so that N2J, which the handlers below call, can reach JS.
        mNativeAndroid = nativeAndroid;
        //JS加载过程的消息回传
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Engine state messages are only logged to the console and Logcat.
                String contentStr = "Native:@onState,message:" + message;
                ConsoleLogUtil.logI(contentStr,"login",10010);
                LogUtil.i(TAG,contentStr);
            }
        });

        //引擎启动过程的出错回传
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // An engine start error shows dialog 102 and is also passed to the host.
                ConsoleLogUtil.logE("Native:@onError,message: "+message,"error",10020);
                if(mMainView != null){
                    mMainView.showNetFailDialog("游戏引擎初始化失败，请重启或者联系客服！错误码102");
                }
                if (mCallback != null) {
                    mCallback.onError(message);
                }
            }
        });

        //js传回的问题反馈
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                ConsoleLogUtil.logE("Native:@onJSError,message: "+message,"jsError",10030);
                // The error is echoed to JS as an onJSError event carrying {msg}, before the
                // diagnostic report is built.
                ConnectionBean connectionBean = new ConnectionBean();
                connectionBean.event = "onJSError";
                Map<String, String> resultMap = new HashMap<String, String>();
                resultMap.put("msg", message);
                connectionBean.data = resultMap;
                N2J(connectionBean);

                // Report layout: the optional tag module JSON, then the optional tag layer JSON,
                // then the message, all concatenated into one string.
                String errContent = "";
                if (mTagModuleBean != null) {
                    errContent += "tagModule:" + mGson.toJson(mTagModuleBean);
                }

                if (mTagLayerBean != null) {
                    errContent += "tagLayerList:" + mGson.toJson(mTagLayerBean);
                }
                errContent += "onJsError:" + message;

                ConsoleLogUtil.logE(errContent, "tag", 10050);
                if (mCallback != null) {
                    mCallback.onJSError(message);
                }
            }
        });

        //接收到js发来的消息
        nativeAndroid.setExternalInterface("J2N", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The first parse only reads the event name. Branches needing typed data parse the
                // message again with a TypeToken, because parsing into the raw class leaves data
                // as a generic map. Each fromJson creates a new object, so beans handed to
                // callbacks earlier are not changed by later messages.
                mConnectionBean = mGson.fromJson(message, ConnectionBean.class);
                if ("modoLogin".equals(mConnectionBean.event)) {
                    //登录
                    if (mCallback != null) {
                        mCallback.login(mConnectionBean);
                    }
                } else if ("modoPay".equals(mConnectionBean.event)) {
                    //支付
                    PayConnectionBean payConnectionBean = mGson.fromJson(message, PayConnectionBean.class);
                    PayBean payBean = payConnectionBean.data;
                    if (mCallback != null) {
                        mCallback.pay(payBean.getCpOrderId(), payBean.getAmount(), payBean.getCpUserInfo(), payBean.getVip(),
                                payBean.getBalance(), payBean.getLv(), payBean.getRoleName(), payBean.getRoleId(), payBean.getServerName());
                    }
                } else if ("init".equals(mConnectionBean.event)) {
                    //界面初始化完毕,显示游戏或者加载游戏
                    if (mCallback != null) {
                        mCallback.init(mConnectionBean);
                    }
                    // The engine is answered at once with mInitBean.url and status "success".
                    // mInitBean must therefore be set before the game sends init. The zip htmlUrl
                    // is not what gets reported here.
                    Map<String, String> resultMap = new HashMap<String, String>();
                    resultMap.put("url", mInitBean.url);
                    resultMap.put("status", "success");
                    mConnectionBean.data = resultMap;
                    N2J(mConnectionBean);
                    ConsoleLogUtil.logI("调用init","login",3);
                } else if ("doJsReady".equals(mConnectionBean.event)) {
                    //JS资源加载完毕
                    mProgress = MAX_LOAD_RESOURCE_PROGRESS/2;
                    if (mMainView != null) {
                        mMainView.setLoadingProgress(mProgress,R.string.loaidng_js_finish);
                    }
                    if (mCallback != null) {
                        mCallback.doJsReady(mConnectionBean);
                    }
                } else if ("runProgress".equals(mConnectionBean.event)) {
                    //游戏资源加载进度
                    Type type = new TypeToken<ConnectionBean<LoadingBean>>() {
                    }.getType();
                    // Typed parse so that data is a LoadingBean. Every progress report is
                    // forwarded, and only a finished one (cur >= total, e.g. 10/10) moves the bar
                    // to 100.
                    LoadingBean loadingBean = ((ConnectionBean<LoadingBean>) mGson.fromJson(message, type)).data;
                    if (mCallback != null) {
                        mCallback.runProgress(loadingBean.total, loadingBean.cur, loadingBean.proText, loadingBean.tipText);
                    }
                    if(loadingBean.total<=loadingBean.cur){
                        ConsoleLogUtil.logI("調用到runProgress("+loadingBean.cur+"/"+loadingBean.total+")",
                                "login",5);
                        mProgress = MAX_LOAD_RESOURCE_PROGRESS;
                        if (mMainView != null) {
                            mMainView.setLoadingProgress(mProgress,R.string.loaidng_downloading_resource);
                        }
                    }
                } else if ("closeLoading".equals(mConnectionBean.event)) {
                    //关闭Loading界面
                    if (mCallback != null) {
                        // The bar shows 99, then the queued LOAIDNG_FINISH hides the loading view
                        // on a later message-loop pass.
                        mCallback.closeLoading();
                    }
                    ConsoleLogUtil.logI("調用到closeLoading()","login",7);
                    if(mMainView != null){
                        mMainView.setLoadingProgress(MAX_LOAD_RESOURCE_PROGRESS - 1,R.string.loaidng_finish);
                    }
                    mHandler.sendEmptyMessage(LOAIDNG_FINISH);
                } else if ("reloadGame".equals(mConnectionBean.event)) {
                    //重新加载游戏
                    if (mCallback != null) {
                        mCallback.reloadGame();
                    }
                } else if ("exitGame".equals(mConnectionBean.event)) {
                    //退出游戏
                    if (mCallback != null) {
                        mCallback.exitGame();
                    }
                } else if ("openUrl".equals(mConnectionBean.event)) {
                    //打开网页
                    try {
                        // The untyped data object prints as a map, e.g. {"url":"X"} gives
                        // "{url=X}"; the split after the first "=" yields "X}", and removing "}"
                        // leaves "X". This holds only for a single-key object. Any exception, such
                        // as a missing "=", is caught and logged.
                        String url = mConnectionBean.data.toString().split("=", 2)[1];
                        url.indexOf(-1, url.length() - 1);
                        url = url.replace("}", "");
                        ModoGameWebviewActivity.open(mActivity, url);
                    } catch (Exception e) {
                        ConsoleLogUtil.logE(mConnectionBean.event + "数据格式异常", "normal", 3);
                    }
                } else if ("openDebug".equals(mConnectionBean.event)) {
                    //打开调试面板
                    if(mConnectionBean.data==null){
                        return;
                    }
                    Type type = new TypeToken<ConnectionBean<ConsoleBean>>() {
                    }.getType();

                    ConsoleBean consoleBean = ((ConnectionBean<ConsoleBean>) mGson.fromJson(message, type)).data;
                    if (mMainView != null) {
                        mMainView.showDebug(consoleBean.enabled);
                    }
                } else if ("loginSuccess".equals(mConnectionBean.event)) {
                    //登录网络成功
                    ConsoleLogUtil.logI("loginSuccess:");
                    if(mCallback != null){
                        mCallback.loginSuc();
                    }
                } else if ("loginFail".equals(mConnectionBean.event)) {
                    //登录网络失败
                    ConsoleLogUtil.logE("loginFailed:" + mConnectionBean.data,
                            "login", 10000);
                    // Stops the connect-stage ticks, passes the data text (or "" when absent) to
                    // the host, and shows dialog 104.
                    mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
                    if (mCallback != null) {
                        String errMsg = "";
                        if (mConnectionBean.data != null) {
                            errMsg = mConnectionBean.data.toString();
                        }
                        mCallback.loginFail(errMsg);
                    }
                    if(mMainView != null){
                        mMainView.showNetFailDialog("账号登录失败，请重启或者联系客服！错误码104");
                    }
                } else if("showConversation".equals(mConnectionBean.event)){
                    try{
                        // Re-read with org.json so that the host gets data as JSON text. A missing
                        // or non-object "data" throws a JSONException, which is caught and
                        // printed.
                        JSONObject jsonObject = new JSONObject(message);
                        JSONObject data = jsonObject.getJSONObject("data");
                        if(null != mCallback && null != data){
                            mCallback.showConversation(data.toString());
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                } else if("modoAccountCreate".equals(mConnectionBean.event)) {
                    if(mCallback != null&&mConnectionBean.data!=null){
                        Type type = new TypeToken<ConnectionBean<AccountBean>>() {
                        }.getType();
                        // Typed parse for the account id. Nothing is forwarded when the callback,
                        // the data or the parsed bean is missing.
                        AccountBean accountBean = ((ConnectionBean<AccountBean>) mGson.fromJson(message, type)).data;
                        if(accountBean==null){
                            return;
                        }
                        mCallback.accountCreate(accountBean.accountId);
                    }
                } else if("modoAccountLogin".equals(mConnectionBean.event)) {
                    if(mCallback != null){
                        mCallback.accountLogin();
                    }
                } else if ("modoRoleCreate".equals(mConnectionBean.event)) {
                    if(mCallback != null){
                        Type type = new TypeToken<ConnectionBean<RoleLevelUpBean>>() {
                        }.getType();
                        // Role creation and role login both read RoleLevelUpBean. Login
                        // additionally passes createTime.
                        RoleLevelUpBean roleLevelUpBean = ((ConnectionBean<RoleLevelUpBean>) mGson.fromJson(message, type)).data;
                        if(roleLevelUpBean==null){
                            return;
                        }
                        mCallback.roleCreate(roleLevelUpBean.roleId,roleLevelUpBean.roleName,
                                roleLevelUpBean.roleServer,roleLevelUpBean.roleLevel);
                    }
                } else if ("modoRoleLogin".equals(mConnectionBean.event)) {
                    if(mCallback != null){
                        Type type = new TypeToken<ConnectionBean<RoleLevelUpBean>>() {
                        }.getType();
                        RoleLevelUpBean roleLevelUpBean = ((ConnectionBean<RoleLevelUpBean>) mGson.fromJson(message, type)).data;
                        if(roleLevelUpBean==null){
                            return;
                        }
                        mCallback.roleLogin(roleLevelUpBean.roleId,roleLevelUpBean.roleName,
                                roleLevelUpBean.roleServer,roleLevelUpBean.roleLevel,roleLevelUpBean.createTime);
                    }
                } else if ("sdk2Adjust".equals(mConnectionBean.event)) {
                    if(mCallback != null){
                        // data.toString() of the untyped data is passed, so the host receives the
                        // map's printed form rather than JSON.
                        ConsoleLogUtil.logI("测试调用Adjust的方法："+mConnectionBean.data.toString());
                        mCallback.sdk2Adjust(mConnectionBean.data.toString());
                    }
                } else if ("tagModule".equals(mConnectionBean.event)) {
                    if(mConnectionBean.data==null){
                        return;
                    }
                    // Stored only for later error reports and overwritten by each new tagModule
                    // event. tagLayerList below works the same way.
                    mTagModuleBean = mGson.fromJson(mConnectionBean.data.toString(), TagModuleBean.class);
                } else if ("tagLayerList".equals(mConnectionBean.event)) {
                    if(mConnectionBean.data==null){
                        return;
                    }
                    mTagLayerBean = mGson.fromJson(mConnectionBean.data.toString(), TagLayerBean.class);
                } else if ("modoSetRoleLevel".equals(mConnectionBean.event)) {
                    Type type = new TypeToken<ConnectionBean<RoleLevelUpBean>>() {
                    }.getType();
                    // The data is parsed even without a callback, but it is forwarded only when
                    // both the bean and the callback exist.
                    RoleLevelUpBean roleLevelUpBean  = ((ConnectionBean<RoleLevelUpBean>)mGson.fromJson(message, type)).data;
                    if(roleLevelUpBean == null){
                        return;
                    }
                    if (mCallback != null) {
                        mCallback.roleLevelUp(roleLevelUpBean.roleName, roleLevelUpBean.roleServer, roleLevelUpBean.roleLevel);
                    }
                } else if ("modoCertification".equals(mConnectionBean.event)) {
                    //实名认证
                    if (mCallback != null) {
                        // Receives the bean itself; the host answers later through
                        // certificationResult on that object.
                        mCallback.certification(mConnectionBean);
                    }
                } else if ("modoSetLang".equals(mConnectionBean.event)) {
                    // Empty or missing data clears the cached language without any reply.
                    // Otherwise the text is cached and JS receives status "1".
                    if (mConnectionBean.data == null || TextUtils.isEmpty(mConnectionBean.data.toString())){
                        SPUtil.getInstance(mActivity).putString("LANGUAGE_CACHE", "");
                    } else {
                        SPUtil.getInstance(mActivity).putString("LANGUAGE_CACHE", mConnectionBean.data.toString());
                        Map<String, String> resultMap = new HashMap<String, String>();
                        resultMap.put("status", "1");
                        mConnectionBean.data = resultMap;
                        N2J(mConnectionBean);
                    }
                } else if ("modoPlayVideo".equals(mConnectionBean.event)) {
                    //展示广告事件
                    Type type = new TypeToken<ConnectionBean<AdBean>>() {
                    }.getType();
                    AdBean adBean  = ((ConnectionBean<AdBean>)mGson.fromJson(message, type)).data;
                    if (mCallback != null && adBean == null){
                        LogUtil.e(TAG,"广告参数错误");
                        return;
                    }
                } else if ("modoShare".equals(mConnectionBean.event)) {
                    Type type = new TypeToken<ConnectionBean<ModoShareBean>>() {
                    }.getType();
                    ModoShareBean modoShareBean = ((ConnectionBean<ModoShareBean>) mGson.fromJson(message, type)).data;
                    if (mCallback != null && modoShareBean != null) {
                        // The host replies later through shareCallback with the same bean.
                        mCallback.share(mConnectionBean, modoShareBean.id, modoShareBean.name);
                    }
                } else if ("setClipboardData".equals(mConnectionBean.event)) {
                    Type type = new TypeToken<ConnectionBean<CopyContent>>() {
                    }.getType();
                    CopyContent content = ((ConnectionBean<CopyContent>) mGson.fromJson(message, type)).data;
                    // The text is copied only when present. The reply puts status as the integer
                    // 1, unlike the string "1" used by modoSetLang.
                    if (content != null && content.content != null) {
                        ClipboardManager c = (ClipboardManager) mActivity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setText(content.content);
                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("status", 1);
                        mConnectionBean.data = resultMap;
                        N2J(mConnectionBean);
                    }
                } else if ("evaluate".equals(mConnectionBean.event)) {
                   Type type = new TypeToken<ConnectionBean<EvaluateScoreBean>>() {
                   }.getType();
                    // A local bean, so the typed bean goes to modoScore and the shared field
                    // mConnectionBean stays as it was.
                    ConnectionBean evaluateConnectionBean = mGson.fromJson(message, type);
                    Log.d(TAG, "callback: " + "message:" + message);
                    if (mCallback != null) {
                        mCallback.modoScore(evaluateConnectionBean);
                    }
                } else if ("modoLoadGameVideo".equals(mConnectionBean.event)) {
                    Type type = new TypeToken<ConnectionBean<ModoPlayGameVideoBean>>() {
                    }.getType();
                    ModoPlayGameVideoBean modoPlayGameVideoBean  = ((ConnectionBean<ModoPlayGameVideoBean>) mGson.fromJson(message, type)).data;
                    // Passes the event bean so that the host can answer through
                    // modoLoadGameVideoCallback; modoPlayGameVideo below pairs with
                    // modoPlayGameVideoCallback in the same way.
                    mCallback.modoLoadGameVideo(mConnectionBean,modoPlayGameVideoBean);
                } else if ("modoPlayGameVideo".equals(mConnectionBean.event)) {
                    //播放视频
                    Type type = new TypeToken<ConnectionBean<ModoPlayGameVideoBean>>() {
                    }.getType();
                    ModoPlayGameVideoBean modoPlayGameVideoBean  = ((ConnectionBean<ModoPlayGameVideoBean>) mGson.fromJson(message, type)).data;
                    mCallback.modoPlayGameVideo(mConnectionBean,modoPlayGameVideoBean);
                } else if ("modoSaveImgToLocal".equals(mConnectionBean.event)) {
                    if(mCallback != null&&mConnectionBean.data!=null){
                        Type type = new TypeToken<ConnectionBean<SavePhotoBean>>() {
                        }.getType();
                        SavePhotoBean savePhotoBean  = ((ConnectionBean<SavePhotoBean>) mGson.fromJson(message, type)).data;
                        if(savePhotoBean==null){
                            return;
                        }
                        // Only the base64 text is forwarded. The result goes back through
                        // savePhotoCallback.
                        mCallback.modoSaveImgToLocal(mConnectionBean,savePhotoBean.getBase64());
                    }
                } else if ("jumpToAppStore".equals(mConnectionBean.event)) {
                    Log.d(TAG, "callback: " + "message:" + message);
                    Type type = new TypeToken<ConnectionBean<UrlBean>>() {}.getType();
                    UrlBean urlBean = ((ConnectionBean<UrlBean>) mGson.fromJson(message, type)).data;
                    if (mCallback != null) {
                        // The following three events forward typed URL or package-name beans
                        // together with the event bean, so that the host can reply under the same
                        // event.
                        mCallback.gotoBonbonWeb(mConnectionBean, urlBean);
                    }
                } else if ("queryAppInstalled".equals(mConnectionBean.event)) {
                    Log.d(TAG, "callback: " + "message:" + message);
                    Type type = new TypeToken<ConnectionBean<PackNameBean>>() {}.getType();
                    PackNameBean packBean = ((ConnectionBean<PackNameBean>) mGson.fromJson(message, type)).data;
                    if (mCallback != null) {
                        mCallback.checkBonbonPackage(mConnectionBean, packBean);
                    }
                }  else if ("jumpToApp".equals(mConnectionBean.event)) {
                    Log.d(TAG, "callback: " + "message:" + message);
                    Type type = new TypeToken<ConnectionBean<PackNameBean>>() {}.getType();
                    PackNameBean packBean = ((ConnectionBean<PackNameBean>) mGson.fromJson(message, type)).data;
                    if (mCallback != null) {
                        mCallback.gotoBonbon(mConnectionBean, packBean);
                    }
                } else {
                    // Unknown events are echoed back with err set, so JS receives a reply under
                    // the event name it sent.
                    mConnectionBean.err = "调用方法不存在，方法名：" + mConnectionBean.event;
                    N2J(mConnectionBean);
                    ConsoleLogUtil.logE("调用方法不存在，方法名："+mConnectionBean.event,"normal",10000);
                }
            }
        });

        //服务器日志打印
        nativeAndroid.setExternalInterface("LOG", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try{
                    // Any exception, whether from malformed JSON or a null result, is caught and
                    // reported as a single error line.
                    LogBean bean = mGson.fromJson(message, LogBean.class);
                    // Every level is logged through logI.
                    String contentStr = "H5日志输出："+bean.logLvl+":"+bean.text;
                    ConsoleLogUtil.logI(contentStr,"normal",10001);
                } catch (Exception e){
                    ConsoleLogUtil.logE("服务器打印log发生错误","normal",10000);
                }

            }
        });
    }

    /**
     * 游戏视频加载状态回调
     */
    public void modoLoadGameVideoCallback(ConnectionBean connection, String status){
        // Same {"status"} reply as modoStatusCallback; the play variant below works the same way.
        modoStatusCallback(connection,status);
    }

    /**
     * 游戏视频播放状态回调
     */
    public void modoPlayGameVideoCallback(ConnectionBean connection, String status){
        modoStatusCallback(connection,status);
    }

    /**
     * 界面初始化加载
     */
    public void initCallback(ConnectionBean connection, String url){
        // Same reply shape as the automatic init answer in J2N, but with a URL chosen by the
        // caller.
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("url", url);
        resultMap.put("status", "success");
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * 登录 成功后
     *
     * @param userinfo   SDK登录后传回的游戏数据
     */
    public void loginSuccess(final ConnectionBean connection, final Userinfo userinfo) {
        // When either argument is null, a toast is shown and nothing is sent to JS.
        if (connection == null || userinfo == null) {
            ToastUtil.showMsg(mActivity.getApplicationContext(), "connectionBean or userinfo is null");
            return;
        }
        // The whole Userinfo becomes data, so its fields are serialized as the login result.
        connection.data = userinfo;
        N2J(connection);
    }

    /**
     * 登录 失败后
     *
     */
    public void loginFail() {
        // Sets err on whichever bean J2N received last; this method makes no N2J call.
        mConnectionBean.err = "登录异常";
    }

    /**
     * 视频播放结束后的回调
     */
    public void adVideoCallback(ConnectionBean connection, String status, String value) {
        // Reply carries both status and extra text, e.g. {"status":s,"extra":v}.
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", status);
        resultMap.put("extra", value);
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * 分享回调
     */
    public void shareCallback(ConnectionBean connection, String status) {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", status);
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * 保存照片回调
     */
    public void savePhotoCallback(ConnectionBean connection, String status) {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", status);
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * 状态回调
     */
    public void modoStatusCallback(ConnectionBean connection, String status) {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", status);
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * 应用评分回调
     */
    public void modoScoreCallback(ConnectionBean connection, String status) {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", status);
        connection.data = resultMap;
        N2J(connection);
    }

    /**
     * js加载完成后的回调
     */
    public void doJsReadyCallback(ConnectionBean connection,String appVersion,Integer appVersionCode,Integer appVersionNum,String sysLang,String userLang,String v6,List<String> functionParameters) {
        // Builds the reply from the app version fields, the system and user languages and the
        // function parameter list, all placed in one Object map.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("appVersion", appVersion);
        resultMap.put("appVersionCode", appVersionCode);
        resultMap.put("appVersionNum", appVersionNum);
        resultMap.put("sysLang", sysLang);
        resultMap.put("userLang", userLang);
        resultMap.put("functionParameters",functionParameters);
        connection.data = resultMap;
        N2J(connection);
    }

    public void certificationResult(ConnectionBean connection, boolean status) {
        // The authorization flag is wrapped in an AuthBean so that JS reads it as isAuth.
        AuthBean bean = new AuthBean();
        bean.isAuth = status;
        connection.data = bean;
        N2J(connection);
    }

    //手机网络发生变化时回调
    public void onNetEventCallback(boolean status, String networkType) {
        // Unsolicited push, not a reply: event "modoOnEvent" with the sub-event "netChanged", the
        // connection flag and the network type.
        ConnectionBean connectionBean = new ConnectionBean();
        connectionBean.event = "modoOnEvent";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("event", "netChanged");
        data.put("isConnected", status);
        data.put("networkType", networkType);
        connectionBean.data = data;
        N2J(connectionBean);
    }

    //按返回键事件
    public void onBackEventCallback() {
        // Unsolicited push of the "btnBack" sub-event under "modoOnEvent"; there is no payload
        // beyond that.
        ConnectionBean connectionBean = new ConnectionBean();
        connectionBean.event = "modoOnEvent";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("event", "btnBack");
        connectionBean.data = data;
        N2J(connectionBean);
    }

    /**
     * Serializes the whole bean (event, data and err) and calls the JS function N2J. Messages sent
     * before setExternalInterface are lost.
     */
    private void N2J(ConnectionBean bean) {
        if (mNativeAndroid != null) {
            mNativeAndroid.callExternalInterface("N2J", mGson.toJson(bean));
        }
    }

    /**
     * Implemented by the host. Most methods correspond one-to-one to J2N events, while initEngine
     * and requestSdk drive the startup flow above.
     */
    public interface JConnectNCallback {
        void login(ConnectionBean connection);

        void pay(String cpOrderId, String amount, String cpUserInfo, int vip, int balance, int lv, String roleName, String roleId, String serverName);

        void accountCreate(String accountId);

        void accountLogin();

        void init(ConnectionBean connection);

        void loginSuc();

        void playVideoErr(ConnectionBean connection, Integer status, String value);

        void playVideo(ConnectionBean connection, Integer status, String value);

        void showConversation(String data);

        void loginFail(String msg);

        void onJSError(String msg);

        void onError(String msg);

        void runProgress(int total, int loaded, String proText, String tipText);

        void doJsReady(ConnectionBean connection);

        void closeLoading();

        void reloadGame();

        void exitGame();

        void initEngine(NativeConfig nativeConfig, String url);

        void requestSdk();

        void sdk2Adjust(String key);

        void roleCreate(Long roleId, String roleName, String roleServer, Long roleLevel);

        void roleLogin(Long roleId, String roleName, String roleServer, Long roleLevel, String createTime);

        void roleLevelUp(String roleName, String roleServer, Long roleLevel);

        void certification(ConnectionBean connection);

        void share(ConnectionBean connection, Integer id, String name);

        void modoScore(ConnectionBean connection);

        void modoPlayGameVideo(ConnectionBean connection, ModoPlayGameVideoBean bean);

        void modoLoadGameVideo(ConnectionBean connection, ModoPlayGameVideoBean bean);

        void modoSaveImgToLocal(ConnectionBean connection, String base64);

        void gotoBonbonWeb(ConnectionBean connection, UrlBean urlBean);

        void checkBonbonPackage(ConnectionBean connection, PackNameBean packNameBean);

        void gotoBonbon(ConnectionBean connection, PackNameBean packNameBean);
    }

    /**
     * Each tick stage increments mProgress, updates the bar and re-posts its own code after
     * DELAY_TIME_STEP until it passes its cap. Returning false leaves the message unconsumed by
     * the callback; no other handling is defined for it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case LOAIDNG_CONNECT_NETWORK:
                    mProgress ++;
                    if (mProgress > MAX_CONNECT_PROGRESS) {
                        //超过设置进度，尝试重新请求SDK
                        ConsoleLogUtil.logE("连接SDK错误，连接不上","login",0);
                        // The retry only happens within the init budget and before the host marks
                        // init done. This path does not increment mReloadInitTimes. In every case
                        // the tick is not re-posted, so the connect stage ends here.
                        if(mReloadInitTimes < MAX_RELOAD_INIT_TIMES &&!isInit){
                            ConsoleLogUtil.logI("重新请求SDK了");
                            if(mCallback!=null){
                                mCallback.requestSdk();
                            }
                            mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
                        }
                        return false;
                    }
                    if (mMainView != null) {
                        mMainView.setLoadingProgress(mProgress,R.string.loaidng_connect_network);
                    }
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_CONNECT_NETWORK, DELAY_TIME_STEP);

                    break;
                case LOAIDNG_JS_FINISH:
                    //加载JS资源，等待JS或者其他消息
                    mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
                    mProgress ++;
                    if (mProgress > MAX_JS_READY) {
                        //超过设置进度，不再处理，等待其他消息
                        return false;
                    }
                    if (mMainView != null) {
                        mMainView.setLoadingProgress(mProgress,R.string.loaidng_js_finish);
                    }
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_JS_FINISH, DELAY_TIME_STEP);
                    break;
                // Only logs; the retry decision is made by the connect stage and by the init
                // results.
                case DELAY_TIME:
                    ConsoleLogUtil.logE("请求SDK20秒了，还没有返回","login",0);
                    break;

                case LOAIDNG_FINISH:
                    //关闭loading界面，进入游戏界面
                    mHandler.removeMessages(LOAIDNG_LOGIN);
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    break;

                case LOAIDNG_DOWNLOADING_RESOURCE:
                    //开启loading界面，等待closeLoading消息
                    mHandler.removeMessages(LOAIDNG_JS_FINISH);
                    mProgress ++;
                    if (mProgress > MAX_LOAD_RESOURCE_PROGRESS) {
                        //超过设置进度，不再处理，等待其他消息
                        return false;
                    }
                    if (mMainView != null) {
                        mMainView.setLoadingProgress(mProgress,R.string.loaidng_downloading_resource);
                    }
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_DOWNLOADING_RESOURCE, DELAY_TIME_STEP);
                    break;
                case LOAIDNG_LOGIN:
                    mHandler.removeMessages(LOAIDNG_DOWNLOADING_RESOURCE);
                    mProgress ++;
                    // Cap at 99: the tick that would reach 100 stops instead, leaving the full bar
                    // to other events.
                    if (mProgress > MAX_LOAD_RESOURCE_PROGRESS-1) {
                        //超过设置进度，不再处理，等待其他消息
                        return false;
                    }
                    if (mMainView != null) {
                        mMainView.setLoadingProgress(mProgress,R.string.loaidng_login);
                    }
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_LOGIN, DELAY_TIME_STEP);
                    break;
                default:
                    break;

            }
            return false;
        }
    });
}
