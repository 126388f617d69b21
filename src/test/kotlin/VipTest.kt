/*
 * Checks login and voucher dialogs through the visible UI. submit() types into the first EditText
 * found depth-first in the latest dialog, presses its positive button and idles the main looper
 * once. One test walks the order a new user meets: a voucher before login, then a too-short name,
 * then a valid login. It ends with an empty voucher and a voucher not made for the account, and
 * checks status text, dialogs and the VIP flag after each step.
 */
package com.syrivia.tube

import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class VipTest {
    // Returns the first EditText found depth-first, or null when the tree has none.
    private fun View.edit(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }

    // Types into the latest dialog's field and presses its positive button.
    private fun submit(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.edit()!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With a condition that is already true, waitUntil idles the main looper once and returns.
        waitUntil { true }
    }

    @Test
    fun loginShowsAccountAndVouchersNotMadeForItAreRefused() {
        val a = startMain()
        val account = a.findViewById<TextView>(R.id.accountStatusTv)
        KaraokeModeAction(a, SongEntry("v", "V", "https://m.youtube.com/watch?v=v", null, 0))()
        // A voucher entered before any login must ask for the login name instead.
        submit("KL30D1234ABCDABCDEF")
        assertNotNull(dialogView().find("Silakan isi Nama Login Akun Anda terlebih dahulu"))
        a.findViewById<View>(R.id.loginBtn).performClick()
        submit("A")
        // A one-letter name is refused and the status stays "Belum login".
        assertEquals("Nama minimal 2 huruf.", ShadowToast.getTextOfLatestToast())
        assertEquals("Belum login", account.text)
        a.findViewById<View>(R.id.loginBtn).performClick()
        submit("Budi")
        // After login the status shows the name and vipManager's account ID.
        assertEquals("Akun: Budi • ID: ${a.vipManager.getAccountId()}", account.text)
        a.findViewById<View>(R.id.vipActionBtn).performClick()
        assertNotNull(dialogView().find("Budi • ID: ${a.vipManager.getAccountId()}"))
        submit("")
        assertNotNull(dialogView().find("Silakan masukkan kode voucher."))
        submit("KL30D-1234ABCD-ABCDEF")
        // This voucher is refused as not made for Budi's account, and VIP stays off.
        assertNotNull(dialogView().find("Kode voucher ini bukan untuk akun Anda (Budi"))
        assertFalse(a.vipManager.isVip())
    }
}
