/*
 * A small HTTP proxy bound to the loopback address that streams audio for the player. Each request
 * carries the real address in its url query parameter. The server opens that address with an OAuth
 * header holding a cached token, forwards any Range header and relays the body as audio/mpeg. A
 * stored preference switches replies from chunked 206 responses to fixed-length headers, and it is
 * read once per instance and saved whenever it is changed.
 */
package com.tellaren.rndradio.music.player.local.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

class LocalServer extends NanoHTTPD {

    private final int PORT;
    private MainActivity mainActivity;
    private boolean addZeroHeaders;
    private static final String FILE_NAME = "localServerPreferenceFile";
    private boolean prefLoaded = false;

    private static final String URL = "https://token-service.example/application/soundcloudToken?secret=@secret@";
    /**
     * The cached token is fetched again after 45 minutes, or 2,700,000 ms.
     */
    private static final long TOKEN_DURATION_TIME = 45 * 60 * 1000;
    private static final String[] OAUTH_HEADER = new String[]{"Authorization", "OAuth "};
    private String token = null;
    private long tokenStartTime = 0;

    LocalServer(int port, MainActivity mainActivity) {
        super(InetAddress.getLoopbackAddress().getHostAddress(), port);
        PORT = port;
        this.mainActivity = mainActivity;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            //Load configuration parameter from shared prefs
            if(!prefLoaded) {
                addZeroHeaders = mainActivity.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean("addZeroHeaders", false);
                prefLoaded = true;
            }

            String rangeHeader = session.getHeaders().get("range");
            String urlString = URLDecoder.decode(session.getQueryParameterString().replace("url=", ""), "UTF-8");

            //Remove client id param in soundcloud links
            if(urlString.contains("consumer_key")) {
                urlString = urlString.substring(0, urlString.indexOf("?"));
            }

            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();

            //Add the OAuth header
            urlConnection.setRequestProperty(OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken());

            //if range header not null or empty
            if(rangeHeader != null && !rangeHeader.equals("")) {
                urlConnection.setRequestProperty("range", rangeHeader);
            }
            InputStream InputStream = urlConnection.getInputStream();

            // By default the body is sent chunked with status 206, even when no range was
            // requested.
            Response response =  newChunkedResponse(Response.Status.PARTIAL_CONTENT, "audio/mpeg", InputStream);

            // With the preference on, chunking is turned off, and a request without a range gets
            // status 200 with the upstream Content-Length.
            if(addZeroHeaders) {
                response.setChunkedTransfer(false);

                if(rangeHeader == null || rangeHeader.equals("")) {
                    response.addHeader("Content-Length", Integer.toString(urlConnection.getContentLength()));
                    response.setStatus(Response.Status.OK);
                }
            }

            return response;
        } catch (Exception e) {
            // Any failure, from a malformed address to a failed connection or token fetch, becomes
            // an empty 404.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "audio/mpeg", null, 0);
        }
    }

    public void startServer() {
        try {
            // A failure to bind the port is ignored, which leaves the server stopped.
            start();
        } catch (IOException ignored) {}
    }

    public void stopServer() {
        // Stopping runs on a new thread, so the caller does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stop();
                } catch (Exception ignored) { }
            }
        }).start();
    }

    public int getPort() {
        return PORT;
    }

    public boolean isAddZeroHeaders() {
        return addZeroHeaders;
    }

    public void setAddZeroHeaders(boolean addZeroHeaders) {
        this.addZeroHeaders = addZeroHeaders;

        //Save parameter in shared prefs
        SharedPreferences settings = mainActivity.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("addZeroHeaders", addZeroHeaders);
        // apply() writes in the background, but the field above already takes effect for the next
        // request.
        editor.apply();
    }

    /**
     * Synchronized so that concurrent requests share one fetch. The token is fetched again when it
     * is missing or older than TOKEN_DURATION_TIME, with the placeholder in URL replaced by the
     * value from SecretBuilder.
     */
    private synchronized String getSoundCloudToken() {
        //Retrieve token from our server every 45 minutes
        if (token == null || (System.currentTimeMillis() - tokenStartTime) > TOKEN_DURATION_TIME) {
            token = InternetUtilityClass.getPageContent(URL.replace("@secret@", SecretBuilder.build()));
            tokenStartTime = System.currentTimeMillis();
        }

        return token;
    }

}
