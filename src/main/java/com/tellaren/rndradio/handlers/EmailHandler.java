/*
 * Sends a user suggestion as a JSON POST containing a fixed subject, the message body and the user
 * id from StatisticsBackendHandler. The request goes to an endpoint whose @secret@ placeholder is
 * replaced with the output of SecretBuilder.build(). MainActivity is obtained from the
 * cross-application singleton. Every exception is swallowed, so a failure is silent to the caller.
 */
package com.tellaren.rndradio.handlers;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import org.json.JSONObject;

public class EmailHandler {

    private static final String EMAIL_URL = "https://music-backend.example/userMessages?secret=@secret@";
    private static final String SUGGESTION_SUBJECT = "Suggestion for Shuffly Music";

    public static void sendSuggestionEmail(String suggestionMessage){

        try {

            MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();

            JSONObject message = new JSONObject();

            message.put("subject", SUGGESTION_SUBJECT);
            message.put("body", suggestionMessage);
            // The user id is read through the singleton's activity, so a missing activity throws
            // here and the message is silently not sent.
            message.put("user", StatisticsBackendHandler.getUserID(mainActivity.getApplicationContext()));

            InternetUtilityClass.sendPost(EMAIL_URL.replace("@secret@", SecretBuilder.build()), message.toString());

        }catch (Exception ignored){}
    }
}
