/*
 * Checks that starting the app registers the Strom and Waechter plugins on the Capacitor bridge
 * and sets up the "alarm" notification channel as a high-importance, vibrating, sounding channel
 * with alarm usage that shows on the lock screen. It also checks that a channel of that id made
 * beforehand keeps the importance it already had.
 */
package com.zenletra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app's start builds the bridge with both plugins and the alarm channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application, where the app's start creates its channel.
     */
    private static NotificationManager benachrichtigungen() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startBautBrueckeUndAlarmKanal() {
        Bridge bridge = new Wirt().activity.getBridge();
        assertNotNull(bridge.getPlugin("Strom"));
        assertNotNull(bridge.getPlugin("Waechter"));

        NotificationChannel kanal = benachrichtigungen().getNotificationChannel("alarm");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.getImportance());
        assertTrue(kanal.shouldVibrate());
        // The vibration pattern must match element for element.
        assertArrayEquals(new long[] {0, 600, 300, 600, 300, 600}, kanal.getVibrationPattern());
        assertNotNull(kanal.getSound());
        assertEquals(AudioAttributes.USAGE_ALARM, kanal.getAudioAttributes().getUsage());
        assertEquals(Notification.VISIBILITY_PUBLIC, kanal.getLockscreenVisibility());
    }

    @Test
    public void vorhandenerKanalBleibt() {
        // Made before the app starts and with low importance; after the start it must still be
        // low, not raised to high.
        benachrichtigungen().createNotificationChannel(
            new NotificationChannel("alarm", "Alarm", NotificationManager.IMPORTANCE_LOW));
        new Wirt();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            benachrichtigungen().getNotificationChannel("alarm").getImportance());
    }
}
