/*
 * Holds one popup entry: icon, title, a sticky flag that keeps the popup open on click, and an
 * action id defaulting to -1.
 */
package actionpopup;

import android.graphics.drawable.Drawable;

public class ActionItem {

	public Drawable icon;
	public String title;
	public boolean sticky;
	public int actionId = -1;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
	}

	public ActionItem() {
		this(-1, null, null);
	}

}
