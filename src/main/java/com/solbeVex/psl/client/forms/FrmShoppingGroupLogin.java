/*
 * Collects a shopping group name and password, checks that both are filled in, encrypts the
 * password through the shared app object and asks the inherited session to execute the validate
 * function with both values. The task registered on the session packs the name and encrypted
 * password into a LoginRequest, hands it to the ResultHolder the caller supplied under
 * "objOnFormConfirmed", and closes the form. onPostInit must run before any button handler, since
 * it fetches that holder and binds the boxes and buttons the handlers use. Cancel closes without
 * setting a result, and a separate button switches password masking on and off.
 */
package com.solbeVex.psl.client.forms;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.solbeVex.psl.R;

import app.callback.ResultHolder;
import app.callback.Task;

import app.core.i18n.Translator;

import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfTextBox;

/** Shopping group login screen. */
public class FrmShoppingGroupLogin extends PslBaseForm {

    /**
     * Null until onPostInit reads it from objectList; submitResult writes the finished
     * LoginRequest into it.
     */
    private ResultHolder<LoginRequest> confirmCallback;
    /**
     * Set by validateAndLogin before the session runs and read later by submitResult, so the
     * submitted value is exactly the one sent as session input.
     */
    private String encryptedPassword;

    /** The class containing login data */
    public class LoginRequest {
        /** Shopping group name to login */
        public String groupName;
        /** Encrypted shopping group login password */
        public String encryptedPassword;
    }

    /** Group name box reference */
    private ItfTextBox groupNameBox;
    /** Password box reference */
    private ItfTextBox passwordBox;
    /** Show/hide password button reference */
    private ItfActionButton showPasswordButton;

    public FrmShoppingGroupLogin() {
        // Selects the content layout through the inherited contentLayoutId field.
        contentLayoutId = R.layout.frm_shopping_group_login;
    }

    /** Configure the show password button action and its popup tip */
    private void setupPasswordTip() {
        MenuAction action = new MenuAction();
        action.setTitle(Translator.translate("Switch Password Visibility"));
        action.setDescription(Translator.translate("Switch between show and hide the entered password. If the password is hidden, a second verification field will be used to ensure its correctness."));
        action.setIconId(R.drawable.vct_visibility);
        action.setPriority(MenuAction.Priority.MEDIUM);
        // Firing this action from the button or its popup runs togglePasswordVisibility.
        action.setActionListener(new ActionListener() {
            @Override
            public void onAction(ActionEvent actionObj) {
                togglePasswordVisibility();
            }
        });
        // Requires showPasswordButton to be bound already, which is why onPostInit calls
        // bindShowPasswordButton before setupPasswordTip.
        showPasswordButton.setObjAction(action);
        showPasswordButton.setObjPopupTip(ActionMenuManager.createPopup(this));
    }

    /** OK button clicked */
    private void onOkClicked() {
        validateAndLogin();
    }

    /** Build and submit the result object */
    private void submitResult() {
        LoginRequest result = new LoginRequest();

        result.groupName = groupNameBox.getStringValue();
        // Reuses the stored encrypted value instead of encrypting the box text again.
        result.encryptedPassword = encryptedPassword;
        // The result is stored before finish, so the holder already has it when the form closes.
        confirmCallback.setResult(result);
        finish();
    }

    /** Find the text box references */
    private void bindTextBoxes() {
        groupNameBox = createTextBox("txtGroupName", R.id.TXT_GROUP_NAME);
        passwordBox = createTextBox("txtPassword", R.id.TXT_PASSWORD);
    }

    /** Find the show password button reference */
    private void bindShowPasswordButton() {
        showPasswordButton = ViewUtils.findActionButton(this, R.id.BTN_SHOW_PASSWORD);
    }

    /** Attach events to button (click) */
    private void bindButtons() {
        View.OnClickListener listener;
        listener = new View.OnClickListener() {
            public void onClick(View view) {
                onOkClicked();
            }
        };
        ViewUtils.findButton(this, R.id.BTN_OK)
                .setOnClickListener(listener);

        // Cancel only finishes the form; the holder never receives a result on this path.
        listener = new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        };
        ViewUtils.findButton(this, R.id.BTN_CANCEL)
                .setOnClickListener(listener);
    }

    /** Switch the password visibility (keeps the text selection) */
    private void togglePasswordVisibility() {
        // The selection is read before the masking changes and restored afterwards, so the cursor
        // or selected range stays where the user left it.
        int start = passwordBox.getSelectionStart();
        int end = passwordBox.getSelectionEnd();

        // A null transformation means the text is shown plainly, so masking is installed; any
        // other method, password or not, is removed to show the text.
        if (passwordBox.getTransformationMethod() == null) {
            passwordBox.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            passwordBox.setTransformationMethod(null);
        }
        passwordBox.setSelection(start, end);
    }

    /** Validate and call remote login routine */
    private void validateAndLogin() {
        // Each empty field stops the method before anything is encrypted or sent; the translated
        // field name is passed to checkNotEmpty.
        if (!groupNameBox.checkNotEmpty(Translator.translate("Group Name"))) {
            return;
        }
        if (!passwordBox.checkNotEmpty(Translator.translate("Password"))) {
            return;
        }
        // Encrypted once here; only this encrypted form is sent to the session and later
        // submitted.
        encryptedPassword = pslApp.encryptText(passwordBox.getStringValue());

        // The task is registered before execute so the session holds it when the function runs; it
        // submits the result and closes the form.
        session.setCallback(new Task() {
            @Override
            public void run() {
                submitResult();
            }
        });
        // Inputs are keyed "strGroupName" and "strEncryptedPassword"; the plain password is never
        // added.
        session.addPendingInput("strGroupName", groupNameBox.getStringValue());
        session.addPendingInput("strEncryptedPassword", encryptedPassword);
        // Passes this form and a translated progress message along with the class and method names
        // to execute.
        session.execute("functions.ClsShoppingGroupLoginFunction",
                "validate", this, Translator.translate("Validating information..."));

    }

    @Override
    public void onPostInit() {
        super.onPostInit();

        // The caller must put a ResultHolder under this key; the cast is unchecked and
        // submitResult uses the field without a null check.
        confirmCallback = (ResultHolder<LoginRequest>) objectList.get("objOnFormConfirmed");

        // Order matters: the button must be bound before setupPasswordTip, and the boxes and
        // buttons before any click can arrive.
        bindShowPasswordButton();
        bindTextBoxes();
        bindButtons();
        setupPasswordTip();

        setTitle(Translator.translate("Please enter the group name and password"));
    }
}
