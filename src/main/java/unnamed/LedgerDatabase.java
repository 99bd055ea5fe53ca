/*
 * Stores a small money ledger in SQLite: accounts, in/out/transfer entries, pending drafts and
 * invoices. Each is kept as a JSON body in one records table keyed by kind and id, with an
 * optional image blob beside it. Public methods take a readable or writable database from
 * SQLiteOpenHelper, wrap multi-step changes in a transaction, and route every row through the
 * static helpers saveRecord, loadRecord, loadRecords and loadImage. Writes are checked by
 * validateEntry, validateInvoice and computeTotal, which take an AccountLookup so the same rules
 * run against the live database and against a backup's account ids. Invoices link to an income
 * entry through their payment field, and findInvoiceByPayment is consulted before entries are
 * changed so that link stays intact.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the schema comes from onCreate on first open and
 * getReadableDatabase or getWritableDatabase hand out the connection used by every method here.
 */
public final class LedgerDatabase extends SQLiteOpenHelper {
    /**
     * Seed accounts written by addDemoAccounts; each carries an id, a display name, a kind taken
     * from accountKinds and an opening balance.
     */
    public static final List demoAccounts = CollectionHelpers.listOf(new DemoAccountSeed[]{new DemoAccountSeed("demo-bank", "BCA Dummy", "Bank", 1_000_000L), new DemoAccountSeed("demo-wallet", "E-wallet Dummy", "E-wallet", 150_000L)});
    /**
     * The only account kinds that addAccount and restoreBackup accept; the cash account created in
     * onCreate uses the first one.
     */
    public static final List accountKinds = CollectionHelpers.listOf(new String[]{"Tunai", "Bank", "E-wallet"});
    // Allowed categories per entry type
    public static final Map categories = MapBuilders.mapOf(new FieldPair("out", CollectionHelpers.listOf(new String[]{"Makan", "Transportasi", "Belanja", "Tagihan", "Biaya admin", "Lainnya"})), new FieldPair("in", CollectionHelpers.listOf(new String[]{"Gaji", "Hadiah", "Pengembalian", "Pembayaran invoice", "Lainnya"})), new FieldPair("transfer", CollectionHelpers.singletonList("Pindah saldo")));
    public static final RecordCache cache = new RecordCache(20);
    public static volatile LedgerDatabase instance;

    /**
     * Runs once when the database file is first created: records holds every stored object as JSON
     * text under a composite (kind,id) key, seen holds source ids with the time they were
     * recorded, and a cash account with opening 0 is written so the ledger starts with one
     * account.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE records (kind TEXT NOT NULL, id TEXT NOT NULL, body TEXT NOT NULL, image BLOB, PRIMARY KEY(kind,id))");
        database.execSQL("CREATE TABLE seen (id TEXT PRIMARY KEY, time INTEGER NOT NULL)");
        saveRecord(database, "account", new JSONObject(MapBuilders.mapOf(new FieldPair("id", "cash"), new FieldPair("name", "Tunai"), new FieldPair("kind", "Tunai"), new FieldPair("opening", 0))), null);
    }

    /**
     * Opening a file created with an older version number ends in this exception instead of
     * migrating its rows.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("Migrasi penyimpanan belum tersedia.");
    }

    /**
     * Builds a view for display: accounts in stored rowid order, and entries, invoices and drafts
     * each sorted by RecordComparator with its own mode, every record turned into a Map by
     * JsonUtils.toMap. The result has exactly the keys accounts, entries, invoices and drafts.
     */
    public final Map snapshot() throws JSONException {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        JsonObjectList accounts = loadRecords(readableDatabase, "account");
        ArrayList accountMaps = new ArrayList<>(CollectionUtils.sizeOf(accounts));
        ListIterator iterator = accounts.listIterator(0);
        while (iterator.hasNext()) {
            accountMaps.add(JsonUtils.toMap((JSONObject) iterator.next()));
        }
        FieldPair accountsPair = new FieldPair("accounts", accountMaps);
        Iterable sortedEntries = ListOps.sorted(loadRecords(readableDatabase, "entry"), new RecordComparator(1));
        ArrayList entryMaps = new ArrayList<>(CollectionUtils.sizeOf(sortedEntries));
        for (JSONObject entry : (Iterable<JSONObject>) sortedEntries) {
            entryMaps.add(JsonUtils.toMap(entry));
        }
        FieldPair entriesPair = new FieldPair("entries", entryMaps);
        Iterable sortedInvoices = ListOps.sorted(loadRecords(readableDatabase, "invoice"), new RecordComparator(2));
        ArrayList invoiceMaps = new ArrayList<>(CollectionUtils.sizeOf(sortedInvoices));
        for (JSONObject invoice : (Iterable<JSONObject>) sortedInvoices) {
            invoiceMaps.add(JsonUtils.toMap(invoice));
        }
        FieldPair invoicesPair = new FieldPair("invoices", invoiceMaps);
        Iterable sortedDrafts = ListOps.sorted(loadRecords(readableDatabase, "draft"), new RecordComparator(3));
        ArrayList draftMaps = new ArrayList<>(CollectionUtils.sizeOf(sortedDrafts));
        for (JSONObject draft : (Iterable<JSONObject>) sortedDrafts) {
            draftMaps.add(JsonUtils.toMap(draft));
        }
        return MapBuilders.mapOf(accountsPair, entriesPair, invoicesPair, new FieldPair("drafts", draftMaps));
    }

    /**
     * Inserts each seed account whose id is not stored yet, all in one transaction, so calling it
     * again leaves ids that already exist untouched.
     */
    public final void addDemoAccounts() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (DemoAccountSeed seed : (List<DemoAccountSeed>) demoAccounts) {
                String id = seed.id;
                String name = seed.name;
                String kind = seed.kind;
                long opening = seed.opening;
                // Looked up inside the same transaction as the insert, so the check and the write
                // see the same state.
                if (loadRecord(writableDatabase, "account", id) == null) {
                    saveRecord(writableDatabase, "account", new JSONObject(MapBuilders.mapOf(new FieldPair("id", id), new FieldPair("name", name), new FieldPair("kind", kind), new FieldPair("opening", Long.valueOf(opening)))), null);
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Creates or replaces an account from a map; a missing or non-string id gets a random UUID,
     * and passing an existing id overwrites that account through saveRecord's replace. A missing
     * name, kind or opening throws NullPointerException and a value of the wrong type throws
     * ClassCastException.
     */
    public final void addAccount(Map<String, ? extends Object> map) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Object idValue = map.get("id");
        String id = idValue instanceof String ? (String) idValue : null;
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        Object nameValue = Objects.requireNonNull(map.get("name"));
        // The name is trimmed before its length is checked, so "  Cash  " is stored as "Cash" with
        // length 4.
        String name = StringSplitter.trimmed((String) nameValue).toString();
        Object kindValue = Objects.requireNonNull(map.get("kind"));
        String kind = (String) kindValue;
        Object openingValue = Objects.requireNonNull(map.get("opening"));
        // Any Number is accepted and truncated by longValue, so 12.9 becomes 12.
        long opening = ((Number) openingValue).longValue();
        int length = name.length();
        // Accepts a name of 1 to 50 characters after trimming, a kind listed in accountKinds and
        // an opening balance from -999999999999999 to 999999999999999, that is, at most fifteen
        // digits either way.
        if (1 <= length && length < 51 && accountKinds.contains(kind) && -999999999999999L <= opening && opening < 1000000000000000L) {
            saveRecord(writableDatabase, "account", new JSONObject(MapBuilders.mapOf(new FieldPair("id", id), new FieldPair("name", name), new FieldPair("kind", kind), new FieldPair("opening", Long.valueOf(opening)))), null);
            return;
        }
        // Reached only when a check fails; nothing is written in that case.
        ErrorReporter.report("Nama, jenis, atau saldo awal tidak valid.");
    }

    /**
     * Creates or updates an entry, optionally by accepting a draft: values given in the map win,
     * and missing type, account, amount and time fall back to the draft. The save and the draft's
     * removal share one transaction, so a failed check leaves both the draft and any old entry in
     * place.
     */
    public final void saveEntry(Map<String, ? extends Object> map) throws JSONException {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            Object idValue = map.get("id");
            String id = idValue instanceof String ? (String) idValue : null;
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            // Loaded before any change so an update without a draft can keep the old excerpt,
            // source and sourceTime.
            JSONObject existing = loadRecord(writableDatabase, "entry", id);
            // An entry used as an invoice payment cannot be rewritten, because its type, account,
            // amount and time must keep matching that invoice; for a new id the lookup simply
            // finds nothing.
            if (findInvoiceByPayment(writableDatabase, id) != null) {
                throw new IllegalStateException("Pemasukan ini terhubung ke kwitansi invoice.");
            }
            Object draftIdValue = map.get("draftId");
            String draftId = draftIdValue instanceof String ? (String) draftIdValue : null;
            JSONObject draft;
            // A draftId with no stored draft refuses the save, so one draft cannot be turned into
            // two entries.
            if (draftId != null) {
                draft = loadRecord(writableDatabase, "draft", draftId);
                if (draft == null) {
                    throw new IllegalStateException("Usulan ini sudah ditangani.");
                }
            } else {
                draft = null;
            }
            Object typeValue = map.get("type");
            String type = typeValue instanceof String ? (String) typeValue : null;
            if (type == null && draft != null) {
                type = JsonUtils.getStringOrNull(draft, "type");
            }
            Object accountValue = map.get("account");
            String account = accountValue instanceof String ? (String) accountValue : null;
            if (account == null && draft != null) {
                account = JsonUtils.getStringOrNull(draft, "account");
            }
            Object amountValue = map.get("amount");
            Number amountNumber = amountValue instanceof Number ? (Number) amountValue : null;
            // The amount comes from the map when it is any Number, else from the draft's amount,
            // else stays null, which fails validateEntry.
            Long amount = amountNumber != null ? Long.valueOf(amountNumber.longValue())
                    : draft != null ? JsonUtils.getLongOrNull(draft, "amount") : null;
            Object feeValue = map.get("fee");
            Number feeNumber = feeValue instanceof Number ? (Number) feeValue : null;
            // The fee defaults to 0, which is the only fee validateEntry allows for in and out
            // entries.
            long fee = feeNumber != null ? feeNumber.longValue() : 0L;
            Object timeValue = map.get("time");
            Number timeNumber = timeValue instanceof Number ? (Number) timeValue : null;
            long time;
            // Time order is the map, then the draft's time, then the current clock; e.g. accepting
            // a draft with time 5000 and no time in the map gives the entry time 5000.
            if (timeNumber != null) {
                time = timeNumber.longValue();
            } else {
                Long draftTime = draft != null ? JsonUtils.getLongOrNull(draft, "time") : null;
                time = draftTime != null ? draftTime.longValue() : System.currentTimeMillis();
            }
            Object destinationValue = map.get("destination");
            String destination = destinationValue instanceof String ? (String) destinationValue : null;
            Object categoryValue = map.get("category");
            String category = categoryValue instanceof String ? (String) categoryValue : null;
            if (category == null) {
                category = "Lainnya";
            }
            Object noteValue = map.get("note");
            String note = noteValue instanceof String ? (String) noteValue : null;
            if (note == null) {
                note = "";
            }
            Object includeExcerptValue = map.get("includeExcerpt");
            Boolean includeExcerptFlag = includeExcerptValue instanceof Boolean ? (Boolean) includeExcerptValue : null;
            // includeExcerpt defaults to true; false drops the excerpt but still keeps the source.
            boolean includeExcerpt = includeExcerptFlag != null ? includeExcerptFlag.booleanValue() : true;
            Object imageValue = map.get("image");
            byte[] image = imageValue instanceof byte[] ? (byte[]) imageValue : null;
            // With no new image bytes the stored image is carried over unless removeImage is
            // Boolean.TRUE; this reload is needed because saveRecord replaces the whole row and
            // would otherwise clear the blob.
            if (image == null) {
                image = JsonUtils.areEqual(map.get("removeImage"), Boolean.TRUE) ? null : loadImage(writableDatabase, id, "entry");
            }
            // Excerpt and source come from the draft being accepted, else from the stored entry
            JSONObject origin = draft == null ? existing : draft;
            // For a new entry with no draft, origin is null, so excerpt and source both stay null.
            String excerpt = includeExcerpt && origin != null ? JsonUtils.getStringOrNull(origin, "excerpt") : null;
            String source = origin != null ? JsonUtils.getStringOrNull(origin, "source") : null;
            Long sourceTime;
            // The assignment inside the condition sets sourceTime from the draft before the null
            // test; without a draft time the existing entry's sourceTime is kept, e.g. editing an
            // entry with no draft leaves its old sourceTime.
            if (draft == null || (sourceTime = JsonUtils.getLongOrNull(draft, "time")) == null) {
                sourceTime = existing != null ? JsonUtils.getLongOrNull(existing, "sourceTime") : null;
            }
            // hasImage mirrors whether a blob is stored, so a reader can tell from the JSON body
            // alone whether loadEntryImage will return bytes.
            JSONObject entry = new JSONObject(MapBuilders.mapOf(
                    new FieldPair("id", id),
                    new FieldPair("type", type),
                    new FieldPair("account", account),
                    new FieldPair("amount", amount),
                    new FieldPair("fee", Long.valueOf(fee)),
                    new FieldPair("time", Long.valueOf(time)),
                    new FieldPair("destination", destination),
                    new FieldPair("category", category),
                    new FieldPair("note", note),
                    new FieldPair("excerpt", excerpt),
                    new FieldPair("source", source),
                    new FieldPair("sourceTime", sourceTime),
                    new FieldPair("hasImage", Boolean.valueOf(image != null))));
            // RecordValidator wraps the database of the open transaction, so account checks see
            // accounts as they are inside it.
            validateEntry(entry, new RecordValidator(writableDatabase));
            saveRecord(writableDatabase, "entry", entry, image);
            // Removing the accepted draft in the same transaction makes accepting it
            // all-or-nothing.
            if (draftId != null) {
                writableDatabase.delete("records", "kind='draft' AND id=?", new String[]{draftId});
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Deletes an entry unless an invoice names it as its payment; an unknown id deletes nothing
     * and still commits. The image goes with the row since both live in records.
     */
    public final void deleteEntry(String id) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            if (findInvoiceByPayment(writableDatabase, id) != null) {
                throw new IllegalStateException("Pemasukan ini terhubung ke kwitansi invoice.");
            }
            writableDatabase.delete("records", "kind='entry' AND id=?", new String[]{id});
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Stores a draft only when its account exists and no id in sourceIds has been recorded in
     * seen; otherwise the transaction commits with no change. draft.getString("account") throws
     * JSONException when the draft has no account.
     */
    public final void saveDraft(JSONObject draft, Set<String> sourceIds) throws IOException, JSONException {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            if (loadRecord(writableDatabase, "account", draft.getString("account")) != null) {
                // A draft whose source ids were already seen is skipped
                boolean alreadySeen = false;
                // The lookup runs before old rows are pruned, so an id still present counts as
                // seen even if it is older than 30 days. An empty sourceIds skips this loop and
                // the draft is saved.
                for (String sourceId : sourceIds) {
                    Cursor cursor = writableDatabase.rawQuery("SELECT 1 FROM seen WHERE id=?", new String[]{sourceId});
                    boolean found;
                    try {
                        // moveToFirst is true when at least one matching row exists; on an error
                        // the cursor and the error go to JsonUtils.closeSuppressed before
                        // rethrowing, otherwise the cursor is closed below.
                        found = cursor.moveToFirst();
                    } catch (Throwable e) {
                        JsonUtils.closeSuppressed(cursor, e);
                        throw e;
                    }
                    cursor.close();
                    if (found) {
                        alreadySeen = true;
                        break;
                    }
                }
                if (!alreadySeen) {
                    // One timestamp serves both the pruning cutoff and every new seen row.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Forget ids seen more than 30 days ago
                    writableDatabase.delete("seen", "time < ?", new String[]{String.valueOf(currentTimeMillis - 2592000000L)});
                    for (String sourceId : sourceIds) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id", sourceId);
                        contentValues.put("time", Long.valueOf(currentTimeMillis));
                        // The ids were all just checked absent and sourceIds is a Set, so no two
                        // inserts here share an id.
                        writableDatabase.insertOrThrow("seen", null, contentValues);
                    }
                    // The draft body is stored as given, with no field checks; restoreBackup
                    // applies its own draft checks.
                    saveRecord(writableDatabase, "draft", draft, null);
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Removes a draft by id with no transaction and no existence check; an unknown id deletes
     * nothing.
     */
    public final void deleteDraft(String id) {
        getWritableDatabase().delete("records", "kind='draft' AND id=?", new String[]{id});
    }

    /**
     * True when an account row with this id exists.
     */
    public final boolean hasAccount(String id) {
        return loadRecord(getReadableDatabase(), "account", id) != null;
    }

    /**
     * Creates an invoice when no id is given, or replaces a stored unpaid one; a given id that is
     * not stored and an invoice that already has a payment both throw IllegalStateException.
     */
    public final void saveInvoice(Map<String, ? extends Object> map) throws JSONException {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            Object idValue = map.get("id");
            String id = idValue instanceof String ? (String) idValue : null;
            JSONObject existing;
            if (id != null) {
                existing = loadRecord(writableDatabase, "invoice", id);
                if (existing == null) {
                    throw new IllegalStateException("Invoice tidak ditemukan.");
                }
            } else {
                existing = null;
            }
            if ((existing != null ? JsonUtils.getStringOrNull(existing, "payment") : null) != null) {
                throw new IllegalStateException("Invoice sudah lunas.");
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            Object logoValue = map.get("logo");
            byte[] logo = logoValue instanceof byte[] ? (byte[]) logoValue : null;
            // Logos above 1048576 bytes (1 MiB) are refused; a logo absent from the map is saved
            // as no logo, because saveRecord rewrites the image column.
            if (logo != null && logo.length > 1048576) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // lines is required; each line map keeps only description, qty and price, and any
            // other keys are dropped.
            List lines = (List) Objects.requireNonNull(map.get("lines"));
            ArrayList lineObjects = new ArrayList<>(CollectionUtils.sizeOf(lines));
            for (Object line : lines) {
                Map lineMap = (Map) line;
                lineObjects.add(new JSONObject(MapBuilders.mapOf(new FieldPair("description", lineMap.get("description")), new FieldPair("qty", lineMap.get("qty")), new FieldPair("price", lineMap.get("price")))));
            }
            // The total is computed from the lines here and then checked again against the same
            // lines by validateInvoice.
            JSONObject invoice = new JSONObject(MapBuilders.mapOf(new FieldPair("id", id), new FieldPair("number", map.get("number")), new FieldPair("business", map.get("business")), new FieldPair("partner", map.get("partner")), new FieldPair("account", map.get("account")), new FieldPair("issued", map.get("issued")), new FieldPair("due", map.get("due")), new FieldPair("note", map.get("note")), new FieldPair("total", Long.valueOf(computeTotal(lineObjects))), new FieldPair("hasLogo", Boolean.valueOf(logo != null))));
            invoice.put("lines", new JSONArray(lineObjects));
            validateInvoice(invoice, new RecordValidator(writableDatabase));
            // Numbers compare case-insensitively and the invoice's own id is skipped, so re-saving
            // INV-7 passes while a second invoice numbered inv-7 throws.
            JsonObjectList invoices = loadRecords(writableDatabase, "invoice");
            if (!invoices.isEmpty()) {
                ListIterator iterator = invoices.listIterator(0);
                while (iterator.hasNext()) {
                    JSONObject other = (JSONObject) iterator.next();
                    if (!JsonUtils.areEqual(other.getString("id"), id)) {
                        String otherNumber = other.getString("number");
                        String number = invoice.getString("number");
                        if (otherNumber == null ? number == null : otherNumber.equalsIgnoreCase(number)) {
                            throw new IllegalArgumentException("Nomor invoice sudah digunakan.");
                        }
                    }
                }
            }
            saveRecord(writableDatabase, "invoice", invoice, logo);
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Links an unpaid invoice to an income entry, either a new one built from the invoice or an
     * existing entry given as entryId, all in one transaction.
     */
    public final void markInvoicePaid(String invoiceId, String entryId, long paidAt) throws JSONException {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            JSONObject invoice = loadRecord(writableDatabase, "invoice", invoiceId);
            if (invoice == null) {
                throw new IllegalStateException("Invoice tidak ditemukan.");
            }
            if (JsonUtils.getStringOrNull(invoice, "payment") != null) {
                throw new IllegalStateException("Invoice sudah lunas.");
            }
            String account = invoice.getString("account");
            long total = invoice.getLong("total");
            long issued = invoice.getLong("issued");
            // paidAt must lie between the issue time and now; e.g. issued 1000 with paidAt 999
            // throws.
            if (paidAt > System.currentTimeMillis() || issued > paidAt) {
                throw new IllegalArgumentException("Periksa tanggal pelunasan.");
            }
            JSONObject payment;
            if (entryId == null) {
                // No existing entry given: record the payment as a new income entry
                String newId = UUID.randomUUID().toString();
                // The new entry takes the invoice's account and total, time paidAt and the
                // invoice-payment category, with a note made of the invoice number and partner.
                payment = new JSONObject(MapBuilders.mapOf(new FieldPair("id", newId), new FieldPair("type", "in"), new FieldPair("account", account), new FieldPair("amount", Long.valueOf(total)), new FieldPair("fee", 0), new FieldPair("time", Long.valueOf(paidAt)), new FieldPair("category", "Pembayaran invoice"), new FieldPair("note", "Invoice " + invoice.getString("number") + " \u00b7 " + invoice.getString("partner")), new FieldPair("hasImage", Boolean.FALSE)));
                validateEntry(payment, new RecordValidator(writableDatabase));
                saveRecord(writableDatabase, "entry", payment, null);
            } else {
                payment = loadRecord(writableDatabase, "entry", entryId);
                if (payment == null) {
                    throw new IllegalStateException("Pemasukan tidak ditemukan.");
                }
                // An existing entry must not already pay an invoice and must pass matchesPayment:
                // type in, same account, amount equal to the total and time not before issued.
                if (findInvoiceByPayment(writableDatabase, entryId) != null || !matchesPayment(invoice, payment)) {
                    throw new IllegalArgumentException("Pemasukan ini sudah digunakan atau detailnya berbeda.");
                }
            }
            invoice.put("payment", payment.getString("id"));
            // paidAt is copied from the payment entry's time, so when entryId is given the paidAt
            // argument only serves the date check above.
            invoice.put("paidAt", payment.getLong("time"));
            // Records whether the entry was made here; markInvoiceUnpaid reads it to decide
            // whether to delete that entry.
            invoice.put("paymentCreated", entryId == null);
            // The stored logo is reloaded and passed back because saveRecord replaces the row,
            // image included.
            saveRecord(writableDatabase, "invoice", invoice, loadImage(writableDatabase, invoiceId, "invoice"));
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Reverses markInvoicePaid: an invoice without a payment throws, an entry made by the payment
     * is deleted, and an entry that existed before stays as an ordinary income entry that can
     * again be edited or deleted.
     */
    public final void markInvoiceUnpaid(String invoiceId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            JSONObject invoice = loadRecord(writableDatabase, "invoice", invoiceId);
            if (invoice == null) {
                throw new IllegalStateException("Invoice tidak ditemukan.");
            }
            String payment = JsonUtils.getStringOrNull(invoice, "payment");
            if (payment == null) {
                throw new IllegalStateException("Invoice belum lunas.");
            }
            // Only remove the income entry if it was created by the payment itself
            if (invoice.optBoolean("paymentCreated", false)) {
                writableDatabase.delete("records", "kind='entry' AND id=?", new String[]{payment});
            }
            invoice.remove("payment");
            invoice.remove("paidAt");
            invoice.remove("paymentCreated");
            saveRecord(writableDatabase, "invoice", invoice, loadImage(writableDatabase, invoiceId, "invoice"));
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Produces CSV text with a header and one CRLF-terminated row per entry, ordered by
     * RecordComparator mode 0. Account ids are replaced by account names, an unknown or missing
     * account gives an empty field, and each field passes through CsvEscaper.
     */
    public final String exportCsv() throws JSONException {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        JsonObjectList accounts = loadRecords(readableDatabase, "account");
        int capacity = MapBuilders.mapCapacity(CollectionUtils.sizeOf(accounts));
        LinkedHashMap accountNames = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        ListIterator iterator = accounts.listIterator(0);
        while (iterator.hasNext()) {
            JSONObject account = (JSONObject) iterator.next();
            accountNames.put(account.getString("id"), account.getString("name"));
        }
        // Times are written in UTC with milliseconds and a literal Z suffix; Locale.ROOT keeps the
        // digits independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder builder = new StringBuilder("waktu,jenis,nominal,mata_uang,biaya_admin,akun,akun_tujuan,kategori,catatan\r\n");
        for (JSONObject entry : (List<JSONObject>) ListOps.sorted(loadRecords(readableDatabase, "entry"), new RecordComparator(0))) {
            String time = dateFormat.format(new Date(entry.getLong("time")));
            String type = entry.getString("type");
            String amount = String.valueOf(entry.getLong("amount"));
            String fee = String.valueOf(entry.getLong("fee"));
            String accountName = (String) accountNames.get(entry.getString("account"));
            if (accountName == null) {
                accountName = "";
            }
            String destination = JsonUtils.getStringOrNull(entry, "destination");
            String destinationName = destination != null ? (String) accountNames.get(destination) : null;
            // The currency column is the constant IDR on every row; amount and fee are written as
            // plain integers.
            builder.append(ListOps.joinToString(CollectionHelpers.listOf(new String[]{time, type, amount, "IDR", fee, accountName, destinationName == null ? "" : destinationName, entry.getString("category"), entry.getString("note")}), ",", null, null, new CsvEscaper()));
            builder.append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Serialises all four record kinds into one JSON document tagged version 2, reading them all
     * inside one transaction. Entry images and invoice logos are embedded under an image key as
     * Base64 without line breaks, the form restoreBackup reads back.
     */
    public final String exportBackup() throws JSONException {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        String backup;
        try {
            JSONObject root = new JSONObject();
            root.put("version", 2);
            for (String kind : (List<String>) CollectionHelpers.listOf(new String[]{"account", "entry", "draft", "invoice"})) {
                JsonObjectList records = loadRecords(writableDatabase, kind);
                if (JsonUtils.areEqual(kind, "entry") || JsonUtils.areEqual(kind, "invoice")) {
                    ListIterator iterator = records.listIterator(0);
                    while (iterator.hasNext()) {
                        JSONObject record = (JSONObject) iterator.next();
                        byte[] image = loadImage(writableDatabase, record.getString("id"), kind);
                        if (image != null) {
                            record.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
                        }
                    }
                }
                // The array is built after the image fields were added to each object, so they are
                // part of the output.
                root.put(kind, new JSONArray(records));
            }
            backup = root.toString();
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        return backup;
    }

    /**
     * Replaces every record with the contents of a backup: all checks run first, and a failed
     * check reports and returns before anything is written; only then are all rows deleted and
     * reinserted in one transaction. The seen table is left as it is.
     */
    public final void restoreBackup(String backup) throws JSONException {
        JSONObject root = new JSONObject(backup);
        int version = root.getInt("version");
        // Only versions 1 and 2 pass; the invoice key is optional and an absent one is read as an
        // empty list.
        if (version < 1 || version >= 3) {
            ErrorReporter.report("Versi cadangan tidak didukung.");
            return;
        }
        ArrayList accounts = JsonUtils.toList(root.getJSONArray("account"));
        ArrayList entries = JsonUtils.toList(root.getJSONArray("entry"));
        ArrayList drafts = JsonUtils.toList(root.getJSONArray("draft"));
        JSONArray invoiceArray = root.optJSONArray("invoice");
        List invoices = invoiceArray != null ? JsonUtils.toList(invoiceArray) : null;
        if (invoices == null) {
            invoices = EmptyLists.EMPTY;
        }
        // A backup with no accounts is rejected before any other check.
        if (accounts.isEmpty()) {
            ErrorReporter.report("Cadangan berisi data yang tidak valid.");
            return;
        }
        // Ids must be unique within each kind
        for (List group : (List<List>) CollectionHelpers.listOf(new List[]{accounts, entries, drafts, invoices})) {
            ArrayList ids = new ArrayList<>(CollectionUtils.sizeOf(group));
            Iterator iterator = group.iterator();
            while (iterator.hasNext()) {
                ids.add(((JSONObject) iterator.next()).getString("id"));
            }
            // Duplicates shrink the set, e.g. ids a, b, a give a set of 2 against a list of 3, so
            // the backup is rejected.
            if (ListOps.toList(new LinkedHashSet<>(ids)).size() != group.size()) {
                ErrorReporter.report("Cadangan berisi data yang tidak valid.");
                return;
            }
        }
        ArrayList accountIdList = new ArrayList<>(CollectionUtils.sizeOf(accounts));
        for (Object account : accounts) {
            accountIdList.add(((JSONObject) account).getString("id"));
        }
        Set accountIds;
        // Collected into a set so the later account checks for entries, drafts and invoices are
        // membership lookups.
        int idCount = accountIdList.size();
        if (idCount == 0) {
            accountIds = EmptySets.EMPTY;
        } else if (idCount == 1) {
            accountIds = Collections.singleton(accountIdList.get(0));
        } else {
            accountIds = new LinkedHashSet<>(MapBuilders.mapCapacity(accountIdList.size()));
            for (Object accountId : accountIdList) {
                accountIds.add(accountId);
            }
        }
        for (Object o : accounts) {
            JSONObject account = (JSONObject) o;
            // Accounts are held to the same limits as addAccount: a listed kind, a name of 1 to 50
            // characters as stored, and an opening balance of at most fifteen digits either way.
            if (accountKinds.contains(account.getString("kind"))) {
                int length = account.getString("name").length();
                if (1 <= length && length < 51) {
                    long opening = account.getLong("opening");
                    if (-999999999999999L <= opening && opening < 1000000000000000L) {
                        continue;
                    }
                }
            }
            ErrorReporter.report("Failed requirement.");
            return;
        }
        // Entries face the same validateEntry rules as live saves, with accounts looked up in the
        // backup's id set instead of the database.
        for (Object o : entries) {
            validateEntry((JSONObject) o, new AccountSetLookup(accountIds));
        }
        for (Object o : drafts) {
            JSONObject draft = (JSONObject) o;
            Long amount = JsonUtils.getLongOrNull(draft, "amount");
            if (accountIds.contains(draft.getString("account"))) {
                long time = draft.getLong("time");
                // A draft needs a backup account, a time in the same range entries use, and a type
                // that is in, out or absent.
                if (1L <= time && time < 4102444800001L && CollectionHelpers.listOf(new String[]{null, "in", "out"}).contains(JsonUtils.getStringOrNull(draft, "type"))) {
                    // The amount may be missing; when present it must be 1 to 999999999999999.
                    if (amount != null) {
                        long amountValue = amount;
                        if (1L > amountValue || amountValue >= 1000000000000000L) {
                            ErrorReporter.report("Failed requirement.");
                            return;
                        }
                    }
                    // The source must be 1 to 100 characters and the excerpt at most 460, with a
                    // missing excerpt counting as 0.
                    int length = draft.getString("source").length();
                    if (1 <= length && length < 101) {
                        String excerpt = JsonUtils.getStringOrNull(draft, "excerpt");
                        if ((excerpt != null ? excerpt.length() : 0) <= 460) {
                            continue;
                        }
                    }
                }
            }
            ErrorReporter.report("Failed requirement.");
            return;
        }
        Set paymentIds = new LinkedHashSet<>();
        Set numbers = new LinkedHashSet<>();
        int capacity = MapBuilders.mapCapacity(CollectionUtils.sizeOf(entries));
        LinkedHashMap entriesById = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object entry : entries) {
            entriesById.put(((JSONObject) entry).getString("id"), entry);
        }
        for (JSONObject invoice : (List<JSONObject>) invoices) {
            validateInvoice(invoice, new AccountSetLookup(accountIds));
            // Lowercasing with Locale.ROOT makes the number check case-insensitive like
            // saveInvoice, e.g. A-1 and a-1 collide.
            String number = invoice.getString("number").toLowerCase(Locale.ROOT);
            if (!numbers.add(number)) {
                ErrorReporter.report("Failed requirement.");
                return;
            }
            String payment = JsonUtils.getStringOrNull(invoice, "payment");
            // A paid invoice must point to an entry in the same backup, no two invoices may share
            // a payment, the entry must pass matchesPayment, and paidAt must equal the entry's
            // time, as markInvoicePaid stores it.
            if (payment != null) {
                Object paymentValue = entriesById.get(payment);
                if (paymentValue == null) {
                    ErrorReporter.report("Required value was null.");
                    return;
                }
                JSONObject paymentEntry = (JSONObject) paymentValue;
                if (!paymentIds.add(payment) || !matchesPayment(invoice, paymentEntry) || !JsonUtils.areEqual(JsonUtils.getLongOrNull(invoice, "paidAt"), JsonUtils.getLongOrNull(paymentEntry, "time"))) {
                    ErrorReporter.report("Failed requirement.");
                    return;
                }
            }
        }
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            // Clears every record kind before reinserting; a failure further down undoes this as
            // well, since the transaction is then never marked successful.
            writableDatabase.delete("records", null, null);
            for (Object account : accounts) {
                saveRecord(writableDatabase, "account", (JSONObject) account, null);
            }
            for (Object o : entries) {
                JSONObject entry = (JSONObject) o;
                // The Base64 image is taken out of the JSON so the body holds only hasImage while
                // the bytes go to the blob column; a malformed string makes Base64.decode throw
                // IllegalArgumentException, which aborts the restore.
                Object imageValue = entry.remove("image");
                String encodedImage = imageValue instanceof String ? (String) imageValue : null;
                byte[] image = encodedImage != null ? Base64.decode(encodedImage, Base64.DEFAULT) : null;
                // The 1 MiB limit is checked only after decoding, inside the transaction, so one
                // oversized image rolls back the whole restore.
                if (image != null && image.length > 1048576) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                entry.put("hasImage", image != null);
                saveRecord(writableDatabase, "entry", entry, image);
            }
            for (Object draft : drafts) {
                saveRecord(writableDatabase, "draft", (JSONObject) draft, null);
            }
            for (JSONObject invoice : (List<JSONObject>) invoices) {
                // Invoice logos travel under the same image key in the backup and become hasLogo
                // plus the blob.
                Object logoValue = invoice.remove("image");
                String encodedLogo = logoValue instanceof String ? (String) logoValue : null;
                byte[] logo = encodedLogo != null ? Base64.decode(encodedLogo, Base64.DEFAULT) : null;
                if (logo != null && logo.length > 1048576) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                invoice.put("hasLogo", logo != null);
                saveRecord(writableDatabase, "invoice", invoice, logo);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Upserts one row: CONFLICT_REPLACE on the (kind,id) key replaces body and image together, so
     * a null image clears any stored blob. A result of -1 goes to ErrorReporter.reportFailure, and
     * checked exceptions such as the JSONException from a record without an id are rethrown
     * unchecked.
     */
    public static void saveRecord(SQLiteDatabase database, String kind, JSONObject record, byte[] image) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("kind", kind);
            contentValues.put("id", record.getString("id"));
            contentValues.put("body", record.toString());
            contentValues.put("image", image);
            if (database.insertWithOnConflict("records", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                return;
            }
            ErrorReporter.reportFailure("Check failed.");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns all records of one kind in rowid order as parsed JSONObjects in a list marked
     * read-only; an empty result is the shared JsonObjectList.EMPTY.
     */
    public static JsonObjectList loadRecords(SQLiteDatabase database, String kind) {
        try {
            Cursor cursor = database.rawQuery("SELECT body FROM records WHERE kind=? ORDER BY rowid", new String[]{kind});
            JsonObjectList result;
            try {
                JsonObjectList records = new JsonObjectList(10);
                while (cursor.moveToNext()) {
                    records.add(new JSONObject(cursor.getString(0)));
                }
                // The list is flagged read-only only after every row was added.
                records.checkMutable();
                records.readOnly = true;
                result = records.length <= 0 ? JsonObjectList.EMPTY : records;
            } catch (Throwable e) {
                JsonUtils.closeSuppressed(cursor, e);
                throw e;
            }
            cursor.close();
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the record for (kind,id), or null when there is none; the primary key means at most
     * one row can match.
     */
    public static JSONObject loadRecord(SQLiteDatabase database, String kind, String id) {
        try {
            Cursor cursor = database.rawQuery("SELECT body FROM records WHERE kind=? AND id=?", new String[]{kind, id});
            JSONObject record;
            try {
                record = cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
            } catch (Throwable e) {
                JsonUtils.closeSuppressed(cursor, e);
                throw e;
            }
            cursor.close();
            return record;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the blob for (kind,id), or null when the row is missing or its image column is NULL;
     * the argument order is id then kind, unlike the query.
     */
    public static byte[] loadImage(SQLiteDatabase database, String id, String kind) {
        try {
            Cursor cursor = database.rawQuery("SELECT image FROM records WHERE kind=? AND id=?", new String[]{kind, id});
            byte[] image;
            try {
                image = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getBlob(0) : null;
            } catch (Throwable e) {
                JsonUtils.closeSuppressed(cursor, e);
                throw e;
            }
            cursor.close();
            return image;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads an entry's image through the helper's readable database, for callers holding only the
     * LedgerDatabase.
     */
    public static byte[] loadEntryImage(LedgerDatabase database, String id) {
        return loadImage(database.getReadableDatabase(), id, "entry");
    }

    /**
     * Scans every invoice and returns the first whose payment equals entryId, or null; its cost
     * grows with the number of invoices, and saveEntry, deleteEntry and markInvoicePaid all call
     * it.
     */
    public static JSONObject findInvoiceByPayment(SQLiteDatabase database, String entryId) {
        ListIterator iterator = loadRecords(database, "invoice").listIterator(0);
        while (iterator.hasNext()) {
            JSONObject invoice = (JSONObject) iterator.next();
            if (JsonUtils.areEqual(JsonUtils.getStringOrNull(invoice, "payment"), entryId)) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * Checks an entry in one chain: type out, in or transfer; amount 1 to 999999999999999; a known
     * account; a category listed for the type; a note of at most 240 characters; and time from 1
     * up to 4102444800000. Every failure reaches ErrorReporter.report with the same message.
     */
    public static void validateEntry(JSONObject entry, AccountLookup accountLookup) throws JSONException {
        String type = JsonUtils.getStringOrNull(entry, "type");
        String account = JsonUtils.getStringOrNull(entry, "account");
        String destination = JsonUtils.getStringOrNull(entry, "destination");
        Long amount = JsonUtils.getLongOrNull(entry, "amount");
        long fee = entry.getLong("fee");
        String category = entry.getString("category");
        if (CollectionHelpers.listOf(new String[]{"out", "in", "transfer"}).contains(type) && amount != null) {
            long amountValue = amount;
            if (1L <= amountValue && amountValue < 1000000000000000L && account != null && accountLookup.isKnown(account)) {
                List allowedCategories = (List) categories.get(type);
                if ((allowedCategories == null ? EmptyLists.EMPTY : allowedCategories).contains(category) && entry.getString("note").length() <= 240) {
                    long time = entry.getLong("time");
                    // Transfers need a distinct known destination; other types have no destination and no fee
                    if (1L <= time && time < 4102444800001L && (JsonUtils.areEqual(type, "transfer")
                            ? destination != null && !destination.equals(account) && accountLookup.isKnown(destination) && 0L <= fee
                            && fee < 1000000000000000L : destination == null && fee == 0L)) {
                        return;
                    }
                }
            }
        }
        ErrorReporter.report("Periksa nominal, kategori, dan akun transaksi.");
    }

    /**
     * Checks an invoice's fields in order and reports the same message on the first failure;
     * AccountLookup lets it run against either the database or a backup's account ids.
     */
    public static void validateInvoice(JSONObject invoice, AccountLookup accountLookup) throws JSONException {
        long issued = invoice.getLong("issued");
        Long due = JsonUtils.getLongOrNull(invoice, "due");
        String number = invoice.getString("number");
        // Numbers are 1 to 40 characters of ASCII letters, digits, dot, slash or hyphen, e.g.
        // INV/2-1 matches but INV 1 does not.
        Pattern pattern = Pattern.compile("[A-Za-z0-9./-]{1,40}");
        if (pattern.matcher(number).matches()) {
            // Business and partner names are trimmed first and must then be 1 to 80 characters.
            int businessLength = StringSplitter.trimmed(invoice.getString("business")).toString().length();
            if (1 <= businessLength && businessLength < 81) {
                int partnerLength = StringSplitter.trimmed(invoice.getString("partner")).toString().length();
                if (1 <= partnerLength && partnerLength < 81 && invoice.getString("note").length() <= 500) {
                    String account = invoice.getString("account");
                    if (accountLookup.isKnown(account) && 1L <= issued && issued < 4102444800001L) {
                        // due is optional; when present it must not precede issued and must stay
                        // under the same upper time limit.
                        if (due != null) {
                            long dueValue = due;
                            if (issued > dueValue || dueValue >= 4102444800001L) {
                                ErrorReporter.report("Periksa data invoice.");
                                return;
                            }
                        }
                        long total = invoice.getLong("total");
                        JSONArray lines = invoice.getJSONArray("lines");
                        // The stored total must equal a fresh sum of the lines, so a body whose
                        // total disagrees with its lines is refused.
                        if (total == computeTotal(JsonUtils.toList(lines))) {
                            return;
                        }
                    }
                }
            }
        }
        ErrorReporter.report("Periksa data invoice.");
    }

    /**
     * Sums qty times price over 1 to 25 lines; each line needs a trimmed description of 1 to 120
     * characters, qty 1 to 9999 and price 1 to 999999999999999. On any failure it reports and
     * returns 0.
     */
    public static long computeTotal(ArrayList lines) throws JSONException {
        int size = lines.size();
        if (size < 1 || size >= 26) {
            ErrorReporter.report("Tambahkan antara 1 dan 25 item.");
            return 0L;
        }
        long total = 0L;
        for (int i = 0; i < size; i++) {
            JSONObject line = (JSONObject) lines.get(i);
            long price = line.getLong("price");
            long qty = line.getLong("qty");
            String description = line.getString("description");
            int length = StringSplitter.trimmed(description).toString().length();
            // The last condition keeps the running total below 10^15 without overflow
            if (1 > length || length >= 121 || 1L > qty || qty >= 10000L || 1L > price || price >= 1000000000000000L
                    || price > (999999999999999L - total) / qty) {
                ErrorReporter.report("Periksa item, jumlah, dan harga.");
                return 0L;
            }
            total += qty * price;
        }
        return total;
    }

    /**
     * True when the entry can serve as the invoice's payment: type in, the invoice's account,
     * amount equal to the total and time no earlier than issued. markInvoicePaid and restoreBackup
     * both use it, so they apply the same link rule.
     */
    public static boolean matchesPayment(JSONObject invoice, JSONObject entry) throws JSONException {
        return JsonUtils.areEqual(JsonUtils.getStringOrNull(entry, "type"), "in") && JsonUtils.areEqual(JsonUtils.getStringOrNull(entry, "account"), JsonUtils.getStringOrNull(invoice, "account")) && JsonUtils.areEqual(JsonUtils.getLongOrNull(entry, "amount"), JsonUtils.getLongOrNull(invoice, "total")) && entry.getLong("time") >= invoice.getLong("issued");
    }

    /**
     * Passes name, cursor factory and version to SQLiteOpenHelper; the version number decides
     * whether onUpgrade runs when the file is opened.
     */
    public LedgerDatabase(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(e) to end a
        // branch.
        throw (T) thrown;
    }
}
