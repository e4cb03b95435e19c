/*
 * Caches a day's list of quotes. saveQuote parses a JSON array of objects with quote and author
 * fields and stores each as "quoteN", along with a count and the day of the year. getSavedQuote
 * returns a random cached quote and, when the stored day differs from today's, starts a background
 * QuoteDownloader fetch.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.downloaders.QuoteDownloader;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;

public class QuotesHandler {


    private static final String QUOTES_FILE_NAME = "quotesInfo_v1";


    public static String getSavedQuote(final Context context) {
        int actualDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        SharedPreferences quoteSharedPreferences = context.getSharedPreferences(QUOTES_FILE_NAME, Context.MODE_PRIVATE);
        int day = quoteSharedPreferences.getInt("quoteDay", -1);
        int elementsSize = quoteSharedPreferences.getInt("quoteSize", 0);

        // The index is random in 0 to size-1, for example quote0 to quote4 when five are stored;
        // with no count it reads "quote0", giving "" when the cache is empty.
        String savedQuote = quoteSharedPreferences.getString("quote" + (elementsSize > 0 ? new Random().nextInt(elementsSize) : 0), "");

        // Only DAY_OF_YEAR is compared, so the same day number in a later year counts as fresh,
        // and an empty cache never starts a download from here.
        if (day != actualDay && !savedQuote.equals("")) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    QuoteDownloader quoteDownloader = new QuoteDownloader();
                    quoteDownloader.getQuote(context);
                }
            });
            thread.start();
        }
        return savedQuote;
    }

    public static void saveQuote(String quotesString, Context context) {


        JSONArray jsonArray = null;

        // Any failure, invalid JSON included, skips apply, so nothing from this call is stored.
        try {
            int actualDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

            jsonArray = new JSONArray(quotesString);

            SharedPreferences quoteSharedPreferences = context.getSharedPreferences(QUOTES_FILE_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor preferencesEditor = quoteSharedPreferences.edit();
            preferencesEditor.putInt("quoteDay", actualDay);
            preferencesEditor.putInt("quoteSize", jsonArray.length());

            // Each entry is quote text, "000", then author, with optString turning missing fields
            // into empty strings.
            for (int i = 0; i < jsonArray.length(); i++)
                preferencesEditor.putString("quote" + i, jsonArray.optJSONObject(i).optString("quote") + "000" + jsonArray.optJSONObject(i).optString("author"));

            preferencesEditor.apply();

        } catch (Exception exception) {
        }


    }

}
