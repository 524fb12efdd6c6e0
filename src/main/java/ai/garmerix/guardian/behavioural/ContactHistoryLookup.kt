package ai.garmerix.guardian.behavioural

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException

/**
 * ContactHistoryLookup — the device-side READ for [CallContextSnapshot.inContacts]
 * and [CallContextSnapshot.contactHistory]. [computeContactHistory] is the pure
 * tally these wrap.
 *
 * Missing permissions yield [Signal.Unavailable]. Query failures are logged and
 * contained here rather than thrown into the caller: a failed contacts lookup
 * yields `Known(false)`, a failed call-log query is tallied as an empty history.
 */
object ContactHistoryLookup {

    private const val TAG = "BehaviouralContactHistory"

    /**
     * Hard cap on how many call-log rows [contactHistory] examines
     * (most-recent-first), so a large call log can't make a single lookup
     * read an unbounded number of rows.
     */
    private const val MAX_ROWS_SCANNED = 2000

    /** True iff READ_CONTACTS is granted (for the contact-membership lookup). */
    fun hasContactsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** True iff READ_CALL_LOG is granted (for the contact-history lookup). */
    fun hasCallLogPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Is this number saved in the device's Contacts app?
     *
     * Uses [ContactsContract.PhoneLookup] (the caller-ID index), which
     * matches the number with the provider's own normalization. Returns
     * [Signal.Unavailable] if the permission isn't granted, and
     * `Known(false)` if there's no number or the query fails.
     */
    fun isInContacts(context: Context, rawNumber: String?): Signal<Boolean> {
        // Permission is checked before the number is inspected, so a missing grant reports
        // Unavailable even for a blank number.
        if (!hasContactsPermission(context)) {
            return Signal.Unavailable("READ_CONTACTS not granted")
        }
        // A blank number has nothing to look up; don't build a blank filter URI.
        val trimmed = rawNumber?.trim().orEmpty()
        // A blank number yields Known(false) here, while contactHistory returns Unavailable for
        // the same input.
        if (trimmed.isBlank()) return Signal.Known(false)
        // Any exception from the lookup is logged and becomes Known(false), never a throw.
        return runCatching {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(trimmed),
            )
            // Only whether a row exists matters, so the projection is just _id. A null cursor
            // counts as not found.
            context.contentResolver.query(uri, arrayOf("_id"), null, null, null)
                ?.use { it.moveToFirst() }
                ?: false
        }.onFailure { Log.w(TAG, "[ContactHistoryLookup] contacts query failed", it) }
            .getOrDefault(false)
            .let { Signal.Known(it) }
    }

    /**
     * The contact-history signal for a caller. Queries [CallLog.Calls] for
     * every row with this number and tallies them via [computeContactHistory].
     *
     * @param nowMillis the clock the history is measured against
     *   (injected for deterministic tests).
     * @return [Signal.Known] with the tally, or [Signal.Unavailable] if
     *   READ_CALL_LOG isn't granted or there's no number to match.
     */
    @Throws(IOException::class)
    fun contactHistory(context: Context, rawNumber: String?, nowMillis: Long): Signal<ContactHistoryResult> {
        if (!hasCallLogPermission(context)) {
            return Signal.Unavailable("READ_CALL_LOG not granted")
        }
        val trimmed = rawNumber?.trim().orEmpty()
        // `null` (private/restricted) or blank → no number to match.
        if (trimmed.isBlank()) return Signal.Unavailable("no caller number to match (private/restricted caller)")
        val normalizedTarget = normalizeForMatch(trimmed)
        // A failed query is tallied as an empty history, which is indistinguishable from a number
        // never seen.
        val rows = runCatching { queryCallLogRows(context, normalizedTarget) }
            .onFailure { Log.w(TAG, "[ContactHistoryLookup] call log query failed", it) }
            .getOrDefault(emptyList())
        return Signal.Known(computeContactHistory(rows, nowMillis))
    }

    private fun queryCallLogRows(context: Context, normalizedTarget: String): List<CallLogRow> {
        val cols = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
        )
        var scanned = 0
        // A null cursor yields no rows.
        val cursor: Cursor? = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            cols,
            null,
            null,
            // DATE DESC → examine the most recent rows first (capped below).
            "${CallLog.Calls.DATE} DESC",
        )
        if (cursor == null) return emptyList()
        val rows = mutableListOf<CallLogRow>()
        cursor.use { c ->
            val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
            val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
            val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
            // The cap counts every row read, not just matches, so at most 2000 of the most recent
            // rows are examined.
            while (c.moveToNext() && scanned < MAX_ROWS_SCANNED) {
                scanned++
                val number = if (numIdx >= 0) c.getString(numIdx) else null
                if (number.isNullOrBlank()) continue
                if (normalizeForMatch(number) != normalizedTarget) continue
                // If the TYPE column is missing, the value -1 maps to OTHER.
                val type = if (typeIdx >= 0) c.getInt(typeIdx) else -1
                // A row without a DATE is dropped, but it still counts toward the cap.
                val date = if (dateIdx >= 0) c.getLong(dateIdx) else continue
                rows.add(CallLogRow(type = mapCallLogType(type), timestampMillis = date))
            }
        }
        return rows
    }

    /**
     * Any provider type not listed here is tallied as OTHER.
     */
    private fun mapCallLogType(type: Int): CallLogEntryType = when (type) {
        CallLog.Calls.INCOMING_TYPE -> CallLogEntryType.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallLogEntryType.OUTGOING
        CallLog.Calls.MISSED_TYPE -> CallLogEntryType.MISSED
        else -> CallLogEntryType.OTHER
    }

    /**
     * Normalize a number to its trailing 10 significant digits so
     * `+919876543210`, `09876543210`, and `9876543210` compare equal
     * (Indian-number matching). Strips all non-digits, then drops a
     * leading `91` (12 digits) or `0` (11 digits).
     */
    private fun normalizeForMatch(raw: String): String {
        // For example, "+91 98765-43210" becomes "919876543210", which is 12 digits starting with
        // 91, so it ends as "9876543210". Any other length is compared as all its digits,
        // unchanged.
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.length == 12 && digits.startsWith(COUNTRY_CODE_IN) -> digits.takeLast(10)
            // For example, "09876543210" becomes "9876543210". A 10-digit number that starts with
            // 91 is left as it is.
            digits.length == 11 && digits.startsWith("0") -> digits.takeLast(10)
            else -> digits
        }
    }

    private const val COUNTRY_CODE_IN = "91"
}
