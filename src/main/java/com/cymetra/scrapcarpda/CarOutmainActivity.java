/*
 * Shows four inflated layouts as swipeable pages under a tab strip titled 车辆, 证件, 状态 and 照片.
 * onCreate fills the page list and the title list in the same order, so index i of each describes
 * one page. It then hands the views to MyPagerAdapter and links the TabLayout to the ViewPager. A
 * scan result is passed through ReCodeing, and its return value is not kept.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CarOutmainActivity extends UserBaseActive {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private List<String> mTitleList = new ArrayList<String>();
    private List<View> mViewList = new ArrayList<View>();
    private LayoutInflater mInflater;
    private View view1,view2,view3,view4,view5,view6,view7,view8;
    private TextView title;

    // 加载布局文件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_outmain);
        mViewPager = findViewById(R.id.vp_view);
        mTabLayout = findViewById(R.id.tabs);

        //创建从Layout获取View的对象
        mInflater = LayoutInflater.from(this);
        //获取Layout Id转换成View类型
        view1 = mInflater.inflate(R.layout.fragment_car_info1,null);
        // Pages two to four inflate the same fragment_car_out1 layout, each as a separate view
        // instance, so input on one page does not appear on the others.
        view2 = mInflater.inflate(R.layout.fragment_car_out1,null);
        view3 = mInflater.inflate(R.layout.fragment_car_out1,null);
        view4 = mInflater.inflate(R.layout.fragment_car_out1,null);

        //把获取的View存入LIst集合
        mViewList.add(view1);
        mViewList.add(view2);
        mViewList.add(view3);
        mViewList.add(view4);

        //为Tab页面设置标题名
        mTitleList.add("车辆");
        mTitleList.add("证件");
        mTitleList.add("状态");
        mTitleList.add("照片");
        //为TabLayout添加Tab 名称
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(0)), true);
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(2)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(3)));
        // The adapter pages over mViewList and reads titles from the outer mTitleList, so both
        // lists must keep the same length and order.
        MyPagerAdapter adapter = new MyPagerAdapter(mViewList);
        mViewPager.setAdapter(adapter);
        //将Tablayout和ViewPager关联
        mTabLayout.setupWithViewPager(mViewPager);
        //于TabLayout中设置PagerAdapter
        mTabLayout.setTabsFromPagerAdapter(adapter);
    }



    // 从扫描画面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //视频扫描标签画面返回
        if (requestCode==999 && resultCode == RESULT_OK) {
            ReCodeing(data.getStringExtra("SCAN_RESULT"));
        }
    }

    /**
     * This is an inner class, so getPageTitle can read the activity's mTitleList.
     */
    class MyPagerAdapter extends PagerAdapter {
        private List<View> mViewList;

        public MyPagerAdapter(List<View> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        //判断 View是否来自Object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is the view itself, returned by instantiateItem, so an identity test
            // matches a key to its page.
            return view == object;
        }
        //实例化view的显示，当前view被添加到container中
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so destroyItem has to remove it before the pager
            // adds it again for the same position.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }
        //移除当前View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        //返回指定标题
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }

    }
}
