/*
 * Builds header text from three tables of angle values when an instance is created, and uses one
 * of the resulting strings as a request header name. InternetUtilityClass holds one shared
 * instance and passes each outgoing connection to manageHeaders before the request is sent, so the
 * header is set before the connection connects. The token value is read from TokenSingleton on
 * every call, so a refreshed token reaches the next request without rebuilding this object.
 */
package com.tellaren.rndradio.common.utilities;

import com.tellaren.rndradio.singletons.TokenSingleton;

import java.net.HttpURLConnection;

public class HeaderUtils {

    /**
     * Each entry is an angle in radians that the constructor turns into one character of
     * firstText, in array order.
     */
    private final static double[] FIRST_CODES
            = {2.007128639793479, 1.8151424220741026, 2.0420352248333655, 1.780235837034216, 1.780235837034216,
            1.8849555921538759, 2.111848394913139, 0.7853981633974483, 1.7104226669544427, 1.6929693744344996,
            1.7278759594743864, 1.8675022996339325, 1.7627825445142729, 1.9198621771937625, 1.7453292519943295,
            0.8028514559173915, 1.8151424220741026, 1.7627825445142729, 1.8849555921538759, 1.8325957145940461,
            1.9373154697137058, 1.8151424220741026, 1.9373154697137058, 2.007128639793479, 2.0245819323134224,
            0.8028514559173915, 1.9373154697137058, 1.9896753472735356, 1.7976891295541593};

    /**
     * Source of tokenHeaderName, one character per entry, converted the same way as FIRST_CODES.
     */
    private final static double[] TOKEN_HEADER_CODES =
            {2.0943951023931953, 0.7853981633974483, 1.6929693744344996, 2.0420352248333655, 2.0245819323134224,
                    1.8151424220741026, 1.9373154697137058, 1.9896753472735356, 1.8325957145940461, 2.129301687433082,
                    1.6929693744344996, 2.0245819323134224, 1.8325957145940461, 1.9373154697137058, 1.9198621771937625};

    private final static double[] THIRD_CODES = {1.6929693744344996, 1.8849555921538759, 1.7627825445142729,
            2.007128639793479, 2.007128639793479, 1.8325957145940461, 1.9373154697137058, 1.7104226669544427,
            1.6929693744344996, 1.9896753472735356, 1.7453292519943295, 2.0420352248333655, 1.7278759594743864,
            1.7278759594743864, 1.8325957145940461, 0.8028514559173915, 1.6929693744344996, 1.8849555921538759,
            2.0245819323134224, 1.7627825445142729, 1.9896753472735356, 2.0594885173533086, 1.8325957145940461,
            2.007128639793479, 2.0245819323134224, 1.6929693744344996, 0.8028514559173915, 1.9373154697137058,
            1.9896753472735356, 1.7976891295541593};

    private String firstText;
    private String tokenHeaderName;
    private String thirdText;

    /**
     * Package-private, so only classes in this package create instances. Each value is converted
     * from radians to degrees, rounded to the nearest whole number and cast to a char code; the
     * rounding absorbs the small floating-point error of the conversion.
     */
    HeaderUtils() {

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < FIRST_CODES.length; i++) {
            stringBuilder.append((char) Math.round(Math.toDegrees(FIRST_CODES[i])));
        }

        firstText = stringBuilder.toString();

        stringBuilder = new StringBuilder();

        for (int i = 0; i < TOKEN_HEADER_CODES.length; i++) {
            stringBuilder.append((char) Math.round(Math.toDegrees(TOKEN_HEADER_CODES[i])));
        }

        tokenHeaderName = stringBuilder.toString();

        stringBuilder = new StringBuilder();

        for (int i = 0; i < THIRD_CODES.length; i++) {
            stringBuilder.append((char) Math.round(Math.toDegrees(THIRD_CODES[i])));
        }

        thirdText = stringBuilder.toString();

    }

    public void manageHeaders(HttpURLConnection conn) {

        // Only requests whose query string contains "secret" get the header; a URL without a query
        // gives null from getQuery, which the first check guards against.
        if (conn.getURL().getQuery() != null && conn.getURL().getQuery().contains("secret")) {
            String token = TokenSingleton.getInstance().getToken();
            conn.setRequestProperty(tokenHeaderName, token);
        }

    }

}
