/*
 * A plain holder for one module's values: each field has a getter that returns it and a setter
 * that replaces it, with no checks or conversion, so the object fields stay null and the three
 * flags stay false until set.
 */
package com.appyet.data;

/** A row of the Module table: one screen of the app, subscribed or not. */
public class Module {
    /**
     * Boxed, so it stays null until setModuleId is called; compare ids with equals rather than ==.
     */
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String icon;
    private String groupName;
    private String statusLabel;
    /**
     * Kept as raw text; nothing in this class reads or parses it.
     */
    private String jsonData;
    private String layout;
    /**
     * The boolean getters below use a getIs prefix, so the flag names appear twice, as in
     * getIsCreatedByUser.
     */
    private boolean isCreatedByUser;
    private boolean isStickyOnTop;
    private boolean isHomeLauncherVisible;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getStatusLabel() { return statusLabel; }
    public void setStatusLabel(String statusLabel) { this.statusLabel = statusLabel; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    /** The article list's layout name (LIST, GRID, CARD_MAGAZINE ...); empty = the default layout. */
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public boolean getIsCreatedByUser() { return isCreatedByUser; }
    public void setIsCreatedByUser(boolean v) { isCreatedByUser = v; }
    public boolean getIsStickyOnTop() { return isStickyOnTop; }
    public void setIsStickyOnTop(boolean v) { isStickyOnTop = v; }
    public boolean getIsHomeLauncherVisible() { return isHomeLauncherVisible; }
    public void setIsHomeLauncherVisible(boolean v) { isHomeLauncherVisible = v; }
}
