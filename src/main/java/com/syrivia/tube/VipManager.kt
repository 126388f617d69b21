/*
 * Keeps VIP status in app-private preferences and grants it by redeeming vouchers bound to a saved
 * account. redeemVoucher parses a voucher, recomputes its 6-hex signature from the saved name and
 * device ID with computeAccountSignature, rejects a code already stored in the redeemed set, then
 * extends the stored expiry. isVip, getRemainingDays and getExpiryFormatted all read that one
 * expiry value against the current clock. A name must be saved before any redeem succeeds.
 */
package com.syrivia.tube

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID

class VipManager(private val context: Context) {

    companion object {
        private const val KEY_VIP_EXPIRY = "karaoke_live_vip_expiry"
        private const val KEY_ACCOUNT_NAME = "karaoke_live_account_name"
        private const val KEY_ACCOUNT_ID = "karaoke_live_account_id"
        private const val KEY_REDEEMED_CODES = "karaoke_live_redeemed_codes"

        /**
         * Appended to every signature input and device-ID seed, so changing it changes every
         * expected signature and any newly generated ID.
         */
        const val VIP_SALT = "VIP_SALT_PLACEHOLDER"

        /**
         * Example: "  john   doe! " becomes "JOHN DOE": uppercased, whitespace runs collapsed to
         * one space, other characters dropped.
         */
        fun normalizeAccountName(raw: String): String {
            return raw.trim()
                .uppercase(Locale.ROOT)
                .replace(Regex("\\s+"), " ")
                .replace(Regex("[^A-Z0-9 ]"), "")
                .trim()
        }

        /**
         * Drops every non-alphanumeric character, spaces included.
         */
        fun normalizeAccountId(raw: String): String {
            return raw.trim()
                .uppercase(Locale.ROOT)
                .replace(Regex("[^A-Z0-9]"), "")
        }

        /**
         * Hashes the voucher fields with the normalized name and ID, then keeps the first 6 hex
         * characters of the digest.
         */
        fun computeAccountSignature(days: Int, mode: String, payload: String, accountName: String, accountId: String): String {
            val normName = normalizeAccountName(accountName)
            // Only mode "D" binds the code to the device ID; mode "N" uses an empty ID, so its
            // signature depends on the name alone.
            val normId = if (mode == "D") normalizeAccountId(accountId) else ""
            val input = "KL${days}${mode}:${payload}:${normName}:${normId}:$VIP_SALT"
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(input.toByteArray(Charsets.UTF_8))
            val sb = StringBuilder()
            // Each byte gives two uppercase hex digits, even a negative byte (-1 gives "FF"), so
            // four bytes give 8 characters before take(6) trims them.
            for (i in 0 until 4) {
                sb.append(String.format(Locale.ROOT, "%02X", digest[i]))
            }
            return sb.toString().take(6)
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("karaoke_live_vip_prefs", Context.MODE_PRIVATE)

    fun hasAccountLogin(): Boolean {
        // A name shorter than two characters counts as no login.
        return getAccountName().length >= 2
    }

    fun getAccountName(): String {
        return prefs.getString(KEY_ACCOUNT_NAME, "")?.trim().orEmpty()
    }

    fun saveAccountName(rawName: String): Boolean {
        // Stores the trimmed, space-collapsed name rather than the normalized form; normalization
        // happens only when the signature is computed.
        val cleaned = rawName.trim().replace(Regex("\\s+"), " ")
        if (cleaned.length < 2) return false
        prefs.edit().putString(KEY_ACCOUNT_NAME, cleaned).apply()
        getAccountId() // initializes unique device ID
        return true
    }

    fun getAccountId(): String {
        val existing = prefs.getString(KEY_ACCOUNT_ID, "") ?: ""
        // Only a stored 4-character ID is reused; anything else is regenerated.
        if (existing.length == 4) return existing

        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: ""

        // A blank or excluded ANDROID_ID falls back to a random UUID seed, which stays stable only
        // because the resulting ID is saved.
        val rawSeed = if (androidId.isNotBlank() && androidId != "9774d56d682e549c") {
            "KL_DEV:$androidId:$VIP_SALT"
        } else {
            "KL_RAND:${UUID.randomUUID()}:$VIP_SALT"
        }

        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(rawSeed.toByteArray(Charsets.UTF_8))
        // The ID is the first two digest bytes as four hex characters.
        val id4 = String.format(Locale.ROOT, "%02X%02X", digest[0], digest[1])

        prefs.edit().putString(KEY_ACCOUNT_ID, id4).apply()
        return id4
    }

    fun isVip(): Boolean {
        val expiry = getVipExpiryMillis()
        return expiry > System.currentTimeMillis()
    }

    fun getVipExpiryMillis(): Long {
        return prefs.getLong(KEY_VIP_EXPIRY, 0L)
    }

    fun getRemainingDays(): Long {
        val diff = getVipExpiryMillis() - System.currentTimeMillis()
        if (diff <= 0) return 0L
        // Floors to whole days but reports at least 1 while active, so 5 hours left gives 1 and 36
        // hours gives 1.
        return (diff / (1000L * 60 * 60 * 24)).coerceAtLeast(1L)
    }

    fun getExpiryFormatted(): String {
        val expiry = getVipExpiryMillis()
        // A past or zero expiry yields the inactive label instead of a date.
        if (expiry <= System.currentTimeMillis()) return "Tidak Aktif"
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        return sdf.format(Date(expiry))
    }

    fun redeemVoucher(rawCode: String): RedeemResult {
        if (!hasAccountLogin()) {
            return RedeemResult(
                false,
                "Silakan isi Nama Login Akun Anda terlebih dahulu sebelum aktivasi VIP."
            )
        }

        // Removing spaces and hyphens lets "KL30D-XXXX-XXXX-XXXXXX" match the compact pattern
        // below.
        val clean = rawCode.trim().uppercase(Locale.ROOT).replace(" ", "").replace("-", "")
        if (clean.isEmpty()) {
            return RedeemResult(false, "Silakan masukkan kode voucher.")
        }

        // Dynamic Account Key Voucher format: KL{days}{mode}{payload}{sig}
        // payload is always 8 hex characters.
        val regex = Regex("^KL(\\d+)([DN])([A-F0-9]{8})([A-F0-9]{6})$")
        // The groups are days, mode D or N, an 8-hex payload and a 6-hex signature.
        val matchResult = regex.find(clean)

        if (matchResult != null) {
            val daysStr = matchResult.groupValues[1]
            val mode = matchResult.groupValues[2]
            val payload = matchResult.groupValues[3]
            val sig = matchResult.groupValues[4]

            // A digit run too large for an Int fails here.
            val days = daysStr.toIntOrNull() ?: return RedeemResult(false, "Jumlah hari pada voucher tidak valid.")

            val accountName = getAccountName()
            val accountId = getAccountId()

            val expectedSig = computeAccountSignature(days, mode, payload, accountName, accountId)
            if (!sig.equals(expectedSig, true)) {
                return RedeemResult(
                    false,
                    "🔒 Kode voucher ini bukan untuk akun Anda (${accountName} • ID: ${accountId}) atau sudah terkunci untuk akun lain!\n\n1 kode voucher hanya bisa dipakai oleh 1 akun saja."
                )
            }

            // The stored set is copied before being changed, as SharedPreferences requires.
            val redeemedSet = prefs.getStringSet(KEY_REDEEMED_CODES, HashSet())?.toMutableSet() ?: mutableSetOf()
            if (redeemedSet.contains(clean)) {
                return RedeemResult(false, "Kode voucher ini sudah pernah digunakan.")
            }

            val now = System.currentTimeMillis()
            val currentExpiry = getVipExpiryMillis()
            // Time is added to a still-active expiry, otherwise to now: 10 days left plus a 30-day
            // code gives 40 days from now.
            val baseTime = if (currentExpiry > now) currentExpiry else now
            val newExpiry = baseTime + (days.toLong() * 24 * 60 * 60 * 1000)

            // The cleaned code is recorded, so hyphenated and compact spellings count as the same
            // voucher.
            redeemedSet.add(clean)
            prefs.edit()
                .putLong(KEY_VIP_EXPIRY, newExpiry)
                .putStringSet(KEY_REDEEMED_CODES, redeemedSet)
                .apply()

            return RedeemResult(
                true,
                "Selamat ${accountName}! VIP $days Hari Berhasil Diaktifkan.",
                getExpiryFormatted(),
                days
            )
        }

        return RedeemResult(
            false,
            "Format kode voucher tidak valid atau bukan voucher khusus 1 akun.\nContoh: KL30D-XXXX-XXXX-XXXXXX"
        )
    }

    /**
     * The expiry text and day count are filled only on success.
     */
    data class RedeemResult(
        val success: Boolean,
        val message: String,
        val newExpiryFormatted: String = "",
        val daysAdded: Int = 0
    )
}
