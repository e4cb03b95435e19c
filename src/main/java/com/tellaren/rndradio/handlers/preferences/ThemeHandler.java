package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.graphics.Color;

import com.tellaren.rndradio.enums.Themes;
import com.tellaren.rndradio.preferences.PreferenceUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * This handler can be used to retrieve the colors for the selected theme
 * 
 * @see Themes for the list of available themes
 *
 */
public class ThemeHandler {
	/**
	 * Each value holds three colors joined by semicolons in a fixed order: main, dark, light. The
	 * getters read them by index 0, 1 and 2, so that order must be kept.
	 */
	private static final Map<Themes, String> THEME_COLORS = new HashMap<Themes, String>() {
		private static final long serialVersionUID = -3269793079058115798L;
	{
		put(Themes.RED, "#b71c1c;" + /**Dark**/ "#7f0000;" + /**Light**/ "#f05545");
		put(Themes.BLUE, "#0d47a1;" + /**Dark**/ "#002171;" + /**Light**/ "#5472d3");
		put(Themes.PURPLE, "#4a148c;" + /**Dark**/ "#12005e;" + /**Light**/ "#7c43bd");
		put(Themes.ORANGE, "#bf360c;" + /**Dark**/ "#870000;" + /**Light**/ "#f9683a");
		put(Themes.TEAL, "#009688;" + /**Dark**/ "#00796B;" + /**Light**/ "#80CBC4");
		put(Themes.GREEN, "#33691e;" + /**Dark**/ "#003d00;" + /**Light**/ "#629749");
		put(Themes.GRAY, "#263238;" + /**Dark**/ "#000a12;"+ /**Light**/ "#4f5b62");
	}};
	
	/**
	 * Returns the main color of the theme as an integer value starting with an alpha channel
	 * @param context The context used to get the user preferences
	 * @return The color of the theme
	 */
	public static int getPrimaryColor(Context context) {
		// Fallback for any failure in the preference or map lookup. A theme missing from the map
		// makes get return null, and the split then throws into the empty catch.
		String hexColor = "#000000";
		
		try {
			Themes theme = PreferenceUtilities.getSelectedTheme(context);
			hexColor = THEME_COLORS.get(theme).split(";")[0];			
		} catch (Exception e) {	}
		
		return Color.parseColor(hexColor);
	}
	
	/**
	 * Returns the given theme's main color as an integer value starting with an alpha channel
	 * @param theme The theme to get the value of
	 * @return The main color
	 */
	public static int getColor(Themes theme) {
		// Unlike the preference-based getters, this has no fallback: a theme missing from the map
		// throws a NullPointerException to the caller.
		return Color.parseColor(THEME_COLORS.get(theme).split(";")[0]);
	}
	
	/**
	 * Returns the darker shade of the theme color as an integer value starting with an alpha channel
	 * @param context The context used to retrieve the preferences
	 * @return The dark color
	 */
	public static int getPrimaryDarkerColor(Context context) {
		String hexColor = "#000000";
		
		try {
			Themes theme = PreferenceUtilities.getSelectedTheme(context);
			// Index 1 is the dark shade. On any failure the catch returns opaque black directly.
			hexColor = THEME_COLORS.get(theme).split(";")[1];
		} catch (Exception e) {	
			return Color.parseColor("#000000");
		}
		
		return Color.parseColor(hexColor);
	}	
	
	/**
	 * Returns the lighter shade of the theme color as an integer value starting with an alpha channel
	 * @param context The context for preferences
	 * @return The lighter shade of the theme color
	 */
	public static int getPrimaryLighterColor(Context context) {
		String hexColor = "#000000";
		
		try {
			Themes theme = PreferenceUtilities.getSelectedTheme(context);
			hexColor = THEME_COLORS.get(theme).split(";")[2];
		} catch (Exception e) {	
			return Color.parseColor("#000000");
		}
		
		return Color.parseColor(hexColor);
	}
}
