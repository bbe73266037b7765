/*
 * Robolectric tests of where ActionPopup puts itself next to an anchor. Each test makes a popup of
 * numbered items and a fake anchor view whose screen position is set directly. It then reads the
 * final x and y from the popup window's layout params and checks which arrow shows and how high
 * the item scroller may grow.
 */
package com.dorrilin.trackmylocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import actionpopup.ActionItem;
import actionpopup.ActionPopup;

import org.junit.Test;

public class ActionPopupTest extends AppTestBase {

    MainActivity activity;

    /** a popup of count items shown at an anchor of the given place and size on a 320 x 470 screen */
    ActionPopup show(int items, int x, int y, int width, int height) {
        // The activity is launched once per test and reused when a test shows a second popup.
        if (activity == null) activity = launch();
        ActionPopup popup = new ActionPopup(activity, 1);
        for (int i = 0; i < items; i++) popup.addActionItem(new ActionItem(i, "Item " + i, null));
        // getLocationOnScreen is overridden, so the anchor's screen position is exact without a
        // real layout pass.
        View anchor = new View(activity) {
            @Override
            public void getLocationOnScreen(int[] location) {
                location[0] = x;
                location[1] = y;
            }
        };
        // layout gives the anchor the width and height that the popup measures against.
        anchor.layout(0, 0, width, height);
        popup.showAtAnchor(anchor);
        assertTrue(popup.popupWindow.isShowing());
        return popup;
    }

    /**
     * The root of the popup's content view carries the WindowManager params that hold the window's
     * final x and y.
     */
    static WindowManager.LayoutParams placement(ActionPopup popup) {
        return (WindowManager.LayoutParams) popup.popupWindow.getContentView().getRootView().getLayoutParams();
    }

    @Test
    public void belowAnAnchorWithMoreRoomUnderIt() {
        ActionPopup popup = show(2, 10, 20, 8, 40);
        assertEquals(10, placement(popup).x);
        assertTrue(popup.popupWidth > 8);
        // The anchor spans y 20 to 60 and has more room below, so the popup starts at its bottom
        // edge, 20 + 40 = 60.
        assertEquals(60, placement(popup).y);
        assertEquals(View.VISIBLE, popup.arrowUp.getVisibility());
        assertEquals(View.INVISIBLE, popup.arrowDown.getVisibility());
    }

    @Test
    public void aboveAnAnchorNearTheBottomRightCorner() {
        // The anchor's bottom edge at 460 leaves little of the 470 px height below it, so the
        // popup opens above. Its x is also pushed back so its right edge meets the screen edge at
        // 320.
        ActionPopup popup = show(2, 300, 420, 20, 40);
        int height = popup.rootView.getMeasuredHeight();
        assertEquals(320 - popup.popupWidth, placement(popup).x);
        assertEquals(420 - height, placement(popup).y);
        assertEquals(View.VISIBLE, popup.arrowDown.getVisibility());
        assertEquals(View.INVISIBLE, popup.arrowUp.getVisibility());
    }

    @Test
    public void centredUnderAWideAnchor() {
        ActionPopup popup = show(1, 0, 0, 320, 40);
        // An anchor as wide as the screen has its centre at 160, and the popup is centred on it.
        assertEquals(160 - popup.popupWidth / 2, placement(popup).x);
    }

    @Test
    public void tooTallPopupScrollsInTheRoomLeft() {
        ActionPopup below = show(40, 10, 100, 40, 40);
        // Forty items don't fit below an anchor ending at 140, so the scroller is capped at the
        // 470 - 140 = 330 px left.
        assertEquals(470 - 140, below.scroller.getLayoutParams().height);

        ActionPopup above = show(40, 10, 300, 40, 40);
        assertEquals(15, placement(above).y);
        // Above an anchor whose top is at 300, the scroller gets 300 - 40 = 260 px.
        assertEquals(300 - 40, above.scroller.getLayoutParams().height);
    }
}
