/*
 * Holds the views of one list row. createView inflates layoutId, then bindViews looks up the
 * image, overlay, image container, small image and headline. bindViews tags the view with this
 * holder so adapters can recover it from a recycled view. Subclasses set layoutId in their
 * constructors and extend bindViews, calling super first. formModel is a snapshot linked back to
 * this holder, and fillFormModel fills it from a ViewState.
 */
package org.torsaNix.guiComponents.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.adapter.ViewState;
import org.torsaNix.forms.StateSnapshot;
import org.torsaNix.guiComponents.ItfLabel;

public class RowHolder
{
	public ItfLabel headline;
	public String summary;

	public StateSnapshot formModel;
	public ArrayList<MenuAction> options;
	public ImageView image;
	public ImageView overlay;
	public ViewGroup imageContainer;

	public String imageUrl;

	/**
	 * The single-line default; subclass constructors replace it before createView reads it.
	 */
	protected int layoutId = R.layout.row_itf_single_line;

	public ImageView smallImage;

	public RowHolder()
	{
		formModel = new StateSnapshot();
		// The back link lets code that holds only the snapshot reach the row's views.
		formModel.component = this;
	}

	public View createView(LayoutInflater inflater, ViewGroup root)
	{
		// The root supplies layout parameters only; the caller attaches the view.
		View result = inflater.inflate(layoutId, root, false);

		bindViews(result);

		return result;
	}

	public View ctrGetView(LayoutInflater inflater, ViewGroup root)
	{
		return createView(inflater, root);
	}

	public void bindViews(View view)
	{
		image = ViewUtils.findImageView(view, R.id.PCT_IMAGE);
		overlay = ViewUtils.findImageView(view, R.id.PCT_TRIANGLE_OVERLAY);
		imageContainer = ViewUtils.findView(view, R.id.LYT_IMAGE, ViewGroup.class);
		smallImage = ViewUtils.findImageView(view, R.id.PCT_SMALL_IMAGE);

		headline = ViewUtils.findLabel(view, R.id.LBL_HEADLINE);

		// Adapters such as SelectionRowAdapter read this tag to reuse the holder for recycled
		// views.
		view.setTag(this);
	}

	public void fillFormModel(ViewState viewState)
	{
		formModel.values = viewState.data;
		formModel.key = viewState.itemId;
		formModel.index = viewState.position;
	}

}
