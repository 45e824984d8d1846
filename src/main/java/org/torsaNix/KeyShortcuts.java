/*
 * Links menu actions to Android key codes and runs an action when its key is pressed.
 * registerShortcut reads the KeyCode from an action's getSubMenu() and stores the action in a map
 * under that constant's shortcutCode, and handleKeyShortcut looks up a pressed key code in the
 * same map. shortcutCode is mutable state on the shared enum constants and is set only by
 * assignKeyCodes. Until that runs, every constant's shortcutCode is the int default 0, so
 * registering a second action with any key would collide and throw.
 */
package org.torsaNix;

import android.view.KeyEvent;

import app.collection.TypedMap;
import app.error.AppException;

import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.MenuAction;

import java.util.ArrayList;

@SuppressWarnings("all")
public class KeyShortcuts {
	/**
	 * Returns true whenever the key code is in the map, so a registered key counts as handled even
	 * if its action is disabled or has no listener. The listener gets an ActionEvent whose id is
	 * the key code and whose payload is the raw KeyEvent.
	 */
	public static boolean handleKeyShortcut(TypedMap<Integer, MenuAction> actions, int keyCode, KeyEvent event) {
		if(actions.containsKey(keyCode))
		{
			MenuAction action = actions.get(keyCode);
		    if(action.isEnabled())
		    {
			    ActionListener listener = action.getActionListener();
			    if(listener != null)
			    {
			    	ActionEvent e = new ActionEvent();
			    	e.setActionId(keyCode);
			    	e.setPayload(event);
			    	listener.onAction(e);
			    }
		    }
		    return true;
		}
		return false;
	}
	/**
	 * Keys that can be given to an action as a shortcut: keyValue runs 1 to 36 through A..Z and
	 * then 0..9, and label is the key's text.
	 */
	public enum KeyCode {
		KEY_A(1, "A"),
		KEY_B(2, "B"),
		KEY_C(3, "C"),
		KEY_D(4, "D"),
		KEY_E(5, "E"),
		KEY_F(6, "F"),
		KEY_G(7, "G"),
		KEY_H(8, "H"),
		KEY_I(9, "I"),
		KEY_J(10, "J"),
		KEY_K(11, "K"),
		KEY_L(12, "L"),
		KEY_M(13, "M"),
		KEY_N(14, "N"),
		KEY_O(15, "O"),
		KEY_P(16, "P"),
		KEY_Q(17, "Q"),
		KEY_R(18, "R"),
		KEY_S(19, "S"),
		KEY_T(20, "T"),
		KEY_U(21, "U"),
		KEY_V(22, "V"),
		KEY_W(23, "W"),
		KEY_X(24, "X"),
		KEY_Y(25, "Y"),
		KEY_Z(26, "Z"),
		KEY_0(27, "0"),
		KEY_1(28, "1"),
		KEY_2(29, "2"),
		KEY_3(30, "3"),
		KEY_4(31, "4"),
		KEY_5(32, "5"),
		KEY_6(33, "6"),
		KEY_7(34, "7"),
		KEY_8(35, "8"),
		KEY_9(36, "9");
		
    	public final int keyValue;
    	public final String label;
    	/**
    	 * Not final and not set by the constructor; it holds the Android key code only after
    	 * assignKeyCodes, and any change is seen by every user of the constant.
    	 */
    	public int shortcutCode;
    	
    	private KeyCode(int modalValue, String modalLabel) 
    	{  
    		this.keyValue = modalValue;
    		this.label = modalLabel;
    	}
	}
	/**
	 * Actions with no KeyCode are skipped. A duplicate shortcutCode throws AppException with the
	 * key's label and code; for example, registering two actions that both use KEY_S fails on the
	 * second one.
	 */
	public static void registerShortcut(TypedMap<Integer, MenuAction> keyShortcuts, MenuAction action) {
		KeyCode key = action.getSubMenu();
		if(key == null)
			return;
		if(keyShortcuts.containsKey(key.shortcutCode))
		{
			StringBuilder errorMessage = new StringBuilder("Key code already registered.");
			errorMessage.append("\nAction label: " + key.label);
			errorMessage.append("\nShortcut key code: " + key.shortcutCode);
			throw new AppException(errorMessage.toString());
		}
		keyShortcuts.add(key.shortcutCode, action);
	}
	/**
	 * Registers in list order. If one registration throws, the actions added before it stay in the
	 * map.
	 */
	public static void registerShortcuts(TypedMap<Integer, MenuAction> keyShortcuts, ArrayList<MenuAction> actions) {
		for(MenuAction action : actions)
		{
			registerShortcut(keyShortcuts, action);
		}
	}
	/**
	 * Same as registerShortcuts, but walks the values of a map, in the order its values() gives.
	 */
	public static void registerAllShortcuts(TypedMap<Integer, MenuAction> keyShortcuts, TypedMap<Integer, MenuAction> actions) {
		for(MenuAction action : actions.values())
		{
			registerShortcut(keyShortcuts, action);
		}
	}    
	/**
	 * An instance method that writes static enum state. It must run before registrations or
	 * lookups, or every shortcutCode stays 0.
	 */
	public void assignKeyCodes() {
		KeyCode.KEY_A.shortcutCode = KeyEvent.KEYCODE_A;
		KeyCode.KEY_B.shortcutCode = KeyEvent.KEYCODE_B;
		KeyCode.KEY_C.shortcutCode = KeyEvent.KEYCODE_C;
		KeyCode.KEY_D.shortcutCode = KeyEvent.KEYCODE_D;
		KeyCode.KEY_E.shortcutCode = KeyEvent.KEYCODE_E;
		KeyCode.KEY_F.shortcutCode = KeyEvent.KEYCODE_F;
		KeyCode.KEY_G.shortcutCode = KeyEvent.KEYCODE_G;
		KeyCode.KEY_H.shortcutCode = KeyEvent.KEYCODE_H;
		KeyCode.KEY_I.shortcutCode = KeyEvent.KEYCODE_I;
		KeyCode.KEY_J.shortcutCode = KeyEvent.KEYCODE_J;
		KeyCode.KEY_K.shortcutCode = KeyEvent.KEYCODE_K;
		KeyCode.KEY_L.shortcutCode = KeyEvent.KEYCODE_L;
		KeyCode.KEY_M.shortcutCode = KeyEvent.KEYCODE_M;
		KeyCode.KEY_N.shortcutCode = KeyEvent.KEYCODE_N;
		KeyCode.KEY_O.shortcutCode = KeyEvent.KEYCODE_O;
		KeyCode.KEY_P.shortcutCode = KeyEvent.KEYCODE_P;
		KeyCode.KEY_Q.shortcutCode = KeyEvent.KEYCODE_Q;
		KeyCode.KEY_R.shortcutCode = KeyEvent.KEYCODE_R;
		KeyCode.KEY_S.shortcutCode = KeyEvent.KEYCODE_S;
		KeyCode.KEY_T.shortcutCode = KeyEvent.KEYCODE_T;
		KeyCode.KEY_U.shortcutCode = KeyEvent.KEYCODE_U;
		KeyCode.KEY_V.shortcutCode = KeyEvent.KEYCODE_V;
		KeyCode.KEY_W.shortcutCode = KeyEvent.KEYCODE_W;
		KeyCode.KEY_X.shortcutCode = KeyEvent.KEYCODE_X;
		KeyCode.KEY_Y.shortcutCode = KeyEvent.KEYCODE_Y;
		KeyCode.KEY_Z.shortcutCode = KeyEvent.KEYCODE_Z;
		KeyCode.KEY_0.shortcutCode = KeyEvent.KEYCODE_0;
		KeyCode.KEY_1.shortcutCode = KeyEvent.KEYCODE_1;
		KeyCode.KEY_2.shortcutCode = KeyEvent.KEYCODE_2;
		KeyCode.KEY_3.shortcutCode = KeyEvent.KEYCODE_3;
		KeyCode.KEY_4.shortcutCode = KeyEvent.KEYCODE_4;
		KeyCode.KEY_5.shortcutCode = KeyEvent.KEYCODE_5;
		KeyCode.KEY_6.shortcutCode = KeyEvent.KEYCODE_6;
		KeyCode.KEY_7.shortcutCode = KeyEvent.KEYCODE_7;
		KeyCode.KEY_8.shortcutCode = KeyEvent.KEYCODE_8;
		KeyCode.KEY_9.shortcutCode = KeyEvent.KEYCODE_9;
	}
}
