/*
 * Writes a base64 PDF sent from the web layer into a cache subfolder and opens the system share
 * chooser for it through a FileProvider URI. Files in that folder older than 24 hours are deleted
 * when the plugin loads and again before each write, so cached reports do not accumulate. sharePdf
 * checks size, name and header before touching disk, and settles the call on the UI thread once
 * the chooser has started.
 */
package com.calvetec.academy;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "MrmaFileShare")
public class MrmaFileSharePlugin extends Plugin {
    private static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    @Override
    public void load() {
        super.load();
        cleanupReports();
    }

    private void cleanupReports() {
        try {
            File folder = new File(getContext().getCacheDir(), "student-reports");
            File[] files = folder.listFiles();
            // listFiles returns null when the folder does not exist yet, such as before the first
            // share.
            if (files == null) return;
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            for (File f : files)
                if (f.isFile() && f.lastModified() < cutoff) f.delete();
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void sharePdf(PluginCall call) {
        String base64 = call.getString("base64", "");
        String name = call.getString("filename", "student-report.pdf");
        // Encoded length is bounded before decoding so oversized input is rejected cheaply;
        // 12,000,000 base64 characters decode to about 9,000,000 bytes, matching the byte cap
        // below.
        if (base64 == null || base64.length() < 100 || base64.length() > 12_000_000) {
            call.reject("PDF is missing or too large to share");
            return;
        }
        // Every character that is not a letter, digit, underscore, dot or hyphen becomes an
        // underscore and runs collapse, so "my report/1.pdf" becomes "my_report_1.pdf" and no path
        // separator survives.
        String safeName = ((name == null ? "" : name).replaceAll("[^\\p{L}\\p{N}_.-]", "_")).replaceAll("_+", "_");
        // Names lacking a .pdf ending, longer than 100 characters or starting with a dot fall back
        // to a fixed name.
        if (!safeName.toLowerCase(Locale.ROOT).endsWith(".pdf") || safeName.length() > 100 || safeName.startsWith(".")) {
            safeName = "RINTEL-Student-Report.pdf";
        }

        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The first four bytes must match a fixed signature, otherwise the data is rejected as
            // not a PDF.
            if (bytes.length < 10 || bytes.length > 9_000_000 || bytes[0] != 0x25 || bytes[1] != 0x50 || bytes[2] != 0x44 || bytes[3] != 0x46) {
                call.reject("Invalid PDF file");
                return;
            }
            cleanupReports();
            File folder = new File(getContext().getCacheDir(), "student-reports");
            if (!folder.exists() && !folder.mkdirs()) {
                call.reject("Cannot prepare report folder");
                return;
            }
            // A file with the same sanitized name is overwritten.
            File file = new File(folder, safeName);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            // getUriForFile throws if no FileProvider with this authority covers the folder, which
            // lands in the outer catch.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // ClipData plus the read-grant flag on both intents lets the receiving app open the
            // content URI.
            share.setClipData(ClipData.newRawUri("", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "مشاركة تقرير الطالب PDF");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (getActivity() == null) {
                call.reject("Sharing screen unavailable");
                return;
            }
            Activity activity = getActivity();
            // The activity may finish before this runnable runs, so it is checked again on the UI
            // thread before startActivity.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    call.reject("Sharing screen unavailable");
                    return;
                }
                try {
                    activity.startActivity(chooser);
                    JSObject result = new JSObject();
                    result.put("opened", true);
                    call.resolve(result);
                } catch (Exception err) {
                    call.reject("Cannot open sharing screen");
                }
            });
        } catch (Exception err) {
            call.reject("Cannot prepare PDF report");
        }
    }
}
