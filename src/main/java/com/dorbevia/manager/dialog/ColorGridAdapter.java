/*
 * Supplies the swatches for a color-picker grid. The constructor parses every entry of the colors
 * string array into a color int once. getView then paints a square ImageView with the color at the
 * requested position, reusing a recycled view when the grid passes one in.
 */
package com.dorbevia.manager.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorbevia.manager.R;

import java.util.ArrayList;
import java.util.List;

public class ColorGridAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Replaced in the constructor, so list index i is always entry i of the colors array.
	 */
	private List<Integer> colors = new ArrayList<Integer>();
	int itemSize;

	public ColorGridAdapter(Context ctx)
	{
		context = ctx;
		// Cell edge in whole pixels, rounded from the colorItemSize dimension.
		itemSize = Math.round(context.getResources().getDimension(R.dimen.colorItemSize));

		String[] colorNames = ctx.getResources().getStringArray(R.array.colors);
		colors = new ArrayList<Integer>();

		for (String colorName : colorNames)
			colors.add(Color.parseColor(colorName));
	}

	@Override
	public int getCount()
	{
		return colors.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;

		// Only a freshly built view needs layout params, because a recycled convertView already
		// carries them from its first use.
		if (convertView == null)
		{
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
		}
		else
			imageView = (ImageView) convertView;

		imageView.setFocusable(false);
		imageView.setBackgroundColor(colors.get(position));
		// The id tracks the position, so it changes each time the view is rebound.
		imageView.setId(position);
 
		return imageView;
	}

}
