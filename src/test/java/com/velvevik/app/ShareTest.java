/*
 * Exercises the bridge calls that take a base64 document from the page, save it under the cache's
 * "invoices" folder and share it to a messaging app. Each call decodes the data, with or without a
 * data: prefix, chooses a file name, writes the file, then starts ACTION_SEND with a
 * BMFileProvider content URI and a read grant for it. Tests check the started intent, the bytes on
 * disk, the fallbacks when target apps are missing, and what the provider serves for good and bad
 * URIs. The @Before launch gives every test a fresh activity.
 */
package com.velvevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestBase {
    private static final byte[] PDF = "%PDF-1.4 invoice".getBytes(StandardCharsets.US_ASCII);
    /**
     * NO_WRAP base64 with no line breaks, passed bare or behind a data: prefix.
     */
    private static final String DATA = Base64.encodeToString(PDF, Base64.NO_WRAP);
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Before
    public void start() {
        launch();
    }

    private File invoices() {
        return new File(activity.getCacheDir(), "invoices");
    }

    @Test
    public void sharesDocumentToCustomersWhatsApp() throws Exception {
        assertTrue(bridge.sharePdfToWhatsApp("data:application/pdf;base64," + DATA, "bill-7.pdf",
                "98765 43210", false, "A12", "Main"));
        Intent send = nextStarted();
        // The URI is the bare file name under the provider authority; the invoices folder does not
        // appear in it.
        Uri uri = Uri.parse("content://com.velvevik.app.fileprovider/bill-7.pdf");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("application/pdf", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        // The message text and the subject both carry bill number "A12".
        assertEquals("नमस्ते! BM CARE Wholesale की तरफ से आपका टैक्स इनवॉइस बिल #A12 संलग्न है।",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("BM CARE #A12", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("919876543210@s.whatsapp.net", send.getStringExtra("jid"));
        assertEquals("919876543210", send.getStringExtra("phone"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(invoices(), "bill-7.pdf").toPath()));

        // Bare base64 also works; the empty name becomes "BM-CARE-Invoice-B7.pdf", the flag true
        // picks "com.whatsapp.w4b", and "+91 98765-43210" still yields "919876543210" without a
        // doubled 91.
        assertTrue(bridge.sharePdfToWhatsApp(DATA, "", "+91 98765-43210", true, "B7", "Main"));
        send = nextStarted();
        assertEquals("com.whatsapp.w4b", send.getPackage());
        assertEquals(Uri.parse("content://com.velvevik.app.fileprovider/BM-CARE-Invoice-B7.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("919876543210", send.getStringExtra("phone"));
    }

    @Test
    public void namesAndTypes() {
        // This call's empty name becomes the fixed "BM-CARE-Invoice-VELVEVIK.pdf", and with no
        // phone no chat extras are set.
        assertTrue(bridge.sharePdf(DATA, "", "1200", "Main", ""));
        Intent send = nextStarted();
        assertTrue(new File(invoices(), "BM-CARE-Invoice-VELVEVIK.pdf").exists());
        assertFalse(send.hasExtra("phone"));

        // A name without extension gets ".pdf"; "report.XLSX" matches case-insensitively and gets
        // the xlsx type and a spreadsheet message.
        assertTrue(bridge.sendPdfDirectToCustomerWhatsApp(DATA, "bill", "", "C1", false));
        assertEquals("application/pdf", nextStarted().getType());
        assertTrue(new File(invoices(), "bill.pdf").exists());

        assertTrue(bridge.sendPdfDirectToCustomerWhatsApp(DATA, "report.XLSX", "", "C1", false));
        send = nextStarted();
        assertEquals(XLSX, send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("एक्सेल ऑर्डर विवरण"));

        assertTrue(bridge.sendPdfDirectToCustomerWhatsApp(DATA, "old.xls", "", "C1", false));
        send = nextStarted();
        // The intent's type must agree with the provider's own answer for the same URI.
        assertEquals(activity.getContentResolver().getType(send.getParcelableExtra(Intent.EXTRA_STREAM)),
                send.getType());
        assertEquals("application/vnd.ms-excel", send.getType());
    }

    @Test
    public void shareFileTargetsCustomersChat() {
        assertTrue(bridge.shareFile(DATA, "order.pdf", "9876543210"));
        Intent send = nextStarted();
        assertEquals("919876543210", send.getStringExtra("phone"));
        assertEquals("919876543210@s.whatsapp.net", send.getStringExtra("jid"));
    }

    @Test
    public void badDataOrNameWritesNothing() {
        // Empty data, undecodable data and a name containing "../" all return false with no file
        // written and no activity started.
        assertFalse(bridge.sendPdfDirectToCustomerWhatsApp("", "a.pdf", "", "1", false));
        assertFalse(bridge.sendPdfDirectToCustomerWhatsApp("%%%not base64%%%", "a.pdf", "", "1", false));
        assertFalse(bridge.sendPdfDirectToCustomerWhatsApp(DATA, "../x.pdf", "", "1", false));
        assertFalse(new File(activity.getCacheDir(), "x.pdf").exists());
        assertFalse(new File(invoices(), "a.pdf").exists());
        assertNull(nextStarted());
    }

    @Test
    public void fallsBackToOtherWhatsAppThenChooserThenToast() {
        onlyInstalledActivities();
        // shareFile returns true even when nothing can open; the failure shows only as a toast.
        assertTrue(bridge.shareFile(DATA, "a.pdf", ""));
        assertNull(nextStarted());
        assertEquals("Could not open WhatsApp on this device", ShadowToast.getTextOfLatestToast());

        installActivity("android", Intent.ACTION_CHOOSER, null, null);
        // With a chooser available, the share goes through it as a SEND with no package.
        assertTrue(bridge.shareFile(DATA, "a.pdf", ""));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertNull(target.getPackage());

        // Once the business package handles SEND of any type, it is used directly in preference to
        // the chooser.
        installActivity("com.whatsapp.w4b", Intent.ACTION_SEND, "*/*", null);
        assertTrue(bridge.shareFile(DATA, "a.pdf", ""));
        assertEquals("com.whatsapp.w4b", nextStarted().getPackage());
    }

    @Test
    public void providerServesSharedFile() throws Exception {
        assertTrue(bridge.sendPdfDirectToCustomerWhatsApp(DATA, "inv-9.pdf", "", "9", false));
        Uri uri = nextStarted().getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = activity.getContentResolver();

        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider answers OpenableColumns queries with the file's name and its byte size,
            // here PDF.length.
            assertEquals("inv-9.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PDF.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
        assertEquals("application/pdf", resolver.getType(uri));
        // getType is decided by extension alone, even for files that do not exist.
        assertEquals(XLSX, resolver.getType(Uri.parse("content://com.velvevik.app.fileprovider/r.xlsx")));
        assertEquals("application/vnd.ms-excel",
                resolver.getType(Uri.parse("content://com.velvevik.app.fileprovider/r.xls")));

        // Encoded "../" segments that lead out of the shared folder give an empty cursor and
        // cannot be opened, like a missing file.
        Uri escaping = Uri.parse("content://com.velvevik.app.fileprovider/..%2F..%2Fshared_prefs%2Fvelvevik_app_prefs.xml");
        try (Cursor c = resolver.query(escaping, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertRefused(resolver, escaping);
        assertRefused(resolver, Uri.parse("content://com.velvevik.app.fileprovider/missing.pdf"));
    }

    private static void assertRefused(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            // Reaching here means a stream opened; the expected outcome is FileNotFoundException.
            fail("opened " + uri);
        } catch (FileNotFoundException expected) {
        }
    }
}
