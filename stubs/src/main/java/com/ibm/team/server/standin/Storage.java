/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;

/** The platform's storage, in memory: named areas of named resources, each with content, type and version. */
class Storage implements IStorageService {
    private static final AtomicLong VERSIONS = new AtomicLong();

    /** A resource, or a storage area (whose area is null) with its resources. */
    static final class Item implements IStorageArea {
        final String area;
        final String name;
        volatile byte[] content = new byte[0];
        volatile String contentType = "application/octet-stream";
        volatile String characterEncoding;
        volatile String contextUri;
        volatile HistoryMode historyMode = HistoryMode.NONE;
        volatile long modified;
        volatile long version;
        final Map<String, Item> resources = new ConcurrentHashMap<String, Item>();

        Item(String area, String name) {
            this.area = area;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public InputStream getContent() {
            return new ByteArrayInputStream(content);
        }

        public Date getModified() {
            return new Date(modified);
        }

        public void setContent(InputStream input) {
            try {
                content = input.readAllBytes();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The given length is ignored; the stored length is always that of the bytes read by
         * setContent.
         */
        public void setContentLength(long length) {
            // the length is that of the content set
        }

        public void setCharacterEncoding(String encoding) {
            characterEncoding = encoding;
        }

        public void setContentType(String type) {
            contentType = type;
        }

        public void setContextUri(String uri) {
            contextUri = uri;
        }

        /**
         * The mode is only recorded: save replaces the item in place and keeps no earlier
         * revisions, whatever the mode.
         */
        public void setHistoryMode(HistoryMode mode) {
            historyMode = mode;
        }

        String etag() {
            return "\"" + version + "\"";
        }
    }

    private final Map<String, Item> areas = new ConcurrentHashMap<String, Item>();

    Item area(String name) {
        return areas.get(name);
    }

    List<Item> areas() {
        return new ArrayList<Item>(areas.values());
    }

    /**
     * The contextUri is ignored, so every area is offered to the collector whatever context is
     * asked for; findResources ignores it likewise.
     */
    public void findStorageAreas(String contextUri, IResourceCollector collector) {
        for (String name : new ArrayList<String>(areas.keySet())) {
            if (!collector.acceptResource(name)) {
                return;
            }
        }
    }

    public void findResources(String areaName, String contextUri, IResourceCollector collector) throws JfsException {
        for (String name : new ArrayList<String>(existing(areaName).resources.keySet())) {
            if (!collector.acceptResource(name)) {
                return;
            }
        }
    }

    private Item existing(String areaName) throws ResourceNotFoundException {
        Item area = areas.get(areaName);
        if (area == null) {
            throw new ResourceNotFoundException(areaName);
        }
        return area;
    }

    public IResource fetch(String areaName, String name) throws JfsException {
        Item item = areaName == null ? areas.get(name) : existing(areaName).resources.get(name);
        if (item == null) {
            throw new ResourceNotFoundException(areaName + "/" + name);
        }
        return item;
    }

    public IResource newResource(String areaName, String name) {
        return new Item(areaName, name);
    }

    public IStorageArea newStorageArea(String name) {
        return new Item(null, name);
    }

    /** Creates an area, or creates or replaces a resource. */
    public synchronized void save(IResource resource) throws JfsException {
        Item item = (Item) resource;
        item.modified = System.currentTimeMillis();
        item.version = VERSIONS.incrementAndGet();
        if (item.area == null) {
            if (areas.putIfAbsent(item.name, item) != null) {
                throw new ConcurrentCreationException(item.name);
            }
        } else {
            existing(item.area).resources.put(item.name, item);
        }
    }

    public synchronized void delete(IResource resource) throws JfsException {
        Item item = (Item) resource;
        if ((item.area == null ? areas.remove(item.name) : existing(item.area).resources.remove(item.name)) == null) {
            throw new ResourceNotFoundException(item.name);
        }
    }
}
