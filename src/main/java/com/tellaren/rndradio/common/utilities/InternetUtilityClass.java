/*
 * Wraps HttpURLConnection for GET, POST and PUT calls, with up to three attempts, 15-second
 * connect and read timeouts and UTF-8 bodies. Each request first goes through refactorUrl, which
 * appends service keys and can send hosts to a server named by a system property, and then through
 * addHeaders, which may add the token header. After a failure, checkForbiddenResponse reads the
 * status on a background thread and has TokenSingleton refresh the token on 401 or 403, so a later
 * attempt or call can use the new token.
 */
package com.tellaren.rndradio.common.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.crypto.Decrypter;
import com.tellaren.rndradio.singletons.TokenSingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class InternetUtilityClass {

    /**
     * A failed attempt is retried at once, without a pause.
     */
    private static final int MAX_ATTEMPS = 3;
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int BUFFER_SIZE = 1024;

    /**
     * Shared instance, so its header strings are built once, when this class is loaded.
     */
    private static final HeaderUtils headerUtils = new HeaderUtils();

    /**
     * Returns the body of a 2xx or 3xx response, or an empty string when every attempt fails. A
     * successful but empty body also causes a retry, since content is still empty. A null
     * urlString throws from refactorUrl before any attempt.
     */
    public static String getPageContent(String urlString) {

        String content = "";

        urlString = refactorUrl(urlString);
        HttpURLConnection conn = null;
        int i = 0;

        while (content.compareTo("") == 0 && i < MAX_ATTEMPS) {

            try {

                conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);

                addHeaders(conn);

                // Success is judged by the first digit of the status, so 200 to 399 pass and
                // anything else goes to the catch block.
                if (Integer.toString(conn.getResponseCode()).startsWith("2")
                        || Integer.toString(conn.getResponseCode()).startsWith("3")) {

                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    int read = 1;
                    char[] buffer = new char[BUFFER_SIZE];

                    while (read > 0) {

                        read = rd.read(buffer);

                        if (read > 0) {
                            sb.append(new String(buffer, 0, read));
                        }

                    }

                    content = sb.toString();

                    // For these resolve calls a Location header, when present, replaces the body,
                    // so the caller gets the target address instead of the page.
                    if(urlString.contains("audius") && urlString.contains("resolve")){
                        if(conn.getHeaderField("Location")!= null)
                            content = conn.getHeaderField("Location");
                    }

                } else {
                    throw new Exception();
                }

            } catch (Exception e) {
                // If new URL or openConnection failed, conn still holds the previous attempt's
                // connection, or null on the first; a null one only makes the background check
                // fail quietly.
                e.printStackTrace();

                // check httpresponse
                checkForbiddenResponse(conn);

            }

            i++;

        }

        return content;

    }

    /**
     * Unlike the other overload, any non-empty body ends the loop, whatever the status, so error
     * bodies are returned; only an empty body or an exception causes a retry.
     */
    public static String getPageContent(String urlString, String[] headers) {

        String content = "";
        int i = 0;

        urlString = refactorUrl(urlString);

        while (content.compareTo("") == 0 && i < MAX_ATTEMPS) {

            HttpURLConnection conn = null;

            try {

               conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);

                addHeaders(conn);
                int y = 0;

                // headers holds name/value pairs in alternating slots, e.g. {"Accept",
                // "application/json"} sets one header. An odd length throws on the last name on
                // every attempt, so the call returns an empty string. Pairs are set after
                // addHeaders and can replace the token header.
                while (y < headers.length) {

                    conn.setRequestProperty(headers[y], headers[y + 1]);
                    y += 2;

                }

                BufferedReader rd = null;

                try {

                    // getInputStream throws for error statuses, so the error stream supplies the
                    // body; if that is null too, the outer catch counts the attempt as failed.
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                } catch (Exception e) {

                    rd = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));

                }

                StringBuilder sb = new StringBuilder();
                int read = 1;
                char[] buffer = new char[BUFFER_SIZE];

                while (read > 0) {

                    read = rd.read(buffer);

                    if (read > 0) {
                        sb.append(new String(buffer, 0, read));
                    }
                }

                content = sb.toString();

                rd.close();

                // The body is kept, but the status is still checked so a 401 or 403 starts a token
                // refresh.
                if (!Integer.toString(conn.getResponseCode()).startsWith("2")) {

                    // check httpresponse
                    checkForbiddenResponse(conn);

                }

            } catch (Exception e) {

                // check httpresponse
                checkForbiddenResponse(conn);
            }

            i++;

        }

        return content;

    }

    /**
     * Retries until a 2xx status or three failures; the response body is never read and the
     * outcome is not reported to the caller.
     */
    public static void sendPost(String urlString, String json) {

        int i = 0;
        HttpURLConnection conn =  null;

        urlString = refactorUrl(urlString);

        while (i < MAX_ATTEMPS) {

            try {

                conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Content-Type", "application/json");

                addHeaders(conn);

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(json);
                writer.flush();
                writer.close();

                // Reading the status completes the request; a non-2xx status uses up one attempt
                // and triggers the token check.
                if (!Integer.toString(conn.getResponseCode()).startsWith("2")) {
                    i++;

                    // check httpresponse
                    checkForbiddenResponse(conn);
                } else {
                    break;
                }

            } catch (Exception e) {
                // check httpresponse
                checkForbiddenResponse(conn);
                i++;
            }

        }

    }

    public static void sendPut(String urlString, String json) {

        int i = 0;
        HttpURLConnection conn = null;

        urlString = refactorUrl(urlString);

        while (i < MAX_ATTEMPS) {

            try {

               conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Content-Type", "application/json");

                addHeaders(conn);

                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(json);
                writer.flush();
                writer.close();

                if (!Integer.toString(conn.getResponseCode()).startsWith("2")) {
                    i++;

                    // check httpresponse
                    checkForbiddenResponse(conn);
                } else {
                    break;
                }

            } catch (Exception e) {
                i++;

                // check httpresponse
                checkForbiddenResponse(conn);
            }

        }

    }

    /**
     * Returns the status and body of the first response that is not 500, so 4xx results reach the
     * caller. A 500 or an exception uses up an attempt; after three the result has code 500 and
     * body "Error", so null is never returned.
     */
    public static ResponseBean sendPostWithReturn(String urlString, String json) {

        ResponseBean result = null;
        HttpURLConnection conn = null;


        int i = 0;

        urlString = refactorUrl(urlString);

        while (i < MAX_ATTEMPS) {

            try {

                conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Content-Type", "application/json");

                addHeaders(conn);

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(json);
                writer.flush();
                writer.close();

                int responseCode = conn.getResponseCode();

                BufferedReader rd = null;

                try {

                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                } catch (Exception e) {

                    rd = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));

                }

                StringBuilder sb = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                // A 401 or 403 is returned to the caller as it is, while the token check still
                // starts a refresh for later calls.
                if (responseCode != 500) {
                    result = new ResponseBean();
                    result.setResponseCode(responseCode);
                    result.setResponseBody(sb.toString());

                    // check httpresponse
                    checkForbiddenResponse(conn);

                    break;

                }

            } catch (Exception e) {
                e.printStackTrace();

                // check httpresponse
                checkForbiddenResponse(conn);
            }

            i++;

        }

        if (result == null) {

            result = new ResponseBean();
            result.setResponseCode(500);
            result.setResponseBody("Error");

        }

        return result;

    }

    public static boolean isConnected(Context c) {

        // Reported as connected when the network state can't be read
        boolean result = true;
        try {

            ConnectivityManager conn = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conn.getActiveNetworkInfo();

            if (activeNetwork == null || !activeNetwork.isConnected()) {
                result = false;
            }

        } catch (Exception e) {
        }
        return result;

    }

    /**
     * Adds a key from Decrypter for a few known hosts when the URL lacks that key's parameter,
     * joining with "?" if there is no query yet and "&" otherwise; only the first matching branch
     * applies.
     */
    public static String refactorUrl(String url) {

        String result = url;

        if (result.contains("ws.audioscrobbler") && !result.contains("api_key")) {

            result += (!result.contains("?") ? "?" : "&") + Decrypter.getLF();

        } else if (result.contains("api.fanburst.com") && !result.contains("client_id")) {

            result += (!result.contains("?") ? "?" : "&") + Decrypter.getFanbust();

        } else if (result.contains("api.musixmatch.com") && !result.contains("apikey")) {

            result += (!result.contains("?") ? "?" : "&") + Decrypter.getMx();

        } else if (result.contains("www.googleapis.com") && !result.contains("apikey")) {

            result += (!result.contains("?") ? "?" : "&") + Decrypter.getYx();

        }

        // rndradio.server (unset on a device) points every host at the replacement server: https://host/x -> <server>/host/x;
        // a link of the server itself, also one the app turned to https (SongVotesSingleton.addSong), stays on it
        String server = System.getProperty("rndradio.server");
        if (server != null) result = result.replaceFirst("^https?://(" + Pattern.quote(server.replaceFirst("^https?://", "")) + "/)?", server + "/");

        return result;

    }

    private static void addHeaders(HttpURLConnection conn) {

        headerUtils.manageHeaders(conn);

    }

    /**
     * Runs on a new thread so the caller does not wait for the status call; a null connection or
     * any failure to read the status is ignored.
     */
    private static void checkForbiddenResponse(final HttpURLConnection connection){

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (connection.getResponseCode() == 403 || connection.getResponseCode() == 401) {
                        TokenSingleton.getInstance().refreshToken();
                    }

                } catch (Exception e) {}

            }
        }).start();

    }

}
