/*
 * Shows an OptionList in an Android dialog and reports the picked OptionItem to an
 * ElementSelectionListener. showChooser builds a custom dialog with a titled gradient header and a
 * ListView driven by SelectionRowAdapter, while showSingleChoice uses a standard single-choice
 * AlertDialog. Both keep the list's items so a clicked position maps back to its item, and then
 * close the dialog. The callback must be set before the user picks an item, and cancelling reports
 * nothing.
 */
package org.torsaNix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageManager;

import web.form.OptionItem;
import web.form.OptionList;
import app.core.i18n.Translator;

import java.util.ArrayList;

import org.torsaNix.ViewUtils;
import org.torsaNix.filebrowser.SelectionRowAdapter;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;

public class ElementChooser
{
	/**
	 * Items of the list shown last; click positions index into this list.
	 */
	private ArrayList<OptionItem>	items;

	private ImageManager		style;
	private SelectionRowAdapter.RowHooks	selectionListener;
	/**
	 * Layout resource id handed to the adapter for each row.
	 */
	private int						itemLayout;
	private ElementSelectionListener	callback;

	private void selectAndDismiss(Dialog dialog, int position)
	{
		callback.onElementSelected(items.get(position));
		dialog.dismiss();
	}

	// The list takes the screen width minus a 30 dp margin.
	private void sizeListView(ListView listView, Context context)
	{
		Resources res = context.getResources();

		int marginTotal = ViewUtils.dpToPixelsInt(res, 30);
		int scr = BaseFormActivity.getScreenWidth(context)
				- marginTotal;

		LayoutParams params = listView.getLayoutParams();
		params.width = scr;
	}

	public void setItemLayout(int itemLayout)
	{
		this.itemLayout = itemLayout;
	}

	public void setSelectionListener(SelectionRowAdapter.RowHooks selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	public void setStyle(ImageManager style)
	{
		this.style = style;
	}

	public void setCallback(ElementSelectionListener callback)
	{
		this.callback = callback;
	}

	public void showChooser(String title, OptionList data, Context context)
	{
		items = data.items;

		int selectedIndex = -1;
		// Finds the item equal to the list's selected value, with null matching null; the last
		// match wins, and the index stays -1 when nothing matches.
		for (int i = 0; i < items.size(); i++)
		{
			Object v = items.get(i).value;

			boolean equal = v == null ? data.selectedValue == null : v.equals(data.selectedValue);
			if (equal)
			{
				selectedIndex = i;
			}
		}

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dlg_element_chooser);
		TextView txtTitle = ViewUtils.findTextView(dialog, R.id.LBL_TITLE);
		txtTitle.setText(title);

		ItfLinearLayoutGradient layoutGradient = ViewUtils.findLinearLayoutGradient(dialog, R.id.LYT_TITLE_GRADIENT);
		Resources res = context.getResources();
		layoutGradient.setIntStartColor(res.getColor(R.color.gradient_3_light));
		layoutGradient.setIntEndColor(res.getColor(R.color.gradient_3_dark));

		ListView listView = (ListView) dialog.findViewById(R.id.LVW_LIST);
		SelectionRowAdapter adapter = new SelectionRowAdapter(context, data, itemLayout);
		adapter.setItemHandler(style);
		if (selectionListener != null) adapter.setHooks(selectionListener);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				selectAndDismiss(dialog, position);
			}
		});

		Button btn = ViewUtils.findButton(dialog, R.id.BTN_CANCEL);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		// Moves the list to the preselected row.
		listView.setSelection(selectedIndex);

		sizeListView(listView, context);

		dialog.show();
	}

	private String[]		labels;

	private void selectAndClose(DialogInterface dialog, int position)
	{
		callback.onElementSelected(items.get(position));
		dialog.dismiss();
	}

	public void showSingleChoice(String title, OptionList data, Context context)
	{
		items = data.items;

		// Labels follow item order, so a clicked position is also an index into items.
		labels = new String[data.getItemCount()];
		int selectedIndex = -1;
		int i = 0;
		for (OptionItem item : data.items)
		{
			labels[i++] = item.label;

			Object v = item.value;
			boolean equal = v == null ? data.selectedValue == null : v.equals(data.selectedValue);
			if (equal)
			{
				// i has already moved past this item, hence the minus one.
				selectedIndex = i - 1;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int position)
			{
				selectAndClose(dialog, position);
			}
		};

		builder.setSingleChoiceItems(labels, selectedIndex, callback);

		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		};

		// Cancel closes the dialog without calling the callback.
		builder.setNegativeButton(Translator.translate("Cancel"), onclick);

		AlertDialog alert = builder.create();
		alert.show();
	}
}
