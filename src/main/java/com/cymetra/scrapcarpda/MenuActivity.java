/*
 * Shows the main menu and gates it by the comma-separated PDAPermission text stored for the user
 * in sys_User. ShowMenu runs once from onCreate and pushes visibility changes back with
 * runOnUiThread to hide blocks the permission list lacks. goAction takes the tapped view, re-reads
 * the permission from the database on every tap so a changed permission applies without logging in
 * again, and maps the view's tag to an activity. Both methods build the same list, with 其它 and 测试
 * always appended.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import util.DBUtil;
import util.Util;

public class MenuActivity extends UserBaseActive {
    ConstraintLayout block_cgjs;
    ConstraintLayout block_xsjs;
    ConstraintLayout block_pcd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        block_cgjs=findViewById(R.id.block_cgjs);
        block_xsjs=findViewById(R.id.block_xsjs);
        block_pcd=findViewById(R.id.block_pcd);
        ShowMenu();
    }

    // Hides the menu blocks the user has no permission for
    public void ShowMenu(){
        // Queries with the user_id field inherited from UserBaseActive, not the preferences value
        // that goAction reads.
        new Thread(()->{
            Connection conn = null;
            PreparedStatement symPre = null;
            ResultSet symSet = null;
            try {
                conn = DBUtil.getSQLConnection(MenuActivity.this,DBUtil.SYSTEM_DB);
                symPre = conn.prepareStatement("Select UserID,PDAPermission from HBSCDSystem.dbo.sys_User where UserID=?");
                symPre.setString(1, user_id);
                symSet = symPre.executeQuery();
                if (symSet.next()) {
                    // Appending ",其它,测试," makes those two entries always present; a null
                    // PDAPermission becomes the text "null" and matches nothing. Example:
                    // "车辆建档,派车单查询" splits into [车辆建档, 派车单查询, 其它, 测试], since split drops the
                    // trailing empty string.
                    String permission_str=symSet.getString("PDAPermission")+",其它,测试,";
                    String[] permissions=permission_str.split(",");
                    // The two settlement blocks are hidden together only when neither permission
                    // is granted; with only 采购结算单查询 the sum is 1+0=1, so both stay visible.
                    int option_in=Arrays.asList(permissions).contains("采购结算单查询")?1:0;
                    int option_out=Arrays.asList(permissions).contains("销售结算单查询")?1:0;
                    if(!Arrays.asList(permissions).contains("派车单查询")){
                        // INVISIBLE keeps the block's space in the layout, so the remaining blocks
                        // do not shift position.
                        runOnUiThread(() -> block_pcd.setVisibility(View.INVISIBLE));
                    }
                    if(option_in+option_out==0){
                        runOnUiThread(() -> {
                            block_cgjs.setVisibility(View.INVISIBLE);
                            block_xsjs.setVisibility(View.INVISIBLE);
                        });
                    }
                }else{
                    Util.showToast(MenuActivity.this,"用户登录失效");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(MenuActivity.this, e.getMessage());
            } finally {
                DBUtil.close(symSet, symPre, conn);
            }
            hud.dismiss();
        }).start();
    }
    // Opens the screen named by the clicked view's tag if the user has that permission
    public void goAction(View view){
        // The tag must be a String equal to one permission name, because it is both checked
        // against the list and used as the switch key.
        String option=(String)view.getTag();
        // A missing user_id becomes an empty string rather than null, so the query still runs and
        // an unmatched id ends in the login-expired toast.
        String user_id=getSharedPreferences("user",MODE_PRIVATE).getString("user_id","");
        hud.setLabel(null).show();
        new Thread(()->{
            Connection conn = null;
            PreparedStatement symPre = null;
            ResultSet symSet = null;
            try {
                conn = DBUtil.getSQLConnection(MenuActivity.this,DBUtil.SYSTEM_DB);
                symPre = conn.prepareStatement("Select UserID,PDAPermission from HBSCDSystem.dbo.sys_User where UserID=?");
                symPre.setString(1, user_id);
                symSet = symPre.executeQuery();
                if (symSet.next()) {
                    String permission_str=symSet.getString("PDAPermission")+",其它,测试,";
                    String[] permissions=permission_str.split(",");
                    // Matches whole entries exactly, so a stored name with spaces around the comma
                    // would not count as granted.
                    if(Arrays.asList(permissions).contains(option)){
                        Class<?> nextActive=null;
                        // 拆解指导 and 回用件添加 both open ReuseAddActivity; 测试 and 其它, granted to every
                        // user, open CarOutmainActivity and CarnoInputActivity.
                        switch (option){
                            case "车辆建档":nextActive=CarInputActivity.class;break;
                            case "车辆厂内转运":nextActive=CargowhereActivity.class;break;
                            case "回用件取消入库":nextActive=ReuseBackActivity.class;break;
                            case "预处理":nextActive=CarPreActivity.class;break;
                            case "车辆毁形":nextActive=CarDestroyActivity.class;break;
                            case "车辆拆解":nextActive=CarDismantActivity.class;break;
                            case "回用件入库":nextActive=ReusePutInActivity.class;break;
                            case "回用件出库":nextActive=ReuseOutboundActivity.class;break;
                            case "回用件退库":nextActive=ReuseCancelStocksActivity.class;break;
                            case "回用件查询":nextActive=ReuseQueryActivity.class;break;
                            case "厂外车拍照":nextActive=CarOutsideTakepictureActivity.class;break;
                            case "厂内车拍照":nextActive=CarTakephotoActivity.class;break;
                            case "车辆出库":nextActive=CarOutboundActivity.class;break;
                            case "车辆退库":nextActive=CarCancelStocksActivity.class;break;
                            case "车辆质检":nextActive=CarQaActivity.class;break;
                            case "生产拆解":nextActive=CarProductionPieceActivity.class;break;
                            case "拆解指导":nextActive=ReuseAddActivity.class;break;
                            case "回用件添加":nextActive=ReuseAddActivity.class;break;
                            case "车辆日报":nextActive=CarDayreportActivity.class;break;
                            case "车辆回收记录":nextActive=CarStatusmap.class;break;
                            case "产物报表":nextActive=CarCwReportActivity.class;break;
                            case "采购结算单查询":nextActive=OpalistActivity.class;break;
                            case "销售结算单查询":nextActive=SoalistActivity.class;break;
                            case "派车单查询":nextActive=CarShipDispatchlist.class;break;
                            case "测试":nextActive=CarOutmainActivity.class;break;
                            case "其它":nextActive=CarnoInputActivity.class;break;
                        }
                        // A permitted tag that no case lists leaves nextActive null, so the tap
                        // does nothing beyond showing and dismissing the hud.
                        if(nextActive!=null) {
                            Intent newIntent = new Intent(MenuActivity.this, nextActive);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(newIntent);
                        }
                    } else{
                        Util.showToast(MenuActivity.this,"您没有"+option+"的权限");
                    }
                }else{
                    // Shown when no sys_User row has the stored user_id.
                    Util.showToast(MenuActivity.this,"用户登录失效");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(MenuActivity.this,e.getMessage());
            } finally {
                DBUtil.close(symSet, symPre, conn);
            }
            hud.dismiss();
        }).start();
    }
}
