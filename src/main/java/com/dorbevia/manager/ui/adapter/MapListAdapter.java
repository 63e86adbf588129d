/*
 * Fills each row of the mind-map list from an Attachment: name, last-edit time, member count and
 * an icon drawable decoded to about 48 dp, plus a button that asks the activity to show that row's
 * menu. getItem and getCount read the list given to the constructor directly, so changes to that
 * list appear the next time rows are bound.
 */
package com.dorbevia.manager.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MapListActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Attachment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MapListAdapter extends ArrayAdapter<Attachment> {

    /**
     * These view fields are reassigned on every getView call, so they only hold the views of the
     * most recently bound row.
     */
    private TextView timeView;
    private MapListActivity activity;
    private DateFormat dateFormat;
    private List<Attachment> maps;
    private TextView nameView;
    private TextView memberView;
    private ImageView iconView;

    public MapListAdapter(MapListActivity context, int resource, List<Attachment> mindMapItems) {
        super(context, resource, mindMapItems);
        this.activity = context;
        this.maps = mindMapItems;
        dateFormat = DateFormat.getDateTimeInstance();
    }

    // Sample size from the ratio of the image's shorter side to the requested one.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns 1 when the image fits within both requested sides. Otherwise the shorter side is
        // divided by its requested size and rounded: a 400×200 image with a 96×96 request gives
        // 200/96 ≈ 2.08, so 2.
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            float ratio;
            if (width > height) {
                ratio = height;
                ratio = ratio / reqHeight;
                inSampleSize = Math.round(ratio);
            } else {
                ratio = width;
                ratio = ratio / reqWidth;
                inSampleSize = Math.round(ratio);
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image's size into options without producing a bitmap; the
        // second pass decodes using the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    @Override
    public Attachment getItem(int i) {
        return maps.get(i);
    }

    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // A recycled row view is reused as it is; only a null convertView inflates a new one.
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mindmaplist_listitem, parent, false);
        } else {
            view = convertView;
        }

        Attachment mapRow = getItem(position);
        nameView = view.findViewById(R.id.mindmap_name);
        nameView.setText(mapRow.getMimeType());
        timeView = view.findViewById(R.id.mindmap_time);
        // getSize() is read as epoch milliseconds and formatted in the default locale's date-time
        // style.
        timeView.setText(activity.getText(R.string.last_edit) + " : " + dateFormat.format(new Date(mapRow.getSize())));

        iconView = view.findViewById(R.id.mindmap_icon);

        // The drawable is looked up by the name from getTitle(), and 48 dp is converted to pixels
        // for both sides, for example 96 px at density 2.
        Bitmap bitmap = decodeSampledBitmap(
                activity.getResources(),
                activity.getResources().getIdentifier(
                        mapRow.getTitle(),
                        "drawable",
                        activity.getPackageName()
                ),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, activity.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, activity.getResources().getDisplayMetrics()));

        iconView.setImageBitmap(bitmap);

        memberView = view.findViewById(R.id.mindmap_member);
        // The label and the count are joined first, and the whole string is then parsed as HTML.
        memberView.setText(Html.fromHtml(activity.getText(R.string.number_of_members) + " : " + mapRow.getPath()));


        view.findViewById(R.id.txtMore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is captured when the row is bound, and setting the listener replaces
                // the old one, so a recycled view opens the menu for its new row.
                activity.showItemMenu(position);
            }
        });


        // Fonts are applied in both branches; right-to-left languages also hide the time line.
        if (G.isRtlLanguage()) {
            G.applyFonts((ViewGroup) view);
            view.findViewById(R.id.mindmap_time).setVisibility(View.GONE);
        } else {
            G.applyFonts((ViewGroup) view);
        }

        return view;
    }
}
