/*
 * Checks the content provider under the "io.github.dalmedor.dersdefteri.dosya" authority. A file
 * written into DosyaSaglayici.klasor must open for reading only, report a CSV type, and give its
 * name and size through OpenableColumns. Names that point outside that folder must fail to open
 * and must query as an empty cursor.
 */
package io.github.dalmedor.dersdefteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DosyaSaglayiciTest {

    private static final String KOK = "content://io.github.dalmedor.dersdefteri.dosya/";

    @Test
    public void yazilanDosyayiSaltOkunurSunarKacisiReddeder() throws Exception {
        // Registering under this authority is what routes KOK URIs through the resolver to
        // DosyaSaglayici.
        Robolectric.setupContentProvider(DosyaSaglayici.class, "io.github.dalmedor.dersdefteri.dosya");
        ContentResolver cozucu = RuntimeEnvironment.getApplication().getContentResolver();
        File f = new File(DosyaSaglayici.klasor(RuntimeEnvironment.getApplication()), "Ders_Plan_.csv");
        // "a,b" is three UTF-8 bytes, which is the SIZE value checked below.
        Files.write(f.toPath(), "a,b".getBytes("UTF-8"));
        Uri u = Uri.parse(KOK + "Ders_Plan_.csv");

        try (InputStream in = cozucu.openInputStream(u)) {
            assertEquals("a,b", new String(in.readAllBytes(), "UTF-8"));
        }
        // Opening for writing has to fail with an IOException, because the provider only serves
        // reads.
        assertThrows(IOException.class, () -> {
            try (OutputStream out = cozucu.openOutputStream(u)) { out.write('x'); }
        });
        assertEquals("text/csv", cozucu.getType(u));
        try (Cursor c = cozucu.query(u, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Ders_Plan_.csv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // ".." names the parent folder, and "%2F" decodes to a slash, so each name leaves the flat
        // folder. Both must give FileNotFoundException and an empty cursor rather than a file or a
        // crash.
        for (String ad : new String[]{"..", "paylas%2FDers_Plan_.csv"}) {
            Uri kacis = Uri.parse(KOK + ad);
            assertThrows(FileNotFoundException.class, () -> cozucu.openInputStream(kacis));
            try (Cursor c = cozucu.query(kacis, null, null, null, null)) { assertEquals(0, c.getCount()); }
        }
    }
}
