/*
 * Replays results stored in JSON files through an iTEP session so they become an execution report.
 * The constructor opens the session on the report and output paths. It then reads the test theme
 * tree and every test case set and test case file it finds in the workspace, and sets two session
 * variables. run() pulls commands until the end marker; for each one, handleInteraction matches
 * the session's current test case set, test case and interaction number against the loaded data.
 * It sends back verdicts, comments, attachments and durations. close() ends the session, so it
 * belongs after run().
 */
package de.belsavo.testbench_tools.itep.jsonimporter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.belsavo.itep.Itep;
import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetNextCommandResult;
import de.belsavo.testbench_tools.itep.exceptions.ItepErrorException;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionExecutionSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.Reference;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTree;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTreeNode;
import de.belsavo.testbench_tools.itep.utils.ItepUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DurationFormatUtils;

public class ItepRunner implements Closeable {
    public String getVariable(String variableName) {
        return ItepUtils.checked(itep.getVariable(variableName)).getValue();
    }

    /**
     * Builds a list from a session list variable by asking for its length and then each entry;
     * entries are numbered from 1, so a length of 3 reads indices 1, 2 and 3.
     */
    public LinkedList<String> getListVariable(String variableName) {
        int numElements = ItepUtils.checked(itep.getListLength(variableName)).getLength();
        LinkedList<String> strings = new LinkedList<String>();
        for (int i = 0; i < numElements; i++) {
            strings.add(ItepUtils.checked(itep.getListEntry(variableName, i + 1)).getEntry());
        }
        return strings;
    }

    /**
     * Created by the field initializer, which runs before the constructor body calls init on it.
     */
    public final Itep itep = new Itep();
    Path jsonReportPath;
    Path zipOrDirectoryPath;
    Path workspaceDir;

    public ItepRunner(Path jsonReport, Path zipOrDirectory) {
        this.jsonReportPath = jsonReport;
        this.zipOrDirectoryPath = zipOrDirectory;
        // Must succeed before anything else talks to the session; any result other than ITEP_OK
        // aborts construction with that code.
        ItepConstant initResult = itep.init(jsonReportPath.toString(), zipOrDirectoryPath.toString());
        if (initResult != ItepConstant.ITEP_OK) {
            throw new ItepErrorException(initResult);
        }
        try {
            // The workspace directory holds the JSON files that loadJsonData reads, so it has to
            // be set first.
            workspaceDir = ItepUtils.getWorkSpace(itep).workSpaceDir().toPath();
            loadJsonData();
        } catch (RuntimeException e) {
            // No runner reaches the caller, so the session is ended here.
            itep.shutdown();
            throw e;
        }
        // These two variables are set only after loading has succeeded, and before run() asks for
        // the first command.
        itep.setVariable("$RunBehavior", "1");
        itep.setVariable("$AttachExisting", "UseExisting");
    }

    @Override
    public void close() throws IOException {
        itep.shutdown();
    }

    /**
     * Field initializers run before the constructor body, so jsonMapper is ready when the
     * constructor calls loadJsonData; ESCAPE_NON_ASCII concerns writing only, not the reads done
     * here.
     */
    JsonFactory jsonFactory = new JsonFactoryBuilder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
    ObjectMapper jsonMapper = new ObjectMapper(jsonFactory);

    /**
     * Last command fetched by run(); being protected, it is visible to subclasses while
     * handleInteraction runs.
     */
    protected GetNextCommandResult currentItepCommand;

    public void run() {
        // Each command other than the end marker is handled as one interaction; the loop has no
        // other exit, so an exception from handleInteraction ends the run.
        while (true) {
            currentItepCommand = ItepUtils.checked(itep.getNextCommand());
            if (currentItepCommand.getResult() == ItepConstant.ITEP_E_END) {
                break;
            }

            handleInteraction();
        }
    }

    /**
     * Filled once by loadJsonData and searched by unique ID whenever the session starts a new test
     * case set or test case.
     */
    List<TestCaseSetDetails> testCaseSets = new ArrayList<>();
    List<TestCaseDetails> testCases = new ArrayList<>();
    /**
     * These carry state between calls of handleInteraction: they are replaced only when the
     * session signals a new test case set or test case, and later interactions of the same test
     * case reuse them.
     */
    TestCaseSetDetails currentTestCaseSet;
    TestCaseDetails currentTestCase;
    List<InteractionDetails> currentInteractions;

    /**
     * Reads TestThemeTree.json, then for each test case set node the file named after its unique
     * ID, then for each test case in that set the file named after the test case's unique ID.
     * Missing set or case files are skipped, so those items have no data to report; read or parse
     * failures become ItepErrorException.
     */
    protected void loadJsonData() {
        Path testThemeTree = workspaceDir.resolve("TestThemeTree.json");
        try (InputStream is = Files.newInputStream(testThemeTree)) {
            TestStructureTree tst = jsonMapper.readValue(is, TestStructureTree.class);
            for (TestStructureTreeNode node : tst.getNodes()) {
                if (node.getElementType() == TestStructureTreeNode.TestStructureTreeNodeType.TEST_CASE_SET) {
                    Path tcsJsonFile = workspaceDir.resolve(String.format("%s.json", node.getBaseInformation().getUniqueID()));
                    if (!Files.exists(tcsJsonFile)) {
                        continue;
                    }
                    try (InputStream tcsJsonStream = Files.newInputStream(tcsJsonFile)) {
                        TestCaseSetDetails tcs = jsonMapper.readValue(tcsJsonStream,  TestCaseSetDetails.class);
                        testCaseSets.add(tcs);
                        for (TestCaseSummary testCaseSummary : tcs.getTestCases()) {
                            Path tcJsonFile = workspaceDir.resolve(String.format("%s.json", testCaseSummary.getUniqueID()));
                            if (!Files.exists(tcJsonFile)) {
                                continue;
                            }
                            try (InputStream tcJsonStream = Files.newInputStream(tcJsonFile)) {
                                TestCaseDetails tc = jsonMapper.readValue(tcJsonStream,  TestCaseDetails.class);
                                testCases.add(tc);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ItepErrorException(e.getMessage(), e);
        }
    }

    /**
     * Looks only one level deep, at the interaction itself and then its direct children; a
     * matching grandchild is not found and the result is null.
     */
    InteractionDetails findInteractionByCallId(InteractionDetails interaction, int callId) {
        if ( interaction.getSpec().getCallId().intValue() == callId ) {
            return interaction;
        }
        for (InteractionDetails i : interaction.getInteractions()) {
            if (i.getSpec().getCallId().intValue() == callId) {
                return i;
            }
        }
        return null;
    }

    /**
     * Tries each top-level interaction in turn and returns the first hit.
     */
    InteractionDetails findInteractionByCallId(TestCaseDetails testCase, int callId) {
        for (InteractionDetails interaction : testCase.getInteractions()) {
            InteractionDetails result = findInteractionByCallId(interaction, callId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Follows a path of call IDs downward, one level per element: for [3, 7] it takes the child
     * with call ID 3, then that child's child with call ID 7. Only the first child with a matching
     * ID is followed, so if its subtree lacks the rest of the path the result is null even when a
     * later sibling shares the ID.
     */
    InteractionDetails findInteractionByCallSequenceId(InteractionDetails parentInteraction, List<Integer> callSequenceIds) {
        if (callSequenceIds.isEmpty()) {
            return null;
        }
        int callId = callSequenceIds.get(0);
        for (InteractionDetails interaction : parentInteraction.getInteractions()) {
            if (interaction.getSpec().getCallId().intValue() == callId) {
                if (callSequenceIds.size() == 1) {
                    return interaction;
                } else {
                    return findInteractionByCallSequenceId(interaction, callSequenceIds.subList(1, callSequenceIds.size()));
                }
            }
        }
        return null;
    }

    /**
     * Same walk, starting from the test case's top-level interactions; an empty path gives null.
     */
    InteractionDetails findInteractionByCallSequenceId(TestCaseDetails testCase, List<Integer> callSequenceIds) {
        if (callSequenceIds.isEmpty()) {
            return null;
        }
        int callId = callSequenceIds.get(0);
        for (InteractionDetails interaction : testCase.getInteractions()) {
            if (interaction.getSpec().getCallId().intValue() == callId) {
                if (callSequenceIds.size() == 1) {
                    return interaction;
                } else {
                    return findInteractionByCallSequenceId(interaction, callSequenceIds.subList(1, callSequenceIds.size()));
                }
            }
        }
        return null;
    }

    /**
     * An interaction whose key is null, empty or "-1" is a container and is replaced by the atomic
     * interactions below it; any other key makes it a leaf whose children are not visited.
     * Depth-first order is kept, so a keyless group holding leaves A and B, followed by leaf C,
     * yields [A, B, C].
     */
    protected List<InteractionDetails> collectAtomicInteractions(InteractionDetails interaction) {
        List<InteractionDetails> result = new ArrayList<InteractionDetails>();
        if (interaction.getKey() == null || interaction.getKey().isEmpty() || "-1".equals(interaction.getKey())) {
            for (InteractionDetails i: interaction.getInteractions()) {
                result.addAll(collectAtomicInteractions(i));
            }
        } else {
            result = Collections.singletonList(interaction);
        }
        return result;
    }

    /**
     * The flattened order is what handleInteraction indexes with the 1-based $InteractionNumber.
     */
    protected List<InteractionDetails> collectAtomicInteractions(TestCaseDetails testCase) {
        List<InteractionDetails> result = new ArrayList<InteractionDetails>();
        for (InteractionDetails interaction : testCase.getInteractions()) {
            result.addAll(collectAtomicInteractions(interaction));
        }
        return result;
    }

    protected void handleInteraction() {
        int interactionCount = Integer.parseInt(getVariable("$InteractionCount"));
        int interactionNumber = Integer.parseInt(getVariable("$InteractionNumber"));
        if (itep.hasStartedANewTestCaseSet()) {
            String uid = getVariable("$TestCaseSetUID");
            // If no set matches, currentTestCaseSet becomes null and no comment is sent for it.
            currentTestCaseSet = testCaseSets.stream().filter(tcs -> uid.equals(tcs.getUniqueID())).findFirst().orElse(null);
            if (currentTestCaseSet != null && currentTestCaseSet.getExec() != null) {
            	itep.setTestCaseSetHtmlComment(currentTestCaseSet.getExec().getComments());
            }
        }

        if (itep.hasStartedANewTestCase()) {
            String uid = getVariable("$TestCaseUID");
            // If no loaded test case has this UID, currentTestCase becomes null and every
            // interaction of that test case passes without anything being sent.
            currentTestCase = testCases.stream().filter(tc -> uid.equals(tc.getUniqueID())).findFirst().orElse(null);
            if (currentTestCase != null) {
	            if (currentTestCase.getExec() != null) {
	            	itep.setTestCaseHtmlComment(currentTestCase.getExec().getComments());
	                for (Reference ref : currentTestCase.getExec().getReferences()) {
	                    if (ref.getType() == Reference.ReferenceType.ATTACHMENT) {
	                        // Attachment paths are resolved against the workspace directory, while
	                        // reference paths are passed on as stored.
	                        itep.addAttachment(workspaceDir.resolve(ref.getPath()).toString());
	                    } else if (ref.getType() == Reference.ReferenceType.REFERENCE) {
	                        itep.addReference(ref.getPath());
	                    }
	                }
	            }

                currentInteractions = collectAtomicInteractions(currentTestCase);
                // Interactions are later matched by position only, so the counts must agree; for
                // example, 4 flattened leaves against an $InteractionCount of 5 stops the run.
                if (currentInteractions.size() != interactionCount) {
                    throw new ItepErrorException(String.format("Interaction count mismatch: %d != %d", currentInteractions.size(), interactionCount));
                }
            }
        }

        // Results are sent only when the test case has execution data; currentInteractions was
        // built when this test case started.
        if (currentTestCase != null && currentTestCase.getExec() != null) {
            // $InteractionNumber counts from 1, so number 1 maps to index 0.
            InteractionDetails interactionDetails = currentInteractions.get(interactionNumber - 1);
            if (interactionDetails == null) {
                throw new ItepErrorException("Could not find interaction with CallSequenceIDs  " + getListVariable("%CallSequenceIDs"));
            }
            if (interactionDetails.getExec() != null) {
                // PASS sends 0; FAIL, BLOCKED and TO_VERIFY send -1; SKIPPED and WARN send
                // extended codes; any other verdict falls to the empty default and sends no code.
                switch (interactionDetails.getExec().getVerdict()) {
                case PASS:
                    itep.sendReturnCode(0); break;
                case SKIPPED:
                    itep.sendExtendedReturnCode(1, 1, 3, 1); break;
                case FAIL:
                    itep.sendReturnCode(-1); break;
                case WARN:
                    itep.sendExtendedReturnCode(1, 3, 3, 1); break;
                case BLOCKED:
                case TO_VERIFY:
                    itep.sendReturnCode(-1); break;
                default:
                }
                // Times and comments are sent for every verdict except UNDEFINED.
                if (interactionDetails.getExec().getVerdict() != InteractionExecutionSummary.InteractionVerdict.UNDEFINED) {
	                int duration = interactionDetails.getExec().getDuration();
	                // The duration is taken as milliseconds and zero-padded, so 90061001 becomes
	                // 01:01:01:01.001, which is one day, hour, minute, second and millisecond
	                // each.
	                ItepUtils.checked(itep.setExecutionTime("interaction", DurationFormatUtils.formatDuration(duration, "dd:HH:mm:ss.SSS", true)));
	                ItepUtils.checked(itep.setExecHtmlComment(getFullInteractionComments(interactionDetails)));
	                // On the last interaction of the test case, the whole test case's actual
	                // duration is sent as well.
	                if (interactionCount == interactionNumber) {
		                duration = currentTestCase.getExec().getActualDuration();
		                ItepUtils.checked(itep.setExecutionTime("testcase", DurationFormatUtils.formatDuration(duration, "dd:HH:mm:ss.SSS", true)));
	                }
                }
            }
        }
    }

	/**
	 * For a compound interaction, joins its children's comments recursively with newlines, so
	 * children with "a" and "b" give "a\nb", and the compound's own comments are left out. Any
	 * other type returns its own execution comments, so it needs execution data.
	 */
	private String getFullInteractionComments(InteractionDetails interactionDetails) {
		StringBuilder sb = new StringBuilder();
		if (interactionDetails.getInteractionType() == InteractionDetails.InteractionType.COMPOUND) {
			for (InteractionDetails ia: interactionDetails.getInteractions()) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(getFullInteractionComments(ia));
			}
		} else {
			return interactionDetails.getExec().getComments();
		}
		return sb.toString();
	}
}
