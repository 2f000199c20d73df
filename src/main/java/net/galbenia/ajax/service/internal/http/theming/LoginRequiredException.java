/*
 * Unchecked exception with no message or fields of its own.
 */
package net.galbenia.ajax.service.internal.http.theming;

public class LoginRequiredException extends RuntimeException {

	
}
