/*
 * Tests the .mtl and interface validation tasks through Example. Each test writes language files
 * or Java sources into a temporary project, evaluates it with app and runs a task. The task must
 * either pass silently or throw a GradleException whose message lists every fault, one "  - " line
 * each, with a file's faults in line order.
 */
package bin.mt.plugin;

import static bin.mt.plugin.MTPluginTest.CONFIG;
import static bin.mt.plugin.MTPluginTest.STUBS;
import static bin.mt.plugin.MTPluginTest.app;
import static bin.mt.plugin.MTPluginTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.gradle.api.GradleException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mtlFilesOfAllVariantSourceSetsPass() throws Exception {
        var dir = folder.getRoot();
        // A comment line, a blank line and " empty =" must pass: a key may have leading spaces and
        // a value may be empty.
        write(dir, "src/main/assets/en.mtl", "# English\n\ntitle = Title\n empty =\n");
        // This file sits in the debug source set and in a subfolder of assets, and it must still
        // be found.
        write(dir, "src/debug/assets/lang/zh.mtl", "title=Title\n");
        var project = app(dir, CONFIG + "}");
        Example.run(project, "validateDebugMtlFiles");
        var task = (MTPlugin.ValidateMtlFilesTask) project.getTasks().getByName("validateDebugMtlFiles");
        // One file comes from main and one from debug, so the debug task gathers the assets of all
        // its variant's source sets.
        assertEquals(2, task.getMtlFiles().getFiles().size());
        // Nothing to validate for release, whose source sets have no .mtl file
        Example.run(project, "validateReleaseMtlFiles");
    }

    @Test
    public void mtlFaultsAreAllListedWithTheirLines() throws Exception {
        var dir = folder.getRoot();
        write(dir, "src/main/assets/a.mtl", "title = A\nno separator\n = no key\ntitle = again\n");
        write(dir, "src/main/assets/b.mtl", "ok = 1\nbad\n");
        var project = app(dir, CONFIG + "}");
        var e = assertThrows(GradleException.class, () -> Example.run(project, "validateDebugMtlFiles"));
        assertEquals("""
                MTL validation failed:
                  - a.mtl:2: missing '=' in "no separator"
                  - a.mtl:3: empty key
                  - a.mtl:4: duplicate key "title"
                  - b.mtl:2: missing '=' in "bad"
                """, e.getMessage());
    }

    @Test
    public void interfaceClassesThatTheHostCanCreatePass() throws Exception {
        var dir = folder.getRoot();
        // Main relies on its implicit public constructor, while Tool declares one; both must pass.
        write(dir, "src/main/java/a/Main.java", "package a; public class Main { }");
        write(dir, "src/main/java/a/Tool.java", "package a; public class Tool { public Tool() { } }");
        var project = app(dir, STUBS + CONFIG + "mainPreference = 'a.Main'; interfaces = ['a.Tool'] }");
        // run compiles each variant before its check, so both variants validate their own compiled
        // classes.
        Example.run(project, "validateDebugInterfaces");
        Example.run(project, "validateReleaseInterfaces");
    }

    @Test
    public void interfaceFaultsAreAllListed() throws Exception {
        var dir = folder.getRoot();
        write(dir, "src/main/java/a/Abstract.java", "package a; public abstract class Abstract { }");
        write(dir, "src/main/java/a/Api.java", "package a; public interface Api { }");
        // Hidden is package-private, so it fails only the public check; Arg has only an int
        // constructor.
        write(dir, "src/main/java/a/Hidden.java", "package a; class Hidden { }");
        write(dir, "src/main/java/a/Arg.java", "package a; public class Arg { public Arg(int i) { } }");
        // a.Missing has no source, so it is reported as not found. Its message comes first because
        // mainPreference is checked before the interfaces.
        var project = app(dir, STUBS + CONFIG + "mainPreference = 'a.Missing'\n"
                + "interfaces = ['a.Abstract', 'a.Api', 'a.Hidden', 'a.Arg'] }");
        var e = assertThrows(GradleException.class, () -> Example.run(project, "validateDebugInterfaces"));
        assertEquals("""
                Interface validation failed:
                  - mainPreference: a.Missing not found
                  - interfaces: a.Abstract is abstract
                  - interfaces: a.Api is an interface
                  - interfaces: a.Hidden is not public
                  - interfaces: a.Arg has no public no-argument constructor
                """, e.getMessage());
    }

    @Test
    public void interfaceValidationSkipsWithNothingConfigured() throws Exception {
        // Without the stand-in repository the classpath can't be resolved, so only a skip passes
        var project = app(folder.getRoot(), CONFIG + "}");
        // Here execute runs without compiling anything, so no classes exist, and the task must
        // still pass.
        Example.execute(project, "validateDebugInterfaces");
    }
}
