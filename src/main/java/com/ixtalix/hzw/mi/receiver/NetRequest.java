/*
 * Watches connectivity changes through ConnectivityManager from the moment an instance is built,
 * using the application context. The constructor registers one callback for networks matching a
 * request built with the builder's defaults. Of the callback's hooks only onLost acts: it shows a
 * toast asking the user to check the network. The other hooks just pass through to the base class.
 */
package com.ixtalix.hzw.mi.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.ixtalix.hzw.mi.MyApplication;
import com.ixtalix.hzw.mi.R;
import com.lorriria.driverlibrary.util.ToastUtil;

public class NetRequest {

    private final String TAG = NetRequest.class.getSimpleName();
    /**
     * Set by the field initializer, which runs before the constructor body, so both the
     * constructor and the inner callback can use it.
     */
    private Context context = MyApplication.getContext();
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    //网络请求，判断网络状态
    public NetRequest() {

        // NetworkCallback and registerNetworkCallback exist only from API 21, so on older devices
        // nothing is registered and the toast never appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new NetworkCallbackImpl();
            // No criteria are added to the builder, so matching follows the builder's defaults
            // rather than one chosen transport.
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }


    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            //网络可用时回调
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            //网络连接不可达时回调。
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            //网络正在失去连接时回调。
        }

        @Override
        public void onLost(Network network) {
            // Runs once for each matching network that is lost, so the toast can show even while
            // another network stays connected.
            super.onLost(network);
            //网络连接断开时回调。
            ToastUtil.showMsg(context, context.getResources().getString(R.string.tips_check_net));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            //更改网络具有的功能时回调、比如蜂窝信号变弱或者网络变为计量
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            //link的属性（包括网络类型、代理设置、IP配置变化）时回调,比如切换网络类型
        }
    }
}
