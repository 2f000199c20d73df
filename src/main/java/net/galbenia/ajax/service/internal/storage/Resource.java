/*
 * Wraps a storage-service resource so callers can read and write its content as raw bytes or UTF-8
 * text. Storage exceptions become the unchecked types from StorageObject. Setters return the same
 * object, so `setContent(...).save()` can be chained, and save passes the delegate to the owning
 * area's service.
 */
package net.galbenia.ajax.service.internal.storage;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.galbenia.ajax.internal.util.StreamUtil;

public class Resource extends StorageObject {

	final StorageArea storageArea;
	final IResource delegate;
	
	Resource(StorageArea storageArea, IResource delegate) {
		this.storageArea = storageArea;
		this.delegate = delegate;
	}
	
	public InputStream  getContent() {
		try {
			return delegate.getContent();
		} catch (JfsException e) {
			throw exception(e);
		}
	}
	
	public long    getLastModified() {
		return delegate.getModified().getTime();
	}
	
	public String  getName() {
		return delegate.getName();
	}
	
	public String  getTextContent() {
		try {
			return StreamUtil.toString(new InputStreamReader(delegate.getContent(), "UTF-8"));
		} catch (JfsException e) {
			throw exception(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Buffers the whole stream in memory first so the exact content length can be set. The loop
	 * stops at the first read that returns 0 or -1. The caller's stream is not closed here.
	 */
	public Resource setContent(InputStream content) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] temporary = new byte[4096];
		int bytesRead;
		while ((bytesRead = content.read(temporary)) > 0) {
			buffer.write(temporary, 0, bytesRead);
		}
		delegate.setContent(new ByteArrayInputStream(buffer.toByteArray()));
		delegate.setContentLength(buffer.size());
		return this;
	}
	
	/**
	 * Encodes as UTF-8, so the stored length is the byte count, not the character count; for
	 * example "é" gives 2.
	 */
	public Resource setContent(String content) {
		final byte[] bytes = content.getBytes(Charset.forName("UTF-8"));
		delegate.setContent(new ByteArrayInputStream(bytes));
		delegate.setContentLength(bytes.length);		
		return this;
	}
	
	/**
	 * Saves through the service held by the owning StorageArea. Concurrent changes surface as
	 * StalenessException and a missing target as NotFoundException.
	 */
	public Resource save() {
		try {
			storageArea.service.save(delegate);
			return this;
		} catch (JfsException e) {
			throw exception(e);
		}		
	}
}
