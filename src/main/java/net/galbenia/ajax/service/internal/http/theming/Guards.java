/*
 * Static guard checks that throw a plain checked Exception when an object's nullness or an int
 * value differs from what is expected. Each one-argument form builds a default message and
 * delegates to its message-taking overload.
 */
package net.galbenia.ajax.service.internal.http.theming;

public class Guards {

	public static void shouldBeNull(Object obj, String s) throws Exception {
		if (obj != null) {
			throw new Exception(s);
		}
	}
	
	public static void shouldBeNull(Object obj) throws Exception {
		shouldBeNull(obj, "Object(" + String.valueOf(obj) + ") should be null!");
	}
	
	public static void shouldNotBeNull(Object obj) throws Exception {
		shouldNotBeNull(obj, "Object(" + String.valueOf(obj) + ") should not be null!");
	}
	
	public static void shouldNotBeNull(Object obj, String s) throws Exception {
		if (obj == null) {
			throw new Exception(s);
		}
	}
	
	public static void shouldBeEqual(int value, int test, String s) throws Exception {
		if (value != test) {
			throw new Exception(s);
		}
	}

	public static void shouldBeEqual(int value, int test) throws Exception {
		// Note the argument order: value is the expected number and test the found one, so
		// shouldBeEqual(3, 5) reports "Found (5), expected (3)".
		shouldBeEqual(value, test, "Found (" + test + "), expected (" + value + ")");
	}
}
