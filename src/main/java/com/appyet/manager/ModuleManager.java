package com.appyet.manager;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

/** Looks modules up in the metadata. */
public class ModuleManager {
    private final Metadata metadata;

    public ModuleManager(Metadata metadata) {
        this.metadata = metadata;
    }

    public MetadataModule findModuleByName(String name) {
        for (MetadataModule mm : metadata.MetadataModules) {
            if (mm.Name != null && mm.Name.equals(name)) {
                return mm;
            }
        }
        return null;
    }

    public MetadataModule findModuleByGuid(String guid) {
        for (MetadataModule mm : metadata.MetadataModules) {
            if (mm.Guid != null && mm.Guid.equals(guid)) {
                return mm;
            }
        }
        return null;
    }

    /** 1 = search item in the toolbar, 2 = search field in the app bar. */
    public int getSearchMode() {
        return metadata.MetadataSetting.SearchMode;
    }

    /** Whether the metadata offers feeds to explore. */
    public boolean hasExploreFeed() {
        for (MetadataModule mm : metadata.MetadataModules) {
            if (mm.IsExplorable) {
                return true;
            }
        }
        return false;
    }
}
