/*
 * Builds a crash report from device details plus a throwable's stack trace, posts it as JSON to a
 * report endpoint, and records in private shared preferences whether the trace matched one of
 * several known failure patterns. saveAndSendException is the entry point: it gathers the text,
 * sends it, then sets at most one flag. The has… methods read those flags back from the same
 * preferences file, so callers can check them later, for example on a later start. Flags are only
 * ever set to true here and never cleared.
 */
package com.tellaren.rndradio.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tellaren.rndradio.common.utilities.DeviceMethods;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.singletons.RootUserSingleton;
import com.tellaren.rndradio.singletons.images.BitmapInformationSingleton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

public class ExceptionHandler {
    /**
     * The placeholder in the query string is replaced at send time with the value from
     * SecretBuilder.buildForExc().
     */
    private final static String EMAIL_URL = "https://reports.example/email?secret=@secret@";

    /**
     * Every flag written or read in this class lives in this one preferences file, so writers and
     * readers must agree on both this name and each key string.
     */
    private final static String EXCEPTIONS_FILE_NAME = "exceptionsFile";

    private final static String EMAIL_SUBJECT = "Exception from Shuffly Music";


    public static void saveAndSendException(Context context, Throwable exception) {

        // Building info for Exception msg
        String writeableException = "";
        // The trace is captured once into this writer and used twice: as the end of the report
        // body and as the text searched for the known error patterns.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);

        // Stays empty if reading the locale throws, so the report still goes out with a blank
        // nation.
        String nation = "";
        try{
            nation = context.getResources().getConfiguration().locale.getCountry();

        } catch(Exception ignored){



        }


        StringBuilder builder = new StringBuilder();



        // The header is all-or-nothing: toString runs only after every append succeeds, so if any
        // device query throws, writeableException stays empty and the body is just the stack
        // trace.
        try {
            BitmapInformationSingleton bitmapInformationSingleton = BitmapInformationSingleton.getInstance();
            builder.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n")
                    .append("Device Memory: ").append(DeviceMethods.getTotalMemory()).append(" MB \n")
                    .append("Nation: ").append(nation)
                    .append(" - VM Size: ").append(DeviceMethods.getVmSize(context))
                    .append(" - Max Allowed Bitmap size: ").append(bitmapInformationSingleton.getMaxSize())
                    .append(" - SDK Version: ").append(Build.VERSION.SDK_INT).append("\n")
                    .append("Device Name: ").append(DeviceMethods.getDeviceName()).append("\n")
                    .append("App Version: ").append(DeviceMethods.getAppVersion(context))
                    .append("\n");
            writeableException = builder.toString();
        } catch(Exception ignored){


        }


        // The body is the header lines followed by the trace, or the trace alone when the header
        // failed.
        writeableException += result.toString();



        // Any failure here, including in SecretBuilder or the root check, silently skips the send;
        // the flag recording below still runs either way.
        try {
            JSONObject postData = new JSONObject();

            postData.put("subject", EMAIL_SUBJECT);
            postData.put("body", writeableException);

            String url = EMAIL_URL;
            url = url.replace("@secret@", SecretBuilder.buildForExc());

            // Rooted devices are marked with an extra query parameter rather than in the body.
            if(RootUserSingleton.getInstance().isRoot()){
                url += "&root=true";
            }

            InternetUtilityClass.sendPost(url, postData.toString());
        } catch (Exception e1) {

        }


        // Remember known error kinds so they can be handled on the next start

        if(result.toString().contains("OutOfMemoryError") && result.toString().contains("MyID3")){
            // These branches are an else-if chain checked in order, so only the first match is
            // recorded: a trace containing OutOfMemoryError, MyID3 and android.widget.PopupWindow
            // sets only MyID3errorHappened.
            SharedPreferences.Editor editor = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE).edit();

            editor.putBoolean("MyID3errorHappened", true);

            editor.apply();

            } else if (result.toString().contains("android.widget.PopupWindow")){
            SharedPreferences.Editor editor = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE).edit();

            editor.putBoolean("PopupErrorHappened", true);

            editor.apply();

            } else if (result.toString().contains("OutOfMemoryError") && result.toString().contains("SoundCloudSearcher")){
            SharedPreferences.Editor editor = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE).edit();

            editor.putBoolean("SoundCloudOOMHappened", true);

            editor.apply();

        } else if (result.toString().contains("JWT signature")){
            saveJwtExceptionHappened(context);
        }
    }


    /**
     * Returns false until saveAndSendException has seen an OutOfMemoryError trace that also
     * mentions MyID3.
     */
    public static boolean hasId3ErrorHappened(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("MyID3errorHappened", false);

    }

    public static boolean hasPopupErrorHappened(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PopupErrorHappened", false);

    }

    public static boolean hasSoundcloudOOMHappened(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("SoundCloudOOMHappened", false);

    }

    /**
     * Unlike the other flags, this one is set directly by a caller, not by matching a stack trace.
     */
    public static void saveSettingExceptionHappened(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean("SettingExceptionHappened", true);

        editor.apply();
    }

    /**
     * Reached only from the last branch of saveAndSendException, when the trace contains "JWT
     * signature" and no earlier pattern matched.
     */
    private static void saveJwtExceptionHappened(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean("jwtExceptionHappened", true);

        editor.apply();
    }

    /**
     * Defaults to false when the JWT flag has never been written.
     */
    public static boolean hasJwtExceptionHappened(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(EXCEPTIONS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("jwtExceptionHappened", false);

    }

}
