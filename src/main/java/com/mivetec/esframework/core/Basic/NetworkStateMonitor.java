/*
 * Tracks whether the device has network connectivity and tells registered listeners when it
 * changes. A lazily created singleton is bound to an Android Context by init, which reads the
 * current state and registers a receiver for connectivity broadcasts. Each broadcast updates the
 * shared connected flag and passes it to every listener. destory unregisters the receiver and
 * drops the listeners, after which init can bind again.
 */
package com.mivetec.esframework.core.Basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 该类用于监测网络状态，获取网络状态（连接或断开等）
 *
 */
class NetworkStateMonitor {

    /**
     * Logs under the receiver class name, not under this class.
     */
    private Logger logger = Logger.getLogger(ConnectivityReceiver.class);

    public static NetworkStateMonitor getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * then, and class loading ensures there is a single instance.
     */
    private static class SingletonHolder {
        static NetworkStateMonitor instance = new NetworkStateMonitor();
    }

    private ConnectivityReceiver receiver;
    private List<NetworkStateListener> listeners;
    private boolean networkConnected = false;
    private Context context;

    /**
     * Only the first call, or the first after destory, takes effect. Later calls keep that context
     * and receiver and return the same instance.
     */
    public NetworkStateMonitor init(Context context) {
        if (this.context == null) {
            this.context = context;
            // context must be assigned first, because isNetworkConnected returns false while it is
            // null.
            networkConnected = isNetworkConnected();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectivityReceiver();
            context.registerReceiver(receiver, filter);
        }
        return this;
    }

    /**
     * Unregisters the receiver and drops all listeners; a later init registers again.
     */
    public synchronized void destory() {
        if (context != null && receiver != null)
            context.unregisterReceiver(receiver);
        context = null;
        receiver = null;
        if (listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
    }

    public boolean isNetworkConnected() {
        if (this.context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // When there is no active network this is null, which is reported as disconnected.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The broadcast marks a full loss of connectivity with this extra; when the extra
                // is absent, the state counts as connected.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    networkConnected = false;
                    logger.debug("Network was shut down ");
                } else {
                    networkConnected = true;
                    logger.debug("The network is opened");
                }
                notifyListeners();
            }
        }

    }

    /**
     * Synchronized like registration and destory, so the list is not changed while listeners are
     * being called.
     */
    private synchronized void notifyListeners() {
        if (listeners != null) {
            for (NetworkStateMonitor.NetworkStateListener listener : listeners) {
                listener.onNetworkStatesChange(networkConnected);
            }
        }
    }

    /**
     * 设置网络状态变化的通知监听者
     *
     * @param listener
     */
    public synchronized void setOnNetworkStatesChangeListener(NetworkStateMonitor.NetworkStateListener listener) {
        if (listener == null) {
            return;
        }
        if (this.listeners == null) {
            this.listeners = new ArrayList<NetworkStateMonitor.NetworkStateListener>();
        }
        // A duplicate registration, judged by equals, is ignored; listeners added before init stay
        // registered.
        if (!this.listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    static interface NetworkStateListener {
        void onNetworkStatesChange(boolean networkConnected);
    }
}
