/*
 * Shows scheduled reminders as system notifications at their due time and keeps one system alarm
 * set for the nearest pending reminder. The plan lives as a JSON array under the "plan" key of the
 * "dd" preferences, and each entry carries "t" as epoch milliseconds plus optional "id", "b"
 * (title) and "g" (body). kur scans the plan and arms a single alarm for the earliest future "t".
 * onReceive shows the due entries, writes the rest back, and calls kur again, so each firing arms
 * the next. goster is also used directly by MainActivity for immediate notifications.
 */
package io.github.dalmedor.dersdefteri;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Planlanan hatırlatmaları sistem alarmıyla zamanında gösterir.
 *
 * Plan, web tarafından "dd" tercihlerindeki "plan" anahtarına JSON dizisi olarak
 * yazılır. Her alarmda vadesi gelenler gösterilir, plandan çıkarılır ve
 * sıradaki en yakın zaman için yeni alarm kurulur.
 */
public class Alarm extends BroadcastReceiver {

    /**
     * Channel id shared by kanal and the 26+ Notification.Builder; on those versions this
     * channel's high importance, not the builder, decides how the notification alerts.
     */
    static final String KANAL = "hatirlatma";

    /**
     * Runs before every notification and once at activity start. Creating a channel with an
     * existing id adds no second channel, and below 26 nothing happens.
     */
    static void kanal(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel k = new NotificationChannel(KANAL, "Hatırlatmalar",
                    NotificationManager.IMPORTANCE_HIGH);
            k.setDescription("Ödeme günü, ders saati, yoklama ve devamsızlık hatırlatmaları");
            n.createNotificationChannel(k);
        }
    }

    /** Sistem bildirimi göster. Aynı id ile gelen bildirim öncekinin yerine geçer. */
    static void goster(Context c, int hid, String baslik, String govde) {
        kanal(c);
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("git", "bugun");                      // açılınca bugün sekmesine git
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using hid as the request code keeps a separate content intent per notification id, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the id repeats.
        PendingIntent pi = PendingIntent.getActivity(c, hid, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(c, KANAL) : new Notification.Builder(c);
        nb.setSmallIcon(R.drawable.bildirim)
          .setContentTitle(baslik).setContentText(govde)
          .setStyle(new Notification.BigTextStyle().bigText(govde))
          .setContentIntent(pi).setAutoCancel(true)
          .setColor(0xFF0F766E).setShowWhen(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {   // 26+'da önem KANAL'dan gelir
            nb.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(hid, nb.build()); }
        catch (Exception e) { /* bildirim gösterilemezse sessizce geç */ }
    }

    /**
     * Every call builds the same request code 0 and the same intent, so kur's cancel and set
     * always address one alarm slot and at most one alarm is pending.
     */
    static PendingIntent alarmNiyet(Context c) {
        return PendingIntent.getBroadcast(c, 0,
                new Intent(c, Alarm.class).setAction("io.github.example.dersdefteri.ALARM"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** plan listesinde şu andan sonraki EN YAKIN zamana sistem alarmı kur. */
    static void kur(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmNiyet(c);
        // Cancelling first means a plan with no future entries, or one that fails to parse, leaves
        // no earlier alarm behind.
        am.cancel(pi);
        long simdi = System.currentTimeMillis();
        long en = Long.MAX_VALUE;
        try {
            JSONArray plan = new JSONArray(c.getSharedPreferences("dd", Context.MODE_PRIVATE).getString("plan", "[]"));
            // Example: now=1000 and t values 500, 9000, 4000 give en=4000; 500 is already past and
            // 9000 is later.
            for (int i = 0; i < plan.length(); i++) {
                long t = plan.getJSONObject(i).getLong("t");
                if (t > simdi && t < en) en = t;
            }
            if (en == Long.MAX_VALUE) return;        // bekleyen yok, alarm kurma
        } catch (Exception e) { return; }
        // kesin alarm yetkisi varsa kesin, yoksa 5 dakikalık pencerede çalışan alarm.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        // Below 31 exact alarms need no permission; setExactAndAllowWhileIdle fires at en even in
        // idle mode, otherwise setWindow may deliver any time in the 300000 ms after en.
        if (exact)                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, en, pi);
        else                                      am.setWindow(AlarmManager.RTC_WAKEUP, en, 5 * DateUtils.MINUTE_IN_MILLIS, pi);
    }

    @Override
    public void onReceive(Context c, Intent it) {
        // A null action becomes "", which skips the plan processing below and only re-arms the
        // alarm.
        String act = it.getAction() == null ? "" : it.getAction();
        if (act.endsWith(".ALARM")) {
            SharedPreferences pf = c.getSharedPreferences("dd", Context.MODE_PRIVATE);
            long simdi = System.currentTimeMillis();
            try {
                JSONArray plan = new JSONArray(pf.getString("plan", "[]"));
                JSONArray kalan = new JSONArray();
                for (int i = 0; i < plan.length(); i++) {
                    JSONObject b = plan.getJSONObject(i);
                    long t = b.getLong("t");
                    // Example with simdi=10:00: t=10:00:30 is due and shown; t=03:00 is due but
                    // older than six hours, so it is dropped without showing; t=10:05 goes to
                    // kalan.
                    if (t <= simdi + DateUtils.MINUTE_IN_MILLIS) {    // vadesi gelmiş (+1dk pay)
                        // 6 saatten eski bildirimler gösterilmeden düşürülür.
                        if (t > simdi - 6 * DateUtils.HOUR_IN_MILLIS) {
                            // bildirim kimliği varsa "id"den, yoksa zamandan türetilir
                            goster(c, b.optString("id", "" + t).hashCode(), b.optString("b"), b.optString("g"));
                        }
                    }
                    else kalan.put(b);                             // gelecektekiler planda kalır
                }
                // Only future entries are written back, so a shown entry cannot fire twice; if
                // parsing fails, nothing is written and the plan stays as it was.
                pf.edit().putString("plan", kalan.toString()).apply();
            } catch (Exception e) { }
        }
        // Runs for every action, even after a parse failure, and arms the nearest entry still in
        // the plan.
        kur(c);                                                     // sıradaki alarmı ayarla
    }
}
