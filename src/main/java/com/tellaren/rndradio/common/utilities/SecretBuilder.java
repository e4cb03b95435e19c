/*
 * Produces short-lived signatures: an MD5 of the server-adjusted time in seconds joined with a
 * secret. The main secret is assembled once from three strings supplied by a native library and
 * passed through Decrypter.dec, while buildForExc uses a fixed string instead. Failures are
 * reported through ExceptionHandler on a background thread and turn into an empty result.
 */
package com.tellaren.rndradio.common.utilities;

import com.tellaren.rndradio.crypto.Decrypter;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.ServerInfoSingleton;

public class SecretBuilder {

    public native static String firstString();

    public native static String secondString();

    public native static String thirdString();

    /**
     * Cached after the first build call and null until then.
     */
    private static String secret = null;

    static{
        // The native methods fail until this library is loaded, so it is loaded with the class.
        System.loadLibrary("native-lib");

    }

    public static String build() {

        if(secret == null){
            populateArray();
        }

        try {

            // Local seconds minus the server time difference, e.g. 10,999 ms with a difference of
            // 3 gives "7", so the hash changes every second and depends on matching the server's
            // clock.
            return StringUtilities.getMD5(Long.toString((System.currentTimeMillis() / 1000) - ServerInfoSingleton.getInstance().getTimeDifference()) + secret);

        } catch (final Exception e) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ExceptionHandler.saveAndSendException(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext(), e);
                    }catch (Exception innerEx){}

                }
            }).start();

            return "";

        }

    }

    public static String buildForExc(){

        try {

            String initialSecret = StringUtilities.getMD5("YOUR_EXCEPTION_SECRET");
            return StringUtilities.getMD5(Long.toString((System.currentTimeMillis() / 1000) - ServerInfoSingleton.getInstance().getTimeDifference()) + initialSecret);

        }catch(Exception e){

            return "";

        }

    }

    private static void populateArray(){

        String[] texts = new String[3];

        try {

            texts[0] = firstString();
            texts[1] = secondString();
            texts[2] = thirdString();

        }catch (final Exception e){

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ExceptionHandler.saveAndSendException(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext(), e);
                    }catch (Exception innerEx){}

                }
            }).start();

        }

        // If a native call threw, the remaining entries stay null and are still passed on.
        secret = Decrypter.dec(texts);

    }
}
