/*
 * Menu tests where the comma-separated permission list given to login decides which menu blocks
 * stay visible and which tagged tiles start their screen. A refused tile shows a toast naming it
 * and starts nothing. tile clicks a tile by its view tag and returns the class of the screen it
 * starts.
 */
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
        // The unpermitted block must end up INVISIBLE, not GONE, while block_cgjs stays VISIBLE.
        until(() -> menu.findViewById(R.id.block_pcd).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.block_cgjs).getVisibility());
    }

    @Test
    public void opensPermittedTilesAndRefusesTheOthers() throws Exception {
        login("车辆建档");
        MenuActivity menu = open(MenuActivity.class);
        assertEquals(CarInputActivity.class.getName(), tile(menu, "车辆建档"));
        // Neither this tag nor 测试 is in the granted list, yet both still open their screens.
        assertEquals(CarnoInputActivity.class.getName(), tile(menu, "其它"));
        assertEquals(CarOutmainActivity.class.getName(), tile(menu, "测试"));
        menu.getWindow().getDecorView().findViewWithTag("车辆质检").performClick();
        untilToast("您没有车辆质检的权限");
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    /** Clicks the menu tile with this tag; the screen it starts. */
    static String tile(MenuActivity menu, String tag) {
        menu.getWindow().getDecorView().findViewWithTag(tag).performClick();
        // Peeking while waiting leaves the intent in place for the get on the next line.
        until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }
}
