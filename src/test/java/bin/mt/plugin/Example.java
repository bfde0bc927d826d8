/*
 * Drives the plugin outside a Gradle daemon. evaluate builds and evaluates a project from a
 * directory's build.gradle. run first does by hand what the named task's dependencies would do:
 * javac into the variant's class directory, then for packageReleaseMtp D8 dexing and an unsigned
 * APK with output-metadata.json. It then calls execute, which invokes the task's actions directly.
 * The dependencies are chosen from the task name rather than read from the task graph. The tests
 * reuse evaluate, run and execute.
 */
package bin.mt.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import javax.tools.ToolProvider;

import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.UncheckedIOException;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the plugin on an Android app project as Gradle would: args[0] is the project directory,
 * the rest are task names. Only the host's part is done here (javac, dexing, the APK), nothing
 * of the plugin's own.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // One project is evaluated and shared by all the named tasks, so later tasks see the files
        // that earlier ones wrote.
        var project = evaluate(new File(args[0]).getAbsoluteFile());
        try {
            for (int i = 1; i < args.length; i++) {
                run(project, args[i]);
            }
        } catch (GradleException | UncheckedIOException e) {
            // Gradle reports a failed task by its message
            System.err.println(e.getMessage());
            // Only these two exception types become exit code 1; anything else propagates out of
            // main.
            System.exit(1);
        }
        // Gradle's service threads would keep the JVM alive
        System.exit(0);
    }

    static Project evaluate(File projectDir) {
        // The project name is the directory name, and it prefixes the APK name in packageRelease;
        // a directory "app" gives "app-release-unsigned.apk".
        var project = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.getName()).build();
        // Applying the script alone is not enough: the explicit evaluate that follows runs the
        // after-evaluation callbacks, so tasks registered there, such as the compile task looked
        // up by name in compile, exist before any task is run.
        project.apply(Map.of("from", new File(projectDir, "build.gradle")));
        ((ProjectInternal) project).evaluate();
        return project;
    }

    static void run(Project project, String taskName) throws Exception {
        // What the task's dependencies would have done before it
        var variant = taskName.contains("Debug") ? "Debug" : "Release";
        // Only the interface validations and packageReleaseMtp get compiled classes; the .mtl and
        // config tasks run on sources alone.
        if (taskName.endsWith("Interfaces") || taskName.equals("packageReleaseMtp")) {
            var classesDir = compile(project, variant);
            if (taskName.equals("packageReleaseMtp")) {
                packageRelease(project, classesDir);
            }
        }
        execute(project, taskName);
    }

    /** Runs the task's own actions, as Gradle does once its dependencies are done. */
    static void execute(Project project, String taskName) {
        // getByName throws for an unknown name. The actions run in their registered order, without
        // any up-to-date check.
        var task = project.getTasks().getByName(taskName);
        for (var action : task.getActions()) {
            action.execute(task);
        }
    }

    /** Does what compile<Variant>JavaWithJavac would: src/main/java into its destination. */
    static File compile(Project project, String variant) throws IOException {
        // The output directory is taken from the variant's registered javac task, so the classes
        // land where that task would have put them.
        var javaCompile = (JavaCompile) project.getTasks().getByName("compile" + variant + "JavaWithJavac");
        var classesDir = javaCompile.getDestinationDirectory().get().getAsFile();
        FileUtils.forceMkdir(classesDir);
        var args = new ArrayList<String>();
        args.add("-d");
        args.add(classesDir.getPath());
        // Only src/main/java is compiled, and no classpath option is passed, so the sources
        // compile against the running JDK alone.
        for (var source : FileUtils.listFiles(project.file("src/main/java"), new String[]{"java"}, true)) {
            args.add(source.getPath());
        }
        // Null streams send javac's diagnostics to the console; any nonzero result is turned into
        // the failure that main reports.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new GradleException("Compilation failed for " + variant);
        }
        return classesDir;
    }

    /** Does what packageRelease would: dex the classes and write the APK with its metadata. */
    static void packageRelease(Project project, File classesDir) throws Exception {
        // The directory is emptied first, so dex files left from earlier runs or from deleted
        // classes are not packed.
        var dexDir = project.getLayout().getBuildDirectory().dir("intermediates/example-dex").get().getAsFile();
        FileUtils.forceMkdir(dexDir);
        FileUtils.cleanDirectory(dexDir);
        // The class files are dexed as compiled, with desugaring off, and D8 writes one dex file
        // for each input class.
        var classFiles = FileUtils.listFiles(classesDir, new String[]{"class"}, true).stream().map(File::toPath).toList();
        D8.run(D8Command.builder()
                .addProgramFiles(classFiles)
                .setDisableDesugaring(true)
                .setOutput(dexDir.toPath(), OutputMode.DexFilePerClassFile)
                .build());
        // One dex a class, sorted, so the APK's dex names are stable
        var dexFiles = FileUtils.listFiles(dexDir, new String[]{"dex"}, true).stream().map(File::toPath).sorted().toList();

        var apkDir = project.file("build/outputs/apk/release");
        var apkName = project.getName() + "-release-unsigned.apk";
        FileUtils.forceMkdir(apkDir);
        try (var apk = new ZipArchiveOutputStream(new File(apkDir, apkName))) {
            for (int i = 0; i < dexFiles.size(); i++) {
                // The first sorted dex becomes classes.dex and the rest are numbered from 2, so
                // three files become classes.dex, classes2.dex and classes3.dex.
                add(apk, i == 0 ? "classes.dex" : "classes" + (i + 1) + ".dex", dexFiles.get(i));
            }
            // Assets go under "assets/" and resources go at the archive root; addTree skips either
            // directory if it is absent.
            addTree(apk, "assets/", project.file("src/main/assets"));
            addTree(apk, "", project.file("src/main/resources"));
        }
        // The metadata names the APK by its bare file name in elements[0].outputFile, the same
        // layout that pack in PackMTPFileTaskTest writes.
        var metadata = new JSONObject().put("elements", new JSONArray().put(new JSONObject().put("outputFile", apkName)));
        FileUtils.writeStringToFile(new File(apkDir, "output-metadata.json"), metadata.toString(2), StandardCharsets.UTF_8);
    }

    private static void addTree(ZipArchiveOutputStream apk, String prefix, File dir) throws IOException {
        if (dir.isDirectory()) {
            for (var file : FileUtils.listFiles(dir, null, true)) {
                // Entry names are relative to dir and always use '/', so
                // src/main/assets/lang/zh.mtl becomes "assets/lang/zh.mtl" on any platform.
                add(apk, prefix + dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), file.toPath());
            }
        }
    }

    private static void add(ZipArchiveOutputStream apk, String name, Path file) throws IOException {
        apk.putArchiveEntry(new ZipArchiveEntry(name));
        // Each file is read whole into memory and written with the stream's default compression.
        apk.write(Files.readAllBytes(file));
        apk.closeArchiveEntry();
    }
}
