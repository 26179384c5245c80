package com.pelsavio.virdroid.launcher;

/**
 * This class is to represent an application item (package name, title,
 * icon path) in the Launcher.
 */
public class AppInfo {
    /**
     * Package name for this application.
     */
    public String packageName;

    /**
     * The display title for this application.
     */
    public String title; 
    
    /**
     * the icon url for this activity.
     */
    public String iconUrl;
    
    public AppInfo() {
    }
    
    public AppInfo(String packageName, String title, String iconUrl) {
    	this.packageName = packageName;
    	this.title = title;
    	this.iconUrl = iconUrl;
    }    
    
    /**
     * Creates a copy of the given AppInfo.
     */
    public AppInfo(AppInfo orig) {
        // Strings are immutable, so sharing the references gives an independent copy of all three
        // fields.
        packageName = orig.packageName;
        title = orig.title;
        iconUrl = orig.iconUrl;
    }
    
    @Override
    public String toString() {
        // Only the title is shown; the package name and icon URL are left out.
        return "ApplicationInfo(title=" + title + ")";
    }
}
