/*
 * Builds one ListView row per ShipDispatch record from shipdispatch_item, copying fifteen text
 * values into it. These are the bill number, status, owner, owner's phone, two addresses, planned
 * ship date, car number and type, remark, maker, ship car number, driver, and the dispatch and
 * ship times. The row layout is tagged with the record's ID for handlers that need the record
 * behind a row, and the adapter's item ID is the position. The list passed in is kept by
 * reference, so the row count follows it.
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

import data.ShipDispatch;

import java.util.LinkedList;

/**
 * ListView 派车单列表适配器
 */
public class ShipDispatchAdapter extends BaseAdapter {
    /**
     * The caller's list, not a copy. Notify the adapter after changing it so getCount and the rows
     * are read again.
     */
    private LinkedList<ShipDispatch> mData;
    private Context mContext;

    public ShipDispatchAdapter(LinkedList<ShipDispatch> mData, Context mContext) {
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
        // Positions serve as IDs. The dispatch record's own ID is carried on the row tag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing the parent gives the row the ListView's layout parameters. Using false for
        // attachToRoot leaves adding the row to the ListView.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.shipdispatch_item, parent, false);
        TextView BillNo = convertView.findViewById(R.id.item_billno);
        TextView CarOwner = convertView.findViewById(R.id.item_CarOwner);
        TextView PlanShipDate = convertView.findViewById(R.id.item_PlanShipDate);
        TextView CarNo = convertView.findViewById(R.id.item_carno);
        TextView CarType = convertView.findViewById(R.id.item_CarType);
        TextView OwnerTel = convertView.findViewById(R.id.item_OwnerTel);
        TextView CarOwnerAddress = convertView.findViewById(R.id.item_CarOwnerAddress);
        TextView Remark = convertView.findViewById(R.id.item_Remark);
        TextView Maker = convertView.findViewById(R.id.item_Maker);
        TextView ShipCarNo = convertView.findViewById(R.id.item_ShipCarNo);
        TextView ShipDriver = convertView.findViewById(R.id.item_ShipDriver);
        TextView DispatchTime = convertView.findViewById(R.id.item_DispatchTime);
        TextView ShipTime = convertView.findViewById(R.id.item_ShipTime);
        // This is the second address field, filled from CarRelOwnerAddress separately from the
        // owner's address above.
        TextView CarRelOwnerAddress = convertView.findViewById(R.id.item_CarRelOwnerAddress);
        TextView disorder = convertView.findViewById(R.id.item_disorder);
        ConstraintLayout layout = convertView.findViewById(R.id.shipdispatch_item);


        CarNo.setText(mData.get(position).getCarNo());
        BillNo.setText(mData.get(position).getBillNo());
        disorder.setText(mData.get(position).getdisorder());
        CarOwner.setText(mData.get(position).getCarOwner());
        // Dates and times are shown as the getters return them. No formatting happens in this
        // adapter.
        PlanShipDate.setText(mData.get(position).getPlanShipDate());
        CarType.setText(mData.get(position).getCarType());
        OwnerTel.setText(mData.get(position).getOwnerTel());
        CarOwnerAddress.setText(mData.get(position).getCarOwnerAddress());
        Remark.setText(mData.get(position).getRemark());
        Maker.setText(mData.get(position).getMaker());
        ShipCarNo.setText(mData.get(position).getShipCarNo());
        ShipDriver.setText(mData.get(position).getShipDriver());
        DispatchTime.setText(mData.get(position).getDispatchTime());
        // The record ID becomes the row layout's tag. It is the value a handler should read to
        // identify the dispatch, rather than the position.
        layout.setTag(mData.get(position).getID());
        ShipTime.setText(mData.get(position).getShipTime());
        CarRelOwnerAddress.setText(mData.get(position).getCarRelOwnerAddress());
        layout.setTag(mData.get(position).getID());
        return convertView;
    }

}
