/*
 * HttpException subtype adding nothing, so only its type distinguishes it.
 */
package net.galbenia.ajax.service.internal.http.theming;

import org.apache.http.HttpException;

public class MissingOAuthImplicitKeyServiceException extends HttpException {

}
