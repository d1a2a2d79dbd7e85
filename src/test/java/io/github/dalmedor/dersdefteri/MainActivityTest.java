package io.github.dalmedor.dersdefteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity etkinlik;
    private WebView web;

    @Before
    public void baslat() {
        etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup kok = (ViewGroup) ((ViewGroup) etkinlik.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) kok.getChildAt(0);
    }

    /** Sayfanın WebView'e verdiği isteğin yalın hali. */
    static WebResourceRequest istek(String adres) {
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
        WebResourceResponse kok = c.shouldInterceptRequest(web, istek("https://dd.app/"));
        assertEquals("text/html", kok.getMimeType());
        assertEquals("utf-8", kok.getEncoding());
        assertEquals("no-cache", kok.getResponseHeaders().get("Cache-Control"));
        try (InputStream beklenen = etkinlik.getAssets().open("site/index.html"); InputStream gelen = kok.getData()) {
            assertEquals(new String(beklenen.readAllBytes(), "UTF-8"), new String(gelen.readAllBytes(), "UTF-8"));
        }
        assertEquals(404, c.shouldInterceptRequest(web, istek("https://dd.app/yok.js")).getStatusCode());
        assertNull(c.shouldInterceptRequest(web, istek("https://ornek.com/")));
    }
}
