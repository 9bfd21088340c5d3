/*
 * Provides an ArrayAdapter for a string spinner that inflates the platform simple_spinner_item for
 * both the closed view and the drop-down rows, coloring the text by the darkTheme flag. Drop-down
 * rows also get a 48dp height, vertical centering and 5dp side padding. Styling happens only when
 * a view is first inflated, and recycled views keep their original color. For that reason
 * setDarkTheme must come before the spinner creates its views.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ScreenUtil;

public class IcsSpinnerAdapter extends ArrayAdapter<String>
{
	private Context context;
	private LayoutInflater inflater;
	private boolean darkTheme = false;

	public IcsSpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects)
	{
		super(ctx, txtViewResourceId, objects);
		context = ctx;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDarkTheme(boolean dark)
	{
		this.darkTheme = dark;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		TextView mySpinner;
		// A recycled row skips all styling and only receives the new text.
		if (convertView == null)
		{
			mySpinner = (TextView)inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			mySpinner.getLayoutParams().height = (int)ScreenUtil.convertDpToPixel(context, 48);
			mySpinner.setGravity(Gravity.CENTER_VERTICAL);
			int padding = (int)ScreenUtil.convertDpToPixel(context, 5);
			mySpinner.setPadding(padding, 0, padding, 0);
			// False selects the abs__primary_text_holo_dark color resource, and true selects
			// abs__primary_text_holo_light.
			if (!darkTheme)
			{
				mySpinner.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
			}
			else
			{
				mySpinner.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
			}
		}
		else
		{
			mySpinner = (TextView)convertView;
		}

		String texto = getItem(position);
		mySpinner.setText(texto);
		return mySpinner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView mySpinner;
		if (convertView == null)
		{
			// The closed view keeps the layout's own height and padding and is only recolored.
			mySpinner = (TextView)inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			if (!darkTheme)
			{
				mySpinner.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
			}
			else
			{
				mySpinner.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
			}
		}
		else
		{
			mySpinner = (TextView)convertView;
		}

		String texto = getItem(position);
		mySpinner.setText(texto);
		return mySpinner;
	}
}
