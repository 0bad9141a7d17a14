/*
 * Process-wide singleton that posts a heart-beat action to every registered message bus. Ticks
 * come from a Timer started in the constructor and, after scheduleHeartbeat, from a repeating
 * alarm whose broadcast reaches the inner receiver. init must supply a Context before scheduling
 * or cancelling.
 */
package com.mivetec.esframework.core.Basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivetec.esframework.core.OnActionListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 用于设定心跳。
 *
 */
class HeartbeatManager {
	/**
	 * The holder class defers creating the instance, and starting its timer, until getInstance
	 * first runs; class initialization makes this thread-safe.
	 */
	private static class InstanceHolder {
		static HeartbeatManager instance = new HeartbeatManager();
	}

	private Context context;
	private PendingIntent pendingIntent;

	private List<MessageBus> listeners = new LinkedList<MessageBus>();
	private HeartbeatReceiver receiver;
	private boolean receiverRegistered = false;

	private Logger logger = Logger.getLogger(HeartbeatManager.class);

	private HeartbeatManager() {
		TimerTask tt = new TimerTask() {
			public void run() {
				notifyListeners();
			}
		};
		Timer timer = new Timer();
		// The timer runs independently of the alarm: its first tick comes after 10 s, then one
		// every 15 s.
		timer.schedule(tt, 10000, 15000);
	}

	public static HeartbeatManager getInstance() {
		return InstanceHolder.instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized with register so the list does not change while it is being iterated.
	 */
	private synchronized void notifyListeners() {
		for (MessageBus msgBus : listeners) {
			msgBus.postAction(OnActionListener.ACTION_HEART_BEAT);
		}
	}

	public synchronized void register(MessageBus msgBus) {
		if (msgBus == null) {
			return;
		}
		// Null and duplicate buses are ignored, so each bus gets one post per tick.
		if (!listeners.contains(msgBus)) {
			listeners.add(msgBus);
		}
	}

	/**
	 * 设置一个心跳，每 seconds 秒通知一次外部。
	 *
	 * @param seconds
	 */
	public void scheduleHeartbeat(int seconds) {
		// Does nothing while a receiver is registered, so a new period has no effect until
		// cancelHeartbeatTimer runs. The pending intent is created once and then reused.
		if (!receiverRegistered) {
			if (pendingIntent == null) {
				logger.info("heartbeat#fill in pendingintent");
				Intent intent = new Intent(ActionConstants.HEART_BEAT_ACTION);
				pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (pendingIntent == null) {
					logger.error("heartbeat#pi is null");
					return;
				}
			}
			registerHeartbeatReceiver();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The period is seconds * 1000 ms; for example, 30 gives 30000. RTC_WAKEUP fires even
			// while the device sleeps.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, seconds * 1000,
					pendingIntent);
		}
	}

	public void cancelHeartbeatTimer() {
		logger.info("heartbeat#cancelHeartbeatTimer");
		// With no pending intent, no alarm was ever set.
		if (pendingIntent == null) {
			logger.error("heartbeat#pi is null");
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		unregisterHeartbeatReceiver();
		receiverRegistered = false;
	}

	private void registerHeartbeatReceiver() {
		if (!receiverRegistered) {
			if (receiver == null) {
				receiver = new HeartbeatReceiver();
			}
			IntentFilter filter = new IntentFilter(ActionConstants.HEART_BEAT_ACTION);
			context.registerReceiver(receiver, filter);
		}
		receiverRegistered = true;
	}

	private void unregisterHeartbeatReceiver() {
		if (receiverRegistered) {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
			// Dropping the receiver makes the next registration build a fresh one.
			receiver = null;
		}
	}

	class HeartbeatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyListeners();
		}
	}
}
