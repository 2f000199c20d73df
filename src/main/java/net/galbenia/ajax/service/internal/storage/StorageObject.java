/*
 * Maps storage-service exceptions onto four unchecked types so callers can catch by outcome:
 * concurrent creation or modification becomes staleness; illegal, gone or missing resources become
 * not-found; and an unavailable service gets its own type.
 */
package net.galbenia.ajax.service.internal.storage;

import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;

public class StorageObject {

	public static class NotFoundException extends RuntimeException {
		public NotFoundException(Throwable t) {
			super(t);
		}
	}
	
	public static class ExistsException extends RuntimeException {
		public ExistsException(Throwable t) {
			super(t);
		}
	}
	
	public static class ServiceUnavailable extends RuntimeException {
		public ServiceUnavailable(Throwable t) {
			super(t);
		}
	}
	
	public static class StalenessException extends RuntimeException {
		public StalenessException(Throwable t) {
			super(t);
		}
	}
	
	/**
	 * Returns the mapped exception for the caller to throw. Any other JfsException is thrown here
	 * directly as a plain RuntimeException, so a call site written as `throw exception(e)` still
	 * ends up throwing.
	 */
	static RuntimeException exception(JfsException e) {
		if (e instanceof ConcurrentCreationException || e instanceof ConcurrentModificationException){
			return new StalenessException(e);
		} else if (e instanceof IllegalResourceException || e instanceof ResourceGoneException || e instanceof ResourceNotFoundException){
			return new NotFoundException(e);
		} else if (e instanceof ServiceUnavailableException){
			return new ServiceUnavailable(e);
		} else {
			throw new RuntimeException(e);
		}
	}
}
