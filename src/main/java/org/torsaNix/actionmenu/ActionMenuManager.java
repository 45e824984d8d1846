/*
 * Keeps the registry of menu actions for one form and ties it to two ActionBar instances and the
 * popups that show overflow entries. Actions enter through addAction, addActionWithOrder or
 * registerAction, which key them by id in a map that the bars read directly. setTopBar and
 * setBottomBar wrap layouts in bars; showBar then picks one by device orientation and records it
 * as the active bar, which showOverflow forwards to. The static app reference must be set through
 * setApp before showBar or getPopup runs, since both read it.
 */
package org.torsaNix.actionmenu;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.Toast;

import com.solbeVex.psl.R;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ModalDialog;
import app.collection.TypedMap;
import app.core.i18n.Translator;

public class ActionMenuManager
{
    private final BaseFormActivity ownerForm;
    /**
     * Shared by every instance; set through setApp and read for orientation and theme.
     */
    private static ItfApplicationBase app;

    // registered actions by id
    private final TypedMap<Integer, MenuAction> actions = new TypedMap<>();
    /**
     * Next automatic id, counting down: the first call yields -1000, then -1001, and so on.
     */
    private int nextActionId = -1000;

    // the main popup menu
    private ModalDialog popup;
    private ActionBar topBar;
    private ActionBar bottomBar;
    /**
     * Bar chosen by the last showBar call that found actions; it stays null until then, which
     * makes showOverflow show a toast instead.
     */
    private ActionBar activeBar;
    private MenuAction genericAction;

    public ActionMenuManager(BaseFormActivity ownerForm)
    {
        this.ownerForm = ownerForm;
    }

    private void createGenericAction()
    {
        genericAction = new MenuAction();
        genericAction.setTitle(Translator.translate("Generic Action Menu"));
        genericAction.setDescription(Translator.translate("Show additional Generic Actions"));
        // Fixed id -2, outside the range allocateActionId produces; ActionBar appends this action
        // as its overflow button.
        genericAction.setId(-2);
        genericAction.setIconId(R.drawable.menu);

        // Selecting the generic action opens the active bar's overflow list.
        ActionListener l = new ActionListener()
        {
            @Override
            public void onAction(ActionEvent e)
            {
                showOverflow();
            }
        };

        genericAction.setActionListener(l);
    }

    private int allocateActionId()
    {
        // Post-decrement returns the current value and then lowers the counter.
        return nextActionId--;
    }

    // creates new standard popup dialog
    public static ModalDialog createPopup(Activity owner)
    {
        ModalDialog popup;
        // Always uses the dark drawables and the tip layout, unlike getPopup; ActionBar gets one
        // per button as its tooltip through createPopupForOwner.
        popup = new ModalDialog(owner, R.drawable.popup_dark, R.drawable.arrow_up_dark, R.drawable.arrow_down_dark, Gravity.CENTER, 8);
        popup.setCustomLayout(R.layout.lyt_itf_popup_tip);

        return popup;
    }

    // app ptr
    public static void setApp(ItfApplicationBase app)
    {
        ActionMenuManager.app = app;
    }

    // creates & registers new action
    public MenuAction addAction(String title, int intIconId)
    {
        // allocates ID now!
        return addActionWithOrder(title, intIconId, -1);
    }

    public MenuAction addActionWithOrder(String title, int intIconId, int order)
    {
        MenuAction action = new MenuAction();
        action.setTitle(title);
        action.setIconId(intIconId);

        // A positive order becomes the id itself, e.g. order 5 gives id 5; an order of 0 or below,
        // such as the -1 passed by addAction, takes the next automatic id.
        if (order > 0)
        {
            action.setId(order);
        }
        else
        {
            action.setId(allocateActionId());
        }

        actions.add(action.getId(), action);

        return action;
    }

    public MenuAction getGenericAction()
    {
        if (genericAction == null)
        {
            createGenericAction();
        }

        return genericAction;
    }

    // adds existing action
    public void registerAction(MenuAction action)
    {
        // Id 0 is MenuAction's default, so it marks an action that never received an id.
        if (action.getId() == 0)
        {
            action.setId(allocateActionId());
        }

        actions.add(action.getId(), action);
    }

    // show the top/bottom bar, depending on orientation
    public void showBar()
    {
        // With no actions, whichever bars exist are hidden and activeBar keeps its previous value.
        if (actions.size() == 0)
        {
            if (topBar != null)
            {
                topBar.hide();
            }

            if (bottomBar != null)
            {
                bottomBar.hide();
            }

            return;
        }

        // Landscape uses the top bar; any other orientation uses the bottom one.
        if (app.getConfigOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            bottomBar.hide();
            topBar.show();
            activeBar = topBar;
        }
        else
        {
            topBar.hide();
            bottomBar.show();
            activeBar = bottomBar;
        }
    }

    public boolean containsAction(int actionId)
    {
        return actions.containsKey(actionId);
    }

    // read access to all the defined ACTIONs

    public TypedMap<Integer, MenuAction> getActions()
    {
        // Returns the live map, not a copy; each ActionBar keeps it and rereads it on every
        // relayout, so later additions show up after the next size change.
        return actions;
    }

    public Activity getActivity()
    {
        return ownerForm;
    }

    // returns the main popup menu, created on first use
    public ModalDialog getPopup()
    {
        // Built once; the theme is read only at that moment, so a later theme change does not
        // affect this popup.
        if (popup == null)
        {
            int popupId;
            int arrowUpId;
            int arrowDownId;

            if (app.isDarkTheme())
            {
                popupId = R.drawable.popup_dark;
                arrowUpId = R.drawable.arrow_up_dark;
                arrowDownId = R.drawable.arrow_down_dark;
            }
            else
            {
                popupId = R.drawable.popup_light;
                arrowUpId = R.drawable.arrow_up_light;
                arrowDownId = R.drawable.arrow_down_light;
            }

            popup = new ModalDialog(ownerForm, popupId, arrowUpId, arrowDownId, Gravity.CENTER, 8);
            // showInPopup casts the popup's custom view to a ListView, so this layout must supply
            // one.
            popup.setCustomLayout(R.layout.lyt_itf_popup_menu);
        }

        return popup;
    }

    public MenuAction getAction(int actionId)
    {
        return actions.get(actionId);
    }

    public ModalDialog createPopupForOwner()
    {
        return createPopup(ownerForm);
    }

    public void setTopBar(ItfLinearLayoutGradient topBar)
    {
        // The new bar registers a resize listener on the layout and lays itself out as sizes
        // arrive.
        this.topBar = new ActionBar(this, topBar);
    }

    public void setBottomBar(ItfLinearLayoutGradient bottomBar)
    {
        this.bottomBar = new ActionBar(this, bottomBar);
    }

    public void showOverflow()
    {
        if (activeBar == null)
        {
            Toast toast = Toast.makeText(ownerForm.getApplicationContext(), Translator.translate("There are no actions to show in the menu"), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        activeBar.showOverflowMenu();
    }
}
