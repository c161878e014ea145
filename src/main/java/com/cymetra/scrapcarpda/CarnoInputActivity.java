/*
 * Shows a license-plate entry screen built on LicensePlateView, with its on-screen keyboard placed
 * inside the container layout. Confirm hands the entered plate text back to the calling activity
 * under the "CarNo" extra with RESULT_OK and finishes. Close finishes without setting any result.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

/*
* 车牌号输入界面
* */
public class CarnoInputActivity extends AppCompatActivity implements LicensePlateView.InputListener {

    public static final int ACTIVITY_CARNO=701;


    private LicensePlateView mPlateView;
    private RelativeLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carno_input);
        mPlateView = findViewById(R.id.activity_lpv);
        mContainer=findViewById(R.id.main_rl_container);
        mPlateView.setInputListener(this);
        mPlateView.setKeyboardContainerLayout(mContainer);
        mPlateView.showLastView();
        mPlateView.hideLastView();
        mPlateView.onSetTextColor(R.color.colorAccent);

        getIntent().getStringExtra("CarNo");
    }

    /**
     * Takes a View so it can serve as a click handler, and returns whatever text the plate view
     * currently holds, even if incomplete.
     */
    public void confirm(View view){
        String carno=mPlateView.getEditContent();
        Intent res =new Intent();
        res.putExtra("CarNo",carno);
        setResult(RESULT_OK,res);
        finish();
    }
    public void Close(View view){
        finish();
    }

    @Override
    public void deleteContent() {

    }

    @Override
    public void inputComplete(String content) {

    }
}
