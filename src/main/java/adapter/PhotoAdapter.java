/*
 * Supplies an adapter view with one image per File. Each row loads its file through Picasso, opens
 * ImagePreviewActivity with that File when tapped, and carries a delete icon tagged with the row's
 * position. The showDelete flag passed at construction hides that icon on every row when false.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.cymetra.scrapcarpda.ImagePreviewActivity;
import com.cymetra.scrapcarpda.R;

import java.io.File;
import java.util.LinkedList;

/**
 * 图片Adapter
 */

public class PhotoAdapter extends BaseAdapter {

    private LinkedList<File> mData;
    private Context mContext;
    /**
     * The default of true is always replaced by the constructor argument.
     */
    private boolean showDelete = true;


    public PhotoAdapter(LinkedList<File> mData, Context mContext, boolean showDelete) {
        this.mData = mData;
        this.mContext = mContext;
        this.showDelete = showDelete;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.image_item, parent, false);
        ImageView imageView = convertView.findViewById(R.id.photo);

        ImageView imageDelete = convertView.findViewById(R.id.photo_delete);

        // Picasso loads and decodes the file asynchronously, so the image may appear after the row
        // is already on screen.
        Picasso.with(mContext)
                .load(mData.get(position))
                .into(imageView);
        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ImagePreviewActivity.class);
            // NEW_TASK lets startActivity work when mContext is not an Activity, for example an
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The File goes in as a Serializable extra under the key "file".
            intent.putExtra("file", mData.get(position));
            mContext.startActivity(intent);
        });

        // Only hiding is handled here. Otherwise the icon keeps the visibility declared in
        // image_item.
        if (!showDelete) {
            imageDelete.setVisibility(View.GONE);
        }
        // The list index is stored so a click handler on the icon can tell which entry of mData it
        // belongs to. For example, the third photo's icon carries 2.
        imageDelete.setTag(position);
        return convertView;
    }
}
