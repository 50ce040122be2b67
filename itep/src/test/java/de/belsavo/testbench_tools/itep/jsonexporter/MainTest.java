/*
 * Tests drive Main end to end through picocli on a sample project, given either as a zip built at
 * test time or as its MBTResult.xml alone. They then read the written JSON back with Jackson into
 * the model classes and check node order, keys, verdicts, comments, parameter forms and the copied
 * files. Each test works in its own temporary directory.
 */
package de.belsavo.testbench_tools.itep.jsonexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.ParameterSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTree;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class MainTest {
    /**
     * A relative path, so it resolves against the working directory and the tests must run from
     * the module root.
     */
    static final Path SAMPLE = Paths.get("src/test/resources/sample");

    /**
     * JUnit injects a fresh directory for each test method and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    final ObjectMapper mapper = new ObjectMapper();

    static int export(Path input, Path output) {
        // execute hands back the exit code instead of exiting the JVM as Main.main does, so tests
        // can assert it.
        return new CommandLine(new Main()).execute(input.toString(), output.toString());
    }

    /** The sample as a project .zip, the way a user hands it in. */
    Path sampleZip() throws IOException {
        Path zip = tmp.resolve("project.zip");
        // Resources close in reverse order, so the ZipOutputStream finishes the archive before the
        // file stream closes.
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os);
                Stream<Path> files = Files.walk(SAMPLE)) {
            // The cast turns the stream into an Iterable, so the loop body may throw the
            // IOException from Files.copy, which a forEach lambda could not.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the sample root and use '/' even where relativize
                // yields backslashes, e.g. attachments\screens\welcome.txt becomes
                // attachments/screens/welcome.txt.
                zos.putNextEntry(new ZipEntry(SAMPLE.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, zos);
            }
        }
        return zip;
    }

    <T> T read(Path file, Class<T> type) throws IOException {
        return mapper.readValue(file.toFile(), type);
    }

    static List<String> names(List<InteractionDetails> interactions) {
        return interactions.stream().map(InteractionDetails::getName).collect(Collectors.toList());
    }

    @Test
    void exportsProjectZipToFolder() throws IOException {
        Path out = tmp.resolve("report");
        assertEquals(0, export(sampleZip(), out));

        TestStructureTree tree = read(out.resolve("TestThemeTree.json"), TestStructureTree.class);
        // The tree is a flat node list in which children carry their parent's key.
        assertEquals(List.of("10", "11", "20", "21"),
                tree.getNodes().stream().map(n -> n.getBaseInformation().getKey()).collect(Collectors.toList()));
        assertEquals("20", tree.getNodes().get(3).getBaseInformation().getParentKey());

        TestCaseSetDetails set = read(out.resolve("TCS-11.json"), TestCaseSetDetails.class);
        assertEquals(List.of("TC-11-1", "TC-11-2"),
                set.getTestCases().stream().map(tc -> tc.getUniqueID()).collect(Collectors.toList()));
        assertEquals("First run", set.getExec().getComments());
        assertEquals("Server up", set.getSpec().getPreConditions().get(0).getName());

        TestCaseDetails testCase = read(out.resolve("TC-11-1.json"), TestCaseDetails.class);
        List<InteractionDetails> top = testCase.getInteractions();
        // The two calls of CheckWelcome stay separate entries.
        assertEquals(List.of("Login", "CheckWelcome", "CheckWelcome", "Logout"), names(top));
        assertEquals(InteractionDetails.InteractionType.COMPOUND, top.get(0).getInteractionType());
        assertEquals(List.of("EnterUser", "EnterPassword"), names(top.get(0).getInteractions()));
        assertEquals("502", top.get(0).getInteractions().get(0).getKey());
        // The compound carries the key "-1" while its child has a real key.
        assertEquals("-1", top.get(0).getKey());
        // subList(1, 3) takes indices 1 and 2, the two CheckWelcome calls.
        assertEquals(List.of("FAIL", "WARN"),
                top.subList(1, 3).stream().map(i -> i.getExec().getVerdict().name()).collect(Collectors.toList()));
        assertEquals("slow welcome page", top.get(2).getExec().getComments());
        assertEquals("Checked by hand", testCase.getExec().getComments());

        // The parameter value forms and the use types that @{..} and !{..} give.
        List<ParameterSummary> user = top.get(0).getInteractions().get(0).getParameters();
        List<ParameterSummary> password = top.get(0).getInteractions().get(1).getParameters();
        assertEquals("User", user.get(0).getName());
        assertEquals(ParameterSummary.ParameterUseType.CALL_BY_REFERENCE, user.get(0).getParameterUseType());
        assertEquals(ParameterSummary.ParameterUseType.CALL_BY_REFERENCE_MANDATORY, password.get(0).getParameterUseType());
        assertEquals(ParameterSummary.ParameterUseType.CALL_BY_VALUE, password.get(1).getParameterUseType());
        // In a Java literal each "\\\\" is two backslash characters, so the exported value keeps
        // doubled backslashes.
        assertEquals("http://help.example\\\\login", user.get(1).getValue());
        assertEquals("C:\\\\keys\\\\admin.key", password.get(1).getValue());
        // The placeholders are kept verbatim, not resolved into a path.
        assertEquals("${ITB_ATTACHMENTS_DIR}${/}screens${/}welcome.txt", top.get(1).getParameters().get(0).getValue());

        // Besides the JSON, the folder gets the attachments, a protocols directory and the result
        // XML.
        assertTrue(Files.exists(out.resolve("attachments/screens/welcome.txt")));
        assertTrue(Files.isDirectory(out.resolve("protocols")));
        assertTrue(Files.exists(out.resolve("MBTResult.xml")));
    }

    @Test
    void writesZipOutputAndRefusesFolderNamedZip() throws IOException {
        Path zip = tmp.resolve("json-report.zip");
        // An output name ending in .zip yields a single archive.
        assertEquals(0, export(SAMPLE.resolve("MBTResult.xml"), zip));
        // Opening the archive as a file system lets entries, including the attachments and
        // protocols directories, be checked with Files.exists.
        try (FileSystem fs = FileSystems.newFileSystem(zip)) {
            for (String name : List.of("TestThemeTree.json", "TCS-11.json", "TCS-21.json", "TC-11-1.json", "TC-11-2.json",
                    "TC-21-1.json", "MBTResult.xml", "attachments", "protocols")) {
                assertTrue(Files.exists(fs.getPath(name)), name);
            }
        }

        // An existing directory whose name ends in .zip.
        Path folder = Files.createDirectory(tmp.resolve("folder.zip"));
        // The export must return a nonzero code and leave the directory in place.
        assertNotEquals(0, export(SAMPLE.resolve("MBTResult.xml"), folder));
        assertTrue(Files.isDirectory(folder));
    }
}
