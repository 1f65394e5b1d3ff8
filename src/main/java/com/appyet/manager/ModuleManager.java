package com.appyet.manager;

import com.appyet.data.Module;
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

    /** The module with this id as a Module row (null when the metadata has none). */
    public Module getModule(long id) {
        for (MetadataModule mm : metadata.MetadataModules) {
            if (mm.Id == id) {
                Module m = new Module();
                m.setModuleId(mm.Id);
                m.setGuid(mm.Guid);
                m.setName(mm.Name);
                m.setType(mm.Type);
                m.setIcon(mm.Icon);
                m.setJsonData(mm.JsonData);
                return m;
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
