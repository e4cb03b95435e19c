package com.tellaren.rndradio.handlers.preferences;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.TypefaceSingleton;

import org.json.JSONArray;

/**
 * This handler can be used to check for unread messages on the server from the actual user.
 * 
 */
public class UserSuggestionHandler {
	/**This is the URL used to scan for unread messages from the server**/
	private static final String URL = "https://messages-backend.example/userMessages/@user@/unreadMessages?secret=" + "@secret@";

	/**
	 * Checks for unread suggestions
	 * @param mainActivityParameter The activity used to refer the app and the context
	 */
	@SuppressWarnings("deprecation")
	public static void checkUnreadResponses(final MainActivity mainActivityParameter) {
		// Initialize the URL to load
		String urlToLoad = URL.replace("@secret@", SecretBuilder.build()).replace("@user@", StatisticsBackendHandler.getUserID(mainActivityParameter.getApplicationContext()));
		
		
		// Only the dialog part below is posted to the UI thread; this fetch runs on whichever
		// thread calls the method.
		String response = InternetUtilityClass.getPageContent(urlToLoad); // Get the response
		
		// If the response is empty, there are no new messages
		if(response.equals(""))
			return;
		
		// Any failure while parsing or building, such as a response that is not a JSON array, is
		// swallowed by the outer catch, so no dialog appears.
		try {
			// Initialize the header text
			StringBuilder textBuilder = new StringBuilder();
			textBuilder.append(mainActivityParameter.getString(R.string.suggestionResponseHeader));
			textBuilder.append("<br/><br/>");
			
			// Append each message to the text
			JSONArray jsonArray = new JSONArray(response);
			// optJSONObject returns null for an element that is not an object; the resulting
			// NullPointerException ends the loop through the outer catch, and nothing is shown.
			for(int i = 0; i < jsonArray.length(); i++) {
				// Only the flag "Y" marks a message as the user's; any other value, including a
				// missing flag, gets the other label.
				if(jsonArray.optJSONObject(i).optString("isFromUser").equals("Y")) {
					textBuilder.append("<font color=\"yellow\">");
					textBuilder.append(mainActivityParameter.getString(R.string.you));
					textBuilder.append(": </font>");					
				}
				else {
					textBuilder.append("<font color=\"green\">");
					textBuilder.append(mainActivityParameter.getString(R.string.tellaren));
					textBuilder.append(": </font>");
				}
				textBuilder.append(jsonArray.optJSONObject(i).optString("text"));
				textBuilder.append("<br/><br/> \n");
			}
			
			// Final copy, so the anonymous Runnable can capture it.
			final String text = textBuilder.toString(); // Cache the text to display
			
			// Run on the UI thread
			mainActivityParameter.runOnUiThread(new Runnable() {

				@TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override public void run() {
					// Initialize the dialog to display
					Dialog dialog;
					// The Material dialog style exists only from API 21; older devices get the
					// default dialog style.
					if(Build.VERSION.SDK_INT >= 21) {
						dialog = new Dialog(mainActivityParameter, android.R.style.Theme_Material_Dialog);
					}
					else {
						dialog = new Dialog(mainActivityParameter);
					}
					
					// Initialize the dialog layout behind the scenes
					dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
					dialog.setContentView(R.layout.tips_dialog_layout);
					dialog.setTitle(mainActivityParameter.getString(R.string.suggestionResponse));
					dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_comment_white_36dp);
					dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;
					// Back presses and outside touches are ignored, so only the OK button below
					// closes the dialog.
					dialog.setCancelable(false);
					
					// Initialize the text view
					TextView textView = ((TextView)dialog.findViewById(R.id.tipsBodyTextView));
				    textView.setTypeface(TypefaceSingleton.getInstance(mainActivityParameter.getApplicationContext().getAssets()).getNotBoldTypegace());
				    textView.setText(StringUtilities.fromHtml(text));
				    textView.setMovementMethod(new ScrollingMovementMethod());
				    
				    // Initialize the button
				    Button okButton = dialog.findViewById(R.id.button1);
					okButton.setText(R.string.ok);
					final Dialog dismissable = dialog;
					okButton.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	dismissable.dismiss();
					    }
					});
					SelectableBackgroundApplier.apply(okButton, mainActivityParameter); // Apply the selectable background
				    
					// Try to show the dialog
				    try {
						// show can throw if the activity window is gone by the time this runs; the
						// exception is ignored and the dialog is simply not shown.
						dialog.show();
					} catch (Exception e) {	}
				}
			});

		}
		catch(Exception e) { } // Fail silently
	}
}
