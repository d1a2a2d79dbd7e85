/*
 * Hosts the bundled web interface in a full-screen WebView and links it to Android features.
 * Requests to the dd.app host are answered from assets/site/, and other links go to outside apps.
 * The Kopru object, exposed as window.DDAndroid, lets the page check and request notification
 * permission, show notifications, hand the reminder plan to Alarm, and export files through
 * DosyaSaglayici. Results flow back to the page through JavaScript calls: izinSonuc after a
 * permission request, disaridanGit when a notification opens the app, and geriTus on Back. Work
 * that comes from the bridge is posted to the UI thread.
 */
package io.github.dalmedor.dersdefteri;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Ders Defteri sarmalayıcısı.
 *
 * Arayüz APK içindeki assets/site/ klasöründen, sahte bir kök (https://dd.app/)
 * altında WebView'e yüklenir; veri WebView'in localStorage'ında kalır.
 *
 * DDAndroid JavaScript köprüsü (window.DDAndroid):
 *    - DDAndroid.ac(adres) adresi dışarıda aç.
 *    - DDAndroid.izin() bildirim izni durumu: "granted" / "denied" / "default".
 *    - DDAndroid.izinIste() bildirim izni iste ya da bildirim ayarlarını aç.
 *    - DDAndroid.bildir(başlık, gövde, etiket) anında yerel bildirim göster.
 *    - DDAndroid.planla(json) planlı hatırlatmaları kaydet ve alarmı kur.
 *    - DDAndroid.kaydet(ad, icerik, mime) dosyayı paylaşım penceresiyle dışa aktar.
 */
public class MainActivity extends Activity {

    // Sahte adres: istekler ağa çıkmaz, APK içindeki dosyalardan karşılanır.
    static final String HOST = "dd.app";
    /**
     * Every page load starts under this root, so every request passes through
     * shouldInterceptRequest.
     */
    static final String KOK = "https://" + HOST + "/";

    private WebView web;
    /**
     * Set from a notification intent before onPageFinished. It is consumed and cleared once the
     * page can receive it.
     */
    private String bekleyenGit;   // sayfa yüklenmeden gelen bildirim rotası
    /**
     * WebView callback for the open file chooser; kept until onActivityResult answers it, and must
     * be answered exactly once.
     */
    private ValueCallback<Uri[]> bekleyen;  // geri yükleme seçicisi için
    /**
     * Becomes true after the first onPageFinished. onNewIntent uses it to choose between calling
     * git now and storing the route.
     */
    private boolean yuklendi;
    /**
     * Request codes that tell apart the file chooser result and the permission result.
     */
    static final int SEC = 7;
    static final int IZIN = 8;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Alarm.kanal(this);
        // DosyaSaglayici.uri builds addresses from this value, so it must be set before the page
        // can call kaydet.
        DosyaSaglayici.YETKI = getPackageName() + ".dosya";
        getWindow().setStatusBarColor(0xFF1D2640);
        getWindow().setNavigationBarColor(0xFF1D2640);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF1D2640);   // insets boşluğu
        web = new WebView(this);
        web.setBackgroundColor(0xFFF6F3EC);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // API 35+: sistem çubukları, klavye ve çentik kadar iç boşluk bırak
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Padding the root keeps the WebView clear of the system bars, keyboard and cutout.
            // Returning CONSUMED stops the insets from reaching the WebView too.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets systemBars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                 // localStorage burada
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setTextZoom(100);                           // sistem yazı boyutu arayüzü büyütmesin
        // The page sees this object as window.DDAndroid, and only its @JavascriptInterface methods
        // are callable.
        web.addJavascriptInterface(new Kopru(), "DDAndroid");

        // Arayüzü sahte kök altında, APK içindeki assets/site/ klasöründen sun.
        web.setWebViewClient(new WebViewClient() {
            @Override
            // arayüzü APK içinden ver
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (!HOST.equals(u.getHost())) return null;            // başka adresler olağan yoldan yüklenir
                String yol = (u.getPath() == null) ? "" : u.getPath();
                if (yol.equals("/") || yol.isEmpty()) yol = "/index.html";
                String tur = tur(yol);
                try {
                    InputStream is = getAssets().open("site" + yol);
                    WebResourceResponse out = new WebResourceResponse(tur, tur.startsWith("text") || tur.endsWith("json") || tur.endsWith("xml") ? "utf-8" : null, is);
                    // önbellek yeni sürümü gizlemesin
                    Map<String, String> h = new HashMap<>();
                    h.put("Cache-Control", "no-cache");
                    // no-cache makes the WebView revalidate, so assets from an updated APK replace
                    // cached copies.
                    out.setResponseHeaders(h);
                    return out;
                } catch (Exception e) {
                    // A missing asset gets a 404 instead of falling through to the network.
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Yok", null, null);
                }
            }
            @Override
            // bu uygulamanın adresleri içeride, gerisi dışarıda açılır
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load dd.app links itself; true means disAc
                // handled the link.
                if (HOST.equals(u.getHost())) return false;
                disAc(u);
                return true;
            }
            @Override
            // sayfa hazır; yüklenmeden önce bir bildirimden gelindiyse oraya yönlendir.
            public void onPageFinished(WebView v, String url) {
                yuklendi = true;
                if (bekleyenGit != null) { git(bekleyenGit); bekleyenGit = null; }
            }
        });

        // Geri yükleme için Android dosya seçicisini aç.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier unanswered callback is completed with null before being replaced, so
                // it is never left waiting.
                if (bekleyen != null) bekleyen.onReceiveValue(null);
                bekleyen = cb;
                try {
                    Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("*/*");
                    // The result comes back in onActivityResult under SEC.
                    startActivityForResult(Intent.createChooser(it, "Yedek dosyasını seç"), SEC);
                    return true;
                } catch (Exception e) {
                    // If no picker can start, the callback is answered at once with null and false
                    // is returned.
                    bekleyen.onReceiveValue(null); bekleyen = null;
                    return false;
                }
            }
        });

        setContentView(root);
        // Covers a cold start from a notification tap; the route waits here until onPageFinished.
        bekleyenGit = (getIntent() != null) ? getIntent().getStringExtra("git") : null;
        web.loadUrl(KOK + "index.html");
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        // Uygulama zaten açıkken gelen bildirim tıklaması.
        String g = it.getStringExtra("git");
        // A tap while the app is open arrives here because of SINGLE_TOP. Before the first load
        // finishes, the route is stored instead.
        if (g != null) { if (yuklendi) git(g); else bekleyenGit = g; }
    }

    /**
     * Example: "Bu-gün!" loses B, -, ü and ! and becomes "ugn", while "bugun" passes unchanged.
     */
    private void git(String sekme) {
        // Sekme adında yalnızca küçük harfler kalır; JS'e güvenle gömülür.
        web.evaluateJavascript("window.disaridanGit&&disaridanGit('" + sekme.replaceAll("[^a-z]", "") + "')", null);
    }

    /** Adresi dışarıdaki uygulamada aç. */
    private void disAc(Uri u) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, u);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {
            // The toast is posted to the UI thread because disAc is also reached from bridge
            // calls.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Açılamadı: WhatsApp yüklü mü?", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    // dosya seçicinin sonucunu WebView'e ilet
    protected void onActivityResult(int istek, int sonucKodu, Intent it) {
        // A cancelled or empty pick sends null, which tells the page that no file was chosen.
        if (istek == SEC && bekleyen != null) {
            Uri[] sonuc = (sonucKodu == RESULT_OK && it != null && it.getData() != null)
                    ? new Uri[]{ it.getData() } : null;
            bekleyen.onReceiveValue(sonuc); bekleyen = null;
        } else super.onActivityResult(istek, sonucKodu, it);
    }

    @Override
    public void onRequestPermissionsResult(int istek, String[] ad, int[] sonuc) {
        // The permission results are ignored; the page is only told to ask again, and izin reports
        // the new state.
        if (istek == IZIN) web.evaluateJavascript("window.izinSonuc&&izinSonuc()", null);
    }

    static String tur(String yol) {
        // Lower-casing lets ".PNG" and ".png" map alike; unknown extensions are served as
        // octet-stream.
        String l = yol.toLowerCase();
        if (l.endsWith(".html")) return "text/html";
        if (l.endsWith(".js"))   return "text/javascript";
        if (l.endsWith(".css"))  return "text/css";
        if (l.endsWith(".png"))  return "image/png";
        if (l.endsWith(".svg"))  return "image/svg+xml";
        if (l.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    public void onBackPressed() {
        // evaluateJavascript returns the JSON form of the result, so only a literal true from
        // geriTus keeps the app in front. A missing geriTus yields false and moves the task back.
        web.evaluateJavascript("window.geriTus?geriTus():false", v -> {
            if (!"true".equals(v)) moveTaskToBack(true);     // arka plana al, kapatma
        });
    }

    /**
     * Bridge methods run on a WebView background thread, not the UI thread, which is why UI work
     * inside them goes through runOnUiThread.
     */
    class Kopru {
        @JavascriptInterface
        public void ac(String urlStr) {
            disAc(Uri.parse(urlStr));
        }

        /** "granted" | "denied" (ayarlardan açılmalı) | "default" (istenebilir). */
        @JavascriptInterface
        public String izin() {
            // Example on 33+: not granted, asked before, and no rationale gives "denied"; never
            // asked gives "default".
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // 33 altında çalışma anı izni yok; yalnızca bildirimlerin açık olup olmadığına bakılır.
                return nm.areNotificationsEnabled() ? "granted" : "denied";
            }
            // On 33+ only the runtime permission is checked here, not whether the user has
            // switched notifications off in settings.
            int d = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            if (d == PackageManager.PERMISSION_GRANTED) return "granted";
            SharedPreferences pf = getSharedPreferences("dd", MODE_PRIVATE);
            // daha önce sorulmuş ve sistem artık sormayacaksa kalıcı ret
            if (pf.getBoolean("izinSoruldu", false) && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) return "denied";
            return "default";
        }

        /** 33+ ve izin yoksa sistem penceresi; aksi halde izin yoksa bildirim ayarları. */
        @JavascriptInterface
        public void izinIste() {
            // Runs on the UI thread, since it may start an activity or show the system dialog.
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    // İzin penceresi bir işe yaramaz; bildirimler kapalıysa uygulamanın bildirim ayarına yönlendir.
                    if (!"granted".equals(izin())) {
                        try {
                            Intent it = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(it);
                        } catch (Exception e) { /* ayarlar açılamazsa yapacak bir şey yok */ }
                    } else web.evaluateJavascript("window.izinSonuc&&izinSonuc()", null);
                    return;
                }
                // sonraki sorguda kalıcı reddi ayırt edebilmek için işaretle
                getSharedPreferences("dd", MODE_PRIVATE).edit().putBoolean("izinSoruldu", true).apply();
                // The answer arrives in onRequestPermissionsResult under IZIN.
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, IZIN);
            });
        }

        // Anlık bildirim; etiketten türetilen id ile aynı etiketli bildirim yenisiyle değişir.
        @JavascriptInterface
        public void bildir(String baslik, String govde, String etiket) {
            // Example: two calls with etiket "odeme" share one hashCode and so one notification
            // id, and the second replaces the first.
            Alarm.goster(MainActivity.this, etiket.hashCode(), baslik, govde);
        }

        @JavascriptInterface
        public void planla(String json) {
            // Planı sakla ve en yakın hatırlatma için alarmı yeniden kur.
            getSharedPreferences("dd", MODE_PRIVATE).edit().putString("plan", json).apply();
            // The JSON is stored unchecked. If kur cannot parse it, no alarm is set, and the same
            // invalid text stays stored.
            Alarm.kur(MainActivity.this);
        }

        /** Dosyayı paylaşım klasörüne yaz, ardından sistemin paylaşım/kaydet penceresini aç. */
        @JavascriptInterface
        public void kaydet(String ad, String icerik, String mime) {
            try {
                // ad temizlenir; yol kaçışı olmasın
                String temiz = ad.replaceAll("[^A-Za-z0-9._-]", "_");
                // Example: "Ders Planı.csv" becomes "Ders_Plan_.csv". A second export with the
                // same cleaned name overwrites the earlier file.
                File f = new File(DosyaSaglayici.klasor(MainActivity.this), temiz);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(icerik.getBytes("UTF-8"));
                }
                Uri u = DosyaSaglayici.uri(temiz);
                // Example: "text/csv; charset=utf-8" becomes "text/csv", which also decides
                // whether the calendar option below is added.
                String tam = mime.split(";")[0];             // "; charset=..." kısmını at
                Intent gon = new Intent(Intent.ACTION_SEND);
                gon.setType(tam);
                gon.putExtra(Intent.EXTRA_STREAM, u);
                gon.putExtra(Intent.EXTRA_SUBJECT, temiz);
                gon.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent secici = Intent.createChooser(gon, "Dosyayı kaydet / gönder");
                if (tam.equals("text/calendar")) {
                    // takvim dosyası için doğrudan açma seçeneği de sunulur
                    Intent ac = new Intent(Intent.ACTION_VIEW);
                    ac.setDataAndType(u, tam);
                    ac.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    secici.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ ac });
                }
                // The chooser is started on the UI thread because this method runs on the bridge
                // thread.
                runOnUiThread(() -> startActivity(secici));
            } catch (Exception e) { /* yazılamazsa sessizce geç */ }
        }
    }
}
