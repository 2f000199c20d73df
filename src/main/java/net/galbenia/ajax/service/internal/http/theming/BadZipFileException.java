/*
 * Checked exception whose only constructor passes its message text on.
 */
package net.galbenia.ajax.service.internal.http.theming;

public class BadZipFileException extends Exception {
	public BadZipFileException(String string) {
	    super(string);
    }
}
