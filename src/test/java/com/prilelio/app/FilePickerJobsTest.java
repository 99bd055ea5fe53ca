/*
 * Robolectric tests for calls that open the system file picker. Each test starts the call, answers
 * the recorded picker intent with a local file through pick, waits for FileWriteTask's reply, and
 * checks the file or the answer. Together they cover CSV export, backup and restore, PDF saving,
 * image picking and the rule that only one picker may be open at a time.
 */
package com.prilelio.app;

import static com.prilelio.app.LedgerJobsTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FilePickerJobsTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Gives each test a fresh database; otherwise the static instance would carry data over
        // from earlier tests.
        Answer.resetDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Answer call(String method, Object... keysAndValues) {
        return Answer.call(activity, method, map(keysAndValues));
    }

    /** Answers the open picker with the file, as the system picker would, and waits for the call's answer. */
    private Answer pick(Answer answer, String action, File file) throws Exception {
        // Consumes the started intent, so each pick matches exactly one picker launch.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The reply is posted from a worker thread through runOnUiThread, so it only arrives while
        // await runs the main looper.
        return answer.await();
    }

    private File file(String name) {
        // Files sit in the cache dir, and Uri.fromFile gives the file URI that the picker result
        // carries.
        return new File(activity.getCacheDir(), name);
    }

    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = file(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The image is one solid colour; only its size and format matter here.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(format, 90, stream);
        }
        return file;
    }

    @Test
    public void exportCsvWritesEveryEntryOldestFirst() throws Exception {
        call("createDemoAccounts").ok();
        call("saveEntry", "type", "transfer", "account", "demo-bank", "destination", "cash", "amount", 50000, "fee", 2500,
                "time", 86400000L, "category", "Pindah saldo", "note", "Tarik \"tunai\", ATM").ok();
        // Saved second but at time 1, so oldest-first order puts it in the first data row.
        call("saveEntry", "type", "out", "account", "cash", "amount", 12000, "time", 1L, "category", "Makan").ok();
        File csv = file("riwayat.csv");
        pick(call("exportCsv"), Intent.ACTION_CREATE_DOCUMENT, csv).ok();
        // Rows end in CRLF, and times are UTC ISO-8601 with milliseconds. Account ids appear as
        // account names, a missing fee reads 0, and the note is quoted with its inner quotes
        // doubled.
        assertEquals("waktu,jenis,nominal,mata_uang,biaya_admin,akun,akun_tujuan,kategori,catatan\r\n"
                + "1970-01-01T00:00:00.001Z,out,12000,IDR,0,Tunai,,Makan,\r\n"
                + "1970-01-02T00:00:00.000Z,transfer,50000,IDR,2500,BCA Dummy,Tunai,Pindah saldo,\"Tarik \"\"tunai\"\", ATM\"\r\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backupThenRestoreBringsEveryRecordBack() throws Exception {
        call("createDemoAccounts").ok();
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 100, "category", "Makan", "image", new byte[]{1, 2}).ok();
        call("demo").ok();
        Answer.call(activity, "saveInvoice", map("number", "INV-1", "business", "Toko", "partner", "Budi", "account", "cash",
                "issued", 1000L, "note", "", "logo", new byte[]{7}, "lines", List.of(map("description", "Kopi", "qty", 1, "price", 100)))).ok();
        // Taken once every record kind exists, including an entry image and an invoice logo.
        Map before = (Map) call("snapshot").ok();
        File backup = file("cadangan.json");
        pick(call("backup"), Intent.ACTION_CREATE_DOCUMENT, backup).ok();

        // A deletion and a new account both happen after the backup, so equal lists afterwards
        // show that restore replaces the data instead of merging it.
        call("deleteEntry", "id", "e1").ok();
        call("saveAccount", "id", "extra", "name", "Lain", "kind", "Bank", "opening", 0).ok();
        pick(call("restore"), Intent.ACTION_OPEN_DOCUMENT, backup).ok();
        Map after = (Map) call("snapshot").ok();
        for (String kind : new String[]{"accounts", "entries", "drafts", "invoices"}) {
            assertEquals(kind, before.get(kind), after.get(kind));
        }
        // The image and logo bytes are checked through their own calls.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) call("getImage", "id", "e1").ok());
        Object invoiceId = ((Map) ((List) after.get("invoices")).get(0)).get("id");
        assertArrayEquals(new byte[]{7}, (byte[]) call("invoiceLogo", "id", invoiceId).ok());
    }

    @Test
    public void aBrokenBackupAnswersInvalidAndChangesNothing() throws Exception {
        Answer.call(activity, "saveInvoice", map("number", "INV-1", "business", "Toko", "partner", "Budi", "account", "cash",
                "issued", 1000L, "note", "", "lines", List.of(map("description", "Kopi", "qty", 1, "price", 100)))).ok();
        File backup = file("cadangan.json");
        pick(call("backup"), Intent.ACTION_CREATE_DOCUMENT, backup).ok();
        String good = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        // Added after the backup, so a refused restore must leave this entry in place.
        call("saveEntry", "type", "out", "account", "cash", "amount", 100, "category", "Makan").ok();
        Map before = (Map) call("snapshot").ok();

        // One edit makes the invoice total disagree with its single line of 1 × 100; the other
        // changes the version value.
        for (String broken : new String[]{good.replace("\"total\":100", "\"total\":101"), good.replace("\"version\":2", "\"version\":3")}) {
            // If the backup text stopped holding these exact substrings, replace would change
            // nothing and the loop would test nothing.
            assertFalse(broken.equals(good));
            Files.write(backup.toPath(), broken.getBytes(StandardCharsets.UTF_8));
            pick(call("restore"), Intent.ACTION_OPEN_DOCUMENT, backup).error("invalid");
        }
        // Each refused restore must leave the data exactly as it was, with nothing partly applied.
        assertEquals(before, call("snapshot").ok());
    }

    @Test
    public void savePdfWritesTheBytesAndRefusesBadRequestsBeforeAnyPicker() throws Exception {
        byte[] pdf = "%PDF-1.4 invoice".getBytes(StandardCharsets.US_ASCII);
        File document = file("invoice_12.pdf");
        Answer answer = call("savePdf", "bytes", pdf, "filename", "invoice_12.pdf");
        // Peeks without consuming, so pick can still take the same intent; the suggested title is
        // the given filename.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("invoice_12.pdf", started.getStringExtra(Intent.EXTRA_TITLE));
        pick(answer, Intent.ACTION_CREATE_DOCUMENT, document).ok();
        assertArrayEquals(pdf, Files.readAllBytes(document.toPath()));

        // A space in the name, an upper-case extension and 8388609 bytes (one more than 8 × 1024 ×
        // 1024) are all refused before any picker opens.
        call("savePdf", "bytes", pdf, "filename", "a b.pdf").error("invalid");
        call("savePdf", "bytes", pdf, "filename", "x.PDF").error("invalid");
        call("savePdf", "bytes", new byte[8388609], "filename", "big.pdf").error("invalid");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickImageScalesALargePhotoToAJpeg() throws Exception {
        // NATIVE graphics mode makes Bitmap encode and decode real image data.
        byte[] bytes = (byte[]) pick(call("pickImage"), Intent.ACTION_OPEN_DOCUMENT,
                image("photo.jpg", 3700, 1000, Bitmap.CompressFormat.JPEG)).ok();
        // The result is at most 1 MiB and starts with the JPEG marker bytes ff d8.
        assertTrue(bytes.length <= 1048576);
        assertEquals((byte) 0xff, bytes[0]);
        assertEquals((byte) 0xd8, bytes[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // 3700 × 1000 comes back as 925 × 250: each side is divided by 4, so the aspect ratio is
        // kept.
        assertEquals(925, bounds.outWidth);
        assertEquals(250, bounds.outHeight);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickLogoKeepsASmallLogoAsPngAndRefusesANonImage() throws Exception {
        byte[] bytes = (byte[]) pick(call("pickLogo"), Intent.ACTION_OPEN_DOCUMENT,
                image("logo.png", 120, 60, Bitmap.CompressFormat.PNG)).ok();
        // A small PNG stays PNG: its first four bytes start the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));

        File text = file("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // A text file handed to pickImage cannot be decoded, so it answers invalid.
        pick(call("pickImage"), Intent.ACTION_OPEN_DOCUMENT, text).error("invalid");
    }

    @Test
    public void aCancelledPickAnswersNullAndOnlyOnePickerOpensAtATime() throws Exception {
        Answer first = call("restore");
        // The restore picker is still open, so this second call is refused at once with a state
        // error.
        Answer second = call("exportCsv");
        second.error("state");
        assertEquals("Tutup pemilih file sebelumnya.", second.message);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // This runs without await, so the cancel answer, null, has already arrived when
        // receiveResult returns.
        assertNull(first.ok());

        File csv = file("riwayat.csv");
        // Two picks in a row both succeed, which shows the pending picker is released after each
        // answer.
        pick(call("exportCsv"), Intent.ACTION_CREATE_DOCUMENT, csv).ok();
        pick(call("exportCsv"), Intent.ACTION_CREATE_DOCUMENT, csv).ok();
    }
}
