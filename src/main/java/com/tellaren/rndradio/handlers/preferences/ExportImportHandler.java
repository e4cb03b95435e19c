/*
 * Backs up the radio app's local data to a remote settings service under a username and password,
 * and restores it from there. showExportDialog and showImportDialog build a dialog on the UI
 * thread and wire its buttons to the input checks. Once the input passes, a check starts a
 * background thread that runs sign-up, export or import. Those workers post notification updates,
 * toasts and error dialogs back through activity.runOnUiThread. The fields activity, dialog,
 * mBuilder, mNotifyManager and color are shared by every step, so a show method has to run before
 * any button handler, and the check that starts a worker sets up the notification objects that
 * worker's older-API branch uses. Credentials that the server accepts are stored in a private
 * preferences file and filled into the login fields the next time either dialog opens.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.RsaUtilities;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.PlaySetting;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.LocalPlaySettingsSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.singletons.TypefaceSingleton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds the state of one dialog session. Calling a show method again replaces
 * activity and dialog, so any worker thread still running will then post its UI updates to the new
 * ones.
 */
public class ExportImportHandler {

    /**
     * Set by showExportDialog and showImportDialog and null until then. Every UI post, string
     * lookup and preferences access goes through it.
     */
    private Activity activity;
    /**
     * Name of the private SharedPreferences file where saveCredential writes the keys username and
     * password, and where getSavedUSername and getSavedPassword read them.
     */
    private static final String FILE_NAME = "credentialFile";
    private static final String GET_PUBLIC_KEY_URL = "https://settings-sync.example/keys/public?secret=@secret@";
    private static final String VERIFY_USER_AVAILABILITY_URL = "https://settings-sync.example/users/@user@/check?secret=@secret@";
    /**
     * Takes a POST body with username, an encrypted password token, a category type and its data.
     * Success means code 200 with the body "ok" in any case.
     */
    private static final String ADD_SETTING_URL = "https://settings-sync.example/settings/add?secret=@secret@";
    private static final String ADD_USER_URL = "https://settings-sync.example/users/add?secret=@secret@";
    private static final String GET_SETTING_URL = "https://settings-sync.example/settings/@user@/@type@?secret=@secret@";

    /**
     * Most favourites sent in one request. For example, 250 saved songs become three posts,
     * favourites-0, favourites-1 and favourites-2, holding 100, 100 and 50 songs.
     */
    private static final int FAVOURITE_SONG_CHUCK_SIZE = 100;

    /**
     * Label color of the selected tab in switchTab.
     */
    private static final int ACTIVE_TEXT_COLOR = Color.parseColor("#FFFFFFFF");
    /**
     * Label color of the unselected tab in switchTab.
     */
    private static final int INACTIVE_TEXT_COLOR = Color.parseColor("#77FFFFFF");

    /**
     * Notification accent color. It starts as red and is replaced with the theme's darker primary
     * color by showExportDialog, verifySignupInput and the older-API import branch.
     * showImportDialog does not set it, so on Oreo and later an import uses whatever value this
     * instance already holds.
     */
    private Integer color = Color.RED;

    /**
     * The same id has to be passed to notify and cancel so that the older-API progress
     * notification built here can be updated and removed.
     */
    public static final int NOTIFICATION_ID = 321;

    /**
     * Older-API progress notification builder. verifySignupInput creates it on every API level,
     * and verifyLoginInput creates it only below Oreo.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * The export or import dialog currently shown. Every findViewById in the handlers and workers
     * resolves against it.
     */
    private Dialog dialog;

    /**
     * Does no setup, so nothing works until showExportDialog or showImportDialog has stored an
     * activity.
     */
    public ExportImportHandler(){

    }

    /**
     * Opens the export dialog, which has a sign-up tab and a login tab. Both paths end in
     * startExportProcess on a worker thread.
     */
    public void showExportDialog(Activity activity){

        // Taken here so that the tab underline colors and later notifications share the theme
        // color.
        color = ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext());

        this.activity = activity;

        // The dialog is built inside runOnUiThread, so this method may be called from any thread,
        // but the fields it sets are filled in only once the runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.export_settings_layout);
                dialog.setCancelable(true);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Sets the enter and exit animation style on the dialog window's attribute object.
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.windowAnimations = R.style.SimpleDialogAnimation;

                // Both tab underlines get the theme color here. switchTab later changes only their
                // heights.
                dialog.findViewById(R.id.selector1).setBackgroundColor(ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext()));
                dialog.findViewById(R.id.selector2).setBackgroundColor(ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext()));

                // Covers the wrappers of both forms, three for sign-up and two for login, so both
                // use the app typeface.
                int[] wrappers = new int[]{R.id.usernameWrapper, R.id.passwordWrapper, R.id.repeatPasswordWrapper, R.id.usernameLoginWrapper, R.id.passwordLoginWrapper};

                for (int i = 0; i < wrappers.length; i++){
                    TextInputLayout inputLayout = dialog.findViewById(wrappers[i]);
                    inputLayout.setTypeface(TypefaceSingleton.getInstance(null).getTypeface());
                }

                ((TextView)dialog.findViewById(R.id.signupButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the sign-up form.
                        switchTab(false);
                    }
                });

                ((TextView)dialog.findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the login form.
                        switchTab(true);
                    }
                });

                ((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-up submit: validates the three fields, then signs up and exports.
                        verifySignupInput();
                    }
                });

                ((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login submit for export. false routes verifyLoginInput to
                        // startExportProcess instead of import.
                        verifyLoginInput(false);
                    }
                });

                // Both return "" when nothing is stored, which is the case the check below treats
                // as having no saved account.
                String username = getSavedUSername();
                String password = getSavedPassword();

                // The login form is filled in and selected only when both values are non-empty.
                // Otherwise the dialog opens on the tab that the layout shows by default.
                if (!username.equals("") && !password.equals("")){
                    ((EditText) dialog.findViewById(R.id.usernameLogin)).setText(username);
                    ((EditText) dialog.findViewById(R.id.passwordLogin)).setText(password);

                    switchTab(true);
                }

                // Nothing after this line runs until the user presses a button.
                dialog.show();

            }
        });

    }

    /**
     * Runs on the UI thread from the sign-up button. The fields are checked in order and only the
     * first failure is flagged: a username of at least 3 characters, a password of at least 6, and
     * a repeat equal to the password. For example, "ab" stops at the username check.
     */
    private void verifySignupInput(){

        final String username = ((EditText) dialog.findViewById(R.id.username)).getText().toString();

        if (username == null || username.length() < 3){
            ((EditText) dialog.findViewById(R.id.username)).setError("Username must be at least 3 characters");
            return;
        }

        final String password = ((EditText) dialog.findViewById(R.id.password)).getText().toString();

        if (password == null || password.length() < 6){
            ((EditText) dialog.findViewById(R.id.password)).setError("Password must be at least 6 characters");
            return;
        }

        String repeatPassword = ((EditText) dialog.findViewById(R.id.repeatPassword)).getText().toString();

        if (repeatPassword == null || !repeatPassword.equals(password)){
            ((EditText) dialog.findViewById(R.id.repeatPassword)).setError("The password does not match");
            return;
        }

        // Built here on every API level because startSignUpProcess uses mBuilder in its older-API
        // branch and calls mNotifyManager.cancel on every failure path whatever the API level.
        mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(activity, "com.tellaren.rndradio.notification.importExport");
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
        // A zero maximum with the indeterminate flag shows a moving bar with no percentage.
        mBuilder.setProgress(0, 0, true);
        color = ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext());
        mBuilder.setColor(color);

        // Sign-up does blocking network calls, so it runs on a new thread instead of the click
        // handler's UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startSignUpProcess(username, password);
            }
        }).start();

    }

    /**
     * Shared by the export login button (false) and the import button (true). The length rules
     * match sign-up, but the error texts come from string resources.
     */
    private void verifyLoginInput(final boolean isImport){

        final String username = ((EditText) dialog.findViewById(R.id.usernameLogin)).getText().toString();

        if (username == null || username.length() < 3){
            ((EditText) dialog.findViewById(R.id.usernameLogin)).setError(activity.getString(R.string.usernamePolicy));
            return;
        }

        final String password = ((EditText) dialog.findViewById(R.id.passwordLogin)).getText().toString();

        if (password == null || password.length() < 6){
            ((EditText) dialog.findViewById(R.id.passwordLogin)).setError(activity.getString(R.string.passwordPolicy));
            return;
        }

        // Below Oreo the notification is built and posted directly. From Oreo on, the shared
        // notification helper shows it, and any exception from the helper is ignored so the
        // process still starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(activity, "com.tellaren.rndradio.notification.importExport");
            mBuilder.setContentTitle(activity.getString(R.string.startingProcess))
                    .setSmallIcon(isImport ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload);
            mBuilder.setProgress(0, 0, true);
            mBuilder.setColor(color);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        else {
            try {
                int notificationIcon = isImport ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload;
                CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().showExportNotification(color, activity.getString(R.string.startingProcess), notificationIcon);
            }
            catch (Exception ignored){}
        }

        // Runs the chosen process off the UI thread. Both processes dismiss the dialog themselves
        // once they start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isImport){
                    startImportProcess(username, password);
                }
                else {
                    startExportProcess(username, password);
                }
            }
        }).start();


    }

    /**
     * Shows one form and hides the other with INVISIBLE, which keeps its layout space, so the
     * dialog does not change size. The active tab's underline is set to 5dp tall and the other to
     * 1dp, and the label colors swap the same way: selector1 and the signup label go with sign-up,
     * selector2 and the login label with login.
     */
    private void switchTab(boolean isLogin){

        if (isLogin){
            dialog.findViewById(R.id.signupWrapper).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.loginWrapper).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialog.findViewById(R.id.selector1).getLayoutParams();
            layoutParams.height = CommonVariables.dpToPx(1, activity.getApplicationContext());
            dialog.findViewById(R.id.selector1).setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) dialog.findViewById(R.id.selector2).getLayoutParams();
            layoutParams2.height = CommonVariables.dpToPx(5, activity.getApplicationContext());
            dialog.findViewById(R.id.selector2).setLayoutParams(layoutParams2);

            ((TextView)dialog.findViewById(R.id.signupButton)).setTextColor(INACTIVE_TEXT_COLOR);
            ((TextView)dialog.findViewById(R.id.loginButton)).setTextColor(ACTIVE_TEXT_COLOR);

        }
        else{
            dialog.findViewById(R.id.signupWrapper).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.loginWrapper).setVisibility(View.INVISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialog.findViewById(R.id.selector1).getLayoutParams();
            layoutParams.height = CommonVariables.dpToPx(5, activity.getApplicationContext());
            dialog.findViewById(R.id.selector1).setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) dialog.findViewById(R.id.selector2).getLayoutParams();
            layoutParams2.height = CommonVariables.dpToPx(1, activity.getApplicationContext());
            dialog.findViewById(R.id.selector2).setLayoutParams(layoutParams2);

            ((TextView)dialog.findViewById(R.id.signupButton)).setTextColor(ACTIVE_TEXT_COLOR);
            ((TextView)dialog.findViewById(R.id.loginButton)).setTextColor(INACTIVE_TEXT_COLOR);
        }

    }

    /**
     * Runs on the worker thread. It updates the notification, locks the form, asks whether the
     * username is free, encrypts the password with the key returned by that check, and posts the
     * new user. On success it goes straight on into startExportProcess on the same thread.
     */
    private void startSignUpProcess(final String username, String password){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mBuilder.setContentTitle(activity.getString(R.string.startingProcess));
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
                else {
                    try {
                        CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().showExportNotification(color, activity.getString(R.string.startingProcess), android.R.drawable.stat_sys_upload);
                    }
                    catch (Exception ignored){}
                }
            }
        });

        // The fields stay locked while requests are in flight, and every failure path below
        // unlocks them again.
        enableDisableSignupText(false);

        // The username goes into the URL path, so it is URL-encoded first, for example "dj mix"
        // becomes "dj+mix". If encoding throws, the raw name is used.
        String finalUsername = username;
        try{
            finalUsername = URLEncoder.encode(username, "UTF-8");
        }
        catch (Exception ignored) {}
        // The unencoded username is still what goes into the JSON body below.
        String verificationUrl = VERIFY_USER_AVAILABILITY_URL.replace("@user@", finalUsername).replace("@secret@", SecretBuilder.build());

        String key;
        key = InternetUtilityClass.getPageContent(verificationUrl);

        try {
            // A body that is not JSON throws here and ends in the generic error path of the catch.
            JSONObject jsonObject = new JSONObject(key);

            // Compared case-insensitively. Any other value, including a missing status (optString
            // gives ""), is reported as a username already in use.
            if (jsonObject.optString("status").toLowerCase(Locale.ENGLISH).equals("ok")){
                // Unlike export and import, which send a hashed, timestamped token, sign-up sends
                // the password itself, encrypted with the key from the availability reply.
                String encryptedPassword = RsaUtilities.encryptString(password, StringUtilities.hexStringToByteArray(jsonObject.optString("key")));

                JSONObject request = new JSONObject();
                request.put("username", username);
                request.put("password", encryptedPassword);

                ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(ADD_USER_URL.replace("@secret@", SecretBuilder.build()), request.toString());
                // Success needs both code 200 and the body "ok". Anything else shows the generic
                // error.
                if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){
                    // Credentials are saved before the export starts, so the login fields are
                    // filled in next time even if a later export step fails.
                    saveCredential(username, password);
                    startExportProcess(username, password);
                }
                else{
                    // Failure handling runs on the UI thread. It cancels the older-API
                    // notification, while showError also hides the helper's notification on Oreo
                    // and later, and then unlocks the fields so the user can retry.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNotifyManager.cancel(NOTIFICATION_ID);
                            showError(activity.getString(R.string.genericError));
                            enableDisableSignupText(true);
                        }
                    });
                }
            }
            else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNotifyManager.cancel(NOTIFICATION_ID);
                        showError(activity.getString(R.string.usernameAlreadyUsed));
                        enableDisableSignupText(true);
                    }
                });
            }

        }
        catch (Exception ex){
            // Catches parse, encryption and network failures alike and handles them the same way
            // as a rejected sign-up.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNotifyManager.cancel(NOTIFICATION_ID);
                    showError(activity.getString(R.string.genericError));
                    enableDisableSignupText(true);
                }
            });
        }



    }

    /**
     * Writes both values as given under fixed keys. apply() stores them in the background and does
     * not report errors. Callers reach this after a successful sign-up, after the first accepted
     * export post, and after import passes the password check.
     */
    private void saveCredential(String username, String password){
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Runs on a worker thread and posts one category at a time in a fixed order: localSettings,
     * sources, latestSongs, suggestedSongs, tagsToAvoid, disliked, favourites-N chunks, playlists,
     * playlistFavourites and languageTheme. Each post must get code 200 with "ok". The first
     * failure shows an error, reports the response, and returns, so categories already sent stay
     * on the server.
     */
    private void startExportProcess(final String username, final String password){
        try {

            // Two separate UI posts: the first closes the dialog and shows the starting toast, and
            // the second updates the notification title.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.exportingSettings), Toast.LENGTH_SHORT).show();
                }
            });
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mBuilder.setContentTitle(activity.getString(R.string.exportingSettings));
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    else {
                        try {
                            CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().showExportNotification(color, activity.getString(R.string.exportingSettings), android.R.drawable.stat_sys_upload);
                        }
                        catch (Exception ignored){}
                    }
                }
            });

            // Fetched once and reused for every token in this export. A body that is not valid hex
            // fails here or in encryption and lands in the outer catch.
            String key = InternetUtilityClass.getPageContent(GET_PUBLIC_KEY_URL.replace("@secret@", SecretBuilder.build()));
            byte[] serverKey = StringUtilities.hexStringToByteArray(key);

            Context applicationContext = activity.getApplicationContext();

            // Local play settings save
            JSONObject request = new JSONObject();
            // The repeat and shuffle settings joined by ";". Import splits on ";" and parses index
            // 0 as repeat and index 1 as shuffle.
            final String playSettings = LocalPlaySettingsHandler.getSetting(PlaySetting.REPEAT, applicationContext) +
                    ";" +
                    LocalPlaySettingsHandler.getSetting(PlaySetting.SHUFFLE, applicationContext);

            // Seconds since the epoch. It is recomputed before each post, so every request carries
            // a different token.
            long timestamp = System.currentTimeMillis() / 1000;
            request.put("username", username);
            // The token is MD5 of the decimal timestamp text followed by MD5(password + username),
            // then encrypted with the server key. For timestamp 1700, the outer hash input is
            // "1700" plus the inner hex digest.
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "localSettings");
            // The same request object is reused for every post. username stays as set here, while
            // password, type and data are overwritten each step.
            request.put("data", playSettings);

            ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            // Only this first accepted post saves the credentials, because it is the first point
            // where the server has accepted them.
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){
                saveCredential(username, password);
            }
            else{
                String responseText = responseBean.getResponseBody();
                // A "wrong password" reply (any case) gets its own message and no report. Any
                // other failure shows the generic error and reports the response.
                if (responseText.toLowerCase(Locale.ENGLISH).equals("wrong password")){
                    showError(activity.getString(R.string.usernamePasswordWrong));
                }
                else{
                    showError(activity.getString(R.string.genericError));
                    // The report carries the response code and body and is sent from its own
                    // thread so this worker can return at once.
                    final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                        }
                    }).start();
                }
                // Stops the export before any further category is sent.
                return;
            }

            // Streaming sources save
            final String streamingSources = TextUtils.join(";", PreferenceUtilities.getStreamingSources(applicationContext));
            // The sources are joined by ";". Import stores the whole string with
            // setStreamingSource without splitting it.
            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "sources");
            request.put("data", streamingSources);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            // The empty branch means continue. Only a failure does anything here: it shows an
            // error, reports, and returns.
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Latest songs
            List<SongInfo> latestSongs = LatestSongsHandler.getLatestSongs(applicationContext);
            // A Gson JSON array of SongInfo objects. Import reads it back element by element.
            final String latestSongsJSON = new Gson().toJson(latestSongs);
            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "latestSongs");
            request.put("data", latestSongsJSON);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Same format as the latest songs. Its response is checked by the if below, which also
            // guards the tags step.
            List<SongInfo> suggestedSongs = SuggestedSongsHandler.getSuggestedSongs(applicationContext);
            final String suggestedSongsJSON = new Gson().toJson(suggestedSongs);
            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "suggestedSongs");
            request.put("data", suggestedSongsJSON);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());

            // Tags to avoid
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){
                // Each tag becomes "name,selected" and entries are joined by ";". For example,
                // rock selected and jazz not gives "rock,true;jazz,false", which import splits
                // back into names and flags.
                String[] tags = PreferenceUtilities.readTags(applicationContext);
                StringBuilder tagsValue = new StringBuilder();
                for (int i = 0; i < tags.length; i++){
                    boolean selected = PreferenceUtilities.getKeyValue(tags[i], applicationContext);
                    // Adds a separator only between entries, so there is no leading or trailing
                    // ";".
                    if (tagsValue.length() > 0 ){
                        tagsValue.append(";");
                    }
                    tagsValue.append(tags[i]).append(",").append(selected);
                }
                timestamp = System.currentTimeMillis() / 1000;
                request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
                request.put("type", "tagsToAvoid");
                request.put("data", tagsValue.toString());
                // This response is not checked here. The if below checks it before the disliked
                // list is built.
                responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Disliked list
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){
                // The disliked song keys are turned into a JSON array of strings, compressed, and
                // Base64-encoded with DEFAULT flags. Import reverses these steps in the opposite
                // order.
                List<String> dislikeList = SongVotesHandler.getSongList(applicationContext, SongVote.DISLIKE);
                String dislikeListJSON = new Gson().toJson(dislikeList);

                byte[] compressed = StringUtilities.compress(dislikeListJSON);
                String encoded = Base64.encodeToString(compressed, Base64.DEFAULT);

                timestamp = System.currentTimeMillis() / 1000;
                request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
                request.put("type", "disliked");
                request.put("data", encoded);
                responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Favourites list, sent in chunks of FAVOURITE_SONG_CHUCK_SIZE songs
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){
                // The favourites response is checked only after the disliked post, inside this
                // branch.
                List<SongInfo> songInfos = SongUtilites.getSavedSongs(applicationContext);

                // Rounds up so that a partial last chunk is sent: 250 songs give 2.5, so 3 chunks.
                // An empty list gives 0, so nothing is posted for favourites.
                int fileCount = (int) Math.ceil((songInfos.size() / (double) FAVOURITE_SONG_CHUCK_SIZE));
                for (int i = 0; i < fileCount; i++){
                    // For i = 2 with 250 songs, this takes indices 200 to 250. Math.min keeps the
                    // last chunk inside the list, and the copy gives Gson a plain ArrayList.
                    List<SongInfo> chunkedList = new ArrayList<>(songInfos.subList(i * FAVOURITE_SONG_CHUCK_SIZE, Math.min(i * FAVOURITE_SONG_CHUCK_SIZE + FAVOURITE_SONG_CHUCK_SIZE, songInfos.size())));
                    String chunkJSON = new Gson().toJson(chunkedList);

                    byte[] compressed = StringUtilities.compress(chunkJSON);
                    String encoded = Base64.encodeToString(compressed, Base64.DEFAULT);

                    timestamp = System.currentTimeMillis() / 1000;
                    request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
                    // The index in the type lets import fetch favourites-0, favourites-1 and so on
                    // until an empty reply.
                    request.put("type", "favourites-" + i);
                    request.put("data", encoded);
                    responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
                    // Each chunk is checked on its own. A failure after chunk 0 leaves the earlier
                    // chunks on the server and stops here.
                    if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

                    }
                    else{
                        showError(activity.getString(R.string.genericError));
                        final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                            }
                        }).start();
                        return;
                    }
                }


            }
            else{
                // Reached when the disliked post was rejected, so no favourites are sent.
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Playlists
            String playlistData = PlaylistUtilitiesHandler.getAllPlaylistJsonFormat(activity.getApplicationContext()).toString();
            // Playlists get the same compress and Base64 treatment. Import decodes them into a
            // JSONArray for importPlaylistsFromJson.
            byte[] compressed = StringUtilities.compress(playlistData);
            String encoded = Base64.encodeToString(compressed, Base64.DEFAULT);

            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "playlists");
            request.put("data", encoded);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Favourite playlist
            String favourite = PlaylistUtilitiesHandler.getFavouritePlaylistString(activity.getApplicationContext());
            // The favourite playlist string is sent as PlaylistUtilitiesHandler produced it and is
            // restored as it arrives.
            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "playlistFavourites");
            request.put("data", favourite);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Theme and locale joined by "-". Import passes the whole string to setFromImport.
            String languangeAndTheme = PreferenceUtilities.getSelectedTheme(activity.getApplicationContext()).toString() +
                    "-" +
                    PreferenceUtilities.getSelectedLocale(activity.getApplicationContext());

            timestamp = System.currentTimeMillis() / 1000;
            request.put("password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey));
            request.put("type", "languageTheme");
            request.put("data", languangeAndTheme);
            responseBean = InternetUtilityClass.sendPostWithReturn(ADD_SETTING_URL.replace("@secret@", SecretBuilder.build()), request.toString());
            if (responseBean.getResponseCode() == 200 && responseBean.getResponseBody().toLowerCase(Locale.ENGLISH).equals("ok")){

            }
            else{
                showError(activity.getString(R.string.genericError));
                final Exception exception = new Exception("Export import error. Response code: " + responseBean.getResponseCode() + " - Body: " + responseBean.getResponseBody());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionHandler.saveAndSendException(activity.getApplicationContext(), exception);
                    }
                }).start();
                return;
            }

            // Reached only when every category was accepted: it removes the progress notification
            // for the API level in use, closes the dialog and reports completion.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mNotifyManager.cancel(NOTIFICATION_ID);
                    }
                    else {
                        CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().hideExportNotification();
                    }
                    dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.exportCompleted), Toast.LENGTH_LONG).show();
                }
            });


        }
        catch (final Exception ex){
            // Any exception from key parsing, JSON building, compression or the network calls ends
            // the export here with the generic error and a report.
            showError(activity.getString(R.string.genericError));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExceptionHandler.saveAndSendException(activity.getApplicationContext(), ex);
                }
            }).start();
        }

    }

    /**
     * Callable from any thread. It removes the progress notification in the way that matches the
     * API level, then shows an alert whose OK button only closes it.
     */
    private void showError(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mNotifyManager.cancel(NOTIFICATION_ID);
                }
                else {
                    try {
                        CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().hideExportNotification();
                    }
                    catch (Exception ignored){}
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.error));
                builder.setMessage(message);
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Any exception from showing the alert is ignored, so an error display never
                // throws back into the worker.
                try{
                    builder.show();
                }
                catch (Exception ignored){}

            }
        });
    }

    /**
     * Returns "" when no username has been saved.
     */
    private String getSavedUSername(){
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("username", "");
    }

    /**
     * Returns the stored password as saved by saveCredential, or "" if none.
     */
    private String getSavedPassword(){
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("password", "");
    }

    /**
     * Builds the import dialog. It has only the login form, so there is no tab switching or
     * underline coloring. Saved credentials are filled in when both are non-empty.
     */
    public void showImportDialog(Activity activity){

        this.activity = activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.import_settings_layout);
                dialog.setCancelable(true);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.windowAnimations = R.style.SimpleDialogAnimation;

                // Only the two login wrappers exist in this layout.
                int[] wrappers = new int[]{R.id.usernameLoginWrapper, R.id.passwordLoginWrapper};

                for (int i = 0; i < wrappers.length; i++){
                    TextInputLayout inputLayout = dialog.findViewById(wrappers[i]);
                    inputLayout.setTypeface(TypefaceSingleton.getInstance(null).getTypeface());
                }

                ((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // true makes verifyLoginInput start startImportProcess.
                        verifyLoginInput(true);
                    }
                });

                String username = getSavedUSername();
                String password = getSavedPassword();

                if (!username.equals("") && !password.equals("")){
                    ((EditText) dialog.findViewById(R.id.usernameLogin)).setText(username);
                    ((EditText) dialog.findViewById(R.id.passwordLogin)).setText(password);
                }

                dialog.show();

            }
        });

    }

    /**
     * Runs on a worker thread. Each category is fetched by type with a fresh token, and an empty
     * reply means nothing is stored and the category is skipped. Only the first reply is checked
     * for "wrong password". Latest songs, suggested songs and tags ignore their own parse errors,
     * but failures in disliked, favourites or playlists reach the outer catch and stop every later
     * category.
     */
    private void startImportProcess(final String username, String password){
        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.importingSettings), Toast.LENGTH_SHORT).show();
                }
            });
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The older-API branch also refreshes the theme color here, since
                    // showImportDialog does not set it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mBuilder.setContentTitle(activity.getString(R.string.importingSettings));
                        color = ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext());
                        mBuilder.setColor(color);
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    else {
                        try {
                            CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().showExportNotification(color, activity.getString(R.string.importingSettings), android.R.drawable.stat_sys_download);
                        }
                        catch (Exception ignored){}
                    }
                }
            });

            // Fetched once, like in export, and used for every token below.
            String key = InternetUtilityClass.getPageContent(GET_PUBLIC_KEY_URL.replace("@secret@", SecretBuilder.build()));
            byte[] serverKey = StringUtilities.hexStringToByteArray(key);

            Context applicationContext = activity.getApplicationContext();

            // Local play settings load
            String finalUsername = username;
            // Encoded for the URL path as in sign-up. The raw username is still hashed into the
            // token.
            try{
                finalUsername = URLEncoder.encode(username, "UTF-8");
            }
            catch (Exception ignored) {}

            long timestamp = System.currentTimeMillis() / 1000;
            // @secret@ is replaced before @user@ and @type@. The same order is used for every
            // category below.
            String url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "localSettings");
            // A name and value pair passed to getPageContent: the parameter name "password" and
            // the encrypted token as its value.
            String[] parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};

            String playSettings = InternetUtilityClass.getPageContent(url, parameters);

            // Checked case-insensitively and only here. A wrong password stops the import before
            // anything is written locally.
            if (playSettings.toLowerCase(Locale.ENGLISH).equals("wrong password")){
                showError(activity.getString(R.string.usernamePasswordWrong));
                return;
            }
            else{
                // Credentials are saved once the first reply is not a password error, even if that
                // reply is empty.
                saveCredential(username, password);
                if (!playSettings.equals("")){
                    // Index 0 is repeat and index 1 is shuffle, so "true;false" turns repeat on
                    // and shuffle off. parseBoolean gives false for anything but "true". A reply
                    // without ";" throws on index 1 and ends the import in the outer catch.
                    LocalPlaySettingsHandler.saveSetting(PlaySetting.REPEAT, Boolean.parseBoolean(playSettings.split(";")[0]), applicationContext);
                    LocalPlaySettingsHandler.saveSetting(PlaySetting.SHUFFLE, Boolean.parseBoolean(playSettings.split(";")[1]), applicationContext);
                    // Refreshes the singleton so the restored settings replace the values it
                    // already holds.
                    LocalPlaySettingsSingleton.getInstance(applicationContext).refresh();
                }
            }

            // Streaming sources load
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "sources");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String sources = InternetUtilityClass.getPageContent(url, parameters);
            // Stored as the raw ";"-joined string that export produced.
            if (!sources.equals("")){
                PreferenceUtilities.setStreamingSource(applicationContext, sources);
            }

            // Latest songs
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "latestSongs");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String latestSongs = InternetUtilityClass.getPageContent(url, parameters);
            if (!latestSongs.equals("")){
                try {
                    JSONArray jsonArray = new JSONArray(latestSongs);
                    // Walks the array from the last element to the first, so index 0 is saved
                    // last.
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        JSONObject singleSong = jsonArray.optJSONObject(i);

                        Gson gson = new Gson();
                        SongInfo songInfo = gson.fromJson(singleSong.toString(), SongInfo.class);
                        // Each song gets an id from a new Random in the range 0 to 99999. A
                        // malformed entry ends the loop, and the error is ignored by the catch
                        // below.
                        LatestSongsHandler.saveSong(new Random().nextInt(100000), songInfo, applicationContext);
                    }
                }
                catch (Exception ignored){}
            }

            // Suggested songs
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "suggestedSongs");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String suggestedSongs = InternetUtilityClass.getPageContent(url, parameters);
            if (!suggestedSongs.equals("")){
                try {
                    JSONArray jsonArray = new JSONArray(suggestedSongs);
                    // Same reverse walk as the latest songs, and here no id is passed.
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        JSONObject singleSong = jsonArray.optJSONObject(i);

                        Gson gson = new Gson();
                        SongInfo songInfo = gson.fromJson(singleSong.toString(), SongInfo.class);
                        SuggestedSongsHandler.saveSong(songInfo, applicationContext);
                    }
                }
                catch (Exception ignored){
                }
            }

            // Tags to avoid
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "tagsToAvoid");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String tagsToAvoid = InternetUtilityClass.getPageContent(url, parameters);
            if (!tagsToAvoid.equals("")){
                try {
                    // Parses "rock,true;jazz,false" into the tag list "rock,jazz" for setTags,
                    // then sets each tag's flag. An entry without a comma throws when its flag is
                    // read, after setTags has run, and the rest are skipped.
                    String[] tags = tagsToAvoid.split(";");
                    StringBuilder tagString = new StringBuilder();
                    for (int i = 0; i < tags.length; i++){
                        if (tagString.length() > 0){
                            tagString.append(",");
                        }
                        tagString.append(tags[i].split(",")[0]);
                    }
                    PreferenceUtilities.setTags(tagString.toString(), applicationContext);
                    for (int j = 0; j < tags.length; j++){
                        PreferenceUtilities.setKeyValue(tags[j].split(",")[0], Boolean.parseBoolean(tags[j].split(",")[1]), applicationContext);
                    }
                }
                catch (Exception ignored){}

            }

            // Disliked
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "disliked");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String dislikedSongs = InternetUtilityClass.getPageContent(url, parameters);
            if (!dislikedSongs.equals("")){
                // Undoes export's Base64 and compression to get a JSON array of song keys. A
                // malformed payload throws to the outer catch and stops the rest of the import.
                byte[] unencoded = Base64.decode(dislikedSongs, Base64.DEFAULT);
                String decompressed = StringUtilities.decompress(unencoded);

                JSONArray jsonArray = new JSONArray(decompressed);
                for (int i = 0; i < jsonArray.length(); i++){
                    String songKey = jsonArray.optString(i);
                    // Adds only keys not already marked as disliked, so a repeated import does not
                    // add duplicates.
                    if (!SongVotesSingleton.getInstance(applicationContext).isSongPresent(songKey, SongVote.DISLIKE)){
                        SongVotesHandler.addSong(songKey, applicationContext, SongVote.DISLIKE);
                    }
                }
            }

            // Favourites, read chunk by chunk until the server returns nothing
            int category = 0;
            // There is no count on the server side, so the loop fetches favourites-0, favourites-1
            // and so on until a reply is empty. Three stored chunks take four requests.
            while (true){
                timestamp = System.currentTimeMillis() / 1000;
                url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "favourites-" + category);
                parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
                String favouritesString = InternetUtilityClass.getPageContent(url, parameters);
                if (favouritesString.equals("")){
                    break;
                }
                byte[] unencoded = Base64.decode(favouritesString, Base64.DEFAULT);
                String decompressed = StringUtilities.decompress(unencoded);

                JSONArray jsonArray = new JSONArray(decompressed);
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject singleSong = jsonArray.optJSONObject(i);
                    Gson gson = new Gson();
                    SongInfo songInfo = gson.fromJson(singleSong.toString(), SongInfo.class);
                    // Each song is passed to saveSong. This method makes no presence check before
                    // saving.
                    SongUtilites.saveSong(songInfo, applicationContext);
                }

                // Moves to the next chunk's type name.
                category ++;
            }

            // Playlists
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "playlists");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String playlists = InternetUtilityClass.getPageContent(url, parameters);
            // The decoded JSON array goes to importPlaylistsFromJson. A decode or parse error ends
            // the import in the outer catch.
            if (!playlists.equals("")){
                byte[] unencoded = Base64.decode(playlists, Base64.DEFAULT);
                String decompressed = StringUtilities.decompress(unencoded);
                JSONArray jsonArray = new JSONArray(decompressed);
                PlaylistUtilitiesHandler.importPlaylistsFromJson(activity.getApplicationContext(), jsonArray);
            }

            // Favourite playlist
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "playlistFavourites");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String favouritePlaylist = InternetUtilityClass.getPageContent(url, parameters);
            if (!favouritePlaylist.equals("")){
                // Restores the favourite playlist from the string that export sent as is.
                PlaylistUtilitiesHandler.importFavouritePlayliyst(favouritePlaylist, applicationContext);
            }

            // Language and theme
            timestamp = System.currentTimeMillis() / 1000;
            url = GET_SETTING_URL.replace("@secret@", SecretBuilder.build()).replace("@user@", finalUsername).replace("@type@", "languageTheme");
            parameters = new String[]{"password", RsaUtilities.encryptString(StringUtilities.getMD5(timestamp + StringUtilities.getMD5(password + username)), serverKey)};
            String theme = InternetUtilityClass.getPageContent(url, parameters);
            if (!theme.equals("")){
                // The "theme-locale" string is applied by setFromImport.
                PreferenceUtilities.setFromImport(theme, activity.getApplicationContext());
            }

            // Reached only when no category threw. It hides the notification, closes the dialog
            // and reloads screens that show the imported data.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mNotifyManager.cancel(NOTIFICATION_ID);
                    }
                    else {
                        try {
                            CrossApplicationReferencesSingleton.getInstance().getNotificationHelper().hideExportNotification();
                        }
                        catch (Exception ignored){}
                    }
                    dialog.dismiss();
                    refreshUI();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.importCompleted), Toast.LENGTH_LONG).show();
                }
            });

        }
        catch (final Exception ex){
            // Categories handled before the failure stay imported locally, and the rest are
            // skipped.
            showError(activity.getString(R.string.genericError));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExceptionHandler.saveAndSendException(activity.getApplicationContext(), ex);
                }
            }).start();
        }
    }

    /**
     * Reloads the home screen and the grid preference through the shared references so they show
     * imported data. Any exception is ignored, so the completion toast after it still shows.
     */
    private void refreshUI(){
        try {
            CrossApplicationReferencesSingleton.getInstance().getHomeScreenHandler().initializeHome();
            CrossApplicationReferencesSingleton.getInstance().getGridPreference().refresh();
        }
        catch (Exception ignored){}
    }

    /**
     * Called from the worker thread, so it posts to the UI thread. It toggles the three sign-up
     * fields and the sign-up button together.
     */
    private void enableDisableSignupText(final boolean enable){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] editTexts = new int[]{R.id.username, R.id.password, R.id.repeatPassword, R.id.button1};

                for (int i = 0; i < editTexts.length; i++){
                    (dialog.findViewById(editTexts[i])).setEnabled(enable);
                }
            }
        });
    }

}
