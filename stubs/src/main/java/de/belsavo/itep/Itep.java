/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 * It runs the test sequence of the MBTResult.xml report in its workspace, one command per atomic
 * interaction of every test case, answers the variables and parameters of the current command from
 * the report, and writes the results sent to it back into the report.
 */
package de.belsavo.itep;

import de.belsavo.itep.extern.ItepWorkSpace;
import de.belsavo.itep.result.GetListEntryResult;
import de.belsavo.itep.result.GetListLengthResult;
import de.belsavo.itep.result.GetNextCommandResult;
import de.belsavo.itep.result.GetParameterResult;
import de.belsavo.itep.result.GetVariableResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Itep {

    /** One atomic interaction of a test sequence: the chain of interactions from the top level down to it, and its loop pass. */
    private record Step(List<Element> chain, int position) {
    }

    /** One step of one test case. */
    private record Command(Element set, Element testCase, Step step, int number, int count,
            boolean newSet) {
        Element interaction() {
            return step.chain().get(step.chain().size() - 1);
        }
    }

    private ItepWorkSpace workspace;
    private Path zipOutput;
    private Document report;
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private final List<Command> commands = new ArrayList<>();
    private int nextCommand;
    private Command current;
    private int nextParameter;
    private Element parameter;
    private final Map<String, String> variables = new HashMap<>();

    /**
     * Lays out the workspace: the output folder itself, or a temporary folder for an output ending in
     * .zip; the input (.zip, folder or XML report) is unpacked or copied into it.
     */
    public ItepConstant init(String input, String output) {
        try {
            Path in = Paths.get(input).toAbsolutePath();
            if (!Files.exists(in)) {
                return ItepConstant.ITEP_E_INIT;
            }
            Path dir;
            if (output.endsWith(".zip")) {
                zipOutput = Paths.get(output).toAbsolutePath();
                dir = Files.createTempDirectory("itep_workspace_");
            } else {
                dir = Files.createDirectories(Paths.get(output).toAbsolutePath());
            }
            workspace = new ItepWorkSpace(dir.toFile(), dir.resolve("attachments").toFile(),
                    dir.resolve("protocols").toFile(), dir.resolve("MBTResult.xml").toFile());
            if (input.endsWith(".zip")) {
                unzip(in, dir);
            } else if (Files.isDirectory(in)) {
                try (Stream<Path> walk = Files.walk(in)) {
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        Path target = dir.resolve(in.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } else {
                Files.copy(in, workspace.xmlReportFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.createDirectories(workspace.attachmentsDir().toPath());
            Files.createDirectories(workspace.protocolsDir().toPath());
            if (!workspace.xmlReportFile().exists()) {
                return ItepConstant.ITEP_E_INIT;
            }
            report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(workspace.xmlReportFile());
            for (Element set : elements(report, "//test-case")) {
                Element sequence = (Element) xpath.evaluate("actions-and-reactions//*[@call_id='-1']", set,
                        XPathConstants.NODE);
                List<Step> steps = new ArrayList<>();
                if (sequence != null) {
                    walk(sequence, List.of(), 1, steps);
                }
                boolean newSet = true;
                for (Element testCase : elements(set, "tc-spec-param-properties/parametercombination")) {
                    for (int i = 0; i < steps.size(); i++) {
                        commands.add(new Command(set, testCase, steps.get(i), i + 1, steps.size(), newSet));
                        newSet = false;
                    }
                }
            }
            return ItepConstant.ITEP_OK;
        } catch (Exception e) {
            return ItepConstant.ITEP_E_INIT;
        }
    }

    /** Adds a step for every atomic interaction below parent, depth first, a looped one once per pass. */
    private void walk(Element parent, List<Element> chain, int position, List<Step> steps)
            throws XPathExpressionException {
        for (Element interaction : elements(parent, "*[@call_id]")) {
            List<Element> subChain = new ArrayList<>(chain);
            subChain.add(interaction);
            boolean looped = "1".equals(interaction.getAttribute("looped"));
            int passes = looped ? Integer.parseInt(xpath.evaluate("loop_param/@count", interaction)) : 1;
            boolean compound = !elements(interaction, "*[@call_id]").isEmpty();
            for (int pass = 1; pass <= passes; pass++) {
                int pos = looped ? pass : position;
                if (compound) {
                    walk(interaction, subChain, pos, steps);
                } else {
                    steps.add(new Step(subChain, pos));
                }
            }
        }
    }

    private List<Element> elements(Node node, String expression) throws XPathExpressionException {
        NodeList list = (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private String text(Node node, String expression) {
        try {
            return xpath.evaluate(expression, node);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void unzip(Path zip, Path dir) throws IOException {
        try (InputStream is = Files.newInputStream(zip); ZipInputStream zis = new ZipInputStream(is)) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
                Path target = dir.resolve(entry.getName().replaceFirst("^/+", ""));
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Writes the report back and, for a .zip output, zips the workspace into it and removes the workspace. */
    public ItepConstant shutdown() {
        if (report == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        Path dir = workspace.workSpaceDir().toPath();
        try {
            try (OutputStream os = Files.newOutputStream(workspace.xmlReportFile().toPath())) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(report), new StreamResult(os));
            }
            report = null;
            if (zipOutput != null) {
                Files.deleteIfExists(zipOutput);
                try (OutputStream os = Files.newOutputStream(zipOutput); ZipOutputStream zip = new ZipOutputStream(os);
                        Stream<Path> walk = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) walk.filter(p -> !p.equals(dir)).sorted()::iterator) {
                        String name = dir.relativize(p).toString().replace('\\', '/');
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                        if (!Files.isDirectory(p)) {
                            Files.copy(p, zip);
                        }
                        zip.closeEntry();
                    }
                }
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(p);
                    }
                }
            }
            return ItepConstant.ITEP_OK;
        } catch (Exception e) {
            return ItepConstant.ITEP_E_IO;
        }
    }

    public GetNextCommandResult getNextCommand() {
        parameter = null;
        nextParameter = 0;
        if (nextCommand >= commands.size()) {
            current = null;
            return new GetNextCommandResult(report == null ? ItepConstant.ITEP_E_NO_COMMAND : ItepConstant.ITEP_E_END, null);
        }
        current = commands.get(nextCommand++);
        return new GetNextCommandResult(ItepConstant.ITEP_OK, current.interaction().getAttribute("name"));
    }

    public boolean hasStartedANewTestCaseSet() {
        return current != null && current.newSet();
    }

    public boolean hasStartedANewTestCase() {
        return current != null && current.number() == 1;
    }

    /* Variables */

    public GetVariableResult getVariable(String name) {
        String value = current == null ? null : builtInVariable(name);
        if (value == null) {
            value = variables.get(name);
        }
        return new GetVariableResult(value == null ? ItepConstant.ITEP_E_UNKNOWN_VARIABLE : ItepConstant.ITEP_OK, value);
    }

    public ItepConstant setVariable(String name, String value) {
        variables.put(name, value);
        return ItepConstant.ITEP_OK;
    }

    private String builtInVariable(String name) {
        Element set = current.set();
        Element interaction = current.interaction();
        return switch (name) {
        case "$TestCaseSetID" -> set.getAttribute("id");
        case "$TestCaseSetUID" -> set.getAttribute("uid");
        case "$TestCaseSetName" -> text(set, "name");
        case "$TestCaseSetNumbering" -> text(set, "numbering");
        case "$TestCaseSetDescription" -> text(set, "description");
        case "$TestCaseSetExecComment" -> text(set, "execution/exec-comment");
        case "$TestCaseUID" -> current.testCase().getAttribute("uid");
        case "$InteractionCount" -> String.valueOf(current.count());
        case "$InteractionNumber" -> String.valueOf(current.number());
        case "$InteractionUID" -> interaction.getAttribute("uid");
        case "$InteractionType" -> interaction.getAttribute("type");
        case "$InteractionPath" -> interaction.getAttribute("path");
        case "$InteractionDescription" -> interaction.getAttribute("description");
        case "$InteractionSequencePhase" -> interaction.getAttribute("phase");
        case "$PositionID" -> String.valueOf(current.step().position());
        case "$Verdict" -> {
            Element result = result(false);
            yield result == null || !result.hasAttribute("verdict") ? "UNDEFINED" : result.getAttribute("verdict");
        }
        case "$ExecutionComment" -> {
            Element result = result(false);
            yield result == null ? "" : result.getTextContent();
        }
        case "$DataTypeName" -> parameter == null ? null : parameter.getAttribute("datatype-name");
        case "$DataTypePath" -> parameter == null ? null : parameter.getAttribute("datatype-path");
        case "$ParameterUID" -> parameter == null ? null : parameter.getAttribute("uid");
        default -> null;
        };
    }

    private List<String> listVariable(String name) {
        Function<Element, String> entry = switch (name) {
        case "%CallSequence" -> e -> e.getAttribute("name");
        case "%CallSequenceIDs" -> e -> e.getAttribute("call_id");
        case "%CallSequenceDescriptions" -> e -> e.getAttribute("description");
        case "%CallSequenceSpecComments" -> e -> e.getAttribute("comment");
        case "%LongCallSequence" -> e -> e.getAttribute("path").isEmpty() ? e.getAttribute("name")
                : e.getAttribute("path") + "." + e.getAttribute("name");
        default -> null;
        };
        return entry == null || current == null ? null : current.step().chain().stream().map(entry).toList();
    }

    public GetListLengthResult getListLength(String name) {
        List<String> list = listVariable(name);
        return list == null ? new GetListLengthResult(ItepConstant.ITEP_E_UNKNOWN_VARIABLE, 0)
                : new GetListLengthResult(ItepConstant.ITEP_OK, list.size());
    }

    /** Entries are numbered from 1. */
    public GetListEntryResult getListEntry(String name, int index) {
        List<String> list = listVariable(name);
        if (list == null) {
            return new GetListEntryResult(ItepConstant.ITEP_E_UNKNOWN_VARIABLE, null);
        }
        if (index < 1 || index > list.size()) {
            return new GetListEntryResult(ItepConstant.ITEP_E_BAD_ARGUMENT, null);
        }
        return new GetListEntryResult(ItepConstant.ITEP_OK, list.get(index - 1));
    }

    /* Parameters of the current atomic interaction */

    private List<Element> parameters() {
        try {
            return current == null ? List.of() : elements(current.interaction(), "parameter");
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private GetParameterResult parameterResult(Element p) {
        String value = p.getAttribute("value");
        if ("attachment".equals(p.getAttribute("type"))) {
            value = workspace.attachmentsDir().toPath().resolve(value).toString();
        }
        return new GetParameterResult(ItepConstant.ITEP_OK, p.getAttribute("name"), value, p.getAttribute("type"));
    }

    public GetParameterResult getParameter(String name) {
        return parameters().stream().filter(p -> name.equals(p.getAttribute("name"))).findFirst()
                .map(this::parameterResult)
                .orElse(new GetParameterResult(ItepConstant.ITEP_E_UNKNOWN_PARAMETER, name, null, null));
    }

    public GetParameterResult getFirstParameter() {
        nextParameter = 0;
        return getNextParameter();
    }

    public GetParameterResult getNextParameter() {
        List<Element> parameters = parameters();
        if (nextParameter >= parameters.size()) {
            parameter = null;
            return new GetParameterResult(ItepConstant.ITEP_E_END, null, null, null);
        }
        parameter = parameters.get(nextParameter++);
        return parameterResult(parameter);
    }

    /* Recording results into the report */

    /** The first child element with this name (and attribute value, where one is given), or null. */
    private Element find(Element parent, String name, String attribute, String value) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getNodeName())
                    && (attribute == null || value.equals(e.getAttribute(attribute)))) {
                return e;
            }
        }
        return null;
    }

    private Element child(Element parent, String name) {
        Element e = find(parent, name, null, null);
        return e != null ? e : append(parent, name);
    }

    private Element append(Element parent, String name) {
        return (Element) parent.appendChild(report.createElement(name));
    }

    /** The current test case's execution results, created when missing if create is set. */
    private Element executedTestCase(boolean create) {
        String uid = current.testCase().getAttribute("uid");
        Element results = find(current.set(), "tc-exec-param-properties", null, null);
        Element found = results == null ? null : find(results, "parametercombination", "uid", uid);
        if (found != null || !create) {
            return found;
        }
        Element testCase = append(child(current.set(), "tc-exec-param-properties"), "parametercombination");
        testCase.setAttribute("uid", uid);
        testCase.setAttribute("id", current.testCase().getAttribute("id"));
        append(testCase, "status").setAttribute("value", "planned");
        append(testCase, "exec-status").setAttribute("value", "notblocked");
        append(testCase, "verdict").setAttribute("value", "undefined");
        append(testCase, "exec-comment");
        return testCase;
    }

    /** The result of the current command, created when missing if create is set. */
    private Element result(boolean create) {
        Element testCase = executedTestCase(create);
        if (testCase == null) {
            return null;
        }
        String number = String.valueOf(current.number());
        Element found = find(testCase, "result", "number", number);
        if (found != null || !create) {
            return found;
        }
        Element result = append(testCase, "result");
        result.setAttribute("number", number);
        return result;
    }

    private ItepConstant record(String verdict) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        Element old = result(false);
        if (old != null) {
            old.getParentNode().removeChild(old);
        }
        result(true).setAttribute("verdict", verdict);
        Element testCase = executedTestCase(true);
        child(testCase, "status").setAttribute("value", "performed");
        child(testCase, "exec-status").setAttribute("value", "notblocked");
        boolean failed = false;
        for (Node n = testCase.getFirstChild(); n != null; n = n.getNextSibling()) {
            failed |= n instanceof Element e && "result".equals(e.getNodeName()) && "FAIL".equals(e.getAttribute("verdict"));
        }
        child(testCase, "verdict").setAttribute("value", failed ? "fail" : "pass");
        return ItepConstant.ITEP_OK;
    }

    /** 0 records PASS, a negative code FAIL. */
    public ItepConstant sendReturnCode(int code) {
        return record(code < 0 ? "FAIL" : "PASS");
    }

    /** Kind 1 records SKIPPED, kind 3 WARN; any other kind is a plain return code. */
    public ItepConstant sendExtendedReturnCode(int code, int kind, int level, int reserved) {
        return switch (kind) {
        case 1 -> record("SKIPPED");
        case 3 -> record("WARN");
        default -> sendReturnCode(code);
        };
    }

    public ItepConstant setExecutionTime(String which, String time) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        switch (which) {
        case "interaction" -> result(true).setAttribute("time", time);
        case "testcase" -> executedTestCase(true).setAttribute("time", time);
        default -> {
            return ItepConstant.ITEP_E_BAD_ARGUMENT;
        }
        }
        return ItepConstant.ITEP_OK;
    }

    public ItepConstant setExecHtmlComment(String comment) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        result(true).setTextContent(comment);
        return ItepConstant.ITEP_OK;
    }

    public ItepConstant setTestCaseHtmlComment(String comment) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        child(executedTestCase(true), "exec-comment").setTextContent(comment);
        return ItepConstant.ITEP_OK;
    }

    public ItepConstant setTestCaseSetHtmlComment(String comment) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        child(child(current.set(), "execution"), "exec-comment").setTextContent(comment);
        return ItepConstant.ITEP_OK;
    }

    /** Copies the file into attachments/ (with $AttachExisting = UseExisting a file already there is kept). */
    public ItepConstant addAttachment(String path) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        Path source = Paths.get(path);
        if (!Files.isRegularFile(source)) {
            return ItepConstant.ITEP_E_BAD_ARGUMENT;
        }
        Path target = workspace.attachmentsDir().toPath().resolve(source.getFileName().toString());
        try {
            if (!Files.exists(target) || !"UseExisting".equals(variables.get("$AttachExisting"))) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            return ItepConstant.ITEP_E_IO;
        }
        append(executedTestCase(true), "attachment").setAttribute("path", "attachments/" + target.getFileName());
        return ItepConstant.ITEP_OK;
    }

    public ItepConstant addReference(String path) {
        if (current == null) {
            return ItepConstant.ITEP_E_NO_COMMAND;
        }
        append(executedTestCase(true), "reference").setAttribute("path", path);
        return ItepConstant.ITEP_OK;
    }
}
