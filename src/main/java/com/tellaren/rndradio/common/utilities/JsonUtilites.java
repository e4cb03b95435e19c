/*
 * Copies a JSONArray without the element at one index, so later elements shift down by one.
 */
package com.tellaren.rndradio.common.utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtilites {

    public static JSONArray removeElement(JSONArray array, int index){

        JSONArray result = new JSONArray();

        int i = 0;
        int y = 0;

        while(i < array.length()){

            // An index outside 0 to length-1 matches nothing, so the copy keeps every element.
            if(i != index){

                try {
                    result.put(y, array.get(i));
                }catch (JSONException e){}

                y++;

            }

            i++;

        }

        return result;

    }

}
