/*
 * Types a plate on the plate-entry screen's own keys and checks the result it finishes with, then
 * checks the tab strip of another screen after a login. press finds a key by its exact text and
 * clicks it.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

public class PlateTest extends AppTestBase {
    /** Clicks the view under root whose text is exactly this. */
    static void press(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, so the equals check
        // below keeps only an exact key; without it, pressing "2" could click a key that merely
        // contains a 2.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        // Fails the test when no view under root carries exactly that text.
        throw new AssertionError("no key " + text);
    }

    @Test
    public void typesAPlateOnItsKeyboard() {
        CarnoInputActivity screen = open(CarnoInputActivity.class);
        View keyboard = screen.findViewById(R.id.main_rl_container);
        // Traced: 鄂A12, then 删除 drops the 2, then 2345 gives 鄂A12345; the final 9 must be ignored
        // for the seven-character result the assertion expects.
        for (String key : "鄂 A 1 2 删除 2 3 4 5 9".split(" ")) {
            press(keyboard, key);
        }
        // 确定 is looked up from the whole window rather than from the keyboard container.
        press(screen.getWindow().getDecorView(), "确定");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("鄂A12345", shadowOf(screen).getResultIntent().getStringExtra("CarNo"));
    }

    @Test
    public void showsTheTestScreensTabs() throws Exception {
        login("");
        CarOutmainActivity screen = open(CarOutmainActivity.class);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // Four tabs are expected, with the fourth, at index 3, labelled 照片.
        assertEquals(4, tabs.getTabCount());
        assertEquals("照片", tabs.getTabAt(3).getText());
    }
}
