/*
 * Tests applying the plugin and generating its config, working through Example. app writes a
 * build.gradle that applies the Android application plugin, this plugin and a given script, then
 * evaluates it. The tests then inspect the registered tasks and dependencies, or run
 * generateDebugMTPluginConfig and read its JSON. The other test classes import CONFIG, STUBS, app
 * and write from here.
 */
package bin.mt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MTPluginTest {
    /**
     * The mtPlugin block is left open so each test can append more settings and the closing brace;
     * CONFIG + "}" gives just the four required settings.
     */
    static final String CONFIG = "mtPlugin { pluginID = 'com.example.test'; name = 'Test'; versionCode = 2; versionName = '2.0'\n";
    // The stand-ins for the host app maker's libraries, needed where the javac classpath is resolved
    static final String STUBS = "repositories { maven { url '" + new File("stubs/m2").getAbsoluteFile().toURI() + "' } }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An app project as the example has it: AGP, then this plugin, then the given script. */
    static Project app(File dir, String script) throws IOException {
        // The Android application plugin is applied before this one, and minSdk is 21 for every
        // project built here.
        FileUtils.writeStringToFile(new File(dir, "build.gradle"), """
                apply plugin: 'com.android.application'
                apply plugin: 'bin.mt.plugin'
                android { namespace 'com.example.test'; compileSdk 34; defaultConfig { minSdk 21 } }
                """ + script, StandardCharsets.UTF_8);
        return Example.evaluate(dir);
    }

    static void write(File dir, String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
    }

    @Test
    public void applyingWithoutAndroidApplicationFails() {
        var project = ProjectBuilder.builder().withProjectDir(folder.getRoot()).build();
        // The plugin's IllegalStateException reaches the test wrapped in a GradleException, so the
        // type and message are checked on the cause.
        var e = assertThrows(GradleException.class, () -> project.getPluginManager().apply(MTPlugin.class));
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertEquals("Packer plugin can only be applied to Android Application projects", e.getCause().getMessage());
    }

    @Test
    public void applyingRegistersTasksAndDependencies() throws Exception {
        var project = app(folder.getRoot(), CONFIG + "}");
        // The validation tasks are expected for both variants, but config generation only for
        // debug and .mtp packaging only for release.
        for (var name : new String[]{"validateDebugMtlFiles", "validateReleaseMtlFiles", "validateDebugInterfaces",
                "validateReleaseInterfaces", "generateDebugMTPluginConfig", "packageReleaseMtp"}) {
            assertNotNull(name, project.getTasks().findByName(name));
        }
        // mergeDebugAssets must depend on the debug .mtl check, so bad language files fail the
        // build before the assets are merged.
        var mergeAssets = project.getTasks().getByName("mergeDebugAssets");
        assertTrue(mergeAssets.getTaskDependencies().getDependencies(mergeAssets)
                .contains(project.getTasks().getByName("validateDebugMtlFiles")));
        // Each lookup reads only the first declared dependency: the pusher library is expected in
        // debugImplementation and the API in compileOnly, each as "group:name:version".
        var pusher = project.getConfigurations().getByName("debugImplementation").getDependencies().iterator().next();
        assertEquals(MTPlugin.LIB_PLUGIN_PUSHER, pusher.getGroup() + ":" + pusher.getName() + ":" + pusher.getVersion());
        var api = project.getConfigurations().getByName("compileOnly").getDependencies().iterator().next();
        assertEquals(MTPlugin.LIB_PLUGIN_API, api.getGroup() + ":" + api.getName() + ":" + api.getVersion());
    }

    @Test
    public void generateConfigWritesManifestAndRaisesMinVersionForInjectedApi() throws Exception {
        // minSdk is 21 and the injected build API is 30; the test expects minAndroidVersion 24 in
        // the manifest.
        var project = app(folder.getRoot(), CONFIG + "mainPreference = 'a.Main'; excludedFiles = ['x.txt', 'docs/'] }\n"
                + "ext['android.injected.build.api'] = '30'");
        Example.run(project, "generateDebugMTPluginConfig");

        // The config is read from build/generated/resources/<task name>/MTPluginConfig.json.
        var config = new JSONObject(FileUtils.readFileToString(project.file(
                "build/generated/resources/generateDebugMTPluginConfig/MTPluginConfig.json"), StandardCharsets.UTF_8));
        var manifest = config.getJSONObject("manifest");
        assertEquals("com.example.test", manifest.get("pluginID"));
        assertEquals(2, manifest.get("versionCode"));
        assertEquals("a.Main", manifest.get("mainPreference"));
        assertEquals(24, manifest.get("minAndroidVersion"));
        assertEquals(MTPlugin.PLUGIN_SDK_VERSION, manifest.get("sdkVersion"));
        assertEquals(true, manifest.get("dexMode"));
        assertEquals("[\"x.txt\",\"docs/\"]", config.getJSONArray("excludedFiles").toString());
        // The timestamp sits at the top level of the config, beside manifest, and is checked only
        // for being positive.
        assertTrue(config.getLong("timestamp") > 0);
    }

    @Test
    public void generateConfigFailsOnMissingSettings() throws Exception {
        // With only name set, three faults are expected in one message, in the order validate
        // checks them.
        var project = app(folder.getRoot(), "mtPlugin { name = 'Test' }");
        var e = assertThrows(GradleException.class, () -> Example.run(project, "generateDebugMTPluginConfig"));
        assertEquals("Invalid mtPlugin config: pluginID is not set; versionCode must be at least 1, got 0; "
                + "versionName is not set", e.getMessage());
    }
}
