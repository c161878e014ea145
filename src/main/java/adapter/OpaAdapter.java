/*
 * Maps OPA records onto ListView rows, inflating one opa_item view per position. Each row gets ten
 * text fields: bill number, status, vendor, date, quantity, amount, maker, both auditors and the
 * second audit time. The row layout carries the record's ID as its tag, while the adapter's item
 * ID is just the position. The backing list is the caller's own LinkedList, so changes to it
 * appear once the adapter is notified.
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

import data.OPA;

import java.util.LinkedList;

/**
 * ListView 同期商品预约单列表适配器
 */
public class OpaAdapter extends BaseAdapter {
    private LinkedList<OPA> mData;
    private Context mContext;

    public OpaAdapter(LinkedList<OPA> mData, Context mContext) {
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
        // IDs are positions, so they do not identify a record once the list changes. Use the
        // layout tag set below for that.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated with the parent so it gets that parent's layout parameters. Passing
        // false for attachToRoot leaves adding the row to the ListView itself.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.opa_item, parent, false);
        TextView BillNo = convertView.findViewById(R.id.item_billno);
        TextView disorder = convertView.findViewById(R.id.item_disorder);
        TextView cVenName = convertView.findViewById(R.id.item_cvenname);
        TextView dDate = convertView.findViewById(R.id.item_ddate);
        TextView tQuantity = convertView.findViewById(R.id.item_tquantity);
        TextView tMoney = convertView.findViewById(R.id.item_tmoney);
        TextView Maker = convertView.findViewById(R.id.item_maker);
        TextView auditor1 = convertView.findViewById(R.id.item_auditor1);
        TextView auditor2 = convertView.findViewById(R.id.item_auditor2);
        TextView auditTime2 = convertView.findViewById(R.id.item_audittime2);
        ConstraintLayout layout = convertView.findViewById(R.id.opa_item);

        BillNo.setText(mData.get(position).getBillNo());
        disorder.setText(mData.get(position).getdisorder());
        cVenName.setText(mData.get(position).getcVenName());
        dDate.setText(mData.get(position).getdDate());
        tQuantity.setText(mData.get(position).gettQuantity());
        // The column named tMoney is filled from the record's pMoney value.
        tMoney.setText(mData.get(position).getpMoney());
        Maker.setText(mData.get(position).getMaker());
        auditor1.setText(mData.get(position).getAuditor1());
        auditor2.setText(mData.get(position).getAuditor2());
        auditTime2.setText(mData.get(position).getAuditTime2());

        // The record ID goes on the row layout so a handler holding that view can look up the
        // record behind the row.
        layout.setTag(mData.get(position).getID());
        return convertView;
    }

}
