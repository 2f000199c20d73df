package net.galbenia.ajax.service.internal.composition.adapter;

import java.util.List;

import net.galbenia.ajax.model.Dependency;
import net.galbenia.ajax.model.DojoModule;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.service.internal.composition.CompositionFile;

/**
 * Resource representation of a JavaScript file that is part of the composition set.
 */
public class CompositionJavaScriptResource extends CompositionResource {
    /**
     * Creates a new CompositionJavaScriptResource
     * @param moduleId unique module identifier
     * @param file the file in the set that provides this script resource
     */
    public CompositionJavaScriptResource(String moduleId, CompositionFile file) {
        // The file-kind check runs only when assertions are enabled.
        super(JavaScriptResource.TYPE, moduleId, file);
        assert(file.isJavaScript());
    }
    
    /**
     * Also adds the localization dependencies found in the script content.
     */
    @Override
    protected void updateDependencies(CompositionFile.Info info) {
        // The superclass call must come first because it clears the list. Localization
        // dependencies added before it would be lost.
        super.updateDependencies(info);
        List<Dependency> messages = DojoModule.findLocalizationDependencies(info.content);
        addDependencies(messages);
    }
}
