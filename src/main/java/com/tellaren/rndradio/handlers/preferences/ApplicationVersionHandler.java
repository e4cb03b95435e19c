/*
 * Checks a remote endpoint at most once a day for the latest published version number. If that
 * version is higher than the installed one and the store intent resolves, it shows a dialog
 * offering to open the store page. Separately, on the first launch of each installed version it
 * shows a one-time dialog listing that version's new features, picked from an in-memory table that
 * prefers a locale-specific entry over the generic one. Both public methods take the MainActivity
 * and post their dialog work to its UI thread, while the version check itself runs on the caller's
 * thread. State lives in one SharedPreferences file: the last remote-check time and a per-version
 * shown flag.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.DeviceMethods;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.util.HashMap;
import java.util.Map;

public class ApplicationVersionHandler {
    /**
     * Preferences file shared by both checks; it holds 'lastUpdateTime' and one
     * 'firstTime-<version>' boolean per version launched.
     */
    private static final String FILE_NAME = "applicationVersionFile";
    /**
     * Minimum gap between remote version checks: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long REFRESH_TIME = 1000L * 60 * 60 * 24;
    private static final String URL = "https://api-server.example/application/lastVersion?secret=@secret@";

    /**
     * Release notes keyed by version name, optionally suffixed with '-<locale>' as in '2.5.6-it'.
     * Each value holds items separated by ';', and the empty item after a trailing ';' is dropped
     * by String.split. A version with no key here gets no what's-new dialog.
     */
    private static final Map<String, String> WHATS_NEW_COMMENTS_MAP = new HashMap<String, String>() {
        // Required because the double-brace initializer creates an anonymous HashMap subclass,
        // which is Serializable.
        private static final long serialVersionUID = -3269793079058115798L;

        {
            put("2.2.16", "Music Equalizer;Possibility to import/export preferences under 'Settings' menu");
            put("2.2.17", "Removed Jamendo from streaming services;");
            put("2.3.0", "New 'Playlist' section available from main menu;'Suggestion' button moved under 'Settings' section");
            put("2.3.1", "New 'Playlist' section available from main menu;'Suggestion' button moved under 'Settings' section");
            put("2.3.9", "Possibility to save and follow your favourite playlists");
            put("2.3.11", "Added 'Latest Updated Playlists' under 'Playlist' section;Added split-screen support;Fixed problems with equalizer;");
            put("2.3.12", "Added 'Hindi' in music genres;'Info' and 'Equalizer' buttons moved into 'Settings' section;Added 'ChartLyrics' in music lyrics sources;Added 'Folders' section in local music library tab;Added Playlists in 'You may like' section in homepage tab;Minor graphic changes in 'Playlists' section;");
            put("2.3.13", "Solved 'Set as ringtone' bug");
            put("2.4.0", "Added 'Queue as Next' option in music library");
            put("2.4.1", "Added 'Queue as Next' option in music library");
            put("2.4.2", "Added support for Italian language");
            put("2.4.4", "Added support for Spanish language");
            put("2.4.5", "Added themes in 'Preference' section;Artist/Song information in all languages;");
            put("2.4.5-it", "Aggiunti temi nella sezione 'Impostazioni';Informazioni artisti/canzoni in tutti i linguaggi;");
            put("2.4.5-es", "Temas añadidos en la sección 'Preferencia';Información del artista/canción en todos los idiomas");
            put("2.4.6", "Added Portuguese language");
            put("2.4.6-it", "Aggiunto linguaggio Portoghese");
            put("2.4.6-es", "Idioma portugués añadido");
            put("2.4.6-pt", "Língua portuguesa adicionada");
            put("2.4.14", "Possibility to edit local song info");
            put("2.4.14-it", "Possibilità di modificare info delle canzoni locali");
            put("2.4.14-es", "Posibilidad de editar informaci\u00f3n de la canci\u00f3n local");
            put("2.4.14-pt", "Possibilidade de editar informa\u00e7\u00f5es sobre m\u00fasicas locais");
            put("2.4.14-fr", "Possibilit\u00e9 d'\u00e9diter des infos sur la chanson locale");
            put("2.5.0", "Improved song loading speed;Fully integrated with Bluetooth devices;");
            put("2.5.0-it", "Caricamento pi\u00f9 veloce;Completamente integrato con dispositivi Bluettoth;");
            put("2.5.0-es", "Velocidad de carga de canciones mejorada;Totalmente integrado con dispositivos Bluetooth;");
            put("2.5.0-pt", "Melhor velocidade de carregamento de m\u00fasicas;Totalmente integrado com dispositivos Bluetooth;");
            put("2.5.0-fr", "Vitesse de chargement de la chanson am\u00e9lior\u00e9e;Enti\u00e8rement int\u00e9gr\u00e9 avec les appareils Bluetooth;");
            put("2.5.6", "Added playlist tags;");
            put("2.5.6-it", "Aggiunti tag alle playlist;");
            put("2.5.6-es", "Tag de playlist agregadas;");
            put("2.5.6-pt", "Tags de playlist adicionadas;");
            put("2.5.6-fr", "Ajout de balises de playlist;");
        }
    };

    /**
     * Returns true only when the update dialog was scheduled. It returns false inside the throttle
     * window, for an empty or unparsable response, for a version that is not higher, when no
     * activity handles the store intent, or while MainActivity is not running. The timestamp is
     * written as soon as the request returns, before its content is looked at, so an empty answer
     * also waits a full day before the next try.
     */
    public static boolean checkAppVersion(final MainActivity mainActivity) {

        final Context context = mainActivity.getApplicationContext();
        final SharedPreferences pref = context.getSharedPreferences(FILE_NAME, 0);
        final long lastUpdateTime = pref.getLong("lastUpdateTime", 0L);
        // A stored 0 means never checked; otherwise the gap must exceed REFRESH_TIME. For example,
        // a last check at 1,000,000 ms and now 87,400,001 ms gives 86,400,001 > 86,400,000, so the
        // check runs.
        if (lastUpdateTime == 0L || (System.currentTimeMillis() - lastUpdateTime) > REFRESH_TIME) {

            String url = URL;
            url = url.replace("@secret@", SecretBuilder.build());
            String version = InternetUtilityClass.getPageContent(url);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastUpdateTime", System.currentTimeMillis());
            editor.apply();

            if (!version.equals("")) {
                boolean isNewer = false;
                try {
                    // Compares numeric components left to right and stops at the first difference.
                    // Remote 2.5.10 against installed 2.5.6 reaches 10 > 6 and sets isNewer, while
                    // 2.4.9 against 2.5.0 stops at 4 < 5. Equal versions run out of components
                    // with isNewer still false. A component that is not an integer throws
                    // NumberFormatException, which is swallowed, leaving isNewer false.
                    String[] newValues = version.split("\\.");
                    String[] myValues = DeviceMethods.getAppVersion(context).split("\\.");
                    for (int i = 0; i<newValues.length; i++) {
                        if (Integer.parseInt(newValues[i]) > Integer.parseInt(myValues[i])) {
                            isNewer = true;
                            break;
                        } else if (Integer.parseInt(newValues[i]) < Integer.parseInt(myValues[i])) {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                if (isNewer) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Store details URI for this package. The dialog is shown only if
                    // isIntentValid finds an activity for it and MainActivity.isRunning is set.
                    intent.setData(Uri.parse("market://details?id=com.tellaren.rndradio"));
                    if (CommonVariables.isIntentValid(intent, context) && MainActivity.isRunning) {
                        showDialog(mainActivity, intent);
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Posts through runOnUiThread so the dialog is built on the UI thread whichever thread
     * checkAppVersion ran on. setCancelable(false) blocks back-press and outside-touch dismissal,
     * so the dialog closes only through one of its two buttons.
     */
    private static void showDialog(final MainActivity mainActivity, final Intent intent) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.new_app_version_layout);
                dialog.setCancelable(false);

                // Sizes the placeholder view to 4/5 of the shorter screen side, fixing the dialog
                // width in either orientation: a 1080×2340 display gives 1080 × 4 / 5 = 864 px.
                DisplayMetrics dm = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;
                final View emptyText = dialog.findViewById(R.id.emptytextView);
                ViewGroup.LayoutParams layoutParams = emptyText.getLayoutParams();
                layoutParams.width = Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5;
                emptyText.setLayoutParams(layoutParams);

                // Opens the store page and then dismisses; if startActivity throws, the exception
                // is swallowed and the dialog stays open.
                Button button1 = dialog.findViewById(R.id.button1);
                button1.setOnClickListener(new View.OnClickListener () {
                    public void onClick(View view) {
                        try {
                            mainActivity.startActivity(intent);
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                // Dismisses without opening the store; because of the daily throttle, the prompt
                // can return after the next REFRESH_TIME.
                Button button3 = dialog.findViewById(R.id.button3);
                button3.setOnClickListener(new View.OnClickListener () {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // show() throws when the activity's window token is no longer valid; that
                // exception is swallowed and the prompt is simply not shown.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Returns true when the what's-new dialog was scheduled. That needs the 'firstTime-<version>'
     * flag still at its default true and a release note for the installed version. The flag is
     * cleared inside the posted Runnable before show(), so the notes count as seen even if show()
     * throws.
     */
    public static boolean checkFirstTimeNewVersionOpened(final MainActivity mainActivity) {
        final String currentAppVersion = DeviceMethods.getAppVersion(mainActivity.getApplicationContext());
        final SharedPreferences pref = mainActivity.getApplicationContext().getSharedPreferences(FILE_NAME, 0);
        boolean firstTime = pref.getBoolean("firstTime-" + currentAppVersion, true);
        String locale = DeviceMethods.getLocale(mainActivity.getApplicationContext());
        final String newComment;
        // Tries the locale-specific key first: for version 2.5.6 and a locale of 'it', '2.5.6-it'
        // is used, otherwise plain '2.5.6'. A version with neither key yields null, and no dialog
        // is shown.
        if (WHATS_NEW_COMMENTS_MAP.containsKey(currentAppVersion + "-" + locale)) {
            newComment = WHATS_NEW_COMMENTS_MAP.get(currentAppVersion + "-" + locale);
        } else {
            newComment = WHATS_NEW_COMMENTS_MAP.get(currentAppVersion);
        }
        if (firstTime && newComment != null) {

            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final Dialog dialog = new Dialog(mainActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.new_features_layout);
                    dialog.setCancelable(false);

                    DisplayMetrics dm = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;
                    final View emptyText = dialog.findViewById(R.id.emptytextView);
                    ViewGroup.LayoutParams layoutParams = emptyText.getLayoutParams();
                    layoutParams.width = Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5;
                    emptyText.setLayoutParams(layoutParams);

                    // Turns ';'-separated items into one '- item' per line, adding a newline only
                    // before items after the first. For example, 'A;B;' becomes '- A' and '- B' on
                    // two lines.
                    StringBuilder sb = new StringBuilder();
                    for (String comment : newComment.split(";")) {
                        if (sb.length()>0) {
                            sb.append("\n");
                        }
                        sb.append("- ");
                        sb.append(comment);
                    }

                    final TextView text = dialog.findViewById(R.id.textView2);
                    text.setText(sb.toString());

                    final Button button2 = dialog.findViewById(R.id.button2);
                    button2.setOnClickListener(new View.OnClickListener () {
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Because the flag is keyed by version name, each version's notes appear once,
                    // and upgrading to a new version name starts again from the default true.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("firstTime-" + currentAppVersion, false);
                    editor.apply();

                    try {
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }
}
