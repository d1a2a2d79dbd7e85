/*
 * Robolectric tests of the alarm path: before each test a three-entry JSON plan is committed under
 * "plan" in the "dd" preferences, and each test then acts and idles the main looper so that queued
 * receivers run. The first test schedules with Alarm.kur, fires the alarm and checks that the due
 * entry is shown, stale entries are dropped and the next one is scheduled. The second test checks
 * that a boot broadcast only schedules again.
 */
package io.github.dalmedor.dersdefteri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application uygulama = RuntimeEnvironment.getApplication();
    private final SharedPreferences tercih = uygulama.getSharedPreferences("dd", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarmlar = shadowOf(uygulama.getSystemService(AlarmManager.class));
    private long simdi;
    private String plan;

    @Before
    public void planYaz() {
        simdi = System.currentTimeMillis();
        // Times are epoch milliseconds relative to now: "ders" is due in 30 s, "eski" lies seven
        // hours in the past and "sonra" is one hour ahead.
        plan = "[{\"id\":\"ders\",\"t\":" + (simdi + 30000) + ",\"b\":\"Ders\",\"g\":\"Matematik\"},"
                + "{\"id\":\"eski\",\"t\":" + (simdi - 7 * 3600000) + ",\"b\":\"Eski\"},"
                + "{\"id\":\"sonra\",\"t\":" + (simdi + 3600000) + ",\"b\":\"Sonra\"}]";
        // commit() writes synchronously, so the plan is in place before any test reads it.
        tercih.edit().putString("plan", plan).commit();
    }

    private List<Notification> bildirimler() {
        return shadowOf(uygulama.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void alarmVadesiGeleniGosterirEskiyiDusururSonrakiniKurar() throws Exception {
        Alarm.kur(uygulama);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the peek at the end
        // sees only the alarm set after firing.
        ShadowAlarmManager.ScheduledAlarm ilk = alarmlar.getNextScheduledAlarm();
        assertEquals(simdi + 30000, ilk.triggerAtTime);
        ilk.operation.send();
        // send() only queues the broadcast; idling the looper runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, bildirimler().size());
        assertEquals("Ders", bildirimler().get(0).extras.getString(Notification.EXTRA_TITLE));
        JSONArray kalan = new JSONArray(tercih.getString("plan", null));
        // Only "sonra" is left, so both the fired "ders" entry and the past "eski" entry were
        // removed.
        assertEquals(1, kalan.length());
        assertEquals("sonra", kalan.getJSONObject(0).getString("id"));
        assertEquals(simdi + 3600000, alarmlar.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void acilistaYalnizcaYenidenKurar() {
        uygulama.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Even with "ders" 30 s away, boot posts nothing and leaves the stored JSON byte for byte
        // unchanged.
        assertEquals(0, bildirimler().size());
        assertEquals(plan, tercih.getString("plan", null));
        assertEquals(simdi + 30000, alarmlar.peekNextScheduledAlarm().triggerAtTime);
    }
}
