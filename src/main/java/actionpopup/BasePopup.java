/*
 * Owns the PopupWindow and WindowManager used by subclasses, and installs a touch interceptor that
 * dismisses the window on a touch outside it and consumes that event, while other touches pass
 * through.
 */
package actionpopup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public  class BasePopup {

	public PopupWindow  popupWindow;
	public WindowManager windowManager;

	/**
	 * Null makes subclasses substitute a default when showing.
	 */
	public Drawable background = null;
	public View contentView;

	public BasePopup(Context context) {

		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			} 

		});
		windowManager=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);    

	}

}
