package com.appyet.metadata;

/** A feed that belongs to a module. */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete = true;
}
