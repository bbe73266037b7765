/*
 * Builds and shows a popup menu of action items anchored to a view, with an arrow pointing at the
 * anchor. The constructor inflates a horizontal or vertical root layout through setRootViewId,
 * which must run before addActionItem because rows are added to the container it finds. Each added
 * item gets an inflated row whose click reports its position and action id to the listener and,
 * unless the item is sticky, dismisses the window. showAtAnchor measures the root view, picks a
 * position left or right and above or below the anchor, places the visible arrow, selects an
 * animation and shows the PopupWindow held by BasePopup.
 */
package actionpopup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrilin.trackmylocations.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {

	public View rootView;
	public ImageView arrowDown;
	public ImageView arrowUp;
	public ViewGroup itemContainer;
	public ScrollView scroller;

	public LayoutInflater inflater;

	/**
	 * 0 selects the horizontal layouts for root, rows and separators; any other value selects the
	 * vertical ones.
	 */
	public int orientation;

	/**
	 * 1 to 4 pick a fixed grow direction or the reflect style, 5 picks left, center or right from
	 * where the arrow falls on screen, and any other value leaves the window's animation style
	 * untouched.
	 */
	public int animationMode;


	public OnActionItemClickListener listener;

	/**
	 * Child index in itemContainer where the next view goes; in horizontal mode it runs ahead of
	 * itemCount because separators take slots too. Example: three horizontal items fill indices 0
	 * to 4 as item, separator, item, separator, item.
	 */
	public int insertIndex;
	/**
	 * Reset to false on each show and set true when a non-sticky item is clicked; onDismiss reads
	 * it.
	 */
	public boolean actionSelected;
	
	public List<ActionItem> items = new ArrayList<ActionItem>();
	/**
	 * Number of items added so far; each row's click handler captures its value at add time as
	 * that item's position in items.
	 */
	public int itemCount;
	
	/**
	 * Zero means measure on the next show; once showAtAnchor sets it, later shows reuse it rather
	 * than measuring again.
	 */
	public int popupWidth = 0;

	/**
	 * Constructor allowing orientation override
	 * @param context    Context
	 * @param orientation Layout orientation, 0 for horizontal, anything else for vertical
	 */
	public ActionPopup(Context context, int orientation) {

		super(context);

		this.orientation = orientation;
		// Must be assigned before setRootViewId below, which inflates through it.
		inflater         = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		if (orientation == 0) {
			setRootViewId(R.layout.popup_horizontal);
		} else {
			setRootViewId(R.layout.popup_vertical);                
		}


		animationMode=5; // choose animation automatically

		itemCount = 0;
	}

	public void addActionItem(ActionItem action) {
		// The item is appended before its row is built so that items.get(index) in the click
		// handler finds it at the same position.
		items.add(action);

		String title = action.title;
		Drawable icon = action.icon;

		View container;

		if (orientation == 0) {
			container = inflater.inflate(R.layout.action_item_horizontal, null);
		} else {
			container = inflater.inflate(R.layout.action_item_vertical, null);                
		}

		ImageView img    = (ImageView)container.findViewById(R.id.iv_icon);
		TextView text   = (TextView)container.findViewById(R.id.tv_title);

		// A missing icon or title hides that view instead of leaving an empty slot.
		if (icon != null) {
			img.setImageDrawable(icon);                
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);                
		} else {
			text.setVisibility(View.GONE);
		}

		// Copied into finals so the click reports the position and id as they were when the item
		// was added.
		final int index      = itemCount;
		final int actionId     = action.actionId;

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onActionItemClick(ActionPopup.this, index, actionId);                              
				}

				
				// Sticky is read at click time from the stored item, so changing it after adding
				// takes effect; a sticky click notifies the listener but keeps the popup open.
				if (!items.get(index).sticky) {
					actionSelected = true;
					popupWindow.dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Horizontal layouts get a separator before every item except the first, so n items add n
		// - 1 separators.
		if (orientation == 0 && itemCount!= 0) {
			View separator = inflater.inflate(R.layout.horiz_separator, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			separator.setLayoutParams(params);
			separator.setPadding(5, 0, 5, 0);

			itemContainer.addView(separator, insertIndex);

			insertIndex++;
		}

		itemContainer.addView(container, insertIndex);

		itemCount++;
		insertIndex++;
	}


	public void setRootViewId(int id) {



		// Inflated without a parent, so the explicit WRAP_CONTENT layout params below supply its
		// size.
		rootView = inflater.inflate(id, null);

		// Both popup layouts must provide these ids; addActionItem and showAtAnchor use the views
		// found here.
		itemContainer = (ViewGroup)rootView.findViewById(R.id.tracks);    

		arrowDown     = (ImageView)rootView.findViewById(R.id.arrow_down);
		arrowUp       = (ImageView)rootView.findViewById(R.id.arrow_up);
		scroller      = (ScrollView) rootView.findViewById(R.id.scroller);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// contentView is the BasePopup field that showAtAnchor checks before showing.
		contentView = rootView;
		popupWindow.setContentView(rootView);
	}


	public void showAtAnchor(View anchor) {
		Rect anchorRect ;
		
		// The constructor sets a root view through setRootViewId, so this trips only if
		// contentView has been cleared.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
	
		if (background == null) {
			// Without a supplied background an empty BitmapDrawable is set so the window still has
			// one.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
		// Cleared per show so a selection from an earlier showing does not carry over.
		actionSelected = false;

		int xpos, ypos;
		boolean onTop ;
		int popupHeight = 0;

		int[] location  = new int[2];

		anchor.getLocationOnScreen(location);
		// Anchor bounds in screen coordinates, the same space as the display size and the
		// showAtLocation offsets.
		anchorRect = new Rect(location[0], location[1], location[0] 
				+ anchor.getWidth(), location[1]
						+ anchor.getHeight());

		// Measured before showing so popupHeight and popupWidth are known for placement.
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupHeight = rootView.getMeasuredHeight();

		if (popupWidth == 0) {
			popupWidth = rootView.getMeasuredWidth();    
		}

		int screenWidth  = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// Are we showing the popup on the right side or left side
		if ((anchorRect.left + popupWidth) > screenWidth)  {
			// Right-aligns the popup with the anchor's right edge, clamped at 0. Example: screen
			// 1080, anchor left 900 and width 100, popup 400: 900 + 400 > 1080, so xpos = 1000 -
			// 400 = 600.
			xpos = ((anchorRect.left + anchor.getWidth()) - popupWidth);
			if (xpos < 0) {
				xpos =0;
			}
		} else {
			// An anchor wider than the popup gets the popup centered on it; otherwise the popup
			// starts at the anchor's left edge.
			if (anchor.getWidth() > popupWidth) { 
				xpos = (anchorRect.centerX() - (popupWidth/2));
			} else {
				xpos = anchorRect.left;
			}
		}

		// Offset from the popup's left edge to the anchor's center; in the example above, center
		// 950 minus 600 gives 350.
		int arrowPos = anchorRect.centerX() - xpos;

		int dyBottom = screenHeight - anchorRect.bottom;
		int dyTop = anchorRect.top;

		// The popup goes on whichever side of the anchor has more room; a tie puts it below.
		onTop = dyTop > dyBottom;

		// Determine whether to display popup either on top or bottom of anchor
		if (onTop) {
			if (popupHeight <= dyTop) {
				ypos = anchorRect.top - popupHeight;

			} else {
				// Too tall for the space above: the popup starts at y 15 and the scroller height
				// is set to the anchor's top minus the anchor's height.
				ypos = 15;
				ViewGroup.LayoutParams params = scroller.getLayoutParams();
				params.height = anchorRect.top - anchor.getHeight();
			}
		} else {
			ypos = anchorRect.bottom;

			// Too tall for the space below: the scroller is capped at that space so the list
			// scrolls.
			if (popupHeight > dyBottom) { 
				ViewGroup.LayoutParams params = scroller.getLayoutParams();
				params.height = dyBottom;          
			}
		}

		// A popup above the anchor shows the down arrow; one below shows the up arrow.
		int arrowId    = onTop?R.id.arrow_down : R.id.arrow_up;


		View showArrow = arrowId == R.id.arrow_up ? arrowUp : arrowDown;
		View hideArrow = arrowId == R.id.arrow_up ? arrowDown : arrowUp;

		// Both arrows are taken to share one width, read from arrowUp's measurement.
		int arrowWidth = arrowUp.getMeasuredWidth();    

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// Shifts the arrow so its center lands on arrowPos.
		param.leftMargin = arrowPos - arrowWidth/2;

		hideArrow.setVisibility(View.INVISIBLE);

		// Anchor center on screen minus half the arrow width; only the automatic animation choice
		// reads it.
		int arrowX = anchorRect.centerX() - arrowUp.getMeasuredWidth() / 2;
		// Set animation style
		switch (animationMode) {
		case 1: // grow from left
			popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case 2: // grow from right
			popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case 3: // grow from center
			popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case 4: // reflect
			popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case 5: // pick by the arrow's position on screen
			// Quarter split example: on a 1080-wide screen, arrowX up to 270 grows from left, 271
			// to 809 from center, and 810 or more from right.
			if (arrowX <= screenWidth/4) {
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowX > screenWidth/4 && arrowX < 3 * (screenWidth/4)) {
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);    
			}

			break;                
		}

		// Offsets are taken as screen coordinates because gravity is NO_GRAVITY.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xpos, ypos);            
	}


	/**
	 * Replaces any earlier listener; with null, clicks are not reported but non-sticky items still
	 * dismiss the popup.
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}


	@Override
	public void onDismiss() {
		if (!actionSelected) {

		}
	}


	/**
	 * Receives the popup, the item's position in add order and its action id.
	 */
	public static interface OnActionItemClickListener {
		public abstract void onActionItemClick(ActionPopup source, int pos, int actionId);

	}


}
