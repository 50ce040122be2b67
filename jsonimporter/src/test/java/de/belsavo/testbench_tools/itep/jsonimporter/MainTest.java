/*
 * Runs end-to-end round trips between the two command-line tools. First, jsonexporter's Main turns
 * the sample workspace into one JSON file per test case. The test then edits verdicts, durations,
 * comments, attachments and references in those files. Next, jsonimporter's Main packs them into
 * an execution report zip, and XPath checks the MBTResult.xml inside it. The report is then
 * exported again to show that the edits survive. A second test checks that a JSON file whose
 * interaction count no longer matches the report is rejected.
 */
package de.belsavo.testbench_tools.itep.jsonimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionExecutionSummary.InteractionVerdict;
import de.belsavo.testbench_tools.itep.jsonexporter.model.Reference;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetDetails;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import picocli.CommandLine;

class MainTest {
    /**
     * Resolved against the working directory the tests run in, not against this source file.
     */
    static final Path SAMPLE = Paths.get("../itep/src/test/resources/sample");

    @TempDir
    Path tmp;

    final ObjectMapper mapper = new ObjectMapper();
    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * an empty buffer of picocli error output.
     */
    final StringWriter err = new StringWriter();

    int run(Object command, Path input, Path output) {
        // Returns picocli's exit code, 0 on success; the two positional arguments are the input
        // and the output location.
        return new CommandLine(command).setErr(new PrintWriter(err)).execute(input.toString(), output.toString());
    }

    /** The JSON report that jsonexporter writes from the sample. */
    Path exportSample() {
        Path json = tmp.resolve("json");
        assertEquals(0, run(new de.belsavo.testbench_tools.itep.jsonexporter.Main(), SAMPLE, json));
        return json;
    }

    /**
     * Flattens compound interactions depth first, so index i is the i-th atomic step in execution
     * order; setVerdicts and the round-trip checks rely on that order.
     */
    static List<InteractionDetails> atomic(List<InteractionDetails> interactions) {
        List<InteractionDetails> result = new ArrayList<>();
        for (InteractionDetails i : interactions) {
            result.addAll(i.getInteractionType() == InteractionDetails.InteractionType.COMPOUND ? atomic(i.getInteractions()) : List.of(i));
        }
        return result;
    }

    TestCaseDetails testCase(Path json, String uid) throws IOException {
        return mapper.readValue(json.resolve(uid + ".json").toFile(), TestCaseDetails.class);
    }

    void setVerdicts(Path json, String uid, InteractionVerdict... verdicts) throws IOException {
        TestCaseDetails testCase = testCase(json, uid);
        List<InteractionDetails> interactions = atomic(testCase.getInteractions());
        for (int i = 0; i < verdicts.length; i++) {
            // Durations grow by 1500 per step, so step 1 gets 1500, which the report must show as
            // 00:00:00:01.500; each step comment names its test case and step number so it can be
            // found again.
            interactions.get(i).getExec().withVerdict(verdicts[i]).withDuration(1500 * (i + 1)).withComments(uid + " step " + (i + 1));
        }
        // 90061001 is 86400000 + 3600000 + 60000 + 1000 + 1, which is one day, hour, minute,
        // second and millisecond, so every field of the expected 01:01:01:01.001 is checked at
        // once.
        testCase.getExec().withComments(uid + " comment").withActualDuration(90061001);
        if (uid.equals("TC-11-1")) {
            // The attachment path is relative to the JSON folder, so the file has to exist there
            // before the importer runs; the REFERENCE entry is a plain string expected to pass
            // through unchanged.
            Files.writeString(json.resolve("evidence.txt"), "log");
            testCase.getExec().getReferences().add(new Reference().withType(Reference.ReferenceType.ATTACHMENT).withPath("evidence.txt"));
            testCase.getExec().getReferences().add(new Reference().withType(Reference.ReferenceType.REFERENCE).withPath("BUG-7"));
        }
        mapper.writeValue(json.resolve(uid + ".json").toFile(), testCase);
    }

    @Test
    void importsVerdictsTimesAndCommentsIntoExecutionReport() throws Exception {
        Path json = exportSample();
        // TC-11-1 covers five verdict kinds, while TC-11-2 covers TO_VERIFY and UNDEFINED, which
        // get their own checks below.
        setVerdicts(json, "TC-11-1", InteractionVerdict.PASS, InteractionVerdict.FAIL, InteractionVerdict.WARN,
                InteractionVerdict.SKIPPED, InteractionVerdict.BLOCKED);
        setVerdicts(json, "TC-11-2", InteractionVerdict.TO_VERIFY, InteractionVerdict.UNDEFINED, InteractionVerdict.PASS,
                InteractionVerdict.PASS, InteractionVerdict.PASS);
        TestCaseSetDetails set = mapper.readValue(json.resolve("TCS-11.json").toFile(), TestCaseSetDetails.class);
        set.getExec().setComments("set comment");
        mapper.writeValue(json.resolve("TCS-11.json").toFile(), set);

        Path report = tmp.resolve("execution-report.zip");
        assertEquals(0, run(new Main(), json, report), err.toString());

        try (FileSystem zip = FileSystems.newFileSystem(report)) {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(Files.newInputStream(zip.getPath("MBTResult.xml")));
            XPath xpath = XPathFactory.newInstance().newXPath();
            String tc1 = "//tc-exec-param-properties/parametercombination[@uid='TC-11-1']";
            String tc2 = "//tc-exec-param-properties/parametercombination[@uid='TC-11-2']";
            // BLOCKED in step 5 is expected to appear as FAIL in the report.
            String[] verdicts = { "PASS", "FAIL", "WARN", "SKIPPED", "FAIL" };
            for (int n = 1; n <= verdicts.length; n++) {
                assertEquals(verdicts[n - 1], xpath.evaluate(tc1 + "/result[@number=" + n + "]/@verdict", xml));
            }
            assertEquals("00:00:00:01.500", xpath.evaluate(tc1 + "/result[@number=1]/@time", xml));
            assertEquals("TC-11-1 step 2", xpath.evaluate(tc1 + "/result[@number=2]", xml));
            assertEquals("01:01:01:01.001", xpath.evaluate(tc1 + "/@time", xml));
            assertEquals("TC-11-1 comment", xpath.evaluate(tc1 + "/exec-comment", xml));
            // The test case verdict is written in lower case and is fail because one of its
            // results failed.
            assertEquals("fail", xpath.evaluate(tc1 + "/verdict/@value", xml));
            // The importer is expected to copy the attachment into the zip's attachments folder
            // and point the path there.
            assertEquals("attachments/evidence.txt", xpath.evaluate(tc1 + "/attachment/@path", xml));
            assertEquals("BUG-7", xpath.evaluate(tc1 + "/reference/@path", xml));
            assertTrue(Files.exists(zip.getPath("attachments/evidence.txt")));
            // TO_VERIFY is expected as FAIL, while an UNDEFINED step leaves no result element at
            // all.
            assertEquals("FAIL", xpath.evaluate(tc2 + "/result[@number=1]/@verdict", xml));
            assertEquals("0", xpath.evaluate("count(" + tc2 + "/result[@number=2])", xml));
            assertEquals("set comment", xpath.evaluate("//test-case[@uid='TCS-11']/execution/exec-comment", xml));
        }

        // Exporting the execution report again gives back what was imported.
        Path again = tmp.resolve("again");
        assertEquals(0, run(new de.belsavo.testbench_tools.itep.jsonexporter.Main(), report, again));
        List<InteractionDetails> exported = atomic(testCase(again, "TC-11-1").getInteractions());
        // After the round trip BLOCKED comes back as FAIL, so the export reflects the report
        // rather than the edited JSON.
        assertEquals(List.of(InteractionVerdict.PASS, InteractionVerdict.FAIL, InteractionVerdict.WARN, InteractionVerdict.SKIPPED,
                InteractionVerdict.FAIL), exported.stream().map(i -> i.getExec().getVerdict()).toList());
        assertEquals("TC-11-1 step 3", exported.get(2).getExec().getComments());
        // The missing result element for step 2 is read back as UNDEFINED.
        assertEquals(InteractionVerdict.UNDEFINED, atomic(testCase(again, "TC-11-2").getInteractions()).get(1).getExec().getVerdict());
        assertEquals("TC-11-1 comment", testCase(again, "TC-11-1").getExec().getComments());
    }

    @Test
    void failsOnInteractionCountMismatch() throws IOException {
        Path json = exportSample();
        TestCaseDetails testCase = testCase(json, "TC-11-1");
        // Drops the last top-level interaction, so the JSON no longer matches the atomic steps of
        // the report; the expected message names both counts.
        testCase.getInteractions().remove(testCase.getInteractions().size() - 1);
        mapper.writeValue(json.resolve("TC-11-1.json").toFile(), testCase);

        // Only a nonzero exit is required; the exact code is not checked, but the error text must
        // explain the failure.
        assertNotEquals(0, run(new Main(), json, tmp.resolve("out")));
        assertTrue(err.toString().contains("Interaction count mismatch: 4 != 5"), err.toString());
    }
}
