/*
 * Binds CarRD records to ListView rows from carrd_item, filling fourteen text fields from the
 * record's getters and tagging the row layout with the record's ID. Two values also decide what
 * each row shows. The cancel button appears only when the cancellation text is "已注销", and the
 * audit remark appears only when the audit status is "不合格". Both checks run on every call, so each
 * row's visibility comes from its own record. The data list is the caller's own, so the row count
 * tracks it.
 */
package adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cymetra.scrapcarpda.R;

import data.CarRD;

import java.util.LinkedList;

/**
 * ListView 入库单列表适配器
 */
public class CarRDAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: the ListView reflects edits to the caller's list after the
     * adapter is notified.
     */
    private LinkedList<CarRD> mData;
    private Context mContext;

    public CarRDAdapter(LinkedList<CarRD> mData, Context mContext) {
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
        // The position doubles as the item ID. The record's own ID travels on the row layout's tag
        // instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.carrd_item, parent, false);
        TextView CarNo = convertView.findViewById(R.id.item_carno);
        TextView CarNoColor = convertView.findViewById(R.id.item_carnocolor);
        TextView CarType = convertView.findViewById(R.id.item_cartype);
        TextView BillNo = convertView.findViewById(R.id.item_billno);
        TextView disorder = convertView.findViewById(R.id.item_disorder);
        TextView cVenName = convertView.findViewById(R.id.item_cvenname);
        TextView CarFrameNo = convertView.findViewById(R.id.item_carframeno);
        TextView CarBrand = convertView.findViewById(R.id.item_carbrand);
        TextView cancellation = convertView.findViewById(R.id.item_cancellation);
        TextView operateType = convertView.findViewById(R.id.item_operatetype);
        TextView payFlag = convertView.findViewById(R.id.item_payflag);
        TextView dDate = convertView.findViewById(R.id.item_ddate);
        TextView carUseProperty = convertView.findViewById(R.id.item_caruseproperty);
        TextView auditRemark = convertView.findViewById(R.id.item_auditremark);

        // The layout's default visibility is not relied on, because the cancellation check below
        // sets the visibility for every row.
        Button cancelbutton = convertView.findViewById(R.id.cancelbutton);

        ConstraintLayout layout = convertView.findViewById(R.id.carrd_item);
        CarNo.setText(mData.get(position).getCarNo());
        CarType.setText(mData.get(position).getCarType());
        BillNo.setText(mData.get(position).getBillNo());
        disorder.setText(mData.get(position).getdisorder());
        cVenName.setText(mData.get(position).getcVenName());
        CarFrameNo.setText(mData.get(position).getCarFrameNo());
        CarBrand.setText(mData.get(position).getCarBrand());
        cancellation.setText(mData.get(position).getCancellation());
        operateType.setText(mData.get(position).getOperateType());
        CarNoColor.setText(mData.get(position).getCarNoColor());
        payFlag.setText(mData.get(position).getPayFlag());
        dDate.setText(mData.get(position).getdDate());
        carUseProperty.setText(mData.get(position).getCarUseProperty());
        // The record ID, not the list position, is put on the row, so a handler can find the
        // record wherever it sits in the list.
        layout.setTag(mData.get(position).getID());
        auditRemark.setText(mData.get(position).getAuditRemark());

        //根据注销状态显示或隐藏按钮
        String cancellationState = mData.get(position).getCancellation();
        // This is an exact string match. A value of "已注销" shows the button, and any other text
        // hides it with GONE, so the button takes no space in the row.
        if (cancellationState.equals("已注销")) {
            cancelbutton.setVisibility(View.VISIBLE);
        } else {
            cancelbutton.setVisibility(View.GONE);
        }
        //检测不合格时显示审核备注
        String auditstatus = mData.get(position).getAudit();
        // Both branches set the visibility explicitly. The remark shows only for the audit status
        // "不合格" and is removed from the layout for every other status.
        if (auditstatus.equals("不合格")) {
            auditRemark.setVisibility(View.VISIBLE);
        } else {
            auditRemark.setVisibility(View.GONE);
        }
        return convertView;
    }

}
