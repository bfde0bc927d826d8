/*
 * Gradle plugin for Android application projects that turns the app into an MT plugin package.
 * Applying it adds the pusher and API dependencies and creates the mtPlugin extension. For the
 * debug and release variants it registers tasks that check .mtl assets before asset merging, check
 * the configured interface classes after Java compilation and before packaging, and write
 * MTPluginConfig.json as a generated resource. For release it also adds packageReleaseMtp, which
 * rewrites the packaged APK named in output-metadata.json into <pluginID>.mtp. Task actions read
 * their settings from the shared MTPluginConfig extension when they run.
 */
package bin.mt.plugin;

import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.iface.ClassDef;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.compile.JavaCompile;
import org.json.JSONObject;

public class MTPlugin implements Plugin<Project> {

    final static int PLUGIN_SDK_VERSION = 3;
    final static String LIB_PLUGIN_PUSHER = "bin.mt.plugin:pusher:1.0.0-beta1";
    final static String LIB_PLUGIN_API = "bin.mt.plugin:api:3.0.0-beta1";

    @Override
    public void apply(@Nonnull Project project) {
        // The check runs at apply time, so the Android application plugin must already be applied
        // when this plugin is applied; otherwise the build fails immediately.
        if (!project.getPlugins().hasPlugin("com.android.application")) {
            throw new IllegalStateException("Packer plugin can only be applied to Android Application projects");
        }

        // Add dependencies to the project
        project.getDependencies().add("debugImplementation", LIB_PLUGIN_PUSHER);
        // The API is compileOnly, so code can compile against it but it is not packaged in the
        // APK, while the pusher library is added only to debug builds.
        project.getDependencies().add("compileOnly", LIB_PLUGIN_API);

        // Add mtPlugin config extension
        project.getExtensions().create("mtPlugin", MTPluginConfig.class);

        // Register tasks for debug/release variants
        var androidComponents = project.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
        // Only variants named exactly debug or release get tasks; any other variant name, such as
        // one with a product flavor, falls through the switch and is ignored.
        androidComponents.onVariants(androidComponents.selector().all(), variant -> {
            switch (variant.getName()) {
                case "debug" -> onDebugVariant(project, variant);
                case "release" -> onReleaseVariant(project, variant);
            }
        });
    }

    private void onDebugVariant(Project project, ApplicationVariant variant) {
        // Register validate MTL files task for debug builds
        var validateMtlFilesTask = project.getTasks().register("validateDebugMtlFiles", ValidateMtlFilesTask.class, task -> {
            task.setGroup("mt-plugin");
            task.setDescription("Validate MTL files format in assets directory (debug)");
            configureMtlValidationTask(task, variant);
        });

        // Link to merge assets task
        project.afterEvaluate(p -> {
            var mergeAssetsTask = project.getTasks().named("mergeDebugAssets");
            // named() throws if no such task is registered, so the lookup is deferred to
            // afterEvaluate; the dependency means every debug asset merge first validates the .mtl
            // files.
            mergeAssetsTask.configure(task -> task.dependsOn(validateMtlFilesTask));
        });

        // Register validate interfaces task for debug builds
        var validateInterfacesTask = project.getTasks().register("validateDebugInterfaces", ValidateInterfacesTask.class, task -> {
            task.setGroup("mt-plugin");
            task.setDescription("Validate interface classes in MTPluginConfig (debug)");
            configureInterfacesValidationTask(project, task, "debug", "compileDebugJavaWithJavac");
        });

        // Link to compile and package tasks
        project.afterEvaluate(p -> {
            var compileJavaTask = project.getTasks().named("compileDebugJavaWithJavac");
            // Validation loads compiled classes, so it must run after javac, and packaging waits
            // for validation, giving the order compile, validate, package.
            validateInterfacesTask.configure(task -> task.dependsOn(compileJavaTask));

            var packageTask = project.getTasks().named("packageDebug");
            packageTask.configure(task -> task.dependsOn(validateInterfacesTask));
        });

        // Register config file generation task
        var generateTask = project.getTasks().register("generateDebugMTPluginConfig", GenerateConfigFileTask.class, task -> {
            // The minimum Android version written to the config normally equals the variant's
            // minSdk.
            int minSdkVersion = variant.getMinSdk().getApiLevel();

            // Raise to 24 when the injected device API level is at least 24
            if (minSdkVersion < 24) {
                // The property may arrive as a String or an Integer, so a String is parsed first
                // (a non-numeric String makes parseInt throw) and any other type leaves minSdk
                // unchanged. Example: minSdk 21 with the property "30" gives 24, minSdk 21 with
                // "23" or no property stays 21, and minSdk 26 is never changed.
                var value = project.findProperty("android.injected.build.api");
                if (value instanceof String) {
                    value = Integer.parseInt((String) value);
                }
                if (value instanceof Integer && ((Integer) value) >= 24) {
                    minSdkVersion = 24;
                }
            }

            task.getMinAndroidVersion().set(minSdkVersion);
            // The current time is a task input, so the inputs differ on every build and the config
            // is regenerated instead of being treated as up to date.
            task.getTimestamp().set(System.currentTimeMillis());
        });
        // Link task to resources
        var sources = Objects.requireNonNull(variant.getSources().getResources());
        // This wires the task's output directory into the variant's resources, so whatever
        // consumes those resources depends on this task and receives MTPluginConfig.json.
        sources.addGeneratedSourceDirectory(generateTask, GenerateConfigFileTask::getGeneratedResourcesDirectory);
    }

    private void onReleaseVariant(Project project, ApplicationVariant variant) {
        // Register validate MTL files task for release builds
        var validateMtlFilesTask = project.getTasks().register("validateReleaseMtlFiles", ValidateMtlFilesTask.class, task -> {
            task.setGroup("mt-plugin");
            task.setDescription("Validate MTL files format in assets directory (release)");
            configureMtlValidationTask(task, variant);
        });

        // Link to merge assets task
        project.afterEvaluate(p -> {
            var mergeAssetsTask = project.getTasks().named("mergeReleaseAssets");
            mergeAssetsTask.configure(task -> task.dependsOn(validateMtlFilesTask));
        });

        // Register validate interfaces task for release builds
        var validateInterfacesTask = project.getTasks().register("validateReleaseInterfaces", ValidateInterfacesTask.class, task -> {
            task.setGroup("mt-plugin");
            task.setDescription("Validate interface classes in MTPluginConfig (release)");
            configureInterfacesValidationTask(project, task, "release", "compileReleaseJavaWithJavac");
        });

        // Link to compile and package tasks
        project.afterEvaluate(p -> {
            var compileJavaTask = project.getTasks().named("compileReleaseJavaWithJavac");
            validateInterfacesTask.configure(task -> task.dependsOn(compileJavaTask));

            var packageTask = project.getTasks().named("packageRelease");
            packageTask.configure(task -> task.dependsOn(validateInterfacesTask));
        });
        
        // The MTP task is registered inside afterEvaluate and resolves packageRelease with get(),
        // which realizes that task while this one is configured.
        project.afterEvaluate(p -> {
            // Register MTP packaging task
            project.getTasks().register("packageReleaseMtp", PackMTPFileTask.class, task -> {
                var packageTask = project.getTasks().named("packageRelease").get();

                task.dependsOn(packageTask);
                task.setGroup("mt-plugin");
                task.setDescription("Generate MT Plugin installation package file");

                task.getMinAndroidVersion().set(variant.getMinSdk().getApiLevel());
                // The input directory is the parent of the output-metadata.json produced by
                // packageRelease; getSingleFile throws unless exactly one output has that name.
                task.getInputDirectory().set(packageTask.getOutputs().getFiles()
                        .filter(file -> file.getName().equals("output-metadata.json"))
                        .getSingleFile().getParentFile());
                task.getOutputDirectory().set(project.getLayout().getBuildDirectory().dir("outputs/mt-plugin"));
            });
        });
    }

    /**
     * Adds a lazily computed list of .mtl files found under the variant's asset source
     * directories; with no asset sources the collection stays empty and the task only logs that
     * nothing was found.
     */
    private void configureMtlValidationTask(ValidateMtlFilesTask task, ApplicationVariant variant) {
        // Configure assets directory
        var assetsSources = variant.getSources().getAssets();
        if (assetsSources != null) {
            var allAssetsProvider = assetsSources.getAll();
            // getAll yields layers of directories; each existing directory is walked recursively,
            // while missing paths and non-directories are skipped.
            task.getMtlFiles().from(allAssetsProvider.map(directories -> {
                var mtlFiles = new ArrayList<File>();
                for (var layer : directories) {
                    for (var dir : layer) {
                        var file = dir.getAsFile();
                        if (file.exists() && file.isDirectory()) {
                            collectMtlFiles(file, mtlFiles);
                        }
                    }
                }
                return mtlFiles;
            }));
        }
    }

    /**
     * Depth-first recursive walk that appends files whose names end in .mtl; the suffix check is
     * case-sensitive, so a.MTL is not collected.
     */
    private void collectMtlFiles(File directory, List<File> result) {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // directory contributes nothing instead of failing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectMtlFiles(file, result);
            } else if (file.getName().endsWith(".mtl")) {
                result.add(file);
            }
        }
    }

    /**
     * Both settings are providers, so the compile task is looked up only when Gradle resolves
     * them; if the named task is missing or is not a JavaCompile, resolution throws a
     * GradleException naming it.
     */
    private void configureInterfacesValidationTask(Project project, ValidateInterfacesTask task, String variantName, String compileTaskName) {
        task.getClassesDirectory().set(project.provider(() -> {
            var compileTask = project.getTasks().findByName(compileTaskName);
            if (compileTask instanceof JavaCompile) {
                return ((JavaCompile) compileTask).getDestinationDirectory().get();
            }
            throw new GradleException("Cannot find compile task: " + compileTaskName);
        }));
        
        task.getClasspath().from(project.provider(() -> {
            var compileTask = project.getTasks().findByName(compileTaskName);
            if (compileTask instanceof JavaCompile) {
                return ((JavaCompile) compileTask).getClasspath();
            }
            throw new GradleException("Cannot find compile task: " + compileTaskName);
        }));
    }

    /**
     * Writes the JSON returned by MTPluginConfig.getConfigJson for the configured minimum version,
     * plus a timestamp field, to MTPluginConfig.json in its output directory as UTF-8 with
     * two-space indentation. The extension is passed through validate() before the JSON is built.
     */
    public static abstract class GenerateConfigFileTask extends DefaultTask {
        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @Input
        public abstract Property<Long> getTimestamp();

        @OutputDirectory
        public abstract DirectoryProperty getGeneratedResourcesDirectory();

        @TaskAction
        public void doTask() throws IOException {
            var mtpConfig = getProject().getExtensions()
                    .getByType(MTPluginConfig.class)
                    .validate();
            
            var config = mtpConfig.getConfigJson(getMinAndroidVersion().get());
            // put replaces any timestamp key already present in the JSON from getConfigJson.
            config.put("timestamp", getTimestamp().get());
            
            var configFile = getGeneratedResourcesDirectory().file("MTPluginConfig.json").get().getAsFile();
            FileUtils.writeStringToFile(configFile, config.toString(2), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fails the build with one message listing every error returned by MtlValidator.validateAll,
     * one per line; an empty file set counts as success and only logs.
     */
    public static abstract class ValidateMtlFilesTask extends DefaultTask {
        @InputFiles
        public abstract ConfigurableFileCollection getMtlFiles();

        @TaskAction
        public void doTask() {
            // The .mtl suffix is checked again here, so files that reach the collection by other
            // means are ignored unless their names end in .mtl.
            var mtlFiles = getMtlFiles().getFiles().stream()
                    .filter(file -> file.getName().endsWith(".mtl"))
                    .toList();

            if (mtlFiles.isEmpty()) {
                getLogger().lifecycle("No MTL files found to validate");
                return;
            }

            getLogger().lifecycle("Validating {} MTL file(s)...", mtlFiles.size());
            
            var errors = MtlValidator.validateAll(mtlFiles);
            
            if (!errors.isEmpty()) {
                var sb = new StringBuilder("MTL validation failed:\n");
                for (var error : errors) {
                    sb.append("  - ").append(error).append("\n");
                }
                throw new GradleException(sb.toString());
            }

            getLogger().lifecycle("All MTL files validated successfully");
        }
    }

    /**
     * Loads the project's compiled classes together with its compile classpath and passes the
     * configured mainPreference and interfaces to InterfaceValidator; any errors it returns become
     * a single GradleException.
     */
    public static abstract class ValidateInterfacesTask extends DefaultTask {
        @InputFiles
        public abstract ConfigurableFileCollection getClasspath();

        @InputDirectory
        public abstract DirectoryProperty getClassesDirectory();

        @TaskAction
        public void doTask() {
            var mtpConfig = getProject().getExtensions().getByType(MTPluginConfig.class);
            
            var mainPreference = mtpConfig.getMainPreference();
            var interfaces = mtpConfig.getInterfaces();

            // Skip if no preference or interfaces configured
            if ((mainPreference == null || mainPreference.isEmpty()) 
                && (interfaces == null || interfaces.length == 0)) {
                getLogger().lifecycle("No mainPreference or interfaces configured, skipping validation");
                return;
            }

            getLogger().lifecycle("Validating interface classes...");

            // Build classpath for URLClassLoader
            var urls = new ArrayList<URL>();
            try {
                // The classes directory goes in before the classpath entries, so among these URLs
                // a compiled project class is found before a classpath class with the same name; a
                // missing directory is simply left out.
                var classesDir = getClassesDirectory().getAsFile().get();
                if (classesDir.exists()) {
                    urls.add(classesDir.toURI().toURL());
                }
                
                for (var file : getClasspath().getFiles()) {
                    urls.add(file.toURI().toURL());
                }
            } catch (MalformedURLException e) {
                throw new GradleException("Failed to build classpath", e);
            }

            // The plugin's own class loader is the parent, and try-with-resources closes the
            // loader, releasing the jars it opened, once validation ends; an IOException here is
            // reported as a failure to close the loader.
            try (var classLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader())) {
                var validator = new InterfaceValidator(classLoader);
                var errors = validator.validate(mainPreference, interfaces);

                if (!errors.isEmpty()) {
                    var sb = new StringBuilder("Interface validation failed:\n");
                    for (var error : errors) {
                        sb.append("  - ").append(error).append("\n");
                    }
                    throw new GradleException(sb.toString());
                }

                getLogger().lifecycle("All interface classes validated successfully");
            } catch (IOException e) {
                throw new GradleException("Failed to close classloader", e);
            }
        }
    }

    /**
     * Builds <pluginID>.mtp in the output directory from the release APK. Entries are written in a
     * fixed order: manifest.json, then the dex files, then each remaining APK entry in physical
     * order that is not a directory and not excluded.
     */
    public static abstract class PackMTPFileTask extends DefaultTask {
        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @InputDirectory
        public abstract DirectoryProperty getInputDirectory();

        @OutputDirectory
        public abstract DirectoryProperty getOutputDirectory();

        @TaskAction
        public void doTask() throws IOException {
            var mtpConfig = getProject().getExtensions()
                    .getByType(MTPluginConfig.class)
                    .validate();
            var manifestJson = mtpConfig.getConfigJson(getMinAndroidVersion().get());

            var excludedFiles = new HashSet<String>();
            var excludedDirectories = new ArrayList<String>();
            // Names in excludedFiles ending with / are treated as directory prefixes and all
            // others as exact entry names. Example: assets/raw/ drops assets/raw/a.txt, while
            // assets/raw drops only an entry with exactly that name.
            for (var oldName : manifestJson.getJSONArray("excludedFiles")) {
                var name = oldName.toString();
                if (name.endsWith("/")) {
                    excludedDirectories.add(name);
                } else {
                    excludedFiles.add(name);
                }
            }

            var outputDir = getOutputDirectory().getAsFile().get();
            var outputFile = new File(outputDir, mtpConfig.getPluginID() + ".mtp");
            FileUtils.forceMkdir(outputDir);

            var inputDir = getInputDirectory().getAsFile().get();
            var metajson = new File(inputDir, "output-metadata.json");
            // Only the first element of output-metadata.json is read, so its outputFile names the
            // APK that gets repacked.
            var metaObject = new JSONObject(FileUtils.readFileToString(metajson, StandardCharsets.UTF_8));
            var originalApkFile = metaObject
                    .getJSONArray("elements")
                    .getJSONObject(0)
                    .getString("outputFile");

            try (var originalApk = new ZipFile(new File(inputDir, originalApkFile));
                 var output = new ZipArchiveOutputStream(outputFile)) {

                // Add manifest file
                var manifest = manifestJson.getJSONObject("manifest");

                var manifestEntry = new ZipArchiveEntry("manifest.json");
                output.putArchiveEntry(manifestEntry);
                output.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
                output.closeArchiveEntry();
                // manifest.json and, next, each dex name are added to the exclusions so the copy
                // loop does not write an APK entry with the same name a second time.
                excludedFiles.add(manifestEntry.getName());

                // Add dex files; dexMode is expected to be true
                assert manifest.getBoolean("dexMode");

                var dexEntries = getDexEntries(originalApk);
                dexEntries.stream().map(ZipArchiveEntry::getName).forEach(excludedFiles::add);
                // A single dex is copied as its raw compressed bytes with its original entry
                // metadata, which avoids decompressing and recompressing it.
                if (dexEntries.size() == 1) {
                    var old = dexEntries.get(0);
                    output.addRawArchiveEntry(old, originalApk.getRawInputStream(old));
                } else {
                    // With several dex files, all their classes are gathered in file order and
                    // redistributed into new dex files, using opcodes chosen for the minimum
                    // Android version.
                    var classes = new ArrayList<ClassDef>();
                    for (var multiDex : dexEntries) {
                        // The null opcodes let dexlib2 pick them from each file's own header.
                        // The dex is read fully into memory, so its entry stream can be closed here.
                        try (var input = new BufferedInputStream(originalApk.getInputStream(multiDex))) {
                            var multiDexFile = DexBackedDexFile.fromInputStream(null, input);
                            classes.addAll(multiDexFile.getClasses());
                        }
                    }
                    var opcodes = Opcodes.forApi(getMinAndroidVersion().get());
                    var dexPool = new DexPool(opcodes);

                    // index is the dex number passed to getDexName, so the first file written is
                    // classes.dex.
                    var index = 1;
                    // First class of the dex currently being filled
                    var start = 0;
                    // When interning class i overflows the pool, that pool already holds i, so a
                    // fresh pool is refilled with classes start to i-1 and written, and class i
                    // starts the next pool. Example: an overflow at i=6 with start=0 writes
                    // classes 0 to 5 as classes.dex, and a pool holding class 6 continues with
                    // start=6; the last pool is written after the loop.
                    for (int i = 0, size = classes.size(); i < size; ++i) {
                        var old = classes.get(i);
                        dexPool.internClass(old);
                        if (dexPool.hasOverflowed()) {
                            dexPool = new DexPool(opcodes);
                            for (int j = start; j < i; ++j) {
                                dexPool.internClass(classes.get(j));
                            }
                            writeDex(output, dexPool, index++);
                            dexPool = new DexPool(opcodes);
                            dexPool.internClass(old);
                            start = i;
                        }
                    }
                    writeDex(output, dexPool, index);
                }

                // Copy remaining entries, skipping excluded ones
                var entries = originalApk.getEntriesInPhysicalOrder();
                while (entries.hasMoreElements()) {
                    var oldEntry = entries.nextElement();
                    var name = oldEntry.getName();
                    // Directory entries are dropped, as are exact excluded names and any name
                    // under an excluded directory prefix.
                    if (name.endsWith("/") ||
                            excludedFiles.contains(name) ||
                            excludedDirectories.stream().anyMatch(name::startsWith)) {
                        continue;
                    }
                    // A stored entry is written through a new entry that carries only its name and
                    // its uncompressed data, so its method, size and CRC come from the output
                    // stream's defaults and the written bytes; a compressed entry is copied raw
                    // with its original metadata.
                    if (oldEntry.getMethod() == ZipArchiveEntry.STORED) {
                        output.putArchiveEntry(new ZipArchiveEntry(oldEntry.getName()));
                        IOUtils.copy(originalApk.getInputStream(oldEntry), output);
                        output.closeArchiveEntry();
                    } else {
                        output.addRawArchiveEntry(oldEntry, originalApk.getRawInputStream(oldEntry));
                    }
                }
            }
        }
    }

    /**
     * Serializes the pool into memory and then writes only the first getSize() bytes of the
     * backing buffer, because the buffer can be longer than the data, as the entry named for
     * index.
     */
    private static void writeDex(ZipArchiveOutputStream output, DexPool dexPool, int index) throws IOException {
        var memoryDataStore = new MemoryDataStore();
        dexPool.writeTo(memoryDataStore);
        output.putArchiveEntry(new ZipArchiveEntry(getDexName(index)));
        output.write(memoryDataStore.getBuffer(), 0, memoryDataStore.getSize());
        output.closeArchiveEntry();
    }

    /**
     * Collects classes.dex, classes2.dex, classes3.dex and so on until the first missing name; if
     * classes.dex itself is missing it throws IOException. Example: with classes.dex, classes2.dex
     * and classes4.dex present, only the first two are returned.
     */
    private static List<ZipArchiveEntry> getDexEntries(ZipFile zipFile) throws IOException {
        int i = 0;
        String name = getDexName(++i);
        var entry = zipFile.getEntry(name);
        if (entry == null) {
            throw new IOException("Entry not found: " + name);
        }

        var result = new ArrayList<ZipArchiveEntry>();
        while (entry != null) {
            result.add(entry);
            name = getDexName(++i);
            entry = zipFile.getEntry(name);
        }
        return result;
    }

    /**
     * Maps 1 to classes.dex and any n above 1 to classesN.dex, for example 3 to classes3.dex; zero
     * or negative indexes throw IllegalArgumentException.
     */
    private static String getDexName(int index) {
        if (index <= 0) {
            throw new IllegalArgumentException();
        }
        return index == 1 ? "classes.dex" : "classes" + index + ".dex";
    }
}
