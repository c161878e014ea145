/*
 * Supplies a ListView with one row per Car from car_item, showing its plate number, barcode, bill
 * code and frame number. The constructor keeps the caller's list itself, so the row count and
 * contents follow that list when the view next asks. Each row's root layout is tagged with the
 * car's bill code, so a handler given that layout can tell which record it stands for.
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

import data.Car;

import java.util.LinkedList;

/**
 * ListView 车辆列表适配器
 */
public class CarAdapter extends BaseAdapter {
    /**
     * Shared with the caller: items added to or removed from this list change getCount once the
     * adapter is notified.
     */
    private LinkedList<Car> mData;
    private Context mContext;

    public CarAdapter(LinkedList<Car> mData, Context mContext) {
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
        // The row's index serves as its ID, so a row's ID changes when items before it are
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.car_item, parent, false);
        TextView carNo = convertView.findViewById(R.id.item_car_no);
        TextView barCode = convertView.findViewById(R.id.item_barcode);
        TextView billCode = convertView.findViewById(R.id.item_bill_code);
        TextView carFrameNo = convertView.findViewById(R.id.item_carframeno);
        ConstraintLayout layout = convertView.findViewById(R.id.car_item);
        carNo.setText(mData.get(position).getCarNo());
        barCode.setText(mData.get(position).getBarcode());
        billCode.setText(mData.get(position).getBillCode());
        carFrameNo.setText(mData.get(position).getCarFrameNo());
        // The tag holds the bill code rather than the position, so it keeps naming the same record
        // if the list is reordered.
        layout.setTag(mData.get(position).getBillCode());
        return convertView;
    }

}
