/*
 * Supplies the cells of an icon picker grid. The constructor reads the name array and the cell
 * size once. getCount and getItem index that array, and getView builds or recycles a square
 * ImageView and looks up the drawable by name each time a cell is shown, so the cell at a position
 * always matches the name at that index.
 */
package com.dorbevia.manager.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorbevia.manager.R;

/**
 * Shows one icon per entry of R.array.icons, in array order, so a grid position indexes the same
 * array the pickers read the chosen name from.
 */
public class IconAdapter extends BaseAdapter
{
	private Context context;
	private String[] iconNames;
	/**
	 * Cell side in whole pixels, rounded once from the dimension so every cell is the same square.
	 */
	int itemSize;

	public IconAdapter(Context ctx)
	{
		context = ctx;
		itemSize = Math.round(context.getResources().getDimension(R.dimen.colorItemSize));
		iconNames = ctx.getResources().getStringArray(R.array.icons);
	}

	@Override
	public int getCount()
	{
		return iconNames.length;
	}

	@Override
	public Object getItem(int position)
	{
		return iconNames[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;

		// Recycled cells already have their size and scale type, so only new ones are set up here.
		if (convertView == null)
		{
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
			imageView = (ImageView) convertView;

		// A name with no drawable of that name gives id 0, which leaves the cell empty.
		int drawableId = context.getResources().getIdentifier(iconNames[position], "drawable",
				context.getPackageName());
		imageView.setFocusable(false);
		imageView.setImageResource(drawableId);
		// The view id carries the array index of the icon it shows.
		imageView.setId(position);

		return imageView;
	}

}
