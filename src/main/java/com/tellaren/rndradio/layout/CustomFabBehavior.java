package com.tellaren.rndradio.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.songinfo.handlers.FabHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.nineoldandroids.view.ViewHelper;

/**
 * This behavior is used to display the floating action button in a correct way.
 * 
 *
 */
public class CustomFabBehavior extends CoordinatorLayout.Behavior<View> {
	
	/** The maximum scroll value, in pixels **/
	private int maxScroll = 0;
	
	/** Is the floating action button shown? **/
	private boolean isShown = true;
	
	/** The threshold value between 0 and 1 **/
	private float THRESHOLD = 0.7f;
	
	/** Is the theshold changed yet? **/
	private boolean isThresholdChanged = true;
	
	/** This value is used to determine when each view has been initialized **/
	private int initTimes = 0;
	
	/** The object that handles the floating action button **/
	private FabHandler fabHandler;
	
	/**
	 * The sub title view of the header
	 */
	private View textView2;
	
	public CustomFabBehavior(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Registers itself in the shared singleton on creation, so the most recently created
		// behavior is the one held there.
		CrossApplicationReferencesSingleton.getInstance().setCustomFabBehavior(this); // Register the behavior object
	}

	@Override public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof AppBarLayout; // The views depend on the app bar layout
	}

	@Override public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {		
		
		// Initialize the layout properties after a few check ups
		if(initTimes < 4) {
			// The first dependency changes retry initialization. initTimes only advances when a
			// pass completes without an exception, so up to four passes refresh maxScroll and the
			// references.
			initProperties(dependency);
		}	
		
		// If the initialization is completed
		if(fabHandler != null && textView2 != null) {
			// For example, a Y of -210 with a range of 300 gives 0.7. With maxScroll still 0, the
			// float division yields Infinity or NaN instead of throwing.
			float scrollRatio = Math.abs(ViewHelper.getY(dependency)) / maxScroll; // Get the scroll value
			
			// Check if the child view and the sub title are overlapping each other
			if(isViewOverlapping(child, textView2) && isShown
					&& !isThresholdChanged) {
				// isThresholdChanged starts true, so this runs only after resetThresholdChanged.
				// The first overlap then records the current ratio, and the button hides once
				// scrolling passes that point.
				THRESHOLD = scrollRatio;
				isThresholdChanged = true;
			}
			
			// Decide whether show or hide the view, based on the scroll value and the threshold
			if(fabHandler != null && scrollRatio > THRESHOLD && isShown) {
				// isShown makes hide and show run only on a change of state. A ratio exactly equal
				// to the threshold changes nothing.
				fabHandler.hideButton(false);
				isShown = false;
			}
			else if(fabHandler != null && scrollRatio < THRESHOLD && !isShown) {
				fabHandler.showButton();
				isShown = true;
			}
		}
		
		return true;
	}
	
	/**
	 * Initialize all of the properties
	 * @param dependency The app bar layout the behavior depends on
	 */
	private void initProperties(View dependency) {
		try {
			maxScroll = (int) ((AppBarLayout)dependency).getTotalScrollRange(); // This is the AppBarLayout's total scroll range
			
			fabHandler = CrossApplicationReferencesSingleton.getInstance().getFabHandler();
			textView2 = CrossApplicationReferencesSingleton.getInstance().getHeaderView().findViewById(R.id.header_view_sub_title);
			
			initTimes++;
		}
		catch(Exception e) { }
	}
	
	/**
	 * This method is used to check whether two views are overlapping each other
	 * @param view1 The first view to check
	 * @param view2 The second view to check
	 * @return {@code true} If the views are overlapping, {@code false} otherwise
	 */
	private boolean isViewOverlapping(View view1, View view2) {
	    if(view1 == null || view2 == null || view1.getVisibility() != View.VISIBLE || view2.getVisibility() != View.VISIBLE)
	        return false;

	    // Get the view locations
	    int[] firstPosition = new int[2];
	    int[] secondPosition = new int[2];

	    view1.getLocationOnScreen(firstPosition);
	    view2.getLocationOnScreen(secondPosition);

	    // The the two views as rectangles
	    Rect firstRect = new Rect(firstPosition[0], firstPosition[1], firstPosition[0] + view1.getMeasuredWidth(), firstPosition[1] + view1.getMeasuredHeight());
	    Rect secondRect = new Rect(secondPosition[0], secondPosition[1], secondPosition[0] + view2.getMeasuredWidth(), secondPosition[1] + view2.getMeasuredHeight());
	    // intersect also shrinks firstRect to the overlap; only the boolean result is used. Both
	    // rectangles use screen coordinates and measured sizes.
	    return firstRect.intersect(secondRect);
	}
	
	/**
	 * This method is used to reset the changed threshold, so the next view intersection will cause the floating action button to alter its state.
	 */
	public void resetThresholdChanged() {
		isThresholdChanged = false;
	}
}
