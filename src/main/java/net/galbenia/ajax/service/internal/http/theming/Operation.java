/*
 * One-method contract: handle acts on a request context, with an error-message flag.
 */
package net.galbenia.ajax.service.internal.http.theming;

public interface Operation {
	
	public abstract void handle(InvocationContext context, boolean errorMsgOn ) throws Exception;
	
}
