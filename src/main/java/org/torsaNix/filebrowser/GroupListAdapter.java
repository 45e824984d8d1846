/*
 * Shows a list of menu actions as rows with an icon, a title and an optional description, and
 * turns a row click into a call on that action's listener. getView greys out disabled actions with
 * the grayscale filter of the shared app object and colours enabled ones normally. isEnabled
 * reports the same flag, so the list treats disabled rows as not clickable. onItemClick runs the
 * optional before task, then the action, then the optional after task. setApp must be called
 * before any disabled action is drawn.
 */
package org.torsaNix.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.MenuAction;
import app.callback.Task;

public class GroupListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private final Context context;
	/**
	 * Kept as passed in; positions from the list index straight into it.
	 */
	private final ArrayList<MenuAction> items;
	private final LayoutInflater inflater;
	private final int layoutResId;
	private final int selectedTextColor;
	private final int unselectedTextColor;
	/**
	 * Optional hooks around a click; null means that step is skipped.
	 */
	private Task beforeClick;
	private Task afterClick;
	/**
	 * Shared by every instance; getView reads it only for disabled actions.
	 */
	private static ItfApplicationBase app;

	/**
	 * Cached in each row view's tag so recycled rows skip the view lookups.
	 */
	private static final class GroupViewHolder
	{
		public ImageView icon;
		public TextView title;
		public TextView description;
	}

	/**
	 * The container view only supplies the context for colours and the inflater.
	 */
	public GroupListAdapter(View container, ArrayList<MenuAction> data, int theLayoutResId)
	{
		context = container.getContext();

		selectedTextColor = ContextCompat.getColor(context, R.color.group_4_a);
		unselectedTextColor = ContextCompat.getColor(context, R.color.group_4_c);

		inflater = LayoutInflater.from(context);
		layoutResId = theLayoutResId;
		items = data;
	}

	public static void setApp(ItfApplicationBase app)
	{
		GroupListAdapter.app = app;
	}

	public void setAfterClickListener(Task task)
	{
		afterClick = task;
	}

	public void setBeforeClickListener(Task task)
	{
		beforeClick = task;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The action's own id, not the position, so ids stay with actions if the list is
		// reordered.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = inflater.inflate(layoutResId, null);
			viewHolder = new GroupViewHolder();
			viewHolder.icon = ViewUtils.findImageView(convertView, R.id.PCT_ICON);
			viewHolder.title = ViewUtils.findTextView(convertView, R.id.TXT_TEXT);
			// Looked up without the helper and may be null for layouts with no description view,
			// hence the null checks below.
			viewHolder.description = (TextView) convertView.findViewById(R.id.TXT_DESCRIPTION);
			// Lets the else branch recover the holder when the list hands back a recycled row.
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		MenuAction action = items.get(position);

		// Both branches set the style and colours, because a recycled view still carries the
		// previous row's look.
		if (action.isEnabled())
		{
			ViewUtils.clearDisabledStyle(viewHolder.icon);
			viewHolder.title.setTextColor(selectedTextColor);
			if (viewHolder.description != null)
			{
				viewHolder.description.setTextColor(selectedTextColor);
			}
		} else
		{
			// Throws if setApp was never called, since app is then null.
			ViewUtils.applyDisabledStyle(viewHolder.icon, app.getGrayscaleFilter());
			viewHolder.title.setTextColor(unselectedTextColor);
			if (viewHolder.description != null)
			{
				viewHolder.description.setTextColor(unselectedTextColor);
			}
		}

		viewHolder.icon.setImageDrawable(action.getIcon());
		viewHolder.title.setText(action.getTitle());
		if (viewHolder.description != null)
		{
			// The description shows the display title, while the title view shows the plain title.
			viewHolder.description.setText(action.getDisplayTitle());
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).isEnabled();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The before task runs ahead of the action, and the after task runs only once the action
		// listener has returned.
		if (beforeClick != null)
		{
			beforeClick.run();
		}

		MenuAction action = items.get(position);
		ActionEvent event = new ActionEvent();
		event.setActionId(action.getId());
		// The clicked row view travels as the event payload, so the listener can use it, for
		// example as an anchor.
		event.setPayload(view);
		action.getActionListener().onAction(event);

		if (afterClick != null)
		{
			afterClick.run();
		}
	}
}
