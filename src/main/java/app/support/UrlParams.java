/*
 * Parses a URL query into insertion-ordered keys, each mapped to every value given for it.
 */
package app.support;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Splits a URL's query string into keys and the list of values given for each key.
 */
public abstract class UrlParams {

	public static Map<String, List<String>> parseQuery(URL requestedUrl) throws UnsupportedEncodingException {
		Map<String, List<String>> ret = new LinkedHashMap<>();
		// The URL must have a query part, since getQuery returns null without one.
		String query = requestedUrl.getQuery();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			// A pair with no "=" or a leading "=" keeps its raw text as the key. For example,
			// "a=1&a=2&b" gives {a:[1,2], b:[null]}.
			String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
			if (!ret.containsKey(key)) {
				ret.put(key, new LinkedList<>());
			}
			// An empty value, as in "x=", is stored as null.
			String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1),
					"UTF-8") : null;
			ret.get(key).add(value);
		}
		return ret;
	}
}
