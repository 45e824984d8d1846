package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.daimajia.androidanimations.library.Techniques as Effects
import app.callback.Task
import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.core.text.StringUtil
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ViewAnimations
import com.solbeVex.psl.client.image.ImageReorganizer
import com.solbeVex.psl.client.image.ImageTransfer
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfActionButton
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

class FrmShoppingGroupDetail : PslBaseForm() {

    class FormParameters : PslBaseForm.FormOptions() {
        var newGroup = false
        var callback: Task? = null
    }

    //Flag to indicate if the form is used to create a new group or update an
    //existing one:
    private var newGroup = false

    init {
        contentLayoutId = R.layout.frm_shopping_group_detail
    }

    //The form parameters:
    private lateinit var formParameters: FormParameters

    //The icons shown by the matching indicator:
    private lateinit var equalIndicator: Drawable
    private lateinit var nonEqualIndicator: Drawable

    private var encryptedPassword: String = ""

    //Flag to indicate if the password and the verification are equal:
    private var passwordsMatch = false

    //Secondary controls:
    private lateinit var repeatPasswordLayout: LinearLayout
    private lateinit var matchIndicator: ImageView
    private lateinit var showPasswordButton: ItfActionButton

    //High level components of the form:
    private lateinit var nameBox: ItfTextBox
    private lateinit var nameLabel: ItfLabel
    private lateinit var descriptionBox: ItfTextBox
    private lateinit var passwordBox: ItfTextBox
    private lateinit var repeatPasswordBox: ItfTextBox

    /**
     * For a new group, saving starts a chain: image reorganization, then image transfer, then the
     * confirmation dialog, and finally the caller's callback. Editing skips all of this and closes
     * at once.
     */
    private fun finishSave() {
        if (newGroup) {
            BaseFormActivity.executor.addStep(ImageReorganizer())
            BaseFormActivity.executor.setForm(this)
            BaseFormActivity.executor.setMessage(Translator.translate("Reorganizing images..."))

            //Initialize the image reorganization data from the session:
            val reorganizationMap = BaseFormActivity.session.getMap("cltImageReorganization")
            BaseFormActivity.executor.putParam("cltImageReorganization", reorganizationMap)

            //Initialize the image transaction map from the session:
            val imageTransactionMap = BaseFormActivity.session.getMap("cltImageTransactions")

            //Synchronize the images once the reorganization finishes:
            BaseFormActivity.executor.setResultCallback{synchronizeImages(imageTransactionMap) }

            // The step, form, message and parameters are all set on the shared executor before
            // execute, which runs what was queued.
            BaseFormActivity.executor.execute()
        } else {
            showMessage(Translator.translate("The shopping group details have been updated successfully"))
            finish()
        }
    }

    private fun synchronizeImages(imageTransactionMap: StringKeyMap<Any>) {
        // The executor is shared, so it is configured afresh here for the transfer step after the
        // reorganization has finished.
        BaseFormActivity.executor.addStep(ImageTransfer())

        //Define the callback to show the created group:
        BaseFormActivity.executor.setResultCallback{showGroupCreated() }
        BaseFormActivity.executor.setForm(this)
        BaseFormActivity.executor.setMessage(Translator.translate("Synchronizing images (this can take a while)..."))

        //Pass the image transactions to the step:
        BaseFormActivity.executor.putParam("cltImageTransactions", imageTransactionMap)

        //Pass the http dispatcher:
        BaseFormActivity.executor.putParam("objHttpDispatcher", pslApp.httpDispatcher)

        //Execute the steps:
        BaseFormActivity.executor.execute()
    }

    private fun showGroupCreated() {
        //Set the name of the recently created group as the current group id:
        pslApp.setGroupId(nameBox.strGetValue())

        //Tell the user that the group was created successfully and explain what
        //is the next step:
        Dialogs.showMessageWithCallback(this, Translator.translate("""The new shopping group has been created successfully. At the moment you are the only member for this group.
You should now send the shopping group name and password to the other people who will go shopping with you."""),
                { completeCreation() })
    }

    private fun completeCreation() {
        //Execute the callback defined by the calling form:
        formParameters.callback?.run()

        //Finish the form:
        finish()
    }

    private fun findViews() {
        repeatPasswordLayout = ViewUtils.findLinearLayout(this, R.id.LYT_REPEAT_PASSWORD)
        matchIndicator = ViewUtils.findImageView(this, R.id.PCT_MATCHING_INDICATOR)
        showPasswordButton = ViewUtils.findActionButton(this, R.id.BTN_SHOW_PASSWORD)
    }

    private fun addPasswordWatchers() {
        val passwordWatcher = object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {
                //Compare the values of both fields and validate them:
                updatePasswordMatch()
            }
        }
        // One watcher is shared by both boxes, so editing either field recompares the pair.
        passwordBox.addTextChangedListener(passwordWatcher)
        repeatPasswordBox.addTextChangedListener(passwordWatcher)
    }

    private fun showMatchingIndicator() {
        matchIndicator.setImageDrawable(equalIndicator)
        passwordsMatch = true
    }

    private fun showNonMatchingIndicator() {
        matchIndicator.setImageDrawable(nonEqualIndicator)
        passwordsMatch = false
    }

    private fun togglePasswordVisibility() {
        //Get the current selection:
        val start = passwordBox.selectionStart
        val end = passwordBox.selectionEnd

        //If the repeat password layout is already hidden, it must be shown
        //back:
        if (repeatPasswordLayout.visibility == View.GONE) {
            //Hide the password:
            passwordBox.transformationMethod = PasswordTransformationMethod()

            //Show back the verification field:
            ViewAnimations.fadeInAndShow(repeatPasswordLayout, Effects.FlipInX)
        } else {
            //Show the password:
            passwordBox.transformationMethod = null

            //Hide the verification field:
            ViewAnimations.fadeOutAndHide(repeatPasswordLayout, Effects.FlipOutX)
        }

        //Restore the selection:
        passwordBox.setSelection(start, end)
    }

    private fun updatePasswordMatch() {
        val password = passwordBox.strGetValue()
        val repeatPassword = repeatPasswordBox.strGetValue()
        // A match needs a non-empty password, so two empty fields count as non-matching. The green
        // indicator therefore never shows before anything has been typed.
        val match = !StringUtil.isEmpty(password) && StringUtil.matches(password, repeatPassword)

        //Check if the status has changed. A shake animation will be executed
        //every time the status changed:
        if(passwordsMatch) {
            if (!match) {
                showNonMatchingIndicator()
                ViewAnimations.animateWithoutHiding(matchIndicator, Effects.Shake)
            }
        } else {
            if (match) {
                showMatchingIndicator()
                ViewAnimations.animateWithoutHiding(matchIndicator, Effects.Shake)
            }
        }
    }

    private fun validateInput(): Boolean {
        //When we are creating a new group, the name is required. The user is
        //not allowed to change it when editing:
        if (newGroup) {
            if(!nameBox.checkNotEmpty(Translator.translate("Name"))) return false

            //Verify that the name contains at least 5 characters:
            val groupName = nameBox.strGetValue()
            // For example, "abcd" with 4 characters is rejected and "abcde" is accepted. The same
            // limit applies to the password below.
            if (groupName.length < 5) {
                nameBox.setError(Translator.translate("The field 'Name' must contain at least 5 characters"))
                return false
            }

            //Do not allow the group name to contain white spaces:
            if (groupName.contains(" ")) {
                nameBox.setError(Translator.translate("The field 'Name' must not contain white spaces"))
                return false
            }
        }

        //The description is required in any case:
        if (!descriptionBox.checkNotEmpty(Translator.translate("Description"))) return false

        //When a new group is being created, the password is required but not
        //when editing an existing one, because it only will be changed if the
        //user update it:
        if(newGroup) {
            if (!passwordBox.checkNotEmpty(Translator.translate("Password"))) return false
        }

        //If the user has entered a password, validate it:
        if (!passwordBox.isEmpty) {
            //Verify that the password contains at least 5 characters:
            val password = passwordBox.strGetValue()
            if (password.length < 5) {
                passwordBox.setError(Translator.translate("The field 'Password' must contain at least 5 characters"))
                return false
            }

            //If the password is hidden, the verification field is shown. If it
            //is shown, validate it:
            if(repeatPasswordLayout.visibility == View.VISIBLE) {
                if(!repeatPasswordBox.checkNotEmpty(Translator.translate("Repeat Password"))) return false

                //Verify the password and the re-entered value have the same value:
                val repeatPasswordValue = repeatPasswordBox.strGetValue()
                if (StringUtil.differs(password, repeatPasswordValue)) {
                    passwordBox.setError(Translator.translate("There are differences between the password and its verification. Please re-enter them."))
                    return false
                }
            }
        }

        //If all the validations passed, return the resulting status to the
        //calling process:
        return true
    }

    private fun setupShowPasswordAction() {
        val action = MenuAction()
        action.title = Translator.translate("Switch Password Visibility")
        action.description = Translator.translate("""Switch between show and hide the entered password. If the password is hidden, a second verification field will be used to ensure its correctness.""")
        action.iconId = R.drawable.vct_visibility
        action.priority = MenuAction.Priority.MEDIUM
        action.setActionListener {
            //Show or hide the password:
            togglePasswordVisibility()
        }
        showPasswordButton.setObjAction(action)
        showPasswordButton.setObjPopupTip(ActionMenuManager.createPopup(this))
    }

    private fun bindControls() {
        nameBox = createTextBox("txtName", R.id.TXT_NAME)
        nameLabel = createLabel("lblName", R.id.LBL_NAME)
        descriptionBox = createTextBox("txtDescription", R.id.TXT_DESCRIPTION)
        passwordBox = createTextBox("txtPassword", R.id.TXT_PASSWORD)
        repeatPasswordBox = createTextBox("txtRepeatPassword", R.id.TXT_REPEAT_PASSWORD)
    }

    private fun save() {
        // Nothing is sent to the session when validation fails, and the error is left on the
        // offending field.
        if(!validateInput()) return

        //Once the information is saved:
        BaseFormActivity.session.setCallback{ finishSave() }

        //Pass the group details to the save function:
        BaseFormActivity.session.addPendingInput("blnNew", newGroup)
        BaseFormActivity.session.addPendingInput("strAccountName", pslApp.accountId)

        //Encrypt the password:
        val password = passwordBox.strGetValue()
        // An empty password is sent as an empty string instead of being encrypted. When editing,
        // that empty value goes with the save unencrypted.
        encryptedPassword = if(StringUtil.isNotEmpty(password)) pslApp.encryptText(password) else ""

        BaseFormActivity.session.addPendingInput("strEncryptedPassword", encryptedPassword)

        BaseFormActivity.session.execute("functions.ClsShoppingGroupDetailFunction", "save",
                this, Translator.translate("Saving information..."))
    }

    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        //Save Action:
        val saveAction = pObjActionManager.addActionWithOrder(Translator.translate("Save"),
                R.drawable.save, R.id.ACT_SAVE)
        saveAction.description = Translator.translate("Save current values and close the form")
        saveAction.priority = MenuAction.Priority.MEDIUM
        saveAction.setSubMenu(KeyShortcuts.KeyCode.KEY_S)
        saveAction.setActionListener {
            save()
        }

        pObjActionManager.addActionWithOrder(Translator.translate("Cancel"), R.drawable.cancel, R.id.ACT_CANCEL).apply{
            description = Translator.translate("Discard current values and close the form")
            priority = MenuAction.Priority.MEDIUM
            setActionListener {
                finish()
            }
        }

        //Finally, append to the menu the item providing access to secondary
        //options of the application:
        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    /**
     * The form icon is the group drawable passed through getOverlayDrawable.
     */
    override fun getIconDrawable() = getOverlayDrawable(R.drawable.group)

    override fun onPostInit() {
        super.onPostInit()

        // The cast throws if the caller passed options of another type. It must come before
        // newGroup is read on the next line.
        formParameters = getFormData<Any>() as FormParameters

        //Load the form parameters:
        newGroup = formParameters.newGroup

        //Find the required views:
        findViews()

        //Bind to the controls on the screen:
        bindControls()

        //Add the appropriate watchers to compare the password and its
        //verification:
        addPasswordWatchers()

        //Setup the action to show up the password:
        setupShowPasswordAction()

        //Load the password indicator drawables:
        equalIndicator = getOverlayDrawable(R.drawable.selected_s4)
        nonEqualIndicator = getOverlayDrawable(R.drawable.bad_s4)

        if (newGroup) {
            //Configure the title of the form:
            title = Translator.translate("New Shopping Group")

            //Hide the label showing the name, because the name of a new group
            //is entered in the textbox:
            nameLabel.visibility = View.GONE

            // Sets the icon and puts passwordsMatch in line with the empty fields before any
            // watcher fires. This needs the indicator drawables loaded just above.
            showNonMatchingIndicator()
        } else {
            //Configure the title of the form:
            title = Translator.translate("Shopping Group Details")

            //Hide the textbox to enter the name because the group name cannot
            //be changed, but leave the label to show the value to the user:
            nameBox.visibility = View.GONE

            // Same starting state as for a new group. The password box starts empty, so it cannot
            // match yet.
            showNonMatchingIndicator()
            //Add the suggested text for the password when editing:
            passwordBox.setHint(Translator.translate("Empty = Doesn't change"))

            //Pull the additional form data:
            BaseFormActivity.session.execute("functions.ClsShoppingGroupDetailFunction",
                    "retrieveData", this, Translator.translate("Retrieving form data..."))
        }
    }
}
