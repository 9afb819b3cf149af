/*
 * Keeps the app process alive during a run by running as a foreground service with an ongoing
 * notification. onCreate registers the notification channel first, so every notification built in
 * onStartCommand has a channel to post to. Each start command rebuilds the notification and calls
 * startForeground with a type mask chosen from the API level and the location permission. If that
 * call throws, it retries with media playback only. If the retry also fails, the service stops
 * itself and returns START_NOT_STICKY; otherwise START_STICKY asks the system to recreate it after
 * a kill.
 */
package com.almetro.hapster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * KeepAliveService — 러닝 중 앱 프로세스가 살아있도록 Foreground Service를 시작한다.
 *
 * Android 10(API 29) 이상: startForeground(id, notification, 타입) 오버로드로 타입 명시.
 *  - MEDIA_PLAYBACK(2): 항상 포함
 *  - LOCATION(8): ACCESS_FINE/COARSE_LOCATION 권한 승인된 경우에만 포함
 * 실패하면 MEDIA_PLAYBACK 타입만으로 다시 시도하고, 그것도 실패하면 서비스를 멈춘다.
 */
public class KeepAliveService extends Service {

    /**
     * Must match between createNotificationChannel and the builder, or the notification targets a
     * channel that does not exist on API 26+.
     */
    private static final String CHANNEL_ID = "RunDJ_Background_Channel";
    /**
     * Both startForeground calls use this id, so a retry reuses the same notification slot.
     */
    private static final int NOTIFICATION_ID = 8888;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated starts share one PendingIntent,
        // and FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // From API 26 the channel's IMPORTANCE_LOW governs how it alerts, and the PRIORITY_MAX set
        // here only matters on older versions.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("햅스터 러닝 중 🏃")
                .setContentText("탭하면 러닝 화면으로 돌아가요")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  /* API 29 이상 */
                int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                // Either grant is enough, so a user with only coarse location gets MEDIA_PLAYBACK
                // | LOCATION, and one with neither gets MEDIA_PLAYBACK alone.
                boolean hasLocation = (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                        (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED);
                if (hasLocation) {
                    serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;  /* 0x08 */
                }
                /* 타입 지정 오버로드로 1회 호출 */
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception fallbackEx) {
            /* MEDIA_PLAYBACK 타입만으로 재시도 */
            try {
                // Drops the location type, which is the part of the mask that depends on runtime
                // permission.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (Exception ignored) {
                /* 완전 실패 시 서비스 종료 */
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip creation and the
        // builder's channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "햅스터 백그라운드 서비스",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
}
