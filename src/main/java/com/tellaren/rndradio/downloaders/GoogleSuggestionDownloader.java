/*
 * Turns a query into a list of hashtag search suggestions taken from Google's suggest XML
 * endpoint. search strips '#' from the query, fetches and parses the XML, and wraps each
 * suggestion's data attribute as a TAG-type SearchBean with a leading '#'. The query itself is
 * always inserted first, so the result is never empty even when the fetch or parse fails.
 */
package com.tellaren.rndradio.downloaders;

import com.tellaren.rndradio.beans.SearchBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.enums.SearchElementType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GoogleSuggestionDownloader {

	private static final String SUGGESTION_URL = "https://suggestqueries.google.com/complete/search?client=toolbar&hl=en&q=";
	private static final int MAX_RESULTS = 15;
	
	 public List<SearchBean> search(String query)  {	
		// Removes every '#', not just a leading one, so "#rock#" becomes "rock".
		String hashTag = query.replace("#", "");
		List<SearchBean> result = new ArrayList<SearchBean>();
		try {
			String resultString = InternetUtilityClass.getPageContent(SUGGESTION_URL + URLEncoder.encode(hashTag, "UTF-8"));
			if(resultString!=null && !resultString.equals("")) {
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setNamespaceAware(true);
					// Refuse DTDs and entity expansion in the remote response where supported
					try {
						dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {}
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					ByteArrayInputStream is = new ByteArrayInputStream(resultString.getBytes());
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
		
					NodeList nList = doc.getElementsByTagName("CompleteSuggestion");
		
					for (int i = 0; i < nList.getLength(); i++) {
						// Reads the "data" attribute of the first child of each CompleteSuggestion
						// element. A differently shaped node throws, and the catch below keeps
						// whatever suggestions were already added.
						String res = nList.item(i).getChildNodes().item(0).getAttributes().getNamedItem("data").getNodeValue();
						// Only raw indexes below MAX_RESULTS are considered, and an echo of the
						// query is skipped without freeing a slot. Example: suggestions "rock" and
						// "rock music" for query "rock" add just "#rock music".
						if(i<MAX_RESULTS && !res.equals(hashTag)) {
							SearchBean bean = new SearchBean();
							bean.setText1("#" + res);
							bean.setSearchElementType(SearchElementType.TAG);
							result.add(bean);
						}
					}
				} catch (Exception e) {}
			}
		} catch (UnsupportedEncodingException e) {}
		
		SearchBean firstBean = new SearchBean();
		firstBean.setText1("#" + hashTag);
		firstBean.setSearchElementType(SearchElementType.TAG);
		// Inserted at index 0 after the loop, so the query comes first, followed by at most
		// MAX_RESULTS suggestions.
		result.add(0, firstBean);
		
		return result;
	}
	 
}
