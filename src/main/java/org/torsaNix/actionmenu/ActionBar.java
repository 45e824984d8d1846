package org.torsaNix.actionmenu;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ViewUtils;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ResizeListener;
import org.torsaNix.guiComponents.SizeInfo;
import app.collection.TypedMap;
import app.core.i18n.Translator;

public class ActionBar
{
    /**
     * Button size in dp; used to work out how many buttons fit.
     */
    private final int itemSize = 50;
    private final ActionMenuManager menu;
    private final Activity activity;
    private SizeInfo size;

    // last added button; used as anchor of the overflow popup
    private ItfActionButton currentButton;

    private final TypedMap<Integer, MenuAction> allItems;

    // toolbar actions; the remaining items are in a menu
    private final TypedMap<Integer, MenuAction> visibleItems = new TypedMap<>();

    // this is where the rest of the items are located
    private final TypedMap<Integer, MenuAction> overflowItems = new TypedMap<>();

    private final LayoutInflater inflater;
    private final ItfLinearLayoutGradient container;
    private final int orientation;
    /**
     * Last applied size; -1 forces the first relayout to run.
     */
    private int lastSize = -1;

    // allocates container and initializes size callbacks
    public ActionBar(ActionMenuManager menu, ItfLinearLayoutGradient container)
    {
        this.menu = menu;
        this.activity = menu.getActivity();
        this.allItems = menu.getActions();
        this.container = container;
        this.orientation = container.getOrientation();

        // Every resize triggers relayout(); the size is stored first because relayout reads it.
        container.setObjResizeListener(new ResizeListener()
        {
            @Override
            public void onResize(SizeInfo size)
            {
                ActionBar.this.size = size;
                relayout();
            }
        });

        inflater = LayoutInflater.from(activity);
    }

    private void addButton(MenuAction action, int index)
    {
        // currentButton ends up as the last added button, normally the menu button, which anchors
        // the overflow popup.
        currentButton = (ItfActionButton) inflater.inflate(R.layout.btn_itf_actionbar_button, container, false);
        currentButton.setObjAction(action);

        currentButton.setObjPopupTip(menu.createPopupForOwner());
        container.addView(currentButton, index);

        // Keyed by action id, so two actions sharing an id count as one visible item.
        visibleItems.add(action.getId(), action);
    }

    private ArrayList<MenuAction> getOverflowActions()
    {
        return new ArrayList<>(overflowItems.values());
    }

    // rebuilds the children when the available size changes
    private void relayout()
    {
        int size = getSize(this.size);

        // nothing changed
        if (lastSize == size)
        {
            return;
        }

        int screenSize = getScreenSize();

        // ignore sizes larger than the screen
        if (size > screenSize)
        {
            return;
        }

        lastSize = size;

        // Must run before buildOverflow(), which places every action not in visibleItems into the
        // overflow.
        rebuildVisibleItems();
        buildOverflow();

        // hide self if nothing in the view
        if (visibleItems.size() == 0)
        {
            container.setVisibility(View.GONE);
        }
        else
        {
            // Posted so the layout request runs after the current layout pass finishes.
            container.post(new Runnable()
            {
                @Override
                public void run()
                {
                    container.requestLayout();
                }
            });
        }
    }

    // adapts all action items to visible items
    private void rebuildVisibleItems()
    {
        ArrayList<MenuAction> actions = new ArrayList<>();
        // Removes the old buttons and the filler; index 0 is then the filler, and buttons are
        // inserted after it.
        container.removeAllViews();
        visibleItems.clear();
        int start = 0;

        boolean blnAnyInactivePriority = false;
        int actionsSize;

        // Weighted filler pushes the buttons to the end of the bar.
        LinearLayout childView = new LinearLayout(activity);

        // filler view taking the remaining space
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParams.weight = 1;
        childView.setLayoutParams(layoutParams);

        container.addView(childView);

        // collect the actions that are not LOW priority

        for (MenuAction action : allItems.values())
        {
            MenuAction.Priority priority = action.getPriority();

            if (priority != MenuAction.Priority.LOW)
            {
                actions.add(action);
            }

            // Any HIGH or LOW action reserves a slot for the menu button.
            if (priority != MenuAction.Priority.MEDIUM)
            {
                blnAnyInactivePriority = true;
            }
        }

        // check if there is something to actually display!
        if (actions.size() == 0)
        {
            return;
        }

        // number of buttons that fit into the container
        int limit = getSize(size) / ViewUtils.dpToPixelsInt(container, itemSize);
        actionsSize = actions.size();

        // leave one space for the menu button
        if ((blnAnyInactivePriority) || (actionsSize > limit))
        {
            // Can drop to zero or below, in which case no button is added.
            limit -= 1;
        }

        // item count is limited to limit
        if (limit < actionsSize)
        {
            actionsSize = limit;
        }


        for (int i = start; i < actionsSize; i++)
        {
            // Appended after the filler and the buttons already added.
            addButton(actions.get(i), container.getChildCount());
        }
    }

    // adds the rest of the items into the overflow
    private void buildOverflow()
    {
        overflowItems.clear();

        for (MenuAction item : allItems.values())
        {
            // HIGH actions stay in the overflow even when visible, so the menu button appears
            // whenever any HIGH action exists.
            if (!visibleItems.containsKey(item.getId()) || (item.getPriority() == MenuAction.Priority.HIGH))
            {
                overflowItems.add(item.getId(), item);
            }
        }

        if (overflowItems.size() != 0)
        {
            // Appended last, after the action buttons.
            addButton(menu.getGenericAction(), container.getChildCount());
        }
    }

    private int getScreenSize()
    {
        Display display = activity.getWindowManager().getDefaultDisplay();

        if (orientation == LinearLayout.HORIZONTAL)
        {
            // Uses full display size, not the window size.
            return display.getWidth();
        }

        return display.getHeight();
    }

    // returns the available size
    private int getSize(SizeInfo size)
    {
        //if the orientation of the container has been horizontal return the width, otherwise the height
        if (orientation == LinearLayout.HORIZONTAL)
        {
            return size.width;
        }

        return size.height;
    }

    public void hide()
    {
        container.setVisibility(View.GONE);
    }

    public void show()
    {
        container.setVisibility(View.VISIBLE);
    }

    public void showOverflowMenu()
    {
        if (overflowItems.size() == 0)
        {
            // Only happens before the first layout or when every action fit.
            Toast toast = Toast.makeText(activity.getApplicationContext(), Translator.translate("There are no actions to show in the menu"), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        ArrayList<MenuAction> actions = getOverflowActions();
        ActionMenus.showInPopup(activity, menu.getPopup(), currentButton, actions);
    }
}
