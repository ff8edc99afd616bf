/*
 * Returns the distinct query parameter names of a Uri. On API 11 and newer it invokes the platform
 * getQueryParameterNames by reflection on the Uri's runtime class, and on older releases, or when
 * that call throws, it parses the encoded query itself. The parser splits the query on '&', keeps
 * the text before the first '=' of each pair, decodes it, and stores names in a LinkedHashSet, so
 * duplicates are dropped and first-occurrence order is kept.
 */
package com.melletra.compat;

import android.net.Uri;

import com.melletra.commons.reflect.Reflect;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class FWUriCompat {
	private static final boolean ENABLE_DEBUG = false;
	private static final String TAG = "XXXXXXXXXXXXXXXXXXXX - FWUriCompat";

	private static void debugLog(String msg) {
		if (ENABLE_DEBUG) {
			android.util.Log.d(TAG, msg);
		}
		return;
	}

	private static Set<String> fwGetQueryParameterNames(android.net.Uri uri) {
		if (uri == null) {
			throw new InvalidParameterException("Can't get parameter from a null Uri");
		}
		if (uri.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}

		String query = uri.getEncodedQuery();

		debugLog("Got encoded uri query: " + query);

		// No query at all gives an empty set, but an empty query string still runs the loop once
		// and yields a set holding one empty name.
		if (query == null) {
			return Collections.emptySet();
		}

		Set<String> names = new LinkedHashSet<String>();
		int start = 0;

		Iterator<String> i = names.iterator();
		while (i.hasNext()) {
			debugLog("Got list element: " + i.next());
		}

		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;

			// indexOf can find an '=' that belongs to a later pair, e.g. in "a&b=1" it finds the
			// one after b; clamping it to end makes "a" the whole name. A pair with no '=' is
			// likewise taken whole as a name.
			int separator = query.indexOf('=', start);
			if (separator > end || separator == -1) {
				separator = end;
			}

			String name = query.substring(start, separator);
			// Names are decoded, so "a%20b" and "a+b" are stored as decoded text; a repeated name,
			// as in "a=1&b&a=2", is kept once, giving [a, b].
			names.add(android.net.Uri.decode(name));

			// Move start past the '&'.
			start = end + 1;
		} while (start < query.length());

		return Collections.unmodifiableSet(names);
	}

	/**
	 * Returns a set of the unique names of all query parameters. Iterating
	 * over the set will return the names in order of their first occurrence.
	 * 
	 * @throws UnsupportedOperationException
	 *             if this isn't a hierarchical URI
	 * 
	 * @see android.net.Uri#getQueryParameters(String)
	 */
	public static Set<String> getQueryParameterNames(android.net.Uri uri) {
		Set<String> set = null;
		// Any exception in the reflective path falls back to the parser, which raises its own
		// errors: a null uri ends in InvalidParameterException and an opaque uri in
		// UnsupportedOperationException.
		if (FWCompat.isHoneycombElevenOrNewer()) {
			try {
				Method m = Reflect.retrieveClassMethod(uri.getClass().getName(),
						"getQueryParameterNames", null);

				debugLog("Got > Honecombe method from uri !!!!!!!" + m.getName());

				set = (Set<String>) m.invoke(uri);
			} catch (Exception e) {
				set = fwGetQueryParameterNames(uri);
			}
		} else {
			debugLog("We are callling our fwGetQueryParameterNames()");
			set = fwGetQueryParameterNames(uri);
		}
		return set;
	}

}
