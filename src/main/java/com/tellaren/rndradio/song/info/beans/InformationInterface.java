/*
 * Common read side for song information beans: display rows, wiki text, an image URL and a LastFM
 * link. SEPARATOR sits between the label and the value of each row returned by getInformationList.
 */
package com.tellaren.rndradio.song.info.beans;

import java.util.List;

/**
 * Interface used to group queries on song information
 *
 */
public interface InformationInterface {

    //========================================================
    //STATIC
    //========================================================
    String SEPARATOR = "@@@";
    //========================================================

    //========================================================
    //METHODS
    //========================================================
    List<String> getInformationList();

    String getWikiText();

    String getImageUrl();

    String getLastFMLink();
    //========================================================
}
