package org.torsaNix.actionmenu;

import android.graphics.drawable.Drawable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.KeyShortcuts.KeyCode;

/**
 * Represents a single action (command).
 * The action contains an icon, a title, a description and an optional key shortcut.
 * The action has an action listener (callback).
 */
public class MenuAction
{
    /**
     * Decremented before use, so the first id handed out is -1000.
     */
    private static int idCounter = -999;

    public static enum Priority
    {
        HIGH,
        MEDIUM,
        LOW
    }

    // ptr to application instance
    protected static ItfApplicationBase app;

    // public title / description
    private String title;
    private String description;

    // action listener
    private ActionListener actionListener;

    // unique identifier of the action
    private int id = 0;

    // current icon ID
    private int iconId = -1;

    // flag enabled / disabled;
    private boolean enabled = true;

    // property change listeners; fired properties:
    // blnEnabled, intIconId, strTitle, strDescription, objActionEventListener

    private final ArrayList<PropertyChangeListener> propertyListeners = new ArrayList<>();

    // action priority - high / medium / low
    private Priority priority = Priority.MEDIUM;

    // key shortcut
    private KeyCode subMenu = null;

    /**
     * Allocates a fresh negative id through nextId().
     */
    public static MenuAction create(String title, int iconId)
    {
        int id = nextId();
        return createWithId(title, iconId, id);
    }

    public static MenuAction createWithId(String title, int iconId, int id)
    {
        MenuAction action = new MenuAction();
        action.setTitle(title);
        action.setIconId(iconId);
        action.setId(id);
        return action;
    }

    // fires property change event on the registered listeners
    private void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        // Old and new value are the same object for most setters here, so listeners only learn
        // that the property was set.
        PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
        for (PropertyChangeListener l : propertyListeners)
        {
            l.propertyChange(e);
        }
    }

    // allocates unique action id
    // NOTE: the allocated number is negative
    public static int nextId()
    {
        // Pre-decrement: the counter becomes the returned id, e.g. -999 yields -1000, then -1001.
        return --idCounter;
    }

    public static void resetIdCounter()
    {
        // After a reset the next id is -1, so ids may repeat earlier ones.
        idCounter = 0;
    }

    public static void setApp(ItfApplicationBase app)
    {
        MenuAction.app = app;
    }

    // adds property change listener
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propertyListeners.add(l);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Priority getPriority()
    {
        return priority;
    }

    public KeyCode getSubMenu()
    {
        return subMenu;
    }

    public Drawable getIcon()
    {
        // Needs setApp() to have been called first; iconId must be a valid drawable resource.
        Drawable d = app.getResources().getDrawable(iconId);
        // mutate() gives this drawable its own state, so tinting one button's icon does not change
        // others sharing the resource.
        d.mutate();

        return d;
    }

    public int getId()
    {
        return id;
    }

    public ActionListener getActionListener()
    {
        return actionListener;
    }

    public String getDisplayTitle()
    {
        // Built from the description, not the title; a null description yields "null (...)" when a
        // shortcut label is appended.
        String result = description;

        // The shortcut label is only shown on touch-keyboard devices.
        if ((app.isTouchKeyboard()) && (subMenu != null))
        {
            result += " (" + subMenu.label + ")";
        }

        return result;
    }

    public String getTitle()
    {
        return title;
    }

    public void setEnabled(boolean blnEnabled)
    {
        this.enabled = blnEnabled;

        // Old and new value are both the new state, so listeners cannot tell whether it changed.
        firePropertyChange("blnEnabled", blnEnabled, blnEnabled);
    }

    public void setPriority(Priority priority)
    {
        this.priority = priority;
    }

    public void setSubMenu(KeyCode subMenu)
    {
        this.subMenu = subMenu;
    }

    // the key shortcut under the names callers use
    public void setShortcut(KeyCode shortcut)
    {
        setSubMenu(shortcut);
    }

    public KeyCode getShortcutKey()
    {
        return getSubMenu();
    }

    public void setShortcutKey(KeyCode shortcut)
    {
        setSubMenu(shortcut);
    }

    public int getIconId()
    {
        return iconId;
    }

    public String getDescription()
    {
        return description;
    }

    // sets the icon resource id
    public void setIconId(int iconId)
    {
        this.iconId = iconId;

        firePropertyChange("intIconId", iconId, iconId);
    }

    // sets the action id
    public void setId(int actionId)
    {
        this.id = actionId;
    }

    // action listener of the action
    public void setActionListener(ActionListener actionListener)
    {
        // Fired before the field changes, so listeners see the previous listener still installed.
        firePropertyChange("objActionEventListener", this.actionListener, actionListener);

        this.actionListener = actionListener;
    }

    @Override
    public String toString()
    {
        return title;
    }

    // sets description - used by the display title
    public void setDescription(String description)
    {
        this.description = description;
        firePropertyChange("strDescription", description, description);
    }

    // sets/updates title
    public void setTitle(String title)
    {
        this.title = title;
        firePropertyChange("strTitle", title, title);
    }
}
