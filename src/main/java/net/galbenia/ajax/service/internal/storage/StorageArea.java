/*
 * Gives named storage areas a small API. The static find, create and findOrCreate methods locate
 * or make an area, and the instance methods list, fetch, create and delete resources inside it.
 * Each area keeps the service it came from, and its Resource objects reuse that service to save.
 * Lookups that hit a not-found or gone error return null instead of throwing; other storage errors
 * are converted by `StorageObject.exception`.
 */
package net.galbenia.ajax.service.internal.storage;

import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;

import java.util.HashMap;
import java.util.Map;

public class StorageArea extends StorageObject {	
	
	final IStorageArea delegate;
	final IStorageService service;
	
	public StorageArea(IStorageService service, IStorageArea area) {
		this.delegate = area;
		this.service = service;
	}
	
	public void delete() {
		try {
			service.delete(delegate);
		} catch (JfsException e) {
			throw exception(e);
		}
	}
	
	/**
	 * Marks new resources as binary with an "Unknown" encoding in the public context. The returned
	 * Resource must be saved before it exists in storage.
	 */
	public Resource newResource(String name) {
		IResource result = service.newResource(delegate.getName(), name);
		result.setCharacterEncoding("Unknown");
		result.setContentType("application/octet-stream");
		result.setContextUri("_PUBLIC_CONTEXT");
		return new Resource(this, result);
	}
	
	/**
	 * Fetches each name reported by the collector separately, so listing n resources makes n
	 * fetches. A name that disappears between listing and fetch maps to null. Returning true from
	 * the collector keeps the search going.
	 */
	public Map<String, Resource> getResources() {
		final Map<String, Resource> result = new HashMap<String, Resource>();		
		try {
			service.findResources(delegate.getName(), null, new IResourceCollector() {				
				public boolean acceptResource(String name) {
					result.put(name, getResource(name));
					return true;
				}
			});
			return result;
		} catch (JfsException e) {
			throw exception(e);
		}
	}
	
	/**
	 * Returns null when the resource is missing or gone; every other storage error is rethrown
	 * unchecked.
	 */
	public Resource getResource(String name) {
		try {
			final IResource resource = service.fetch(delegate.getName(), name);
			return new Resource(this, resource);
		} catch (ResourceNotFoundException gone) {
		} catch (ResourceGoneException gone) {
		} catch (JfsException e) {
			throw exception(e);
		}
		return null;
	}
			
	/**
	 * Turns history off for the new area. A concurrent creation of the same name is caught before
	 * the general handler, so it becomes ExistsException rather than StalenessException.
	 */
	public static StorageArea create(final IStorageService storage, final String name) {
		IStorageArea result = storage.newStorageArea(name);
		result.setHistoryMode(IStorageArea.HistoryMode.NONE);
		result.setContextUri("_PUBLIC_CONTEXT");
		try {
			storage.save(result);
			return new StorageArea(storage, result);
		} catch (ConcurrentCreationException e) {
			throw new ExistsException(e);
		} catch (JfsException e) {
			throw exception(e);
		}
	}
	
	/**
	 * Fetches with a null area name to look up the area itself. Returns null when it does not
	 * exist.
	 */
	public static StorageArea find(final IStorageService storage, final String name) {
		try {
			IStorageArea delegate = (IStorageArea) storage.fetch(null, name);
			return new StorageArea(storage, delegate);
		} catch (ResourceGoneException gone) {
		} catch (ResourceNotFoundException gone) {
		} catch (JfsException e) {
			throw exception(e);
		}
		return null;
	}
	
	/**
	 * Creates the area when the fetch reports it missing or gone. If another caller creates it in
	 * between, create throws ExistsException.
	 */
	public static StorageArea findOrCreate(final IStorageService storage, final String name) {
		try {
			IStorageArea delegate = (IStorageArea) storage.fetch(null, name);
			return new StorageArea(storage, delegate);
		} catch (ResourceGoneException gone) {
			return create(storage, name);
		} catch (ResourceNotFoundException gone) {
			return create(storage, name);
		} catch (JfsException e) {
			throw exception(e);
		}		
	}	
}
