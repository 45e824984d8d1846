/*
 * Detail form that adds, edits or views one record through a named remote service. onPostInit
 * reads DetailParams, creates the fields and then asks the service for "formData". That result's
 * callback binds the fields for the current state and then calls "initInsert" for ADD or
 * "retrieveData" with the current row otherwise. Save validates, calls "save", shows the returned
 * message, reloads the parent list and closes. The session holds one callback at a time, so each
 * call sets it just before execute.
 */
package org.torsaNix.forms;

import android.widget.Toast;

import com.solbeVex.psl.R;

import app.core.i18n.Translator;

import app.callback.Task;
import app.collection.StringKeyMap;

import org.torsaNix.KeyShortcuts;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.guiComponents.DataTransferable;
import org.torsaNix.guiComponents.HiddenField;
import org.torsaNix.guiComponents.ItfTextBox;

import web.form.ComponentSpec;
import web.form.GroupSet;

public class FrmDetail extends BaseForm {
	protected HiddenField hiddenId;
	protected ListForm parentForm = null;
	protected StringKeyMap<Object> currentRow = null;
	protected boolean closeOnSave = true;
	protected GroupSet formData2;
	protected HiddenField hiddenState;
	protected FormState state;
	protected ItfTextBox descriptionBox;
	
	/**
	 * Filled in by whoever opens the form; currentRow is ignored in ADD.
	 */
	public static class DetailParams extends FormParams
	{
		public FormState state;
		public String serviceName;
		public ListForm parentForm = null;
		public StringKeyMap<Object> currentRow = null;
	}
	/**
	 * Labels are translated once, when the enum class initializes, so they use the language active
	 * at that moment.
	 */
	public enum FormState
	{
		ADD("ADD", Translator.translate("New")), 
		EDIT("EDIT", Translator.translate("Edit")),
		VIEW("VIEW", Translator.translate("View"));
		public final String code;
		public final String label;
		private FormState(String code, String label)
		{
			this.code = code;
			this.label = label;
		}
	}
	public FrmDetail() {
		super();
    	contentLayoutId = R.layout.frm_detail;
	}
	/**
	 * Fields are matched to components by caption, and specs with no editable component are
	 * skipped. Checking stops at the first invalid field.
	 */
	private boolean validateFields() {
		for(ComponentSpec formData : formData2.getItems().values())
		{
			String fieldName = formData.getCaption();
			if(!editableComponents.containsKey(fieldName))
				continue;
			DataTransferable component = editableComponents.get(fieldName);
			boolean isValid = component.isValid(formData);
			if(!isValid)
				return false;
		}
		return true;
	}
	@Override
	protected void configureMenu(ActionMenuManager menuManager) {
		MenuAction action = menuManager.addActionWithOrder(Translator.translate("Save"), R.drawable.save, R.id.ACT_SAVE);
		action.setDescription(Translator.translate("Save current values and close the form"));
		action.setPriority(MenuAction.Priority.MEDIUM);
		// The KeyCode stored through setSubMenu is what KeyShortcuts.registerShortcut uses as this
		// action's key.
		action.setSubMenu(KeyShortcuts.KeyCode.KEY_S);
		action.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent e) {
				save();
			}
		});			
		action = menuManager.addActionWithOrder(Translator.translate("Cancel"), R.drawable.cancel, R.id.ACT_CANCEL);
		action.setDescription(Translator.translate("Discard current values and close the form"));
		action.setPriority(MenuAction.Priority.MEDIUM);
		action.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent e) {
				finish();
			}
		});	
		itfApp.createServiceTask(menuManager, this);		
		
	}
	@Override
	public void onPostInit() {
		super.onPostInit();
    	DetailParams formData = (DetailParams)getFormData();
    	state = formData.state;
    	this.parentForm = formData.parentForm;
    	// In ADD, currentRow stays null.
    	if(state != FormState.ADD)
    	{
    		this.currentRow = formData.currentRow;
    	}
    	this.serviceName = formData.serviceName;
    	descriptionBox = createTextBox("txtDescription", R.id.TXT_DESCRIPTION);

    	hiddenState = createPanel("hdnState");
    	hiddenState.setValue(state.code);
    	hiddenId = createPanel("hdnId");
    	// Must come after serviceName is assigned, because it starts the first service call.
    	setInitialState();
	}
	/**
	 * For example, in EDIT a required field is bound disabled and an optional one enabled; in VIEW
	 * both are disabled.
	 */
	protected void refreshFieldStates() {
		for(ComponentSpec formData : formData2.getItems().values())
		{
			String fieldName = formData.getCaption();
			if(!editableComponents.containsKey(fieldName))
				continue;
			DataTransferable component = editableComponents.get(fieldName);
			boolean enable = true;			
			// In EDIT mode required fields are locked; in VIEW every field is read-only; in ADD every field is editable.
			if(this.state == FormState.VIEW)
				enable = false;
			if(this.state == FormState.EDIT)
			{
				if(formData.isRequired())
					enable = false;
			}
			component.bind(formData, enable);
		}
	}
	protected boolean isFormValid() 
	{
		if(!validateFields())
			return false;
		return true;
	}
	protected void onFormDataLoaded() {
		// formData2 is set only here, so validateFields and refreshFieldStates depend on this
		// having run.
		formData2 = (GroupSet)session.getOutputs().get("objFormData");
		setTitle(formData2.getName() + " - " + state.label);
		refreshFieldStates();
		session.setCallback(new Task() {
			@Override
			public void run() {
				onDataLoaded();
			}
		});
		if(state == FormState.ADD)
		{
			session.execute(serviceName, "initInsert", this, Translator.translate("Initializing function..."));
		}
		else
		{
			StringKeyMap<Object> params = new StringKeyMap<Object>();
			// The service reads the row under the key "cltCurrentRow".
			params.add("cltCurrentRow", currentRow);
			session.executeWithInputs(serviceName, "retrieveData", this, Translator.translate("Retrieving item information..."), params);
		}	    	
	}
	/**
	 * Returns without a message if validation fails or canSave refuses.
	 */
	protected void save() 
	{
		if(!isFormValid())
			return;
		if(!canSave())
			return;
		session.setCallback(new Task() {
			@Override
			public void run() {
				onSaveSuccess();
			}
		});
		session.execute(serviceName, "save", this, Translator.translate("Saving data..."));			
	}
	/**
	 * Shows the service's "strMessage", runs the onAfterSave hook, reloads the parent's list if
	 * there is one, then closes if closeOnSave is set.
	 */
	protected void onSaveSuccess() {
		Toast.makeText(this, session.getString("strMessage"), Toast.LENGTH_SHORT).show();
		onAfterSave();
		if (parentForm != null)
			parentForm.reloadList();
		if(closeOnSave)
			finish();		
	}
	protected void setInitialState() {
		session.setCallback(new Task() {
			@Override
			public void run() {
				onFormDataLoaded();
			}
		});
		session.execute(serviceName, "formData", this, Translator.translate("Retrieving form data..."));
	}
	/**
	 * Subclasses can override this to block saving; it is checked after field validation.
	 */
	protected boolean canSave() 
	{
		return true;
	}
	/**
	 * Hook run after "initInsert" or "retrieveData" completes; empty by default.
	 */
	protected void onDataLoaded() 
	{
		
	}
	protected void onAfterSave()
	{
		
	}	
}
