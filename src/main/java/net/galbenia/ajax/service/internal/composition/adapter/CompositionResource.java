package net.galbenia.ajax.service.internal.composition.adapter;

import java.io.IOException;

import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.composition.CompositionFile;

/**
 * Resource backed by one composition file. Its content, ETag and dependencies follow the last file
 * info seen by internalRefresh.
 */
class CompositionResource extends Resource {
    private final CompositionFile file;
    /**
     * Volatile so a refresh on one thread is visible to getState and write on others. Those
     * methods read it without a lock and expect a refresh to have run.
     */
    private volatile CompositionFile.Info lastInfo;
    
    /**
     * Create a new CompositionResource
     * @param type module type
     * @param moduleId unique module identifier
     * @param file the file currently in play
     */
    public CompositionResource(Type<?> type, String moduleId, CompositionFile file) {
        super(type, moduleId);
        this.file = file;
    }
    
    @Override
    public void getState(RenderContext context, State state) {
        // The ETag changes whenever the hash of the file's etag string changes.
        state.mergeETag(lastInfo.etag.hashCode());
    }

    @Override
    public boolean internalRefresh(RenderContext context) {
        // Resource has already been refreshed, so just bail
        CompositionFile.Info freshInfo = this.file.get();
        if (freshInfo.equals(this.lastInfo)) {
            return false;
        }
        
        // Remember the info so an unchanged file is skipped next time
        this.lastInfo = freshInfo;

        // Update dependencies
        updateDependencies(this.lastInfo);

        return true;
    }
    
    /**
     * Overrides that add dependencies must call this first, since it clears the list before
     * re-adding bindings.
     */
    protected void updateDependencies(CompositionFile.Info info) {
        clearDependencies();
        addBindingDependencies();
    }

    @Override
    public void write(Appendable output, RenderContext context) throws IOException {
        output.append(this.lastInfo.content);
    }
}
