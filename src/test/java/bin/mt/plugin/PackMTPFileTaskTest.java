/*
 * Tests packageReleaseMtp on APKs built by hand, with no compile or dexing step. classDef and dex
 * build dex files with dexlib2. pack writes the APK and its output-metadata.json where
 * packageRelease would, runs the task's actions and returns the .mtp path. Each test opens that
 * .mtp as a zip. The cases are a single dex copied with the other entries minus the excluded ones,
 * several dex files merged and re-split under the method limit, and an APK without classes.dex.
 */
package bin.mt.plugin;

import static bin.mt.plugin.MTPluginTest.CONFIG;
import static bin.mt.plugin.MTPluginTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.android.tools.smali.dexlib2.AccessFlags;
import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.iface.ClassDef;
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef;
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.gradle.api.UncheckedIOException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackMTPFileTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An abstract class with the given number of abstract methods, each one method reference. */
    static ClassDef classDef(String name, int methods) {
        // The name is wrapped as a dex type descriptor, so "A" becomes "Lp/A;" in package p. The
        // methods are named m0, m1, and so on.
        var type = "Lp/" + name + ";";
        // Abstract methods have no code, so each one adds a method reference and no instructions,
        // which lets a test reach tens of thousands of references cheaply.
        var methodDefs = IntStream.range(0, methods).mapToObj(i -> new ImmutableMethod(type, "m" + i, List.of(), "V",
                AccessFlags.PUBLIC.getValue() | AccessFlags.ABSTRACT.getValue(), null, null, null)).toList();
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue() | AccessFlags.ABSTRACT.getValue(),
                "Ljava/lang/Object;", null, null, null, null, methodDefs);
    }

    static byte[] dex(ClassDef... classes) throws Exception {
        // The pool writes dex files for API 21, matching the projects' minSdk.
        var pool = new DexPool(Opcodes.forApi(21));
        for (var classDef : classes) {
            pool.internClass(classDef);
        }
        var store = new MemoryDataStore();
        pool.writeTo(store);
        // The store's buffer can be longer than the data written, so only the first getSize bytes
        // are kept.
        return Arrays.copyOf(store.getBuffer(), store.getSize());
    }

    /** Writes the APK where packageRelease would, with its output-metadata.json, and packs it. */
    static File pack(Project project, Map<String, byte[]> entries, String storedEntry) throws Exception {
        var apkDir = project.file("build/outputs/apk/release");
        FileUtils.forceMkdir(apkDir);
        // Map.of iterates in no fixed order, so the entry order inside the APK can vary; the tests
        // check entries by name only.
        try (var apk = new ZipArchiveOutputStream(new File(apkDir, "app.apk"))) {
            for (var entry : entries.entrySet()) {
                var zipEntry = new ZipArchiveEntry(entry.getKey());
                if (entry.getKey().equals(storedEntry)) {
                    // The named entry is written uncompressed and the others use the default
                    // method; a null storedEntry means all are compressed.
                    zipEntry.setMethod(ZipArchiveEntry.STORED);
                }
                apk.putArchiveEntry(zipEntry);
                apk.write(entry.getValue());
                apk.closeArchiveEntry();
            }
        }
        // output-metadata.json names app.apk, in the layout that packageRelease in Example writes.
        FileUtils.writeStringToFile(new File(apkDir, "output-metadata.json"),
                "{\"elements\": [{\"outputFile\": \"app.apk\"}]}", StandardCharsets.UTF_8);
        Example.execute(project, "packageReleaseMtp");
        // The .mtp is named after the pluginID set in CONFIG.
        return project.file("build/outputs/mt-plugin/com.example.test.mtp");
    }

    static byte[] read(ZipFile zip, String name) throws Exception {
        // getEntry returns null for a missing name, so a missing entry fails here rather than
        // giving empty bytes.
        return IOUtils.toByteArray(zip.getInputStream(zip.getEntry(name)));
    }

    @Test
    public void oneDexIsCopiedWithTheOtherEntriesButTheExcludedOnes() throws Exception {
        // 'notes.txt' names one file and 'assets/docs/' a folder; both are expected to be left
        // out.
        var project = app(folder.getRoot(), CONFIG + "excludedFiles = ['notes.txt', 'assets/docs/'] }");
        var classesDex = dex(classDef("A", 1));
        var text = "text".getBytes(StandardCharsets.UTF_8);
        // res/raw/stored.bin is written uncompressed, to show that such an entry is still copied
        // intact.
        var mtp = pack(project, Map.of("classes.dex", classesDex, "assets/en.mtl", text, "res/raw/stored.bin", text,
                "notes.txt", text, "assets/docs/readme.txt", text), "res/raw/stored.bin");

        try (var zip = ZipFile.builder().setFile(mtp).get()) {
            // The expected manifest comes from the same extension with 21 as the minimum version,
            // matching minSdk. similar ignores key order.
            var expected = project.getExtensions().getByType(MTPluginConfig.class).getConfigJson(21).getJSONObject("manifest");
            assertTrue(expected.similar(new JSONObject(new String(read(zip, "manifest.json"), StandardCharsets.UTF_8))));
            assertArrayEquals(classesDex, read(zip, "classes.dex"));
            assertArrayEquals(text, read(zip, "assets/en.mtl"));
            assertArrayEquals(text, read(zip, "res/raw/stored.bin"));
            assertNull(zip.getEntry("notes.txt"));
            assertNull(zip.getEntry("assets/docs/readme.txt"));
            // Five entries go in and two are excluded, so three are copied; manifest.json makes
            // four.
            assertEquals(4, Collections.list(zip.getEntries()).size());
        }
    }

    @Test
    public void severalDexAreMergedAndSplitAtTheMethodLimit() throws Exception {
        var project = app(folder.getRoot(), CONFIG + "}");
        // 40000 + 2 + 30000 method references: the last class no longer fits in the first dex
        var mtp = pack(project, Map.of("classes.dex", dex(classDef("A", 40000)),
                "classes2.dex", dex(classDef("B", 1), classDef("C", 1)),
                "classes3.dex", dex(classDef("D", 30000))), null);

        var classes = new ArrayList<String>();
        try (var zip = ZipFile.builder().setFile(mtp).get()) {
            for (var name : new String[]{"classes.dex", "classes2.dex"}) {
                var dexFile = DexBackedDexFile.fromInputStream(null, new BufferedInputStream(zip.getInputStream(zip.getEntry(name))));
                // Method references in a dex are indexed with 16 bits, so one dex can hold at most
                // 65536 of them.
                assertTrue(dexFile.getMethodSection().size() <= 65536);
                dexFile.getClasses().forEach(classDef -> classes.add(classDef.getType()));
            }
            // The four classes total 70002 method references, which need more than one dex but fit
            // in two.
            assertNull(zip.getEntry("classes3.dex"));
        }
        // The test does not fix which output dex each class lands in, so the types are sorted
        // before comparing, and each must appear exactly once.
        classes.sort(null);
        assertEquals(List.of("Lp/A;", "Lp/B;", "Lp/C;", "Lp/D;"), classes);
    }

    @Test
    public void apkWithoutClassesDexFails() throws Exception {
        var project = app(folder.getRoot(), CONFIG + "}");
        // The missing entry surfaces as Gradle's UncheckedIOException, and its cause carries the
        // message "Entry not found: classes.dex".
        var e = assertThrows(UncheckedIOException.class, () -> pack(project, Map.of("assets/en.mtl", new byte[1]), null));
        assertEquals("Entry not found: classes.dex", e.getCause().getMessage());
    }
}
