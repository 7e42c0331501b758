/*
 * Starts the app's Capacitor bridge activity with the two native plugins registered. On Android
 * 8.0 and later it also sets up a high-importance "alarm" notification channel with vibration,
 * alarm sound and lock-screen visibility.
 */
package com.zenletra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Vor dem Start der Brücke registrieren.
        registerPlugin(StromPlugin.class);
        // Plugins have to be registered before super.onCreate, because that call builds the bridge
        // from the registered list.
        registerPlugin(WachPlugin.class);
        super.onCreate(savedInstanceState);

        // Alarm-Kanal anlegen, falls er noch fehlt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager alarmNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left alone, since an app cannot change the sound or vibration
            // of a channel once it has been created.
            if (alarmNm != null && alarmNm.getNotificationChannel("alarm") == null) {
                NotificationChannel alarmChannel = new NotificationChannel(
                    "alarm", "Alarm", NotificationManager.IMPORTANCE_HIGH
                );
                alarmChannel.setDescription("Alarm einer Wache (Anker oder Standort)");
                alarmChannel.enableVibration(true);
                // The values alternate between off and on, in milliseconds: no delay, then three
                // 600 ms buzzes with 300 ms pauses between them.
                alarmChannel.setVibrationPattern(new long[] { 0, 600, 300, 600, 300, 600 });
                Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (alarmUri == null) {
                    // Falls back to the default notification tone when the device has no default
                    // alarm sound.
                    alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                // USAGE_ALARM plays the channel sound on the alarm stream rather than the
                // notification stream.
                AudioAttributes alarmAudio = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                alarmChannel.setSound(alarmUri, alarmAudio);
                alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                alarmNm.createNotificationChannel(alarmChannel);
            }
        }
    }
}
