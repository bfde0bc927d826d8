/*
 * Holds the mtPlugin settings that the build script fills through the setters, checks the required
 * ones and turns them into the plugin's JSON config. validate throws once with every fault it
 * finds and returns the same instance, so a call can chain into getConfigJson. getConfigJson
 * checks nothing itself and writes the fields as they are, so the required ones are only
 * guaranteed after validate. The setters store the arrays they are given as they are.
 */
package bin.mt.plugin;

import java.util.ArrayList;

import org.gradle.api.GradleException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code mtPlugin { }} extension: the settings that go into the plugin's manifest.
 */
public class MTPluginConfig {
    private String pluginID;
    private String name;
    private int versionCode;
    private String versionName;
    private String mainPreference;
    private String[] interfaces;
    private String[] excludedFiles;

    public String getPluginID() {
        return pluginID;
    }

    public void setPluginID(String pluginID) {
        this.pluginID = pluginID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getMainPreference() {
        return mainPreference;
    }

    public void setMainPreference(String mainPreference) {
        this.mainPreference = mainPreference;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    public String[] getExcludedFiles() {
        return excludedFiles;
    }

    public void setExcludedFiles(String[] excludedFiles) {
        this.excludedFiles = excludedFiles;
    }

    /**
     * Only pluginID, name, versionCode and versionName are required. For example, with only name
     * set the message is "pluginID is not set; versionCode must be at least 1, got 0; versionName
     * is not set", joined in check order.
     */
    public MTPluginConfig validate() {
        // All faults are gathered so the user can fix them in one go
        var errors = new ArrayList<String>();
        if (isEmpty(pluginID)) {
            errors.add("pluginID is not set");
        }
        if (isEmpty(name)) {
            errors.add("name is not set");
        }
        // An int field starts at 0, so a versionCode that was never set fails here with "got 0".
        if (versionCode < 1) {
            errors.add("versionCode must be at least 1, got " + versionCode);
        }
        if (isEmpty(versionName)) {
            errors.add("versionName is not set");
        }
        if (!errors.isEmpty()) {
            throw new GradleException("Invalid mtPlugin config: " + String.join("; ", errors));
        }
        return this;
    }

    /**
     * Optional keys go in only when they have content, so an empty mainPreference or a zero-length
     * interfaces array leaves its key out rather than writing an empty value. The result has two
     * parts: the manifest object and, beside it, excludedFiles.
     */
    public JSONObject getConfigJson(int minAndroidVersion) {
        var manifest = new JSONObject();
        manifest.put("pluginID", pluginID);
        manifest.put("name", name);
        manifest.put("versionCode", versionCode);
        manifest.put("versionName", versionName);
        // minAndroidVersion is not an extension setting; the caller passes it in.
        manifest.put("minAndroidVersion", minAndroidVersion);
        // sdkVersion comes from a constant on MTPlugin, not from the build script.
        manifest.put("sdkVersion", MTPlugin.PLUGIN_SDK_VERSION);
        if (!isEmpty(mainPreference)) {
            manifest.put("mainPreference", mainPreference);
        }
        if (interfaces != null && interfaces.length > 0) {
            manifest.put("interfaces", new JSONArray(interfaces));
        }
        // The classes ship as dex files, which PackMTPFileTask relies on
        manifest.put("dexMode", true);

        var config = new JSONObject();
        config.put("manifest", manifest);
        // excludedFiles is always present, as an empty array when the setting is null.
        config.put("excludedFiles", excludedFiles == null ? new JSONArray() : new JSONArray(excludedFiles));
        return config;
    }

    /**
     * Null and "" count as unset; a whitespace-only string counts as set.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
