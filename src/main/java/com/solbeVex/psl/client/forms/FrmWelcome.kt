/*
 * Shows the welcome screen, titled with a text from the app. Cancel marks the welcome as shown and
 * closes. Next opens the import form with a slide animation, passing this form through pending
 * data.
 */
package com.solbeVex.psl.client.forms

import android.view.View
import android.widget.Button
import app.core.i18n.Translator
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils
import org.torsaNix.forms.BaseFormActivity

class FrmWelcome() : PslBaseForm() {
    
    init {
        contentLayoutId = R.layout.frm_welcome
    }
    
    
    /**
     * The shown flag is set before closing, so the welcome is not offered again.
     */
    private fun onCancel() {
        settings.isWelcomeShowed = true
        finish()
    }
    
    private fun onNext() {
        // Stops a second import form from opening while one is pending.
        if (BaseFormActivity.itfApp.checkAndMarkShown()) {
            return
        }
        val a=FrmWelcomeImport.ImportParameters()
        // The import form receives a reference to this welcome form.
        a.ifrWelcome = this
        BaseFormActivity.itfApp.setPendingData(a)
        openActivity(FrmWelcomeImport::class.java)
        overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out)
    }
    
    private fun bindButtons() {
        val button:Button=ViewUtils.findButton(this, R.id.BTN_CANCEL)
        button.setOnClickListener{ view->onCancelClicked(this@FrmWelcome, view) }
        val button1:Button=ViewUtils.findButton(this, R.id.BTN_NEXT)
        button1.setOnClickListener{ view->onNextClicked(this@FrmWelcome, view) }
    }
    
    private fun onCancelClicked(welcome: FrmWelcome, view: View) {
        welcome.onCancel()
    }
    
    private fun onNextClicked(welcome: FrmWelcome, view: View) {
        welcome.onNext()
    }
    
    override fun onPostInit() {
        super.onPostInit()
        val s=BaseFormActivity.itfApp.privateKeyText
        setTitle( Translator.t("Welcome to ") + s)
        val view = ViewUtils.findLabel(this, R.id.LBL_APPLICATION_NAME)
        // The label repeats the title followed by "!".
        view.text = getTitle().toString() + "!"
        bindButtons()
    }
}
