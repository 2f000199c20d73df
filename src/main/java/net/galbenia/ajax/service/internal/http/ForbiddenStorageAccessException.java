package net.galbenia.ajax.service.internal.http;

/**
 * Simple exception thrown when trying to access storage from a 
 * location that is not allowed.
 */
@SuppressWarnings("serial")
public class ForbiddenStorageAccessException extends RuntimeException { }
