package com.tellaren.rndradio.layout;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.ListViewAdapter;
import com.tellaren.rndradio.beans.Model;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.custom.views.CustomProgressBar;
import com.tellaren.rndradio.custom.views.LogoView;
import com.tellaren.rndradio.custom.views.SeekingView;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;
import com.tellaren.rndradio.viewPager.objects.CustomViewPager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

/**
 * This class is used for adjusting the layout of the activity at various situations
 * 
 *
 */
public class LayoutAdjuster {
	/** This is the constant value to use for the delay of the initial animation **/
	private static final int INITIAL_ANIMATION_DELAY = 3000;
	
	/** This is the constant value to use for the duration of the initial animation, in msecs**/
	private static final int INITIAL_ANIMATION_TIME = 2000;
	
	/** The handler used to post delayed tasks **/
	private final Handler handler;
	
	/** The main activity **/
	private final MainActivity mainActivity;
	
	/** The width of the cover image **/
	private int width;
	
	/**
	 * Instantiates a new layout adjuster for the given activity 
	 * @param mainActivity The activity to initialize to
	 */
	public LayoutAdjuster(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		// A Handler built without a Looper binds to the calling thread's looper, so delayed tasks
		// run on the thread that created this adjuster.
		handler = new Handler();
	}
	
	/**
	 * This method is used to perform general layout adjustments on the user interface components, such as changing their width
	 */
	public void adjustComponents() {
		// adjustDrawer reads this field, so it must be assigned before adjustDrawer is called.
		width = mainActivity.findViewById(R.id.coverImage).getWidth();
		// The header height is included, so the wide check compares the cover width against the
		// cover plus header height.
		int height = (mainActivity.findViewById(R.id.coverImage).getHeight()) + mainActivity.getHeaderHeight();
		
		boolean isTablet = mainActivity.getResources().getBoolean(R.bool.isTablet); // Get the screen size
		
		// Adjust the size of the navigation drawer
		adjustDrawer();
		
		// Adjust the media player
		if(isTablet) {
			int counter = 0;
			
			// Polls up to 10 times at 100 ms, blocking the calling thread for about one second. If
			// the view is still missing, the catch below skips the resize.
			while(mainActivity.findViewById(R.id.playerWrapper) == null && counter < 10) {
				try {
					Thread.sleep(100);
					counter++;
				}
				catch(Exception e) { }
			}
			
			try {
				// Half the width when wider than tall, otherwise two thirds. For example, width
				// 1200 and height 800 gives 600.
				mainActivity.findViewById(R.id.playerWrapper).getLayoutParams().width = width > height ? (width / 2) : (width * 2 / 3);
			}
			catch(Exception e) { }
		}
		
		// Adjust the chart and the local song fragments
		if(width > height && isTablet) {
			int counter = 0;
			
			// Same polling, but in 1 second steps, so it can block for up to about 10 seconds.
			while(mainActivity.findViewById(R.id.topSongsWrapper) == null && counter < 10) {
				try {
					Thread.sleep(1000);
					counter++;
				}
				catch(Exception e) { }
			}
			
			try {
				View layout = mainActivity.findViewById(R.id.topSongsWrapper);
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				params.width = (width / 2);
				layout.setLayoutParams(params);			
				
				// The local songs wrapper is resized only when that fragment exists. For example,
				// width 1200 gives 800.
				if(FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
					layout = mainActivity.findViewById(R.id.localSongsWrapper);
					params = layout.getLayoutParams();
					params.width = (width * 2 / 3);
					layout.setLayoutParams(params);
				}
			}
			catch(Exception e) { }			
		}
		
		int counter = 0;
		
		// Waits up to about 10 seconds for both views. If the seeking view is still missing, the
		// method returns and neither view is initialized.
		while((mainActivity.findViewById(R.id.seekingView1) == null || mainActivity.findViewById(R.id.customProgressBar) == null) && counter < 10) {
			try {
				Thread.sleep(1000);
				counter++;
			}
			catch(Exception e) { }
		}
		
		final SeekingView seekingView = mainActivity.findViewById(R.id.seekingView1);
		if(seekingView == null) {
			return;
		}
		seekingView.initialize();
		// Initialize the progress bar with a separate thread
		Thread initializerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Retries with no pause until the bar is found. A missing bar throws here, and the
				// loop spins again. Initialization itself runs on the bar's thread through post.
				while(true) {
					try {
						final CustomProgressBar bar = mainActivity.findViewById(R.id.customProgressBar);
						bar.post(new Runnable() {
							@Override
							public void run() {
								bar.initialize(mainActivity, seekingView);
							}								
						});
						break;
					}
					catch(Exception e) {							
					}
				}
			}				
		});
		
		initializerThread.start();
	}

	/**
	 * Adjust the width of the navigation drawer
	 */
	@SuppressWarnings("deprecation")
	private void adjustDrawer() {
		ListView drawer = mainActivity.findViewById(R.id.left_drawer);
		ViewGroup.LayoutParams drawerParams = drawer.getLayoutParams();
		int maxWidth = CommonVariables.dpToPx(400, mainActivity.getApplicationContext());
		Toolbar myToolbar = mainActivity.findViewById(R.id.my_toolbar);

		// Leaves one toolbar height of space and caps the width at 400 dp in pixels. For example,
		// 1080 - 168 = 912 against a 1050 px cap gives 912.
		drawerParams.width = Math.min((width - myToolbar.getHeight()), maxWidth);
		drawer.setLayoutParams(drawerParams);
		
		ArrayList<Model> drawerTitles = new ArrayList<Model>();
		drawerTitles.add(new Model(R.drawable.ic_queue_music_white_48dp, mainActivity.getString(R.string.playlists)));
		drawerTitles.add(new Model(R.drawable.ic_favorite_white_48dp, mainActivity.getString(R.string.favouritesString)));
		drawerTitles.add(new Model(R.drawable.ic_settings_applications_white_48dp, mainActivity.getString(R.string.settingsString)));
		drawerTitles.add(new Model(R.drawable.ic_exit_to_app_white_48dp, mainActivity.getString(R.string.exitString)));
		
		ListViewAdapter adapter = new ListViewAdapter(mainActivity.getApplicationContext(), drawerTitles);
		((ListView) mainActivity.findViewById(R.id.left_drawer)).setAdapter(adapter);
	}
	
	/**
	 * Starts the initial animation.
	 */
	@SuppressWarnings("deprecation")
	public void startInitialAnimation() {		
		// The buttons stay unclickable until the second delayed task re-enables them.
		mainActivity.findViewById(R.id.lastFMView).setClickable(false);
		mainActivity.findViewById(R.id.soundCloudView).setClickable(false);
		
		// Wait before starting the animation
		handler.postDelayed(new Runnable() {

			@Override public void run() {
				int counter = 0;
				
				// Runs on the handler's thread, so these sleeps block it for up to 2.5 seconds.
				while(mainActivity.findViewById(R.id.lastFMView) == null && counter < 5) {
					try {
						Thread.sleep(500);
						counter++;
					}
					catch(Exception e) {
						
					}
				}
				
				try {
					((LogoView) mainActivity.findViewById(R.id.lastFMView)).setCustomAlpha(.5f, false);
					((LogoView) mainActivity.findViewById(R.id.soundCloudView)).setCustomAlpha(.5f, false);
				}
				catch(Exception e) {
					
				}				
				
				final View splashView = mainActivity.findViewById(R.id.splashWrapper);
				
				// Decelerate the splash screen
		        DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
		        // The fade starts after INITIAL_ANIMATION_DELAY and lasts INITIAL_ANIMATION_TIME,
		        // from about 3 s to 5 s after the call.
		        ObjectAnimator anim = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
				anim.setDuration(INITIAL_ANIMATION_TIME);
				anim.setInterpolator(sDecelerator);
				
				anim.addListener(new Animator.AnimatorListener() {
	
			        @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
			        public void onAnimationStart(Animator animation) {
						// setStatusBarColor exists only from API 21. The top padding keeps the app
						// bar below the status bar once translucency is cleared.
						if(Build.VERSION.SDK_INT >= 21) {
		
							// Initialize the status bar color
							mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
							mainActivity.getWindow().setStatusBarColor(ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()));
							
							mainActivity.findViewById(R.id.appBarLayout).setPadding(0, mainActivity.getStatusBarHeight(), 0, 0);
						}
						
						// Scroll to the top of the page
						final RecyclerView recyclerView = ((RecyclerView) mainActivity.findViewById(R.id.recycler_view));
						if(recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
							Thread awaitThread = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// Waits one second on a background thread, then scrolls on
										// the view's own thread through post.
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
									}
									
									recyclerView.post(new Runnable() {
										@Override
										public void run() {
											recyclerView.smoothScrollToPosition(0);
										}										
									});
								}								
							});
							
							awaitThread.start();
						}									
			        }
	
			        @Override
			        public void onAnimationEnd(Animator animation) {
			                try {
			                    // The chart view is initialized only after the splash is removed.
			                    // If any step throws, the remaining steps are skipped.
			                    splashView.setVisibility(View.GONE);
			                    ((ViewGroup) splashView.getParent()).removeView(splashView); // Remove it from the view
			                    
			                    mainActivity.initializeChartView();
			                }
			                catch(Exception e) { }
			        }
	
			        @Override
			        public void onAnimationCancel(Animator animation) {
			        }
	
			        @Override
			        public void onAnimationRepeat(Animator animation) {
			        }
			    });
				
				anim.start();
			}
			
		}, INITIAL_ANIMATION_DELAY);		
		
		// Wait for the animation to complete 
		handler.postDelayed(new Runnable() {

			// Scheduled at 3000 + 2000 = 5000 ms, independent of the animation listener, so it
			// does not wait for onAnimationEnd.
			@Override public void run() {
				try {
					// Add listeners to the two buttons
					mainActivity.findViewById(R.id.lastFMView).setClickable(true);
					mainActivity.findViewById(R.id.soundCloudView).setClickable(true);					
					mainActivity.addButtonListeners();
				}
				catch(Exception e) {
				}
			}
			
		}, INITIAL_ANIMATION_DELAY + INITIAL_ANIMATION_TIME);		
	}
	
	/**
	 * Ineitialize the UI without the starting animation.
	 */
	@SuppressWarnings("deprecation")
	public void initiateWithoutAnimation() {		
		mainActivity.findViewById(R.id.lastFMView).setClickable(false);
		mainActivity.findViewById(R.id.soundCloudView).setClickable(false);
		
		// Display the two buttons
		((LogoView) mainActivity.findViewById(R.id.lastFMView)).startAlphaAnimation(INITIAL_ANIMATION_TIME, .5f);
		((LogoView) mainActivity.findViewById(R.id.soundCloudView)).startAlphaAnimation(INITIAL_ANIMATION_TIME, .5f);
		
		final View splashView = mainActivity.findViewById(R.id.splashWrapper);
		
		// Remove the splash screen
        ObjectAnimator anim = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
		// Half-length fade, 1000 ms.
		anim.setDuration(INITIAL_ANIMATION_TIME / 2);
		
		// Update the status bar
		anim.addListener(new Animator.AnimatorListener() {

	        @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
	        public void onAnimationStart(Animator animation) {

				if(Build.VERSION.SDK_INT >= 21) {

					// Initialize the status bar color
					mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

					mainActivity.getWindow().setStatusBarColor(ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()));
					
					mainActivity.findViewById(R.id.appBarLayout).setPadding(0, mainActivity.getStatusBarHeight(), 0, 0);
				}							
	        }

	        @Override
	        public void onAnimationEnd(Animator animation) {
	                try {
	                    splashView.setVisibility(View.GONE);
	                    ((ViewGroup) splashView.getParent()).removeView(splashView); // Remove it from the view
	                }
	                catch(Exception e) { }
	        }

	        @Override
	        public void onAnimationCancel(Animator animation) {
	        }

	        @Override
	        public void onAnimationRepeat(Animator animation) {
	        }
	    });
		
		anim.start();
		
		// Enable the two buttons
		mainActivity.findViewById(R.id.lastFMView).setClickable(true);
		mainActivity.findViewById(R.id.soundCloudView).setClickable(true);					
		mainActivity.addButtonListeners();  
		mainActivity.initializeChartView();
		CustomViewPager viewPager = ((CustomViewPager)mainActivity.findViewById(R.id.pager));
   	 	// false jumps straight to the player page, without a smooth scroll.
   	 	viewPager.setCurrentItem(FragmentUtilitiesSingleton.getInstance().getPlayerPageId(), false);
	}	
	
	/**
	 * This method is used to move the view pager to the player page, if it is not there yet
	 */
    public void animateToPlayerLayout() {
    	// Adjust the scroller location to the player's
    	CustomViewPager viewPager = ((CustomViewPager)mainActivity.findViewById(R.id.pager));
    	// Scrolls only when not already on the player page, and animates the move.
    	if(viewPager.getCurrentItem() != FragmentUtilitiesSingleton.getInstance().getPlayerPageId()) {
    		viewPager.setCurrentItem(FragmentUtilitiesSingleton.getInstance().getPlayerPageId(), true);
    	}
    }
}
