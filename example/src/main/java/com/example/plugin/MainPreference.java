package com.example.plugin;

/** The plugin's settings screen; the host app creates it by name. */
public class MainPreference {
    /**
     * The implicit public no-argument constructor is what lets the host create this class by name.
     */
    public String getTitle() {
        return "Example Plugin";
    }
}
