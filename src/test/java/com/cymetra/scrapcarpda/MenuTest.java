package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class MenuTest extends AppTestBase {
    @Test
    public void hidesTheBlocksTheUserMayNotUse() throws Exception {
        login("车辆建档,采购结算单查询");
        MenuActivity menu = open(MenuActivity.class);
        until(() -> menu.findViewById(R.id.block_pcd).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.block_cgjs).getVisibility());
    }
}
