/*
 * Activity that finishes itself as soon as it resumes, showing nothing.
 */
package com.solbeVex.psl.client.forms

import android.app.Activity

class FrmProcessNotification : Activity() {

    override fun onResume() {
        super.onResume()
        finish()
    }

}
