/*
 * A single shared manager that reconnects dropped client connections on an alarm-driven schedule.
 * init must supply the Android Context before scheduleReconnect, which sets a repeating RTC_WAKEUP
 * alarm that broadcasts HEART_BEAT_ACTION and registers a receiver for it. On each broadcast,
 * collectReconnectSockets queues the registered connections whose status is STATUS_DISCONNECTED
 * and, if the queue is not empty, starts a ReconnectTask thread. That thread waits a random delay,
 * holds a partial wake lock and calls connect on each queued connection. distory cancels the alarm
 * and unregisters the receiver.
 */
package com.mivetec.esframework.core.Basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 *重连管理器，其作用就是收集并开启所有已断开的，并且处于待重连状态的Socket客户端连接的重连操作。
 */
class ReconnectManager {
    /**
     * Created on the first register call and guarded by this, both there and in
     * collectReconnectSockets.
     */
    private List<ClientConnection> sockets;
    /**
     * Shared by the receiver, which appends, and the reconnect threads, which remove. add does no
     * duplicate check, so a connection still queued from an earlier round can be queued again.
     */
    private List<ClientConnection> reconnectQueue = new CopyOnWriteArrayList<ClientConnection>();
    private Logger logger = Logger.getLogger(ReconnectManager.class);

    private ReconnectManager() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        static ReconnectManager instance = new ReconnectManager();
    }

    public static ReconnectManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 注册一个需要重连管理的Socket连接。
     */
    public synchronized void register(ClientConnection socket) {
        if (sockets == null) {
            sockets = new ArrayList<ClientConnection>();
        }
        sockets.add(socket);
    }

    private class ReconnectTask extends Thread {
        private Random random = new Random();
        public void run() {
            try {
                // Waits 0 to 9 whole seconds before reconnecting; an interrupt only cuts the wait
                // short.
                Thread.sleep(random.nextInt(10) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running through the connect attempts, and the
            // finally releases it even if connect throws an unchecked exception.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "receive reconnect broadcast");
            if (wakeLock != null) {
                try {
                    wakeLock.acquire();
                    // Iterates a snapshot and takes off only the sockets it handled, so sockets
                    // queued meanwhile stay for the next task.
                    for (ClientConnection socket : reconnectQueue) {
                        try {
                            // An InterruptedException from connect is printed, and the connection
                            // is still taken off the queue.
                            socket.connect();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        reconnectQueue.remove(socket);
                    }
                } finally {
                    wakeLock.release();
                }
            }
        }

    }

    private void collectReconnectSockets() {
        synchronized (this) {
            for (ClientConnection socket : sockets) {
                // 等待重连
                if (socket.getConnectionStatus() == ClientConnection.STATUS_DISCONNECTED) {
                    reconnectQueue.add(socket);
                }
            }
        }
        // Read outside the lock, so any queued entry, including one left from an earlier round,
        // starts a new task thread.
        if (reconnectQueue.size() > 0) {
            new ReconnectTask().start();
        }
    }

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    private PendingIntent pendingIntent;

    /**
     * secondDelay sets both the first trigger and the repeat interval: 30 gives a first alarm
     * 30,000 ms from now and then one every 30,000 ms. The PendingIntent is built once, with
     * request code 0 and no flags, and then reused.
     */
    public void scheduleReconnect(int secondDelay) {
        if (pendingIntent == null) {
            logger.info("reconnect#fill in pendingintent");
            Intent intent = new Intent(ActionConstants.HEART_BEAT_ACTION);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (pendingIntent == null) {
                logger.error("Reconnect");
                return;
            }
        }
        // Registering the receiver happens only once, and setRepeating with the same PendingIntent
        // replaces the earlier alarm, so calling this again only reschedules.
        registerHeartBeat();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondDelay * 1000, secondDelay * 1000, pendingIntent);
    }

    public void distory() {
        logger.debug("cancel reconnect");
        // With no earlier scheduleReconnect there is nothing to cancel. pendingIntent is kept
        // after cancelling, so a later scheduleReconnect reuses it.
        if (pendingIntent == null) {
            logger.error("pi is null");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        unregisterHeartBeat();
    }

    private HeartBeatReceiver heartBeatReceiver;

    private void registerHeartBeat() {
        // Registered once until unregisterHeartBeat, so each alarm is handled once.
        if (heartBeatReceiver == null) {
            heartBeatReceiver = new HeartBeatReceiver();
            IntentFilter filter = new IntentFilter(ActionConstants.HEART_BEAT_ACTION);
            context.registerReceiver(heartBeatReceiver, filter);
        }
    }

    private void unregisterHeartBeat() {
        if (heartBeatReceiver == null) {
            heartBeatReceiver = new HeartBeatReceiver();
        }
        context.unregisterReceiver(heartBeatReceiver);
        // Cleared so the next registerHeartBeat registers a fresh receiver.
        heartBeatReceiver = null;
    }

    class HeartBeatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the thread that delivers broadcasts; the connect calls themselves run on the
            // ReconnectTask thread.
            collectReconnectSockets();
        }
    }
}
