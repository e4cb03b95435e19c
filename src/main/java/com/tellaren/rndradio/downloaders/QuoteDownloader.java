/*
 * Fetches a quote from the backend, saves it through QuotesHandler and returns the quote read back
 * from there, or null on an empty response or any error.
 */
package com.tellaren.rndradio.downloaders;

import android.content.Context;

import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.handlers.preferences.QuotesHandler;

public class QuoteDownloader {

    private static final String GET_QUOTE_URL = "https://music-backend.example/quotes";

    public String getQuote(Context context) {
        try {
            String string = InternetUtilityClass.getPageContent(GET_QUOTE_URL);
            // Nothing is saved on a null or empty response, so the previously saved quote stays.
            if (string == null || string.equals("")) {
                return null;
            }
            //now we save it to the preferences
            QuotesHandler.saveQuote(string, context);
            return QuotesHandler.getSavedQuote(context);

        } catch (Exception e) {
            return null;
        }
    }
}
