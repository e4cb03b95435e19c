/*
 * Reads and writes the app's settings in the default SharedPreferences and connects the settings
 * screen to them. Static helpers serve the rest of the app: first-run defaults, the tag list and
 * per-tag flags, streaming and lyrics sources, locale, theme, and import of a "theme-language"
 * string. An instance wraps either a PreferenceActivity or a PreferenceFragment plus an Activity.
 * initialize() looks up each preference by key in whichever host is set and attaches click or
 * change listeners. Those listeners open dialogs or start the system equalizer; language and theme
 * changes instead close the settings screen and show a restart toast on the main activity.
 */
package com.tellaren.rndradio.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.DeviceMethods;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.LyricsSource;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.enums.Themes;
import com.tellaren.rndradio.handlers.DialogsHandler;
import com.tellaren.rndradio.handlers.EmailHandler;
import com.tellaren.rndradio.handlers.PersonalPlaylistHandler;
import com.tellaren.rndradio.handlers.preferences.ExportImportHandler;
import com.tellaren.rndradio.handlers.preferences.FirstTimesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.RootUserSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class that allows options to get read and set
 */
@SuppressWarnings("deprecation")
public class PreferenceUtilities {

    /**
     * Keys of the entries that buildOptions looks up in the host. Each lookup result is cast and
     * used directly, so the loaded preference hierarchy has to contain every one of these keys.
     */
    private static final String ADD_TAG_PREFERENCE_KEY = "addNewTagPreference";
    private static final String EQUALIZER_KEY = "equalizerPreference";
    private static final String INFO_KEY = "infoPreference";
    private static final String SUGGESTION_KEY = "suggestPreference";
    private static final String IMPORT_KEY = "import";
    private static final String EXPORT_KEY = "export";

    //all internal preference keys
    private static final String DEFAULT_TAGS = "cover,remix,mix,rmx,edit,bootleg,mashup,acapella,accapella,8bit,8-bit,dubstep,nightcore,rework";
    /**
     * Holds the user's tag names as one comma-separated string. Wherever it is read and nothing is
     * stored yet, DEFAULT_TAGS (14 names) is used instead. Each name also serves as its own
     * boolean preference key, read through getKeyValue.
     */
    private static final String TAG_NAMES_FIELD_NAME = "tagNames";
    /**
     * Set to true once a language has been chosen automatically. setFirstTimeOptions only detects
     * the device language again while this flag is false or no language is stored.
     */
    private static final String LANGUAGE_FORCED_KEY = "languageForced_v2";

    /**
     * context is used for reading preferences and resources; activity hosts the dialogs, toasts
     * and the equalizer intent.
     */
    private final Context context;
    /**
     * Every lookup uses preferenceActivity when it is non-null and otherwise falls back to
     * preferenceFragment, so at least one of the two must be set.
     */
    private final PreferenceActivity preferenceActivity;
    private final PreferenceFragment preferenceFragment;
    private final Activity activity;

    /**
     * Writes defaults that later reads depend on. It can run on every start because each block is
     * guarded by a stored marker or flag.
     */
    public static void setFirstTimeOptions(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        //youtube check for the streaming service
        if (sharedPreferences.getString("youtubeNeverSet","").equals("")) {
            //set youtube to false if never set before
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The key is the enum string lower-cased with Locale.ENGLISH, so it does not change
            // with the device locale and matches the keys written by setStreamingSource. The
            // marker written next stops this block from running again, so a later choice by the
            // user is not overwritten.
            editor.putBoolean(StreamingSource.YOUTUBE.toString().toLowerCase(Locale.ENGLISH), false);
            editor.putString("youtubeNeverSet","done");
            editor.apply();
        }

        //check if we set the language
        String locale = sharedPreferences.getString("languagePreference", "");
        boolean isLanguageForced = sharedPreferences.getBoolean(LANGUAGE_FORCED_KEY, false);
        // Runs on first start, and once more for an install that has a stored language but still
        // has the flag false. After that the flag stays true and the stored choice is kept.
        if (locale.equals("") || !isLanguageForced) {
            // the language is not set yet, search for the one corresponding to the device
            String deviceLocale = DeviceMethods.getLocale(context);

            //see if the language is supported by the app, otherwise set english
            String myArray[] = context.getResources().getStringArray(R.array.languages);
            // The detected device locale must appear exactly as written in the languages array;
            // any value not in that list is replaced by "en".
            List myList = Arrays.asList(myArray);
            if (!myList.contains(deviceLocale))
                deviceLocale = "en";

            //set the language
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("languagePreference", deviceLocale);
            editor.putBoolean(LANGUAGE_FORCED_KEY, true);
            editor.apply();
        }
    }

    /**
     * Either host may be null as long as the other is set. Nothing is looked up until initialize()
     * runs.
     */
    public PreferenceUtilities(PreferenceActivity preferenceActivity, PreferenceFragment preferenceFragment, Context context, Activity activity) {
        this.preferenceActivity = preferenceActivity;
        this.preferenceFragment = preferenceFragment;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Must be called after the preference hierarchy is loaded into the host, because buildOptions
     * looks up preferences by key straight away.
     */
    public void initialize() {
        // let the app build all the option, link them...
        buildOptions();
    }

    /**
     * Attaches a listener to each settings entry, then fills in language, theme and username, and
     * finally schedules the first-visit tip. It runs again after a tag is added, which registers
     * every listener again and rereads the stored language, theme and username.
     */
    private void buildOptions() {
        //add new tag
        EditTextPreference editTextPref = null;

        if(preferenceActivity != null) {
            editTextPref = (EditTextPreference) preferenceActivity.findPreference(ADD_TAG_PREFERENCE_KEY);
        }else{
            editTextPref = (EditTextPreference) preferenceFragment.findPreference(ADD_TAG_PREFERENCE_KEY);
        }

        editTextPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Example: with nothing stored, adding "live" stores DEFAULT_TAGS followed
                        // by ",live". The new name is not checked against the existing names, so a
                        // repeated name is stored twice.
                        String tagNames = sharedPreferences.getString(TAG_NAMES_FIELD_NAME, DEFAULT_TAGS);
                        String valueToSave = (String) newValue;
                        // An empty entry leaves the stored list and the grid unchanged.
                        if (valueToSave.compareTo("") != 0) {
                            //add tag to the list
                            tagNames += "," + valueToSave;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(TAG_NAMES_FIELD_NAME, tagNames);
                            editor.apply();

                            //refresh the grid
                            //if here not yet initialized dont crash
                            try {
                                GridPreference gridPreference = CrossApplicationReferencesSingleton.getInstance().getGridPreference();
                                gridPreference.refresh();
                            }catch (Exception e){}

                            //recall to update values
                            buildOptions();
                        }
                        //dont set the value to the text field
                        return false;
                    }


                });

        //export
        Preference exportPreference = null;

        if(preferenceActivity != null) {
            exportPreference = (Preference) preferenceActivity.findPreference(EXPORT_KEY);
        }else{
            exportPreference = (Preference) preferenceFragment.findPreference(EXPORT_KEY);
        }

        // Export and import each create a new ExportImportHandler on every click and pass it the
        // activity to host its dialog. Returning true marks the click as handled.
        exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //start export
                new ExportImportHandler().showExportDialog(activity);
                return true;
            }
        });

        //import
        Preference importPreference = null;

        if(preferenceActivity != null) {
            importPreference = (Preference) preferenceActivity.findPreference(IMPORT_KEY);
        }else{
            importPreference = (Preference) preferenceFragment.findPreference(IMPORT_KEY);
        }

        importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //start import
                new ExportImportHandler().showImportDialog(activity);
                return true;
            }
        });

        //suggest a song button
        Preference suggestionPreference = null;

        if(preferenceActivity != null) {
            suggestionPreference = (Preference) preferenceActivity.findPreference(SUGGESTION_KEY);
        }else{
            suggestionPreference = (Preference) preferenceFragment.findPreference(SUGGESTION_KEY);
        }

        suggestionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSuggestionDialog();
                return true;
            }
        });

        //info button
        Preference infoPreference = null;

        if(preferenceActivity != null) {
            infoPreference = (Preference) preferenceActivity.findPreference(INFO_KEY);
        }else{
            infoPreference = (Preference) preferenceFragment.findPreference(INFO_KEY);
        }

        infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Any exception thrown while building the info dialog is swallowed, so the
                // settings screen stays open and simply shows nothing.
                try {
                    showInfoDialogBox();
                } catch (Exception e) {
                }
                return true;
            }
        });

        //equalizer button
        Preference equalizerPreference = null;

        if(preferenceActivity != null) {
            equalizerPreference = (Preference) preferenceActivity.findPreference(EQUALIZER_KEY);
        }else{
            equalizerPreference = (Preference) preferenceFragment.findPreference(EQUALIZER_KEY);
        }

        equalizerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                tryOpenEqualizer();
                return true;
            }
        });


        //sets the language, theme and username
        try {
            // All three setups share one try block, so an exception in the language setup also
            // skips the theme and username setup.
            setLanguageButton();
            setThemeButton();
            setUsernameEditText();
        }catch (Exception e){
        }

        //in case first time show tip
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread so the 500 ms pause does not block the caller. The tip
                // appears only on the first visit to the settings page and never for root users.
                if (FirstTimesHandler.isFirstTimeOnSettingsPage(activity) && !RootUserSingleton.getInstance().isRoot()) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                    }
                    DialogsHandler.showTipsDialog(R.string.settingsTips, activity);
                }
            }
        }).start();
    }


    /**
     * Shows the stored language as a flag icon and as its own name, and fills the list with one
     * entry and one flag for each code in R.array.languages.
     */
    private void setLanguageButton() {

        Preference languagePreference = null;


        //first check if its activity or fragment
        if(preferenceActivity != null) {
            languagePreference = (Preference) preferenceActivity.findPreference("languagePreference");
        }else{
            languagePreference = (Preference) preferenceFragment.findPreference("languagePreference");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String selectedValue = sharedPreferences.getString("languagePreference", "");

        // The stored code doubles as a drawable name; for example, "en" looks up a drawable called
        // en. getIdentifier returns 0 when no such drawable exists.
        languagePreference.setIcon(activity.getApplicationContext().getResources().getIdentifier(selectedValue, "drawable", context.getPackageName()));

        Locale localeText = new Locale(selectedValue);
        // The name is written in the language itself; for example, code "fr" gives "français"
        // before capitalization.
        languagePreference.setTitle(StringUtilities.capitalizeString(localeText.getDisplayLanguage(localeText)));


        String myArray[] = context.getResources().getStringArray(R.array.languages);
        List myList = Arrays.asList(myArray);

        //choose languages for each flag
        String languages[] = new String[myList.size()];
        int drawables[] = new int[myList.size()];

        // languages and drawables are filled index by index, so entry i, its flag and code i of
        // the array stay aligned.
        for (int i = 0; i < myList.size(); i++) {
            Locale locale = new Locale(myList.get(i).toString());
            languages[i] = StringUtilities.capitalizeString(locale.getDisplayLanguage(locale));
            drawables[i] = activity.getResources().getIdentifier(myList.get(i).toString(), "drawable", context.getPackageName());
        }

        // The same preference object is cast both to ListPreference and to CustomListPreference,
        // so it must be a CustomListPreference that is also a ListPreference.
        ListPreference listPreference = (ListPreference) languagePreference;

        listPreference.setEntries(languages);

        CustomListPreference customListPreference = (CustomListPreference) languagePreference;
        customListPreference.setImageList(drawables);

        //sets the listener
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Returning true lets the framework store the new value. Closing the screen runs on a
            // worker thread, and the toast is posted to the main activity's UI thread through
            // runOnUiThread.
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //close the menu options
                        if (preferenceActivity != null) {
                            preferenceActivity.finish();
                        } else {
                            preferenceFragment.getActivity().finish();
                        }

                        //tell the user to restart the app
                        final MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                        mainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String message = mainActivity.getString(R.string.restartApp);
                                // From API 17 on, the message is read in the stored language
                                // through getRestartMessage; older versions use the current
                                // resources.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    message = getRestartMessage(mainActivity.getApplicationContext());
                                }
                                Toast toast = Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                ViewGroup group = (ViewGroup) toast.getView();
                                // Enlarges and centres the toast text by reaching into the toast's
                                // default view. If that view is missing or built differently, the
                                // exception is swallowed and the toast is shown without styling.
                                try {
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(20);
                                    messageTextView.setGravity(Gravity.CENTER);
                                } catch (Exception ex) {
                                }
                                toast.show();
                            }
                        });
                    }
                }).start();

                return true;
            }
        });
    }

    /**
     * Builds the theme list from every Themes constant and uses a swatch of the current primary
     * colour as the icon.
     */
    private void setThemeButton() {
        Preference themePreference = null;

        //first check if its activity or fragment
        if(preferenceActivity != null) {
            themePreference = (Preference) preferenceActivity.findPreference("themePreference");
        }else{
            themePreference = (Preference) preferenceFragment.findPreference("themePreference");
        }

        themePreference.setIcon(getPreferenceIcon(ThemeHandler.getPrimaryColor(activity.getApplicationContext())));

        String[] entryValues = new String[Themes.values().length];
        String[] entries = new String[Themes.values().length];
        int[] colors = new int[Themes.values().length];
        int count = 0;
        // One pass fills three parallel arrays, so index i of entries, entryValues and colors
        // always refers to the same theme. entryValues hold the toString() output that
        // getSelectedTheme later passes to Themes.valueOf.
        for (Themes theme : Themes.values()) {
            entryValues[count] = theme.toString();
            // Example: a constant whose string is "RED" is lower-cased to "red" and then formatted
            // for display by capitalizeString.
            entries[count] = StringUtilities.capitalizeString(theme.toString().toLowerCase());
            colors[count++] = ThemeHandler.getColor(theme);
        }

        Themes selectedValue = PreferenceUtilities.getSelectedTheme(context);

        themePreference.setTitle(StringUtilities.capitalizeString(selectedValue.toString().toLowerCase()));

        //set arguments
        ListPreference listPreference = (ListPreference) themePreference;
        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);

        CustomListPreference colorListPreference = (CustomListPreference) themePreference;
        colorListPreference.setColorList(colors);

        // Uses the same restart flow as the language listener, except that the message always
        // comes from the current resources.
        themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        //close the menu options
                        if (preferenceActivity != null) {
                            preferenceActivity.finish();
                        } else {
                            preferenceFragment.getActivity().finish();
                        }

                        //tell the user to restart the app
                        final MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                        mainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String message = mainActivity.getString(R.string.restartApp);

                                // If styling the toast view fails, the catch block builds and
                                // shows a second, plain centred toast, so a toast appears in
                                // either case.
                                try {
                                    Toast toast = Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(20);
                                    messageTextView.setGravity(Gravity.CENTER);
                                    toast.show();
                                } catch (Exception ex) {
                                    Toast toast = Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                    }
                }).start();

                return true;
            }
        });
    }


    /**
     * Shows the saved username as the title and as the dialog's text, and saves edits through
     * PersonalPlaylistHandler rather than through the preference's own storage.
     */
    private void setUsernameEditText() {
        Preference preference = null;

        //first check if its activity or fragment
        if(preferenceActivity != null) {
            preference = (Preference) preferenceActivity.findPreference("changeUsername");
        }else{
            preference = (Preference) preferenceFragment.findPreference("changeUsername");
        }

        final EditTextPreference usernamePreference = (EditTextPreference) preference;

        final EditTextPreference usernameCopy = usernamePreference;

        final String username = PersonalPlaylistHandler.getSavedUSername(context);
        String summary = username;
        // An empty saved name shows a placeholder title in angle brackets, while the text field
        // itself stays empty.
        if (summary.equals(""))
            summary = "<" + context.getString(R.string.usernameNotSet) + ">";

        usernamePreference.setText(username);
        usernamePreference.setTitle(summary);

        usernamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref,
                                              Object obj) {
                // The input is trimmed. A blank entry saves nothing and resets the field to the
                // saved name. Returning false stops the framework from storing the value, which is
                // why the title and text are set here by hand.
                String sTitle = ((String) obj).trim();
                if (sTitle.compareTo("") != 0) {
                    PersonalPlaylistHandler.saveNickname(context, sTitle);
                    usernameCopy.setText(sTitle);
                    usernameCopy.setTitle(sTitle);
                } else {
                    usernameCopy.setText(PersonalPlaylistHandler.getSavedUSername(context));
                }
                return false;
            }
        });
    }


    /**
     * Builds a solid-colour rectangle to use as the theme icon. The width is 200 and the height is
     * (int)(200 * 34/48) = 141, giving a 200 x 141 ARGB bitmap filled with the given colour.
     */
    private Drawable getPreferenceIcon(int color) {
        int width = 200;
        double proportion = 34.0 / 48;
        int height = (int) (width * proportion);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

	/**
	 * Gets the restart string in the stored language without changing the app's own configuration.
	 * It copies the current configuration, sets the locale on the copy and reads the string
	 * through a context created from it. createConfigurationContext needs API 17, which is why
	 * callers check the version first.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getRestartMessage(Context context) {
		Configuration newConfig = new Configuration(context.getResources().getConfiguration());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedValue = sharedPreferences.getString("languagePreference", "");
		newConfig.setLocale(new Locale(selectedValue));
		Context c = context.createConfigurationContext(newConfig);
		String text = c.getResources().getString(R.string.restartApp);
		return text;
	}


    /**
     * Get an array of strings: the tag names
     *
     * @param context
     * @return
     */
    public static String[] readTags(Context context) {

        // Splits the stored list on commas; with nothing stored, the result is the 14 default
        // names. Empty pieces inside the string are kept, but trailing empty pieces are dropped by
        // split.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String tagNamesString = sharedPreferences.getString(TAG_NAMES_FIELD_NAME, DEFAULT_TAGS);

        return tagNamesString.split(",");
    }

    /**
     * Replaces the whole list in one write; the caller must pass the comma-separated form that
     * readTags and the add-tag listener expect.
     */
    public static void setTags(String tags, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_NAMES_FIELD_NAME, tags);
        editor.apply();
    }

    /**
     * Return the array of words you have to avoid when finding similar
     */
    public static String[] getTagToAvoidArray(Context context) {

        // Collects each tag whose own boolean key is true, adding a comma after each one, and then
        // splits the result. Example: tags "cover,remix" with remix switched off build "cover,",
        // which splits to ["cover"]. Because getKeyValue defaults to true, a tag that was never
        // toggled counts as one to avoid. When no tag qualifies, null is returned instead of an
        // empty array, so callers must handle null.
        StringBuilder returnString = new StringBuilder();


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String checkBoxes = sharedPreferences.getString(TAG_NAMES_FIELD_NAME, DEFAULT_TAGS);

        String[] myTags = checkBoxes.split(",");

        for (int i = 0; i < myTags.length; i++) {
            boolean checkboxState = getKeyValue(myTags[i], context);
            if (checkboxState) {
                returnString.append(myTags[i]);
                returnString.append(",");
            }
        }

        if (returnString.toString().compareTo("") != 0) {
            return returnString.toString().split(",");
        } else
            return null;
    }

    public static boolean getKeyValue(String key, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key has never been written.
        return sharedPreferences.getBoolean(key, true);
    }

    public static void setKeyValue(String key, boolean value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() updates the in-memory values at once and writes them to disk in the background.
        editor.putBoolean(key, value);
        editor.apply();
    }



    /**
     * Return the streaming sources in use
     *
     * @param context
     * @return
     */
    public static List<StreamingSource> getStreamingSources(Context context) {
        // The result is fixed: the same two sources in this order, in a new list on each call.
        List<StreamingSource> sources = new ArrayList<StreamingSource>();
        sources.add(StreamingSource.SOUNDCLOUD);
        sources.add(StreamingSource.AUDIUS);

        return sources;
    }

    public static void setStreamingSource(Context context, String sourceString) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //loop sources to set the correct value
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Every source except the one excluded by the check gets a flag, which is true when the
        // source's string occurs anywhere in sourceString. Example: "A,B" switches on both A and
        // B. Keys are lower-cased with Locale.ENGLISH to match setFirstTimeOptions, and the single
        // apply below commits all the flags together.
        for (StreamingSource source : StreamingSource.values()) {
            if (source != StreamingSource.YOUTUBE) {
                boolean isSourceSet = sourceString.contains(source.toString());
                editor.putBoolean(source.toString().toLowerCase(Locale.ENGLISH), isSourceSet);
            }
        }
        editor.apply();
    }


    /**
     * Opens a dialog without a title for free-text input. The send button does nothing when the
     * body is empty or only whitespace.
     */
    private void showSuggestionDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.suggestion_dialog_layout);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

        final EditText editText = dialog.findViewById(R.id.bodyEditText);

        Button yesButton = dialog.findViewById(R.id.button1);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String body = editText.getText().toString();

                if (body != null && !body.trim().equals("")) {
                    // The email is sent on its own thread. The dialog closes and the confirmation
                    // toast appears right away, without waiting for the send to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EmailHandler.sendSuggestionEmail(body);
                        }
                    }).start();

                    dialog.dismiss();

                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.suggestionSent), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();
    }

    private void showInfoDialogBox() {
        Dialog dialog = null;
        // From API 21 on, the dialog uses the Material dialog theme. Window features must be
        // requested before setContentView, which is why requestWindowFeature comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog);
        } else {
            dialog = new Dialog(activity);
        }

        final Dialog finalDialog = dialog;

        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_info_box);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_info_white_24dp);
        dialog.setTitle(activity.getString(R.string.infoString));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

        //dims
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        //resize dialog
        ViewGroup.LayoutParams dialogLayoutParam = dialog.findViewById(R.id.infoTextView).getLayoutParams();

        //portrait orientation
        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
            // In portrait, the text area takes 5/6 of the screen width and half its height; for
            // example, 1080 x 1920 gives 900 x 960.
            dialogLayoutParam.width = displaymetrics.widthPixels * 5 / 6;
            dialogLayoutParam.height = displaymetrics.heightPixels / 2;
        } else {
            // In landscape, or on a square screen, the height is 2/3 of the screen height and the
            // width is 2/3 of that height; for example, 1920 x 1080 gives 480 x 720.
            dialogLayoutParam.height = displaymetrics.heightPixels * 2 / 3;
            dialogLayoutParam.width = dialogLayoutParam.height * 2 / 3;
        }
        dialog.findViewById(R.id.infoTextView).setLayoutParams(dialogLayoutParam);

        //close button
        Button button = dialog.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });
        SelectableBackgroundApplier.apply(button, activity);

        //set text
        String description = context.getText(R.string.infoDescritpion).toString();
        // The @app_name@ placeholder is replaced before the text is parsed as HTML.
        // LinkMovementMethod then makes the resulting links tappable.
        description = description.replace("@app_name@", context.getString(R.string.app_name));

        TextView textView = null;
        textView = (TextView) dialog.findViewById(R.id.infoTextView);
        textView.setText(StringUtilities.fromHtml(description));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.show();
    }

    /**
     * Asks the system's audio-effect panel to attach to the player's current audio session,
     * passing the app's package name with the request. If CommonVariables.isIntentValid rejects
     * the intent, a dialog says no equalizer is available. Any exception, for example while
     * fetching the media player's session, is swallowed and nothing is shown.
     */
    private void tryOpenEqualizer() {
        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getApplicationContext().getPackageName());
            int audioSession = CrossApplicationReferencesSingleton.getInstance().getMediaPlayer().getAudioSessionId();
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession);

            if (CommonVariables.isIntentValid(effects, activity.getApplicationContext())) {
                activity.startActivityForResult(effects, 0);
            } else {
                //no equalizer on this phone
                showMissingEqualizer();
            }
        } catch (Exception ex) {

        }

    }

    private void showMissingEqualizer() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.equalizerMissed));
        alertDialog.setMessage(activity.getString(R.string.equalizerMissedMessage));

        // The OK listener is empty; clicking the button still dismisses the dialog through the
        // builder's default behaviour.
        alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }




    /**
     * Returns a new single-element list on each call.
     */
    public static List<LyricsSource> getLyricsSources() {
        List<LyricsSource> sources = new ArrayList<LyricsSource>();
        sources.add(LyricsSource.MUSIXMATCH);
        return sources;
    }

    /**
     * Read the preferences to get the language and sets it
     *
     * @param context
     */
    public static void forceLocale(Context context) {
        //fetch the preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String selectedLocaleValue = sharedPreferences.getString("languagePreference", "");

        //set the locate
        Locale locale = new Locale(selectedLocaleValue);
        // Sets both the JVM default locale and the resource configuration, so formatting and
        // resource lookups follow the stored language. Strings that were already loaded keep their
        // text, so this has to run before they are read.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

    }

    /**
     * return the selected theme
     *
     * @param context
     * @return
     */
    public static Themes getSelectedTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the RED constant's string when nothing is stored. Themes.valueOf needs an
        // exact constant name; the stored value comes from the entryValues set in setThemeButton
        // or from setFromImport.
        String selectedValue = sharedPreferences.getString("themePreference", Themes.RED.toString());
        return Themes.valueOf(selectedValue);
    }

    public static String getSelectedLocale(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no language has been stored, for example before
        // setFirstTimeOptions has run.
        String selectedValue = sharedPreferences.getString("languagePreference", "");
        return selectedValue;
    }

    public static void setFromImport(String savedValue, Context context) {
        //expect a saved string in the form: theme-language
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();

        try {
            // Example: "RED-en" gives language "en". Without a dash, index 1 is out of range; the
            // exception is caught and only the theme is written.
            String language = savedValue.split("-")[1];
            sharedPrefEditor.putString("languagePreference", language);
        } catch (Exception ex) {
        }

        try {
            // Index 0 always exists after split, so the theme is always written; "RED-en" gives
            // "RED".
            String theme = savedValue.split("-")[0];
            sharedPrefEditor.putString("themePreference", theme);
        } catch (Exception ex) {
        }

        // One apply commits whichever of the two values were written.
        sharedPrefEditor.apply();

    }

}
