/*
 * Fills ListView rows for SOA records from soa_item with the bill number, account type, status,
 * customer, date, quantity with weight, amount, maker, two auditors and the second audit time. The
 * row layout's tag is the record ID, while the adapter's item ID is the position. The data list is
 * the caller's own, so the ListView follows changes to it once notified.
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

import data.SOA;

import java.util.LinkedList;

/**
 * ListView 同期商品预约单列表适配器
 */
public class SoaAdapter extends BaseAdapter {
    /**
     * Stored as given, so the adapter and its caller share one list.
     */
    private LinkedList<SOA> mData;
    private Context mContext;

    public SoaAdapter(LinkedList<SOA> mData, Context mContext) {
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
        // The index is returned as the ID. The record ID is on the row tag for code that needs the
        // actual record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.soa_item, parent, false);
        TextView BillNo = convertView.findViewById(R.id.item_billno);
        TextView AccType = convertView.findViewById(R.id.item_acctype);
        TextView disorder = convertView.findViewById(R.id.item_disorder);
        TextView dDate = convertView.findViewById(R.id.item_ddate);
        TextView cCusName = convertView.findViewById(R.id.item_ccusname);
        TextView tQuantity = convertView.findViewById(R.id.item_tquantity);
        TextView tMoney = convertView.findViewById(R.id.item_tmoney);
        TextView Maker = convertView.findViewById(R.id.item_maker);
        TextView auditor1 = convertView.findViewById(R.id.item_auditor1);
        TextView auditor2 = convertView.findViewById(R.id.item_auditor2);
        TextView auditTime2 = convertView.findViewById(R.id.item_audittime2);
        ConstraintLayout layout = convertView.findViewById(R.id.soa_item);
        BillNo.setText(mData.get(position).getBillNo());
        AccType.setText(mData.get(position).getAccType());
        disorder.setText(mData.get(position).getdisorder());
        cCusName.setText(mData.get(position).getcCusName());
        dDate.setText(mData.get(position).getdDate());
        // Quantity and weight share one field, joined by a slash. For a quantity of 3 and a weight
        // of 1.5, the text reads "3/1.5".
        tQuantity.setText(mData.get(position).gettQuantity() + "/" + mData.get(position).gettWeight());
        // The amount column takes its text from the record's pMoney value.
        tMoney.setText(mData.get(position).getpMoney());
        Maker.setText(mData.get(position).getMaker());
        auditor1.setText(mData.get(position).getAuditor1());
        auditor2.setText(mData.get(position).getAuditor2());
        auditTime2.setText(mData.get(position).getAuditTime2());

        // Setting the record ID on the row layout lets a handler that receives the row view
        // identify the SOA record it shows.
        layout.setTag(mData.get(position).getID());
        return convertView;
    }

}
