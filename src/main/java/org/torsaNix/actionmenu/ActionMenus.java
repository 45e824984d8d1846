/*
 * Shows lists of MenuAction entries either in a titled dialog or in an anchored popup, and routes
 * key presses on them to action shortcuts. Both show paths fill a GroupListAdapter, load the
 * actions' shortcuts into one static map, set a key listener and size the list before displaying
 * it. The width is measured from the rendered items, kept at no less than 250dp (or the screen
 * width if that is narrower), and capped at the screen width less 30dp. Because the shortcut map
 * is static and cleared on each show, only the shortcuts of the most recently shown menu are live.
 */
package org.torsaNix.actionmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.KeyShortcuts;
import org.torsaNix.ViewUtils;
import org.torsaNix.filebrowser.GroupListAdapter;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ModalDialog;
import app.collection.TypedMap;
import app.callback.Task;

/**
 * Various action menu accessories.
 */

public class ActionMenus
{
    // shared map of all action menu key shortcuts for all menus -> be careful here!
    private static final TypedMap<Integer, MenuAction> sharedActions = new TypedMap<>();

    /**
     * A Menu key press without auto-repeat closes the popup; on key release the key is checked
     * against the shared shortcuts, and a handled shortcut also closes it. Returning false leaves
     * all other keys to the list.
     */
    private static boolean onPopupKey(int keyCode, KeyEvent event, final ModalDialog popup)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_MENU))
            {
                popup.dismiss();
                return true;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            if (KeyShortcuts.handleKeyShortcut(sharedActions, keyCode, event))
            {
                popup.dismiss();
                return true;
            }
        }

        return false;
    }

    // action shortcuts of the dialog are handled here
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
    {
        // Any nonzero meta state, whether a held modifier or an active lock key, makes this
        // release skip the shortcut check.
        int modifier = keyEvent.getMetaState();

        if (keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            if (modifier == 0)
            {
                if (KeyShortcuts.handleKeyShortcut(sharedActions, keyCode, keyEvent))
                {
                    dialog.dismiss();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns 250dp in pixels, or maxWidth when that is smaller; measureWidth uses the result as
     * its starting width.
     */
    private static int clampWidth(Context context, int maxWidth)
    {
        Resources resources = context.getResources();

        int minWidth = ViewUtils.dpToPixelsInt(resources, 250);
        return minWidth > maxWidth ? maxWidth : minWidth;
    }

    /**
     * Leaves a 30dp margin; e.g. at density 3 that is 90px, so 1080 becomes 990.
     */
    private static int subtractMargin(Context context, int maxWidth)
    {
        Resources resources = context.getResources();
        int margin = ViewUtils.dpToPixelsInt(resources, 30);

        return maxWidth - margin;
    }

    private static int measureWidth(Context context, Adapter adapter)
    {
        // the calculated menu width

        int result;
        int maxWidth;

        FrameLayout container = new FrameLayout(context);

        int screenWidth = BaseFormActivity.getScreenWidth(context);

        // minimum for menu widths

        int actualMaxWidth = clampWidth(context, screenWidth);

        // the width of the menu calculated dynamically

        View view = null;
        int currentWidth;
        int maxTitleWidth = actualMaxWidth;
        int itemCount = adapter.getCount();

        // widest item

        for (int index = 0; index < itemCount; index++)
        {
            // The previous view is passed back for reuse, so the adapter can rebind one view
            // instead of inflating one per item.
            view = adapter.getView(index, view, container);

            // Zero specs mean unspecified mode, so each item reports its natural width.
            view.measure(0, 0);
            currentWidth = view.getMeasuredWidth();

            if (currentWidth > maxTitleWidth)
            {
                maxTitleWidth = currentWidth;
            }
        }

        // Example at 1080px wide and density 3: the start is 750px, so items no wider than 750px
        // give 750, while a 1100px item gives 1100, which the cap below cuts to 990.
        result = maxTitleWidth;

        // width cannot be larger than the screen width minus the margin

        maxWidth = subtractMargin(context, screenWidth);

        if (result > maxWidth)
        {
            result = maxWidth;
        }

        return result;
    }

    // sets the necessary width parameters to an already existing container
    private static void applyWidth(ListView itemsList, Context context, Adapter adapter)
    {
        // Writes into the list's existing layout params, so the list must already have them from
        // its inflated layout.
        itemsList.getLayoutParams().width = measureWidth(context, adapter);
    }

    // show form action menu

    public static void show(Context context, String title, ArrayList<MenuAction> actions)
    {
        showWithTitle(context, title, actions, false);
    }

    public static void showWithTitle(Context context, String title, ArrayList<MenuAction> actions, boolean blnApplyColors)
    {
        // dialog without window title
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_itf_action_menu);

        TypedMap<Integer, MenuAction> shortcutMap;

        // Clearing drops the shortcuts of any menu shown earlier, whether dialog or popup.
        shortcutMap = sharedActions;
        shortcutMap.clear();

        KeyShortcuts.registerShortcuts(shortcutMap, actions);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return onDialogKey(dialog, keyCode, event);
            }
        });

        TextView title_Control = ViewUtils.findTextView(dialog, R.id.LBL_TITLE);
        title_Control.setText(title);

        // apply native colors, if required

        if (blnApplyColors)
        {
            ItfLinearLayoutGradient titleBox;
            Resources res = context.getResources();

            titleBox = ViewUtils.findLinearLayoutGradient(dialog, R.id.LYT_TITLE_GRADIENT);

            titleBox.setIntStartColor(res.getColor(R.color.gradient_3_light));
            titleBox.setIntEndColor(res.getColor(R.color.gradient_3_dark));
        }

        final ListView itemsList = (ListView) dialog.findViewById(R.id.LVW_LIST);

        GroupListAdapter groupListAdapter = new GroupListAdapter(itemsList, actions, R.layout.lyt_itf_list_menu_item);
        itemsList.setAdapter(groupListAdapter);
        itemsList.setOnItemClickListener(groupListAdapter);

        // The dialog closes through the adapter's after-click hook, while showInPopup uses the
        // before-click hook.
        groupListAdapter.setAfterClickListener(new Task()
        {
            @Override
            public void run()
            {
                dialog.dismiss();
            }
        });

        // width calculation before the dialog is shown
        applyWidth(itemsList, context, groupListAdapter);

        dialog.show();
    }

    public static void showInPopup(Context context, final ModalDialog popup, View anchor, ArrayList<MenuAction> actions)
    {
        // The popup's custom view must be a ListView; the menu layout that getPopup sets supplies
        // it.
        ListView itemsList = (ListView) popup.getCustomView();

        GroupListAdapter groupListAdapter = new GroupListAdapter(itemsList, actions, R.layout.lyt_itf_list_menu_item);
        itemsList.setAdapter(groupListAdapter);
        itemsList.setOnItemClickListener(groupListAdapter);

        TypedMap<Integer, MenuAction> shortcutMap;

        shortcutMap = sharedActions;
        shortcutMap.clear();

        KeyShortcuts.registerShortcuts(shortcutMap, actions);

        itemsList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return onPopupKey(keyCode, event, popup);
            }
        });

        groupListAdapter.setBeforeClickListener(new Task()
        {
            @Override
            public void run()
            {
                popup.dismiss();
            }
        });

        // width calculation before the popup is shown
        applyWidth(itemsList, context, groupListAdapter);

        // Shown anchored to the given view; ActionBar passes its last added button.
        popup.show(anchor);
    }
}
