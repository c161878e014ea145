/*
 * Lists part barcodes in a ListView, showing each part's barcode, car number and inventory name in
 * a part_barcode_item row. Every row layout is tagged with the part's IiID value so a handler
 * receiving the layout can tell which part it shows. Item IDs are simply positions. The list is
 * kept by reference from the constructor.
 */
package adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymetra.scrapcarpda.R;

import data.PartBarcode;

import java.util.LinkedList;

/**
 * ListView 零件条码适配器
 */
public class PartBarcodeAdpter extends BaseAdapter{
    private LinkedList<PartBarcode> mData;
    private Context mContext;

    public PartBarcodeAdpter(LinkedList<PartBarcode> mData, Context mContext) {
        this.mData = mData;
        this.mContext = mContext;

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
        // The position is returned as the ID, so it is stable only while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.part_barcode_item, parent, false);
        TextView barCode=convertView.findViewById(R.id.part_item_barcode);
        TextView carNo=convertView.findViewById(R.id.part_item_car_no);
        TextView invName=convertView.findViewById(R.id.part_item_inv_name);
        ConstraintLayout layout = convertView.findViewById(R.id.part_barcode_item);
        // The barcode text shown is the record's PartTrueBarcode value.
        barCode.setText(mData.get(position).getPartTrueBarcode());
        carNo.setText(mData.get(position).getCarNo());
        invName.setText(mData.get(position).getInvName());

        // The IiID value, not the position, identifies the part for whoever reads this tag.
        layout.setTag(mData.get(position).getIiID());
        return convertView;
    }

}
