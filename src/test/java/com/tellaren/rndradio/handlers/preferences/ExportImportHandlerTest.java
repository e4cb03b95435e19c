/*
 * Covers moving settings between the app and an account on the test server: export by signing up
 * or logging in, and import into a cleared install. Tests go through the settings screen with the
 * PreferenceUtilitiesTest helpers, fill the export or import dialog with signUp or logIn, then
 * wait for a toast or an error dialog and read what the server stored through
 * Device.server.settings. freshInstall removes every preference file, database and app folder
 * before a new process, so anything the import test finds afterwards had to come back from the
 * server.
 */
package com.tellaren.rndradio.handlers.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SettingActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.Themes;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.preferences.PreferenceUtilitiesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportImportHandlerTest {

    /** Signing up exports the settings to the new account, and logging in exports them again; a name already taken is refused. */
    @Test
    public void signingUpExportsTheSettingsToTheAccount() {
        Device.newProcess();
        MainActivity activity = Device.launch();
        SettingActivity settings = PreferenceUtilitiesTest.openSettings(activity);
        // Adding "live" to the tags to avoid gives the exported value a known last entry to check.
        PreferenceUtilitiesTest.enter(settings, "addNewTagPreference", "live");
        signUp(settings, "tidewalker", "harbor-lights-42");
        Device.settleUntil(20000, () -> ShadowToast.showedToast(activity.getString(R.string.exportCompleted)));
        Map<String, String> account = Device.server.settings("tidewalker");
        assertEquals("RED-en", account.get("languageTheme"));
        // The tags to avoid are exported as name,true pairs joined by ";", starting with cover and
        // ending with the newly added live.
        assertTrue(account.get("tagsToAvoid"), account.get("tagsToAvoid").startsWith("cover,true;") && account.get("tagsToAvoid").endsWith(";live,true"));
        assertEquals("tidewalker", activity.getSharedPreferences("credentialFile", 0).getString("username", ""));

        // Signing up again under the same name must be refused and leave the stored account
        // exactly as it was.
        signUp(settings, "tidewalker", "another-pass-7");
        Device.settleUntil(10000, () -> PreferenceUtilitiesTest.showsDialogSaying(activity.getString(R.string.usernameAlreadyUsed)));
        assertEquals(account, Device.server.settings("tidewalker"));

        PreferenceUtilitiesTest.enter(settings, "addNewTagPreference", "acoustic");
        // Logging in through export sends the settings again, so the tag added since must now
        // follow live.
        logIn(settings, "export", "tidewalker", "harbor-lights-42");
        Device.settleUntil(20000, () -> Device.server.settings("tidewalker").get("tagsToAvoid").endsWith(";live,true;acoustic,true"));
    }

    /** A fresh install imports an account's settings, once its password is given right. */
    @Test
    public void aFreshInstallImportsTheSettings() {
        Device.newProcess();
        MainActivity activity = Device.launch();
        // Playing and liking a song, choosing a theme and adding a tag give the account a
        // favourite, a theme and a tag to carry across.
        activity.searchSong("Night Harbor@@@Salt Roads", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        activity.findViewById(R.id.thumbsUp).performClick();
        activity.findViewById(R.id.playButton).performClick();
        SettingActivity settings = PreferenceUtilitiesTest.openSettings(activity);
        PreferenceUtilitiesTest.choose(settings, "themePreference", "Blue");
        settings = PreferenceUtilitiesTest.openSettings(activity);
        PreferenceUtilitiesTest.enter(settings, "addNewTagPreference", "live");
        signUp(settings, "harborfan", "salt-roads-7");
        Device.settleUntil(20000, () -> ShadowToast.showedToast(activity.getString(R.string.exportCompleted)));

        freshInstall();
        MainActivity fresh = Device.launch();
        settings = PreferenceUtilitiesTest.openSettings(fresh);
        // A wrong password first: the import must fail with an error dialog and bring in no
        // favourites.
        logIn(settings, "import", "harborfan", "salt-roads-8");

        Device.settleUntil(10000, () -> PreferenceUtilitiesTest.showsDialogSaying(fresh.getString(R.string.usernamePasswordWrong)));
        assertTrue(SongUtilites.getSavedSongs(fresh).isEmpty());
        logIn(settings, "import", "harborfan", "salt-roads-7");
        Device.settleUntil(20000, () -> ShadowToast.showedToast(fresh.getString(R.string.importCompleted)));
        // The import must restore the liked song as a saved song, along with the theme and the
        // avoided tag.
        SongInfo favourite = SongUtilites.getSavedSongs(fresh).get(0);
        assertEquals("Night Harbor - Salt Roads", favourite.getArtist() + " - " + favourite.getSong());
        assertEquals(Themes.BLUE, PreferenceUtilities.getSelectedTheme(fresh));
        assertTrue(Arrays.asList(PreferenceUtilities.getTagToAvoidArray(fresh)).contains("live"));
    }

    /** Signs up on the export dialog's sign-up tab. */
    private static void signUp(SettingActivity settings, String username, String password) {
        PreferenceUtilitiesTest.tap(settings, "export");
        Dialog dialog = PreferenceUtilitiesTest.dialogWith(R.id.signupButton);
        // The sign-up button switches the dialog to its sign-up form before the fields are filled;
        // button1 then submits it, with the password entered twice.
        dialog.findViewById(R.id.signupButton).performClick();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.repeatPassword)).setText(password);
        dialog.findViewById(R.id.button1).performClick();
    }

    /** Logs in on the export or import dialog. */
    private static void logIn(SettingActivity settings, String key, String username, String password) {
        PreferenceUtilitiesTest.tap(settings, key);
        Dialog dialog = PreferenceUtilitiesTest.dialogWith(R.id.usernameLogin);
        ((EditText) dialog.findViewById(R.id.usernameLogin)).setText(username);
        ((EditText) dialog.findViewById(R.id.passwordLogin)).setText(password);
        // button2 submits the login form, whether the dialog was opened for export or for import.
        dialog.findViewById(R.id.button2).performClick();
    }

    /** A new install: none of the app's stores (preferences, databases, files), in a new process. */
    private static void freshInstall() {
        Application app = RuntimeEnvironment.getApplication();
        // Each file in shared_prefs is named with ".xml", which is stripped because
        // deleteSharedPreferences takes the preference name.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) app.deleteSharedPreferences(prefs.replace(".xml", ""));
        for (String database : app.databaseList()) app.deleteDatabase(database);
        for (File dir : new File[]{app.getFilesDir(), new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name))}) {
            try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
                // Files.walk lists a folder before its contents, so reverse order deletes children
                // first, since File.delete cannot remove a non-empty folder; a folder that is
                // missing makes the walk throw, and the test then fails.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // The new process comes last, so the next launch starts from the cleared stores.
        Device.newProcess();
    }
}
