/*
 * Image button that mirrors a MenuAction. setObjAction stores the action, applies all of its
 * properties at once through the "[ALL]" marker, and then registers a property-change listener, so
 * later changes to the icon, enabled flag, listener, title or id are applied one at a time through
 * onPropertyChanged. A click is passed to the action's listener as an ActionEvent that carries the
 * view id and the view. A long click shows an info dialog for the action. The disabled look uses a
 * grayscale filter from a static application shared by every instance, so setObjApplication must
 * run before any button is disabled.
 */
package org.torsaNix.guiComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.MenuAction;

@SuppressLint("AppCompatCustomView")
public class ItfActionButton extends ImageButton {

	private MenuAction action;
	private ModalDialog popupTip;
	private static ItfApplicationBase application;

	public ItfActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With no listener on the action, the click listener is cleared, so a handler installed for an
	 * earlier listener does not stay attached.
	 */
	private void updateClickListener() {
		final ActionListener listener = action.getActionListener();
		if(listener == null){
			setOnClickListener(null);
			return;
		}
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ActionEvent evt = new ActionEvent();
				evt.setActionId(v.getId());
				evt.setPayload(v);
				listener.onAction(evt);
			}
		});
	}

	/**
	 * Reinstalled when the title changes. Returning true consumes the long press, so no ordinary
	 * click follows it.
	 */
	private void updateLongClickListener() {
		setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showPopupTip();
				return true;
			}});
	}

	private void onPropertyChanged(String property) {
		
		// Each check is independent, so "[ALL]" runs every update below in this order, while a
		// single property name runs only its own update.
		if(property.equals("intIconId") || property.equals("[ALL]")) setImageDrawable(action.getIcon());
		if(property.equals("blnEnabled") || property.equals("[ALL]")) setEnabled(action.isEnabled());
		if(property.equals("objActionEventListener") || property.equals("[ALL]")) updateClickListener();
		if(property.equals("strTitle") || property.equals("[ALL]")) updateLongClickListener();
		if(property.equals("intId") || property.equals("[ALL]")) updateId();
	}

	private void updateId() {
		int id = action.getId();
		// An id of zero leaves the view's current id unchanged.
		if(id != 0) setId(id);
	}

	public static void setObjApplication(ItfApplicationBase application) {
		ItfActionButton.application = application;
	}

	public void showPopupTip() {
		ViewUtils.showInfoDialog(this, action);
	}

	public MenuAction getObjAction() {
		return action;
	}
	
	public ModalDialog getObjPopupTip() {
		return popupTip;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(enabled) ViewUtils.clearDisabledStyle(this);
		else ViewUtils.applyDisabledStyle(this, application.getGrayscaleFilter());
	}

	/**
	 * The action must be non-null, since onPropertyChanged reads it at once, before the listener
	 * is added.
	 */
	public void setObjAction(MenuAction action) {
		this.action = action;
		onPropertyChanged("[ALL]");
		PropertyChangeListener lsn = new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				onPropertyChanged(evt.getPropertyName());				
			}};		
		action.addPropertyChangeListener(lsn);
	}

	public void setObjPopupTip(ModalDialog popupTip) {
		this.popupTip = popupTip;
	}
}
