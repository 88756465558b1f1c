/*
 * Drives the MrmaFileShare sharePdf call through the bridge with Base64 PDF bytes. It checks the
 * chooser the call starts, the content URI of the saved file and the bytes read back through it,
 * and the fallback file name. It also checks the two rejection messages and the start-up sweep
 * that deletes reports older than a day from the cache folder.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MrmaFileSharePluginTest extends AppTestBase {
    /**
     * A minimal PDF written as ASCII text, with a catalog, an empty page tree and a trailer.
     */
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
        + "2 0 obj <</Type /Pages /Kids [] /Count 0>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);

    private Reply share(byte[] bytes, String filename) throws Exception {
        // NO_WRAP keeps the Base64 on one line.
        JSObject options = new JSObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("filename", filename);
        return call("MrmaFileShare", "sharePdf", options.toString());
    }

    @Test
    public void sharePdfOpensAChooserWithTheSavedReport() throws Exception {
        assertTrue(share(PDF, "my report?.pdf").data.getBoolean("opened"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("مشاركة تقرير الطالب PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The space and the question mark in "my report?.pdf" both become underscores, giving
        // my_report_.pdf under the provider's student_reports path.
        assertEquals("content://com.calvetec.academy.fileprovider/student_reports/my_report_.pdf", uri.toString());
        // Reading through the content resolver shows that the file behind the URI holds exactly
        // the bytes that were sent.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        // The name report.txt is not kept; the shared file gets the default report name instead.
        share(PDF, "report.txt");
        Uri fallback = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("RINTEL-Student-Report.pdf", fallback.getLastPathSegment());
    }

    @Test
    public void sharePdfRejectsWhatIsNotAPdf() throws Exception {
        // 92 bytes of text with no PDF header give the invalid-file message. Options with no
        // base64 at all give the missing-or-too-large message.
        assertEquals("Invalid PDF file", share("Plain text, not a PDF. ".repeat(4).getBytes(StandardCharsets.US_ASCII), "a.pdf").error);
        assertEquals("PDF is missing or too large to share", call("MrmaFileShare", "sharePdf", "{}").error);
    }

    @Test
    public void reportsOlderThanADayAreDeletedWhenThePluginLoads() throws Exception {
        File folder = new File(activity.getCacheDir(), "student-reports");
        File old = new File(folder, "old.pdf");
        File fresh = new File(folder, "fresh.pdf");
        assertTrue(folder.mkdirs() && old.createNewFile() && fresh.createNewFile());
        // 25 hours back is just past the one-day limit, while fresh keeps the current time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // Building a second activity loads the plugin again, which runs the sweep.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
