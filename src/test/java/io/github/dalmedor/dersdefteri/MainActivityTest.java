/*
 * Drives MainActivity through Robolectric. Setup creates the activity, takes the WebView from the
 * content root, and fetches the bridge the activity registered under "DDAndroid". Tests call
 * bridge methods directly, as page script would. They invoke the WebViewClient and WebChromeClient
 * callbacks by hand to simulate asset loading, navigation, page load, file choosing and the back
 * key. They then assert on shadow records of notifications, alarms, started activities and
 * evaluated JavaScript.
 */
package io.github.dalmedor.dersdefteri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> denetci;
    private MainActivity etkinlik;
    private WebView web;
    private MainActivity.Kopru kopru;

    @Before
    public void baslat() {
        denetci = Robolectric.buildActivity(MainActivity.class).setup();
        etkinlik = denetci.get();
        // Relies on the layout content → root ViewGroup → WebView at index 0, so changing the
        // activity's view tree breaks every test here.
        ViewGroup kok = (ViewGroup) ((ViewGroup) etkinlik.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) kok.getChildAt(0);
        kopru = (MainActivity.Kopru) shadowOf(web).getJavascriptInterface("DDAndroid");
    }

    /** Sayfanın WebView'e verdiği isteğin yalın hali. */
    static WebResourceRequest istek(String adres) {
        // Fixed main-frame GET with a gesture and no headers, so only the URL varies between
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adres); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void acilistaArayuzuYuklerVeKopruyuKaydeder() {
        assertEquals("https://dd.app/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("DDAndroid"));
    }

    @Test
    public void dosyalariAssetsSitedenSunar() throws Exception {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // "/" has to map to assets/site/index.html, sent as utf-8 HTML with no-cache, and the body
        // is compared byte for byte.
        WebResourceResponse kok = c.shouldInterceptRequest(web, istek("https://dd.app/"));
        assertEquals("text/html", kok.getMimeType());
        assertEquals("utf-8", kok.getEncoding());
        assertEquals("no-cache", kok.getResponseHeaders().get("Cache-Control"));
        try (InputStream beklenen = etkinlik.getAssets().open("site/index.html"); InputStream gelen = kok.getData()) {
            assertEquals(new String(beklenen.readAllBytes(), "UTF-8"), new String(gelen.readAllBytes(), "UTF-8"));
        }
        // A missing asset on the app host gives a 404 response instead of null, so WebView never
        // fetches dd.app from the network. A foreign host returns null, leaving that load to
        // WebView.
        assertEquals(404, c.shouldInterceptRequest(web, istek("https://dd.app/yok.js")).getStatusCode());
        assertNull(c.shouldInterceptRequest(web, istek("https://ornek.com/")));
    }

    @Test
    public void bildirAyniEtiketteOncekininYerineGecer() {
        // Both calls use tag "odeme", so the second replaces the first: one notification with the
        // newer title and text remains.
        kopru.bildir("Ödeme", "Bugün son gün", "odeme");
        kopru.bildir("Ödeme günü", "Yarın son gün", "odeme");
        List<Notification> hepsi = shadowOf(etkinlik.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, hepsi.size());
        Notification n = hepsi.get(0);
        assertEquals("hatirlatma", n.getChannelId());
        assertEquals("Ödeme günü", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yarın son gün", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification reopens MainActivity with extra git=bugun.
        Intent ac = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ac.getComponent().getClassName());
        assertEquals("bugun", ac.getStringExtra("git"));
    }

    @Test
    public void planlaSaklarVeEnYakinGelecegeAlarmKurar() {
        long simdi = System.currentTimeMillis();
        // Entries are unordered and include a past one (-1 h, +2 h, +1 h). The single alarm must
        // land at +1 h, the nearest future time, not at the first or the earliest entry.
        String json = "[{\"t\":" + (simdi - 3600000) + "},{\"t\":" + (simdi + 7200000) + "},{\"t\":" + (simdi + 3600000) + "}]";
        kopru.planla(json);
        assertEquals(json, etkinlik.getSharedPreferences("dd", Context.MODE_PRIVATE).getString("plan", null));
        ShadowAlarmManager am = shadowOf(etkinlik.getSystemService(AlarmManager.class));
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(simdi + 3600000, am.peekNextScheduledAlarm().triggerAtTime);

        // Input that is not JSON leaves no alarm scheduled.
        kopru.planla("json degil");
        assertNull(am.peekNextScheduledAlarm());
    }

    @Test
    public void kaydetDosyayiYazarVePaylasimPenceresiniAcar() throws Exception {
        // The file name "Ders Planı" becomes "Ders_Plan_": the space and the dotless ı each become
        // "_". The file lands in cacheDir/paylas.
        kopru.kaydet("Ders Planı.ics", "BEGIN:VCALENDAR", "text/calendar");
        File f = new File(new File(etkinlik.getCacheDir(), "paylas"), "Ders_Plan_.ics");
        assertEquals("BEGIN:VCALENDAR", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

        // The chooser wraps an ACTION_SEND that carries the provider URI as EXTRA_STREAM with a
        // read grant. An ACTION_VIEW of the same URI is offered first.
        Intent secici = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, secici.getAction());
        Intent gon = secici.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = gon.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, gon.getAction());
        assertEquals("content://io.github.dalmedor.dersdefteri.dosya/Ders_Plan_.ics", u.toString());
        assertNotNull(etkinlik.getPackageManager().resolveContentProvider(u.getAuthority(), 0));
        assertTrue((gon.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent goruntule = (Intent) secici.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_VIEW, goruntule.getAction());
        assertEquals(u, goruntule.getData());

        // Parameters are cut from the MIME type ("text/csv; charset=utf-8" becomes "text/csv").
        // For this type no ACTION_VIEW initial intent is added.
        kopru.kaydet("Ders Planı.csv", "a,b", "text/csv; charset=utf-8");
        Intent tablo = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals("text/csv", ((Intent) tablo.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertNull(tablo.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void izinDurumuSormadanOnceRetSonrasiVeVerilince() {
        // Before any request the bridge returns "default", after a request that was not granted
        // "denied", and after the grant "granted", matching the web Notification.permission
        // values.
        assertEquals("default", kopru.izin());
        kopru.izinIste();
        ShadowActivity.PermissionsRequest istek = shadowOf(etkinlik).getLastRequestedPermission();
        assertEquals(MainActivity.IZIN, istek.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, istek.requestedPermissions);
        assertEquals("denied", kopru.izin());

        shadowOf(etkinlik.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", kopru.izin());
        // 0 is PERMISSION_GRANTED, and the result is passed on to the page through the guarded
        // izinSonuc call.
        etkinlik.onRequestPermissionsResult(MainActivity.IZIN, istek.requestedPermissions, new int[]{0});
        assertEquals("window.izinSonuc&&izinSonuc()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void digerAdreslerDisaridaAcilir() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Loads on dd.app stay in the WebView (false). Other hosts are taken over (true) and
        // opened with an outside ACTION_VIEW.
        assertFalse(c.shouldOverrideUrlLoading(web, istek("https://dd.app/index.html")));
        assertTrue(c.shouldOverrideUrlLoading(web, istek("https://ornek.com/")));
        assertEquals(Uri.parse("https://ornek.com/"), shadowOf(etkinlik).getNextStartedActivity().getData());

        kopru.ac("https://wa.me/?text=Merhaba");
        Intent disari = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, disari.getAction());
        assertEquals("https://wa.me/?text=Merhaba", disari.getDataString());

        // With checkActivities on, starting an unresolvable intent throws, and ac has to catch it
        // and show a toast naming WhatsApp.
        shadowOf(etkinlik.getApplication()).checkActivities(true);   // açacak uygulama yok
        kopru.ac("https://wa.me/?text=Merhaba");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("WhatsApp"));
    }

    @Test
    public void bildirimRotasiSayfaYukleninceGider() {
        // A route that arrives by intent is held back and only sent once onPageFinished runs, so
        // the page's function exists by then.
        denetci.newIntent(new Intent().putExtra("git", "bugun"));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.KOK + "index.html");
        assertEquals("window.disaridanGit&&disaridanGit('bugun')", shadowOf(web).getLastEvaluatedJavascript());

        // Only lowercase a–z survive: "Bu-gün!');x('" drops B, -, ü and the punctuation, leaving
        // "ugnx", so no quote can break out of the script string.
        denetci.newIntent(new Intent().putExtra("git", "Bu-gün!');x('"));
        assertEquals("window.disaridanGit&&disaridanGit('ugnx')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void dosyaSecicisiSecileniYaDaNullIletir() {
        List<Uri[]> cevaplar = new ArrayList<>();
        ValueCallback<Uri[]> cb = cevaplar::add;
        WebChromeClient c = shadowOf(web).getWebChromeClient();
        // Returning true means the app owns the callback. Opening a second chooser while the first
        // is pending gives the first callback null.
        assertTrue(c.onShowFileChooser(web, cb, null));
        c.onShowFileChooser(web, cb, null);              // yanıtsız kalan ilk seçici null alır
        ShadowActivity.IntentForResult secici = shadowOf(etkinlik).getNextStartedActivityForResult();
        assertEquals(MainActivity.SEC, secici.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) secici.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A cancelled result answers the pending callback with null. An OK result with data
        // answers the next one with a one-element array.
        shadowOf(etkinlik).receiveResult(secici.intent, Activity.RESULT_CANCELED, null);
        c.onShowFileChooser(web, cb, null);
        Uri yedek = Uri.parse("content://belgeler/yedek.json");
        shadowOf(etkinlik).receiveResult(secici.intent, Activity.RESULT_OK, new Intent().setData(yedek));
        // Expected order: null from the superseded chooser, null from the cancel, then the chosen
        // URI.
        assertEquals(3, cevaplar.size());
        assertNull(cevaplar.get(0));
        assertNull(cevaplar.get(1));
        assertArrayEquals(new Uri[]{yedek}, cevaplar.get(2));
    }

    @Test
    public void geriTusuYalnizcaTrueIleOndeKalir() {
        etkinlik.onBackPressed();
        // The page decides. A missing geriTus yields false.
        assertEquals("window.geriTus?geriTus():false", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(etkinlik).isTaskMovedToBack());
        // Only the literal "true" keeps the activity in front. Any other value, such as "null",
        // moves the task to the back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(etkinlik).isTaskMovedToBack());
    }
}
