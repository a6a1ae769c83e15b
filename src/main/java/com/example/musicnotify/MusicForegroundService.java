/*
 * Puts the app in the foreground with the notification held by the live MusicNotify. Each start
 * command reads MusicNotify.instance, and when there is no instance or no notification the service
 * stops itself at once.
 */
package com.example.musicnotify;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Started by jsmethod_open and stopped by jsmethod_close. It puts itself in the foreground with the
 * live module's notification, and stops itself when there is none.
 */
public class MusicForegroundService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MusicNotify module = MusicNotify.instance;
		Notification notification = module != null ? module.getNotification() : null;
		if (notification == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// From Android Q on, the media-playback service type is passed along with the
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(MusicNotify.NOTIFICATION_ID, notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(MusicNotify.NOTIFICATION_ID, notification);
		}
		// START_NOT_STICKY means the system does not restart the service after killing the
		// process.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
