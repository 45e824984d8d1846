/*
 * Shows a fallback error screen on a supplied activity, with one button that quits the process and
 * another that shares the error text with device information through the application controller.
 * Both frmForm and strError are lateinit and must be set before display() runs, or the first
 * access throws.
 */
package org.torsaNix.forms

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.android.AppInfo
import com.solbeVex.psl.R
import org.torsaNix.ItfApplicationBase
import kotlin.system.exitProcess

class RecursiveErrorForm {
  lateinit var frmForm: Activity
  lateinit var strError: String

  private fun onExitButtonClick(objSender: RecursiveErrorForm, pObjView: View?) {
    objSender.exitApp()
  }

  private fun onReportButtonClick(objSender: RecursiveErrorForm, pObjView: View?) {
    objSender.sendErrorReport()
  }

  private fun exitApp() {
    frmForm.finish()
    // exitProcess(0) ends the process right after finish(), so no code after this call runs.
    exitProcess(0)
  }

  private fun sendErrorReport() {
    val appController = ItfApplicationBase.getInstance()
    appController.onPreInit()
    // The subject combines the controller's private key text with a fixed label, and the body
    // appends device info built from the form's activity under an environment header.
    appController.shareMessage(
      appController.getPrivateKeyText() + " - Unexpected Startup Error Report",
      strError + "\n" +
        "\nEnvironment Information:" +
        "\n----------------------------------" +
        "\n" + AppInfo.buildDeviceInfo(frmForm),
    frmForm)
  }

  fun display() {
    frmForm.setContentView(R.layout.frm_recursive_error)
    (frmForm.findViewById<View>(R.id.LBL_ERROR) as TextView)
      .setText(strError)
    (frmForm.findViewById<View>(R.id.BTN_EXIT) as Button)
      .setOnClickListener { objView: View -> onExitButtonClick(this, objView) }
    (frmForm.findViewById<View>(R.id.BTN_REPORT_BY_EMAIL) as Button)
      .setOnClickListener { objView: View -> onReportButtonClick(this, objView) }
  }
}
