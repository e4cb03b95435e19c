/*
 * Walks SettingActivity's preferences the way a user does, starting each test from Device.launch()
 * and openSettings, then checking the effect in the app or at the next launch. The public helpers
 * tap a preference's row, enter text or choose a list entry in its dialog, and find shown dialogs,
 * so other tests can reuse them. tap must run before a DialogPreference's dialog is read, because
 * the dialog is taken from the preference after the click. Language and theme changes are checked
 * only after a new launch, and the default locale is put back after every test.
 */
package com.tellaren.rndradio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.preference.DialogPreference;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SettingActivity;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.Themes;
import com.tellaren.rndradio.handlers.PersonalPlaylistHandler;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceUtilitiesTest {

    /**
     * Captured once when the class loads, before any test changes the default.
     */
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    @After
    public void restoreDeviceLocale() {
        // the app sets the JVM-wide default locale from its setting
        Locale.setDefault(DEVICE_LOCALE);
    }

    /** A tag ticked in the grid keeps the songs it names out of searches; unticked, they play; new tags join the grid ticked. */
    @Test
    public void tagsToAvoidAreHonouredBySearches() {
        MainActivity activity = Device.launch();
        // the only version of this song is on a covers album, and "cover" is avoided from the start
        activity.searchSong("The Paper Lanterns@@@Harbor Lights", SearchType.SONG);
        Device.settleUntil(30000, () -> activity.getString(R.string.songNotFound).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isSongPlaying());

        SettingActivity settings = openSettings(activity);
        GridView grid = settings.findViewById(R.id.gridView1);
        // The grid is taken to list tags in readTags order, so the tag's array index is its cell
        // position.
        int cover = Arrays.asList(PreferenceUtilities.readTags(activity)).indexOf("cover");
        // Clicking the cell toggles the tag; cover starts ticked, so this unticks it and lets the
        // covers-album version be found.
        grid.performItemClick(grid.getChildAt(cover), cover, grid.getItemIdAtPosition(cover));
        activity.searchSong("The Paper Lanterns@@@Harbor Lights", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        assertEquals("The Paper Lanterns - Harbor Lights", activity.getFirstSong().getArtist() + " - " + activity.getFirstSong().getSong());

        enter(settings, "addNewTagPreference", "live");
        assertTrue(Device.texts(settings.findViewById(R.id.gridView1)).contains("live"));
        // The new tag is avoided straight away, and cover stays off the avoid list after being
        // unticked.
        assertTrue(Arrays.asList(PreferenceUtilities.getTagToAvoidArray(activity)).contains("live"));
        assertFalse(Arrays.asList(PreferenceUtilities.getTagToAvoidArray(activity)).contains("cover"));
    }

    /** A suggestion reaches the developer (an empty one is not sent), whose reply shows at the next start with it. */
    @Test
    public void suggestionReachesTheDeveloper() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        tap(settings, "suggestPreference");
        Dialog dialog = dialogWith(R.id.bodyEditText);
        // Sending with an empty body must leave the dialog open, and no message goes out.
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.bodyEditText)).setText("Please add a sleep timer");
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.suggestionSent), ShadowToast.getTextOfLatestToast());

        // The user-message request must reach the server before a reply is queued for this user
        // ID.
        Device.settleUntil(10000, () -> Device.server.requests().contains("POST music-backend.example/userMessages"));
        Device.server.reply(StatisticsBackendHandler.getUserID(activity), "A sleep timer is on its way.");
        Device.launch();
        // The conversation dialog at the new launch is any showing dialog other than the
        // suggestion dialog.
        Device.settleUntil(20000, () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        String conversation = String.join("\n", Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The user's message must come before the reply in the joined dialog text.
        assertTrue(conversation, conversation.indexOf("Please add a sleep timer") < conversation.indexOf("A sleep timer is on its way."));
    }

    /** The equalizer opens the device's panel for the player's audio session, or says there is none. */
    @Test
    public void equalizerOpensTheSystemPanelOrSaysItIsMissing() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        tap(settings, "equalizerPreference");
        // No activity answers the panel action yet, so only the missing-equalizer dialog appears
        // and nothing is started.
        assertTrue(showsDialogSaying(activity.getString(R.string.equalizerMissed)));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // A panel activity is registered with a filter for the panel action and the default
        // category, which implicit intents are resolved against.
        ComponentName panel = new ComponentName("com.example.audiofx", "com.example.audiofx.Panel");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(panel);
        IntentFilter filter = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(panel, filter);
        tap(settings, "equalizerPreference");
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, opened.getAction());
        // The extra must be the shared media player's session id; -1 as the default makes a
        // missing extra fail unless the session id is itself -1.
        assertEquals(CrossApplicationReferencesSingleton.getInstance().getMediaPlayer().getAudioSessionId(), opened.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    /** A new language closes the settings and asks, in that language, for the restart that applies it. */
    @Test
    public void languageAppliesAfterTheRestart() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        choose(settings, "languagePreference", "Italiano");
        // The restart toast is expected in Italian straight away.
        Device.settleUntil(5000, () -> "Riavvia l'app per applicare la modifica".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());

        MainActivity restarted = Device.launch();
        // The new launch reads the saved setting, so the resources' first locale must be Italian.
        assertEquals("it", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Riavvia l'app per applicare la modifica", restarted.getString(R.string.restartApp));
        assertEquals("Italiano", openSettings(restarted).findPreference("languagePreference").getTitle());
    }

    /** A new colour theme closes the settings and asks for the restart that paints the app with it. */
    @Test
    public void themeAppliesAfterTheRestart() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        choose(settings, "themePreference", "Blue");
        Device.settleUntil(5000, () -> activity.getString(R.string.restartApp).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());

        MainActivity restarted = Device.launch();
        // The toolbar background is compared with the colour ThemeHandler gives for BLUE.
        assertEquals(ThemeHandler.getColor(Themes.BLUE), ((ColorDrawable) restarted.findViewById(R.id.my_toolbar).getBackground()).getColor());
        assertEquals("Blue", openSettings(restarted).findPreference("themePreference").getTitle());
    }

    /** The public nickname is saved and shown; a blank one keeps it unset. */
    @Test
    public void nicknameIsSavedUnlessBlank() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        enter(settings, "changeUsername", "   ");
        // A name made only of spaces leaves the saved nickname empty rather than storing the
        // spaces.
        assertEquals("", PersonalPlaylistHandler.getSavedUSername(activity));
        enter(settings, "changeUsername", "tidewalker");
        // The preference's title shows the saved name.
        assertEquals("tidewalker", settings.findPreference("changeUsername").getTitle());
        assertEquals("tidewalker", PersonalPlaylistHandler.getSavedUSername(activity));
    }

    /** The about dialog tells about the app and closes with its button. */
    @Test
    public void aboutDialogShowsAndCloses() {
        MainActivity activity = Device.launch();
        SettingActivity settings = openSettings(activity);
        tap(settings, "infoPreference");
        Dialog about = dialogWith(R.id.infoTextView);
        String text = String.join("\n", Device.texts(about.getWindow().getDecorView()));
        // The text must name the app and must not carry the unreplaced @app_name@ marker.
        assertTrue(text, text.contains(activity.getString(R.string.app_name)) && !text.contains("@app_name@"));
        about.findViewById(R.id.button1).performClick();
        assertFalse(about.isShowing());
    }

    /** Opens the settings as the drawer's settings row does. */
    public static SettingActivity openSettings(MainActivity activity) {
        // The first-visit state is read before the page opens, because the tip handling below
        // depends on it.
        boolean firstVisit = activity.getSharedPreferences("firstTimesFileName", 0).getInt("settingsPage", 0) == 0;
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // A click before the listener is set would do nothing, so the wait comes first.
        Device.settleUntil(20000, () -> drawer.getOnItemClickListener() != null);
        // Row 2 of the drawer is the settings row; its started intent is built into a real
        // activity, because Robolectric does not launch it on its own.
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Device.settleUntil(10000, () -> settings.findViewById(R.id.gridView1) != null);
        if (firstVisit) {
            // a tip comes up; the user reads it and taps OK
            Device.settleUntil(10000, () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.tipsBodyTextView) != null));
            // The tip is closed with its button1 before the settings are handed back.
            dialogWith(R.id.tipsBodyTextView).findViewById(R.id.button1).performClick();
        }
        return settings;
    }

    /** Taps the settings row of the preference with this key. */
    public static void tap(SettingActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity against the Preference object, since the list's items
            // are the preferences themselves.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                // A null view is passed; the click is dispatched by position and id.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                Device.settle(300);
                return;
            }
        }
        // Thrown when no row holds the key, for example when the key is misspelled.
        throw new AssertionError("no row " + key);
    }

    /** The shown dialog holding this view, the newest first. */
    public static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searching from the end returns the latest shown dialog, passing over older dialogs that
        // still show the same view.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) return dialogs.get(i);
        }
        throw new AssertionError("no dialog shows " + viewId);
    }

    /** Whether a shown dialog says this. */
    public static boolean showsDialogSaying(String message) {
        // A dialog counts only while it is showing, and only if one of its Device.texts entries
        // equals the message exactly.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && Device.texts(dialog.getWindow().getDecorView()).contains(message));
    }

    /** Types into a text preference's dialog and confirms. */
    public static void enter(SettingActivity settings, String key, String text) {
        tap(settings, key);
        // The dialog exists only after the tap opened it, so it is read from the preference
        // afterwards.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // android.R.id.edit is the EditText that a text preference's dialog holds; the positive
        // button confirms what was typed into it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(300);
    }

    /** Picks an entry of a list preference's dialog. */
    public static void choose(SettingActivity settings, String key, String entry) {
        tap(settings, key);
        ListView list = ((AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog()).getListView();
        // Entries are matched by their shown label, so the label must be in the app's current
        // language.
        int row = Device.texts(list).indexOf(entry);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Device.settle(300);
    }
}
