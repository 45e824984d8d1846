/*
 * Validates email address syntax and opens a send chooser addressed to one recipient. It can
 * include an optional subject, body and attachment, and shows a short toast when no activity can
 * handle the intent.
 */
package app.report

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.core.i18n.Translator
import java.util.regex.Matcher
import java.util.regex.Pattern

object EmailSender {

    fun isValidEmail(pStrEmail: String): Boolean {
        val pattern: Pattern =
            Pattern.compile("^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$")
        val matcher: Matcher = pattern.matcher(pStrEmail)
        return matcher.matches()
    }

    fun sendEmail(
        pObjActivityContext: Context, pStrAddress: String, subject: String? = null,
        text: String? = null, uri: Uri? = null
    ) {
        val i = Intent(Intent.ACTION_SEND)
        // With no attachment the type narrows the chooser to mail apps. With an attachment, a
        // generic binary type is used and the Uri goes in EXTRA_STREAM.
        if (uri == null) {
            i.type = "message/rfc822"
        } else {
            i.type = "application/octet-stream"
            i.putExtra(Intent.EXTRA_STREAM, uri)
        }
        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped.
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(pStrAddress))
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text != null) {
            i.putExtra(Intent.EXTRA_TEXT, text)
        }
        // startActivity throws ActivityNotFoundException when nothing can handle the intent, which
        // is caught below.
        try {
            pObjActivityContext
                .startActivity(
                    Intent.createChooser(
                        i,
                        Translator.translate("Send mail...")
                    )
                )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                pObjActivityContext,
                Translator.translate("There are no email clients installed."),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
