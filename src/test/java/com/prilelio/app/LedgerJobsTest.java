/*
 * Robolectric tests that drive MainActivity through the same named calls the front end sends, and
 * check the results by reading state back through the "snapshot" call. Each call goes through
 * Answer with an ordered argument map. The tests check the answer's error code ("invalid" or
 * "state"), its message, or its success value. Before each test the database is reset and a fresh
 * activity is set up, so every test starts with only the "cash" account. Most tests also show that
 * a refused call stores nothing, by counting the records in a later snapshot. The invoice tests
 * share one two-line invoice from invoiceArgs and override single fields of it.
 */
package com.prilelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LedgerDatabase;

/**
 * RobolectricTestRunner supplies the Android framework, so MainActivity can be built, set up and
 * asked for its package name and database on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LedgerJobsTest {
    /**
     * The ack test replaces this with an activity launched from an Intent that carries a draft id.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        // The reset must come before the activity is built, so the new activity opens an empty
        // store. Afterwards its only account is "cash", which
        // snapshotListsRecordsNewestFirstAsPlainValues checks and the account counts below rely
        // on.
        Answer.resetDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the arguments as alternating key/value pairs into a LinkedHashMap, which keeps the
     * order in which they were given; map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Every call made through this helper goes to the current activity field. It is passed as a
     * varargs array, so a test can forward a prepared Object[] unchanged, as the rule tests do.
     */
    private Answer call(String method, Object... keysAndValues) {
        return Answer.call(activity, method, map(keysAndValues));
    }

    private Map snapshot() {
        return (Map) call("snapshot").ok();
    }

    /**
     * Takes a fresh snapshot on every call, so reading it after a change always shows the stored
     * state. The unchecked cast assumes each top-level key holds a list of maps.
     */
    private List<Map> list(String key) {
        return (List<Map>) snapshot().get(key);
    }

    /**
     * Builds a valid invoice with lines Kopi 2 × 15000 and Roti 1 × 5000, for a total of 30000 +
     * 5000 = 35000, which the settlement tests expect. One price is a long and the other an int.
     */
    private Map<String, Object> invoiceArgs(String number, long issued, Object... more) {
        Map<String, Object> args = map("number", number, "business", "Toko Lio", "partner", "Budi", "account", "cash",
                "issued", issued, "note", "", "lines", List.of(map("description", "Kopi", "qty", 2, "price", 15000L),
                        map("description", "Roti", "qty", 1, "price", 5000)));
        // The extra pairs are applied after the defaults and replace them. Passing "id" with an
        // existing id turns the save into an edit, and "due", 2000L adds a due date.
        args.putAll(map(more));
        return args;
    }

    @Test
    public void snapshotListsRecordsNewestFirstAsPlainValues() throws Exception {
        // Checks that Robolectric took the package from the app manifest.
        assertEquals("com.prilelio.app", activity.getPackageName());
        assertEquals("cash", list("accounts").get(0).get("id"));
        call("saveEntry", "id", "old", "type", "in", "account", "cash", "amount", 10, "time", 1000L, "category", "Gaji").ok();
        call("saveEntry", "id", "new", "type", "in", "account", "cash", "amount", 20, "time", 2000L, "category", "Gaji").ok();
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L)).ok();
        LedgerDatabase database = activity.getDatabase();
        // Drafts are saved straight into the database with a JSON record and a set of source ids.
        // Their times, 1 and 2, fix the expected order d2 before d1.
        database.saveDraft(new JSONObject(map("id", "d1", "source", "OVO", "account", "cash", "time", 1L)), Collections.singleton("n1"));
        database.saveDraft(new JSONObject(map("id", "d2", "source", "OVO", "account", "cash", "time", 2L)), Collections.singleton("n2"));

        Map snapshot = snapshot();
        List<Map> entries = (List<Map>) snapshot.get("entries");
        assertEquals("new", entries.get(0).get("id"));
        assertEquals("old", entries.get(1).get("id"));
        // A transfer-less entry still carries the "destination" key with a null value, so the
        // front end can read every field.
        assertTrue(entries.get(0).containsKey("destination"));
        assertNull(entries.get(0).get("destination"));
        Map invoice = ((List<Map>) snapshot.get("invoices")).get(0);
        assertEquals("Kopi", ((Map) ((List) invoice.get("lines")).get(0)).get("description"));
        // An invoice saved without "due" shows it as null rather than leaving the key out.
        assertNull(invoice.get("due"));
        List<Map> drafts = (List<Map>) snapshot.get("drafts");
        assertEquals("d2", drafts.get(0).get("id"));
        assertEquals("d1", drafts.get(1).get("id"));
    }

    @Test
    public void ackDraftClearsTheOpenDraftOnlyWhenTheIdMatches() {
        // An activity started with a "draftId" extra shows that id as "openDraft" in the snapshot
        // until a matching ackDraft removes the key.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("draftId", "d7")).setup().get();
        call("ackDraft", "id", "d6").ok();
        assertEquals("d7", snapshot().get("openDraft"));
        call("ackDraft", "id", "d7").ok();
        assertFalse(snapshot().containsKey("openDraft"));
    }

    @Test
    public void createDemoAccountsAddsTheTwoAccountsOnce() {
        call("createDemoAccounts").ok();
        call("createDemoAccounts").ok();
        List<Map> accounts = list("accounts");
        // The result is 3, not 5, because the second call adds nothing: "cash" plus the two demo
        // accounts, which come after it in the list.
        assertEquals(3, accounts.size());
        assertEquals("demo-bank", accounts.get(1).get("id"));
        assertEquals("demo-wallet", accounts.get(2).get("id"));
    }

    @Test
    public void saveAccountStoresTrimmedAccountsAndRefusesBadOnes() {
        call("saveAccount", "id", "a1", "name", "  Dompet  ", "kind", "E-wallet", "opening", 5000).ok();
        // Both saves use id a1, so the second edits the first and the count stays at cash + a1 =
        // 2. The opening balance may be negative, and the saves accept it as an int or a long.
        call("saveAccount", "id", "a1", "name", "Dompet Biru", "kind", "E-wallet", "opening", -5000L).ok();
        List<Map> accounts = list("accounts");
        assertEquals(2, accounts.size());
        assertEquals("Dompet Biru", accounts.get(1).get("name"));
        assertEquals(-5000L, ((Number) accounts.get(1).get("opening")).longValue());

        // A call without an id creates a new account. Each refusal here breaks one rule: a blank
        // name, a 51-character name, an unknown kind, or an opening balance of 10^18. None of them
        // changes the count of 2.
        call("saveAccount", "name", "   ", "kind", "Bank", "opening", 0).error("invalid");
        call("saveAccount", "name", "x".repeat(51), "kind", "Bank", "opening", 0).error("invalid");
        call("saveAccount", "name", "Kripto", "kind", "Kripto", "opening", 0).error("invalid");
        Answer tooRich = call("saveAccount", "name", "Kaya", "kind", "Bank", "opening", 1_000_000_000_000_000L);
        tooRich.error("invalid");
        assertEquals("Nama, jenis, atau saldo awal tidak valid.", tooRich.message);
        assertEquals(2, list("accounts").size());
    }

    @Test
    public void saveEntryStoresAnEntryAndEditsKeepItsPlace() {
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 25000, "time", 5000L,
                "category", "Makan", "note", "Nasi").ok();
        // The edit leaves out "note", and the stored note becomes "" instead of keeping "Nasi". An
        // edit replaces every field it doesn't send.
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 30000L, "time", 5000L,
                "category", "Makan").ok();
        List<Map> entries = list("entries");
        assertEquals(1, entries.size());
        assertEquals(30000L, ((Number) entries.get(0).get("amount")).longValue());
        assertEquals("", entries.get(0).get("note"));
    }

    @Test
    public void entryRulesRefuseWhatBreaksThemAndStoreNothing() {
        call("createDemoAccounts").ok();
        // The one valid entry: a transfer from cash to demo-bank with a fee. After all the
        // refusals below, the entry count must still be 1.
        call("saveEntry", "type", "transfer", "account", "cash", "destination", "demo-bank", "amount", 100, "fee", 2500,
                "category", "Pindah saldo").ok();
        // Each row breaks one rule. A transfer is refused for the same, an unknown or a missing
        // destination. An "out" entry is refused with a destination or a fee, with the category
        // "Gaji", with an unknown account or with a zero amount. Also refused are an unknown type,
        // a 241-character note, and the given time value.
        Object[][] broken = {
                {"type", "transfer", "account", "cash", "destination", "cash", "amount", 100, "category", "Pindah saldo"},
                {"type", "transfer", "account", "cash", "destination", "nowhere", "amount", 100, "category", "Pindah saldo"},
                {"type", "transfer", "account", "cash", "amount", 100, "category", "Pindah saldo"},
                {"type", "out", "account", "cash", "destination", "demo-bank", "amount", 100, "category", "Makan"},
                {"type", "out", "account", "cash", "amount", 100, "fee", 1, "category", "Makan"},
                {"type", "out", "account", "cash", "amount", 100, "category", "Gaji"},
                {"type", "out", "account", "nowhere", "amount", 100, "category", "Makan"},
                {"type", "out", "account", "cash", "amount", 0, "category", "Makan"},
                {"type", "gift", "account", "cash", "amount", 100, "category", "Lainnya"},
                {"type", "out", "account", "cash", "amount", 100, "category", "Makan", "note", "n".repeat(241)},
                {"type", "out", "account", "cash", "amount", 100, "category", "Makan", "time", 4102444800001L},
        };
        for (Object[] args : broken) {
            Answer answer = call("saveEntry", args);
            answer.error("invalid");
            assertEquals("Periksa nominal, kategori, dan akun transaksi.", answer.message);
        }
        assertEquals(1, list("entries").size());
    }

    @Test
    public void acceptingADraftStoresTheEntryAndRemovesTheDraftOnce() {
        call("createDemoAccounts").ok();
        call("demo").ok();
        // With the demo accounts present, the first demo draft is an "out" of 42000 on
        // demo-wallet.
        Map draft = list("drafts").get(0);
        // Accepting a draft sends only its id and a category. The type, account and amount come
        // from the draft. The excerpt, the source and the draft's time, as "sourceTime", are
        // carried over onto the entry.
        call("saveEntry", "draftId", draft.get("id"), "category", "Makan").ok();
        Map entry = list("entries").get(0);
        assertEquals("out", entry.get("type"));
        assertEquals("demo-wallet", entry.get("account"));
        assertEquals(42000L, ((Number) entry.get("amount")).longValue());
        assertEquals(draft.get("excerpt"), entry.get("excerpt"));
        assertEquals("Simulasi PrileLio", entry.get("source"));
        assertEquals(draft.get("time"), entry.get("sourceTime"));
        assertTrue(list("drafts").isEmpty());

        // The draft is gone after the first accept, so a second accept is refused with "state" and
        // adds no second entry.
        Answer again = call("saveEntry", "draftId", draft.get("id"), "category", "Makan");
        again.error("state");
        assertEquals("Usulan ini sudah ditangani.", again.message);
        assertEquals(1, list("entries").size());
    }

    @Test
    public void getImageAnswersTheStoredBytesUntilRemoved() {
        byte[] photo = {1, 2, 3, 4};
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 100, "category", "Makan", "image", photo).ok();
        assertArrayEquals(photo, (byte[]) call("getImage", "id", "e1").ok());
        assertEquals(true, list("entries").get(0).get("hasImage"));
        // An edit that sends no "image" keeps the stored photo. Only "removeImage" true clears it,
        // after which getImage answers null and hasImage is false.
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 200, "category", "Makan").ok();
        assertArrayEquals(photo, (byte[]) call("getImage", "id", "e1").ok());
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 200, "category", "Makan", "removeImage", true).ok();
        assertNull(call("getImage", "id", "e1").ok());
        assertEquals(false, list("entries").get(0).get("hasImage"));
    }

    @Test
    public void deleteEntryRemovesTheEntry() {
        call("saveEntry", "id", "e1", "type", "out", "account", "cash", "amount", 100, "category", "Makan").ok();
        call("deleteEntry", "id", "e1").ok();
        assertTrue(list("entries").isEmpty());
    }

    @Test
    public void demoAlternatesDraftsAndDismissRemovesOne() {
        // With only "cash" present, the demo draft goes to "cash".
        call("demo").ok();
        assertEquals("cash", list("drafts").get(0).get("account"));
        call("createDemoAccounts").ok();
        // After createDemoAccounts, the demo drafts alternate between an "in" of 250000 on
        // demo-bank and an "out" of 42000 on demo-wallet. The test doesn't fix their order, so it
        // finds each draft by account.
        call("demo").ok();
        call("demo").ok();
        List<Map> drafts = list("drafts");
        assertEquals(3, drafts.size());
        Map in = drafts.stream().filter(d -> "demo-bank".equals(d.get("account"))).findFirst().get();
        assertEquals("in", in.get("type"));
        assertEquals(250000, ((Number) in.get("amount")).intValue());
        Map out = drafts.stream().filter(d -> "demo-wallet".equals(d.get("account"))).findFirst().get();
        assertEquals("out", out.get("type"));
        assertEquals(42000, ((Number) out.get("amount")).intValue());

        call("dismiss", "id", in.get("id")).ok();
        assertEquals(2, list("drafts").size());
    }

    @Test
    public void aSeenSourceIdOrAnUnknownAccountGivesNoDraft() throws Exception {
        LedgerDatabase database = activity.getDatabase();
        database.saveDraft(new JSONObject(map("id", "d1", "source", "OVO", "account", "cash", "time", 1L)), Collections.singleton("n1"));
        // Dismissing d1 keeps its source id n1 as seen. d2 reuses n1 and d3 names an unknown
        // account, so neither becomes a draft.
        call("dismiss", "id", "d1").ok();
        database.saveDraft(new JSONObject(map("id", "d2", "source", "OVO", "account", "cash", "time", 2L)), Collections.singleton("n1"));
        database.saveDraft(new JSONObject(map("id", "d3", "source", "OVO", "account", "nowhere", "time", 3L)), Collections.singleton("n3"));
        assertTrue(list("drafts").isEmpty());
    }

    @Test
    public void saveInvoiceComputesTheTotalAndKeepsNumbersUnique() {
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L, "due", 2000L)).ok();
        Map invoice = list("invoices").get(0);
        // The total is computed from the lines (2 × 15000 + 1 × 5000 = 35000), not sent. Without a
        // logo, hasLogo is false.
        assertEquals(35000L, ((Number) invoice.get("total")).longValue());
        assertEquals(false, invoice.get("hasLogo"));

        // "inv-1" clashes with "INV-1", so invoice numbers are compared without regard to case.
        Answer duplicate = Answer.call(activity, "saveInvoice", invoiceArgs("inv-1", 1000L));
        duplicate.error("invalid");
        assertEquals("Nomor invoice sudah digunakan.", duplicate.message);
        // An edit under the invoice's own id may keep its number. An id that doesn't exist is
        // refused with "state".
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 3000L, "id", invoice.get("id"))).ok();
        assertEquals(3000L, ((Number) list("invoices").get(0).get("issued")).longValue());
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-2", 1000L, "id", "nowhere")).error("state");
        assertEquals(1, list("invoices").size());
    }

    @Test
    public void invoiceRulesRefuseBadNumbersLinesAndDates() {
        Map<String, Object> line = map("description", "Kopi", "qty", 1, "price", 100);
        // Each row overrides one field of the valid default. The rows are a number with a space, a
        // blank business, an unknown account, a due date before the issue date of 1000, an issue
        // date of 0, no lines or 26 lines, a zero quantity, a blank description, and a line of 2 ×
        // 5 × 10^17 = 10^18.
        Object[][] broken = {
                {"number", "INV 1"},
                {"business", " "},
                {"account", "nowhere"},
                {"due", 999L},
                {"issued", 0L},
                {"lines", List.of()},
                {"lines", Collections.nCopies(26, line)},
                {"lines", List.of(map("description", "Kopi", "qty", 0, "price", 100))},
                {"lines", List.of(map("description", " ", "qty", 1, "price", 100))},
                {"lines", List.of(map("description", "Kopi", "qty", 2, "price", 500_000_000_000_000L))},
        };
        for (Object[] change : broken) {
            Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L, change)).error("invalid");
        }
        assertTrue(list("invoices").isEmpty());
    }

    @Test
    public void invoiceLogoAnswersTheStoredLogoOrNull() {
        byte[] logo = {9, 8, 7};
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L, "logo", logo)).ok();
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-2", 1000L)).ok();
        // The invoices are matched by number, because the test doesn't rely on their order in the
        // list.
        for (Map invoice : list("invoices")) {
            Object stored = call("invoiceLogo", "id", invoice.get("id")).ok();
            if ("INV-1".equals(invoice.get("number"))) {
                assertArrayEquals(logo, (byte[]) stored);
                assertEquals(true, invoice.get("hasLogo"));
            } else {
                assertNull(stored);
            }
        }
    }

    @Test
    public void settlingWithoutAnEntryCreatesOneThatUndoDeletes() {
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L, "logo", new byte[]{5})).ok();
        Object id = list("invoices").get(0).get("id");
        // Settling without an entry creates an "in" entry for the total, 35000. The entry's
        // category is "Pembayaran invoice" and its note is "Invoice <number> · <partner>". The
        // invoice records the entry's id as "payment" and the given time as "paidAt", and the logo
        // stays stored.
        call("settleInvoice", "id", id, "time", 5000L).ok();
        Map entry = list("entries").get(0);
        assertEquals("in", entry.get("type"));
        assertEquals(35000L, ((Number) entry.get("amount")).longValue());
        assertEquals("Pembayaran invoice", entry.get("category"));
        assertEquals("Invoice INV-1 \u00b7 Budi", entry.get("note"));
        Map invoice = list("invoices").get(0);
        assertEquals(entry.get("id"), invoice.get("payment"));
        assertEquals(5000L, ((Number) invoice.get("paidAt")).longValue());
        assertArrayEquals(new byte[]{5}, (byte[]) call("invoiceLogo", "id", id).ok());

        // While the invoice is settled, these calls are all refused with "state": settling again,
        // deleting or editing the linked entry, and editing the invoice.
        call("settleInvoice", "id", id, "time", 5000L).error("state");
        call("deleteEntry", "id", entry.get("id")).error("state");
        call("saveEntry", "id", entry.get("id"), "type", "in", "account", "cash", "amount", 1, "category", "Gaji").error("state");
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L, "id", id)).error("state");

        // Undo deletes the entry that settlement created and removes "payment" from the invoice. A
        // second undo finds nothing to undo.
        call("undoSettlement", "id", id).ok();
        assertTrue(list("entries").isEmpty());
        assertFalse(list("invoices").get(0).containsKey("payment"));
        call("undoSettlement", "id", id).error("state");
    }

    @Test
    public void settlingWithAnEntryLinksOnlyAMatchingOneAndUndoKeepsIt() {
        Answer.call(activity, "saveInvoice", invoiceArgs("INV-1", 1000L)).ok();
        Object id = list("invoices").get(0).get("id");
        call("saveEntry", "id", "small", "type", "in", "account", "cash", "amount", 100, "time", 2000L, "category", "Gaji").ok();
        call("saveEntry", "id", "early", "type", "in", "account", "cash", "amount", 35000, "time", 999L, "category", "Gaji").ok();
        call("saveEntry", "id", "paid", "type", "in", "account", "cash", "amount", 35000, "time", 3000L, "category", "Gaji").ok();
        // The linked entry must cover the total and must not come before the issue date: "small"
        // is 100 < 35000, and "early" is at 999 < 1000. An unknown entry is a "state" error.
        // Without an entry, the time may be neither before the issue date nor a minute in the
        // future.
        call("settleInvoice", "id", id, "entry", "small", "time", 2000L).error("invalid");
        call("settleInvoice", "id", id, "entry", "early", "time", 2000L).error("invalid");
        call("settleInvoice", "id", id, "entry", "nowhere", "time", 2000L).error("state");
        call("settleInvoice", "id", id, "time", 999L).error("invalid");
        call("settleInvoice", "id", id, "time", System.currentTimeMillis() + 60000).error("invalid");

        call("settleInvoice", "id", id, "entry", "paid", "time", 2000L).ok();
        Map invoice = list("invoices").get(0);
        assertEquals("paid", invoice.get("payment"));
        // "paidAt" takes the linked entry's time, 3000, not the 2000 sent with the call.
        assertEquals(3000L, ((Number) invoice.get("paidAt")).longValue());
        // Undo keeps an entry that existed before settlement, so three entries remain. Once
        // unlinked, "paid" can be deleted as usual.
        call("undoSettlement", "id", id).ok();
        assertEquals(3, list("entries").size());
        call("deleteEntry", "id", "paid").ok();
        assertEquals(2, list("entries").size());
    }

    @Test
    public void anUnknownCallIsNotImplemented() {
        Answer answer = call("fly");
        // An unknown name is answered once, through notImplemented.
        assertEquals(1, answer.count);
        assertTrue(answer.notImplemented);
    }
}
