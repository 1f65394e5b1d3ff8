package com.appyet.metadata;

/** Colours of the app's theme, as hex strings. */
public class MetadataTheme {
    public boolean IsDarkTheme;
    public String ActionBarBgColor = "#1B5E20";
    public String BadgeBgColor = "#D32F2F";
    public String BadgeTextColor = "#FFFFFF";
    public String FloatActionButtonBgColor = "#FFB300";
    public String AccentColor = "#FFB300";
    public String SuccessColor = "#43A047";
}
