package io.github.dalmedor.dersdefteri;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Dışa aktarılan dosyaları önbellekteki "paylas" klasöründen
 * content:// adresiyle salt okunur olarak paylaşır.
 */
public class DosyaSaglayici extends ContentProvider {
    // MainActivity açılışta paket adından yeniden ayarlar
    static String YETKI = "io.github.example.dersdefteri.dosya";

    /** Paylaşılacak dosyaların durduğu klasör. Kopru.kaydet oraya yazar. */
    static File klasor(Context c) {
        // mkdirs runs on every call, so neither the writer nor the reader has to check that the
        // folder exists first.
        File d = new File(c.getCacheDir(), "paylas");
        d.mkdirs();
        return d;
    }

    static Uri uri(String ad) {
        return Uri.parse("content://" + YETKI + "/" + ad);
    }

    private File dosya(Uri u) throws FileNotFoundException {
        String ad = u.getLastPathSegment();
        // dizin kaçışına kapalı kapı (../ vb.)
        if (ad == null || ad.contains("/") || ad.contains("..")) throw new FileNotFoundException();
        return new File(klasor(getContext()), ad);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(dosya(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri u) {
        String ad = u.getLastPathSegment();
        if (ad == null) return "application/octet-stream";
        if (ad.endsWith(".csv")) return "text/csv";
        if (ad.endsWith(".ics")) return "text/calendar";
        if (ad.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File f = dosya(u);
            // A name that passes the check but has no file still yields a row, because File.length
            // returns 0 for a missing file. Only rejected names leave the cursor empty.
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (Exception e) { /* boş imleç döner */ }
        return c;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
