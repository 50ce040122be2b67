package de.belsavo.testbench_tools.itep.jsonexporter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.belsavo.itep.Itep;
import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetNextCommandResult;
import de.belsavo.itep.result.GetParameterResult;
import de.belsavo.testbench_tools.itep.exceptions.ItepErrorException;
import de.belsavo.testbench_tools.itep.jsonexporter.model.ConditionSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionExecutionSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.InteractionSpecificationSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.Keyword;
import de.belsavo.testbench_tools.itep.jsonexporter.model.ParameterSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseExecutionDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseExecutionSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetExecutionSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSetSpecificationSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSpecificationDetails;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSpecificationSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestCaseSummary;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureExecution;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureSpecification;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTree;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTreeNode;
import de.belsavo.testbench_tools.itep.jsonexporter.model.TestStructureTreeNodeInformation;
import de.belsavo.testbench_tools.itep.jsonexporter.model.UserDefinedField;
import de.belsavo.testbench_tools.itep.jsonexporter.model.UserReference;
import de.belsavo.testbench_tools.itep.utils.ItepUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class outputs all the specifications and results of a test execution from an
 * itb interface to a directory or zip file.
 *
 */
public class ItepRunner implements Closeable {

    int currentInteractionNumber;


    /**
     * Retrieves the value of a variable from the runtime system.
     * 
     * @param name The name of the variable to retrieve (e.g. "%TestEntry").
     * @return The variable that is assigned to the passed-in name.
     */
    public String getVariable(String name) {
        return ItepUtils.checked(itep.getVariable(name)).getValue();
    }


    /* Parameters */

    /**
     * Retrieves a parameter from the runtime system
     *
     * @param name The parameter path
     * @return A parameter.
     */
    public GetParameterResult getParameter(String name) {
        return ItepUtils.checked(itep.getParameter(name));
    }

    /**
     * Retrieves all entries of a list variable from the runtime system.
     *
     * @param name The name of the list variable
     * @return A linked list containing all the values retrieved
     */
    public LinkedList<String> getListVariable(String name) {
        int length = ItepUtils.checked(itep.getListLength(name)).getLength();

        LinkedList<String> result = new LinkedList<String>();

        for (int i = 0; i < length; i++) {
            // List entries are numbered from 1: a length of 3 reads entries 1, 2 and 3.
            result.add(ItepUtils.checked(itep.getListEntry(name, (i + 1))).getEntry());
        }

        return result;
    }


    /**
     * Retrieves the value of a parameter from the runtime system
     *
     * @param parameter The parameter, previously retrieved from the runtime system
     * @return The parameter value
     */
    public String getParameterValue(GetParameterResult parameter) {
        switch (parameter.getValueType()) {
            case "hyperlink":
            case "filereference":
                // Escape backslashes
                return parameter.getValue().replace("\\", "\\\\");
            case "attachment":
                Path attachmentPath =  ItepUtils.getWorkSpace(itep).attachmentsDir().toPath();
                // Paths.relativize throws IllegalArgumentException if only one of the two paths
                // has a root. A file outside the attachments directory yields ".." segments.
                Path filePath = attachmentPath.relativize(Paths.get(parameter.getValue()));
                StringBuilder fileName = new StringBuilder();
                for (Path s: filePath) {
                    if (fileName.length() > 0) {
                        fileName.append("${/}");
                    }
                    fileName.append(s.toString());
                }
                // With the attachments directory /ws/att and value /ws/att/sub/a.txt this gives
                // "${ITB_ATTACHMENTS_DIR}${/}sub${/}a.txt".
                return "${ITB_ATTACHMENTS_DIR}${/}" + fileName.toString().replace("\\", "\\\\");
            default:
                return parameter.getValue();
        }
    }


    public final Itep itep;
    Path zipOrXMLPath;
    Path zipOrDirectoryPath;
    /**
     * True only when the constructor created the target path.
     */
    boolean removeTempFiles = false;
    /**
     * Creates a new ItepRunner.
     *
     * @param zipOrXML Path - This is either a .zip ITB-Project or the MBTResult.xml.
     * @param zipOrDirectory Path - This is either a .zip file or a directory,
     *                              where the workspace is created.
     */
    public ItepRunner(Path zipOrXML, Path zipOrDirectory) {
        itep = new Itep();
        zipOrXMLPath = zipOrXML;
        zipOrDirectoryPath = zipOrDirectory;
        // With no target, a temporary one is made: a temporary .zip file for a .zip input,
        // otherwise a temporary directory.
        if (null == zipOrDirectory) {
            try {
                if (!zipOrXMLPath.getFileName().toString().endsWith(".zip"))
                    zipOrDirectoryPath = Files.createTempDirectory("tmp_itep_result_");
                else
                    zipOrDirectoryPath = Files.createTempFile("tmp_itep_result_", ".zip");
                // Set only after creation succeeded, so close deletes only what this constructor
                // made.
                removeTempFiles = true;
            } catch (IOException e) {
                throw new ItepErrorException(e);
            }
        }
        // init must run before the report is read, because the report path comes from the
        // workspace set up here.
        ItepConstant initResult  = itep.init(zipOrXMLPath.toString(), zipOrDirectoryPath.toString());
        if (initResult != ItepConstant.ITEP_OK){
            throw new ItepErrorException(initResult);

        }
        try {
            this.report = getXMLReportDocument();
        } catch (RuntimeException e) {
            // No runner reaches the caller, so the session and temporary target are released here.
            try {
                close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        itep.setVariable("$RunBehavior", "1");
    }

    @Override
    public void close() throws IOException {
        // Shutdown always happens, even when there are no temporary files to remove.
        itep.shutdown();
        if (removeTempFiles && Files.exists(zipOrDirectoryPath)) {
            if (Files.isDirectory(zipOrDirectoryPath)) {
                try (Stream<Path> walk = Files.walk(zipOrDirectoryPath)) {
                    // Reverse order puts children before their parent directory, so each directory
                    // is empty when it is deleted. A file that cannot be deleted is skipped, and
                    // its directories remain.
                    walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                            // can't do anything
                        }
                    });
                }
            } else {
                // Unlike the directory case, a failed delete of the temporary zip file propagates
                // as IOException.
                Files.delete(zipOrDirectoryPath);
            }
        }
    }

    /* ***
     *
     * XML report handling
     *
     * *** */

    static DocumentBuilder documentBuilder=null;

    /**
     * Gets the {@link DocumentBuilder} for parsing XML as an XML {@link Document}.
     *
     * @return A {@link DocumentBuilder} instance.
     */
    static DocumentBuilder getDocumentBuilder() {
        // One builder is created on first use and shared by all instances.
        if (ItepRunner.documentBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // A report containing a DOCTYPE declaration fails to parse, and the SAXException
                // is wrapped. A parser without this feature fails here with
                // ParserConfigurationException.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                ItepRunner.documentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new ItepErrorException(e.getMessage(), e);
            }
        }
        return ItepRunner.documentBuilder;
    }

    Document report;
    Document getXMLReportDocument() {


        Path path =  ItepUtils.getWorkSpace(this.itep).xmlReportFile().toPath();
        // Load the report
        try (InputStream is = Files.newInputStream(path)) {
            return ItepRunner.getDocumentBuilder().parse(new InputSource(is));
        } catch (IOException | SAXException e) {
            throw new ItepErrorException(e.getMessage(), e);
        }
    }

    final XPath xPath = XPathFactory.newInstance().newXPath();
    Map<String,XPathExpression> xpathExpressionCache = new HashMap<>();


    /**
     * Calls {@link XPathExpression#evaluate} for the given Node and XPath.
     * Compiled expressions are cached.
     *
     * @param node The Node to evaluate the XPath on.
     * @param expression An XPath expression source for the evaluation.
     * @param returnType A QName constant for XPathConstants.
     */
    public Object evaluateXPath(Node node, String expression, QName returnType) {
        try {
            // The cache is keyed by expression text only and is never cleared; every distinct
            // text, such as one per formatted uid, adds an entry.
            XPathExpression xpathExp = xpathExpressionCache.get(expression);
            if (xpathExp == null) {
                xpathExp = xPath.compile(expression);
                xpathExpressionCache.put(expression, xpathExp);
            }
            return xpathExp.evaluate(node, returnType);
        } catch (XPathExpressionException e) {
            throw new ItepErrorException(e.getMessage(), e);
        }
    }

    /**
     * Calls {@link XPathExpression#evaluate} for the given Node and XPath.
     */
    public Node evaluateXPath(Node node, String expression){
        // Returns null when nothing matches; callers that dereference the result need the element
        // to exist.
        return (Node) evaluateXPath(node, expression, XPathConstants.NODE);
    }

    /**
     * Uses {@link XPathExpression#evaluate} to find a list of nodes for the given
     * XPath in the document, then converts it to a list.
     *
     * @param node The Node to evaluate the XPath on.
     * @param expression An XPath expression source for the evaluation.
     */
    public List<Node> evaluateXPathAsList(Node node, String expression) {
        NodeList nodeList = (NodeList) evaluateXPath( node, expression, XPathConstants.NODESET);
        ArrayList<Node> result = new ArrayList<Node>();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            result.add(nodeList.item(i));
        }
        return result;
    }

    /**
     * Retrieves the test case set description node from the XML report that
     * corresponds to the given UID.
     *
     * @param uid The UID of the test case set whose description we need to retrieve.
     */
    Node getTestCaseSetByUid(String uid) {
        // Searches the whole report and returns the first match in document order, or null.
        return evaluateXPath( this.report,String.format("//test-case[@uid=\"%s\"]", uid));
    }

    /**
     * Retrieves the value of an attribute from an XML node.
     *
     * @param node The node whose attribute we need to process.
     * @param name The name of the attribute.
     * @return The attribute value
     */
    public static String getAttributeValueFromNode(Node node, String name) {
        // The attribute must exist; getNamedItem returns null for a missing name, and the
        // dereference then throws.
        return node.getAttributes().getNamedItem(name).getTextContent();
    }


    /* ***
     *
     * JSON output
     *
     *  *** */
    JsonFactory jsonFactory = new JsonFactoryBuilder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
    ObjectMapper jsonMapper = new ObjectMapper(jsonFactory);
    int interactionCount;
    List<InteractionDetails> highLevelInteractions;
    /* *
     * Tree of currently executed interactions from the test case with a "flat" index from the test case relative call sequence position -> interaction detail.
     * This allows to retrieve the the parent and then reference the current interaction as child.
     *
     * <p>Note: We have to use the test case relative call sequence position as interactions can have multiple parents. (e.g. A call to a compound interaction within a compound interaction)
     * </p>
     */
    Map<String,InteractionDetails> interactionTree;
    protected GetNextCommandResult currentItepCommand;
    TestCaseDetails currentTestCase;
    /**
     * Writes the object to a JSON file with formatting at the given path.
     *
     * @param data The object to write as JSON. (e.g. Instance of the class {@link TestCaseDetails})
     * @param filename The name of the file where to write the JSON. (e.g. test/output/TestCase_1.txt - Note: If the path doesn't exist, it will be created )
     */
    void writeJson(Object data, Path filename) {
        try {
            // The file name must have a parent; directories that already exist are left alone.
            Files.createDirectories(filename.getParent());
            try (OutputStream os = Files.newOutputStream(filename)) {
                // An existing file is truncated and overwritten.
                jsonMapper.writerWithDefaultPrettyPrinter().writeValue(os, data);
            }
        } catch (IOException e) {
            throw new ItepErrorException(e.getMessage(), e);
        }
    }

    /**
     * Exports all entities from the current ITB test run. (e.g. test case set specifications / results etc.)
     */
    public void run() {
        while (true) {
            // get next interaction from itb
            currentItepCommand = ItepUtils.checked(itep.getNextCommand());
            // ITEP_E_END is tested after ItepUtils.checked, so checked has to let that result
            // through for the loop to end.
            if (currentItepCommand.getResult() == ItepConstant.ITEP_E_END) break;
            handleInteraction();
        }
    }
    /**
     * Creates the interactions and associated objects that will be present in the test case details.
     */
    protected void handleInteraction() {

        // Order matters: a new set must exist before a test case is created, since createTestCase
        // adds its summary to currentTestCaseSet and searches currentTestCaseSetNode.
        if (itep.hasStartedANewTestCaseSet()) createTestCaseSet();
        if (itep.hasStartedANewTestCase()) {
            createTestCase();

            // Create interaction list
            this.interactionTree = new HashMap<>();
            // The tree and top-level list are reset per test case, because call-sequence paths are
            // only unique within one test case.
            this.highLevelInteractions = new ArrayList<>();
        }

        createInteraction();

        // No more interactions, assign to test case and create test case details
        if (currentInteractionNumber == interactionCount) {
            this.currentTestCase.setInteractions(this.highLevelInteractions);
        }
    }

    public void copyFolder(Path source, Path target, CopyOption... options)
            throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(
                    Path dir, BasicFileAttributes attrs) throws IOException {

                // The relative part is passed as a string because source and target can belong to
                // different file systems (default disk and zip); Path.resolve with a path from
                // another provider throws ProviderMismatchException.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(
                    Path file, BasicFileAttributes attrs) throws IOException {

                // Same string conversion as for directories; preVisitDirectory has already created
                // the target folder, so the copy never lacks a parent.
                Files.copy(file, target.resolve(source.relativize(file).toString()), options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Writes the output of the Itep process.
     *
     * @param zipOrPath A zip file or a directory. When it's a zip file, the files will be written into that zip file.
     */
    public void writeOutput(Path zipOrPath) {
        try {
            FileSystem zipFile = null;
            try {
                Path outputPath = zipOrPath;

                // Only a lowercase ".zip" suffix selects zip output; "out.ZIP" is written as a
                // directory.
                if (zipOrPath.getFileName().toString().endsWith(".zip")) {
                    if (Files.exists(zipOrPath) && Files.isDirectory(zipOrPath)) {
                        throw new ItepErrorException("Can't create json report zip. A directory with same name already exists.");
                    }
                    Files.deleteIfExists(zipOrPath);
                    // Writes a valid empty archive (only the end record with this comment) so the
                    // zip file system can open it.
                    try (OutputStream out = Files.newOutputStream(zipOrPath); ZipOutputStream zip = new ZipOutputStream(out)) {
                        zip.setComment("testbench json report");
                    }
                    // The cast picks the ClassLoader overload, since a bare null is ambiguous with
                    // newFileSystem(Path, Map). No "create" option is passed, so the zip file must
                    // already exist, which is why an empty archive is written first.
                    zipFile = FileSystems.newFileSystem(zipOrPath, (ClassLoader) null);
                    outputPath = zipFile.getPath("/");
                }
                writeFiles(outputPath);
            } finally {
                if (zipFile != null) {
                    // Closing the zip file system is what writes the entries into the archive, so
                    // this runs in finally even when writing fails.
                    zipFile.close();
                }
            }
        } catch (Exception e) {
            // Every failure, including ItepErrorException, is rewrapped with the exception's
            // toString as message.
            throw new ItepErrorException(e.toString(), e);
        }
    }

    /**
     * Writes all the collected files.
     *
     * @param outputPath outputPath to write JSON files to.
     */
    protected void writeFiles(Path outputPath) throws IOException {

        for (TestCaseDetails testCase : testCases) {
            writeJson(testCase, outputPath.resolve(String.format("%s.json",  testCase.getUniqueID())));
        }

        for (TestCaseSetDetails testCaseSet : testCaseSets) {
            writeJson(testCaseSet, outputPath.resolve(String.format("%s.json", testCaseSet.getUniqueID())));
        }

        // Written after the test case sets, because the tree only keeps sets found in
        // testCaseSets.
        writeJson(createTestThemeTree(), outputPath.resolve("TestThemeTree.json"));

        Path attachmentsPath = ItepUtils.getWorkSpace(this.itep).attachmentsDir().toPath();
        // Attachments, protocols and the XML report are placed under their own file names in the
        // output root.
        Path targetPath = outputPath.resolve(attachmentsPath.getFileName().toString());
        copyFolder(attachmentsPath, targetPath, StandardCopyOption.REPLACE_EXISTING);

        Path protocolsPath = ItepUtils.getWorkSpace(this.itep).protocolsDir().toPath();
        targetPath = outputPath.resolve(protocolsPath.getFileName().toString());
        copyFolder(protocolsPath, targetPath, StandardCopyOption.REPLACE_EXISTING);

        Path reportXMLPath = ItepUtils.getWorkSpace(this.itep).xmlReportFile().toPath();
        targetPath = outputPath.resolve(reportXMLPath.getFileName().toString());
        Files.copy(reportXMLPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Parses the XML report and builds a tree of folders and testcaseset placeholders from the report.
     * Test case sets are only included if they were executed in this run.
     *
     * @return the built test folders tree
     */
    private TestStructureTree createTestThemeTree() {
        // The union returns nodes in document order, so a theme always comes before its
        // descendants; the parent lookup in elements below depends on that.
        List<Node> nodes = evaluateXPathAsList(this.report, "(//test-theme|//test-case)");
        TestStructureTreeNode root = new TestStructureTreeNode()
                .withElementType(TestStructureTreeNode.TestStructureTreeNodeType.ROOT)
                .withBaseInformation(new TestStructureTreeNodeInformation()
                        .withKey("8007")
                        .withNumbering("-1")
                        .withParentKey("-1")
                        .withName("[root]")
                        .withUniqueID("iTB-TT-Root")
                        .withOrderPos(0)
                        .withMatchesFilter(true));
        TestStructureTree tree = new TestStructureTree()
                .withRoot(root);
        Map<String, TestStructureTreeNode> elements = new HashMap<>();
        for (Node e : nodes) {
            String numbering = evaluateXPath(e, "./numbering").getTextContent();
            final String parentNumbering;
            final int orderPos;
            // Numbering "1.2.3" gives parent numbering "1.2" and orderPos 3; "4" has no dot and
            // gives parent "-1" and orderPos 4. A non-numeric last segment throws
            // NumberFormatException.
            final int dotIndex = numbering.lastIndexOf('.');
            if (dotIndex >= 0) {
                parentNumbering = numbering.substring(0, dotIndex);
                orderPos = Integer.parseInt(numbering.substring(dotIndex + 1));
            } else {
                parentNumbering = "-1";
                orderPos = Integer.parseInt(numbering);
            }
            TestStructureTreeNode node = new TestStructureTreeNode()
                    .withElementType(
                            "test-theme".equals(e.getNodeName())
                                    ? TestStructureTreeNode.TestStructureTreeNodeType.TEST_THEME
                                    : TestStructureTreeNode.TestStructureTreeNodeType.TEST_CASE_SET)
                    .withBaseInformation(new TestStructureTreeNodeInformation()
                        .withKey(getAttributeValueFromNode(e,"id"))
                        .withNumbering(numbering)
                        .withParentKey(elements.get(parentNumbering) != null ? elements.get(parentNumbering).getBaseInformation().getKey() : root.getBaseInformation().getKey())
                        .withOrderPos(orderPos)
                        .withUniqueID(getAttributeValueFromNode(e,"uid"))
                        .withName(evaluateXPath(e,"name").getTextContent())
                        .withMatchesFilter(true)
                    )
                    .withSpecification(
                            new TestStructureSpecification()
                                    .withKey("-1")
                                    .withStatus(TestStructureSpecification.SpecificationStatus.PLANNED)
                    )
                    .withExecution(new TestStructureExecution()
                            .withKey("-1")
                            .withStatus(TestStructureExecution.ActivityStatus.PLANNED)
                            .withVerdict(TestStructureExecution.ExecutionVerdict.UNDEFINED)
                            .withExecStatus(TestStructureExecution.ExecutionStatus.NOT_BLOCKED)
                    );
            // Every node is registered, even a set left out of the tree, so later children still
            // find their parent key.
            elements.put(numbering, node);
            if (node.getElementType() == TestStructureTreeNode.TestStructureTreeNodeType.TEST_THEME) {
                tree.getNodes().add(node);
            } else {
                // Test themes are always kept; a test case set is kept only if its unique ID
                // matches a set created during this run.
                if (testCaseSets.stream().anyMatch(ts-> ts.getUniqueID().equals(node.getBaseInformation().getUniqueID()))) {
                    tree.getNodes().add(node);
                }
            }
        }
        return tree;
    }


    List<TestCaseDetails> testCases = new ArrayList<>();


    /**
     * toMap throws IllegalStateException on a duplicate key, so no value() string may equal one of
     * the ordinal strings such as "0". An unknown type maps to null.
     */
    Map<String, UserDefinedField.UdfType> stringToUdfType = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>(UserDefinedField.UdfType.STRING.value(), UserDefinedField.UdfType.STRING),
            new AbstractMap.SimpleImmutableEntry<>(UserDefinedField.UdfType.ENUMERATION.value(), UserDefinedField.UdfType.ENUMERATION),
            new AbstractMap.SimpleImmutableEntry<>(UserDefinedField.UdfType.BOOLEAN.value(), UserDefinedField.UdfType.BOOLEAN),

            // Fallback if there are enum ordinals instead of values
            new AbstractMap.SimpleImmutableEntry<>(""+UserDefinedField.UdfType.STRING.ordinal(), UserDefinedField.UdfType.STRING),
            new AbstractMap.SimpleImmutableEntry<>(""+UserDefinedField.UdfType.ENUMERATION.ordinal(), UserDefinedField.UdfType.ENUMERATION),
            new AbstractMap.SimpleImmutableEntry<>(""+UserDefinedField.UdfType.BOOLEAN.ordinal(), UserDefinedField.UdfType.BOOLEAN)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    /**
     * Retrieves the UserDefinedField details.
     *
     * @param node The top node from where we want to retrieve the UDFs (e.g. //general-properties/tc-spec-param-properties//UserDefinedFields).
     * @return A list of User defined fields
     */
    List<UserDefinedField> getUserDefinedFieldsFromNode(Node node) {
        // A missing node gives an immutable empty list.
        if (node == null) return Collections.emptyList();
        return evaluateXPathAsList( node, "UserDefinedField").stream()
                .map(n -> new UserDefinedField()
                        .withKey("-1")
                        .withName(getAttributeValueFromNode(n, "label"))
                        .withValue(getAttributeValueFromNode(n, "value"))
                        .withValueType(stringToUdfType.get(getAttributeValueFromNode(n, "type"))))
                .collect(Collectors.toList());
    }

    /**
     * Retrieves and creates the test case specification details.
     *
     * @param node The node from where we want to retrieve the test case specification (e.g. //tc-spec-param-properties//General-Properties/parametercombination[@uid="107"])
     */
    TestCaseSpecificationDetails getTestCaseSpecFromNode(Node node) {
        // Unlike the UDF and execution helpers, a null node is not accepted here, and a comment
        // child must exist.
        return new TestCaseSpecificationDetails()
                .withKey(getAttributeValueFromNode( node, "id"))
                .withComments(evaluateXPath( node, "comment").getTextContent())
                .withUdfs(getUserDefinedFieldsFromNode( evaluateXPath( node, "UserDefinedFields")))
                .withKeywords(evaluateXPathAsList(node, "keywords/keyword").stream()
                        .map(v -> new Keyword().withKey("-1").withName(v.getTextContent().trim()).withIsVariantsMarker(false))
                        .collect(Collectors.toList()));
    }

    Map<String, TestStructureExecution.ActivityStatus> stringToActivityStatus = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>("notplanned", TestStructureExecution.ActivityStatus.NOT_PLANNED),
            new AbstractMap.SimpleImmutableEntry<>("planned", TestStructureExecution.ActivityStatus.PLANNED),
            new AbstractMap.SimpleImmutableEntry<>("assigned", TestStructureExecution.ActivityStatus.ASSIGNED),
            new AbstractMap.SimpleImmutableEntry<>("running", TestStructureExecution.ActivityStatus.RUNNING),
            new AbstractMap.SimpleImmutableEntry<>("canceled", TestStructureExecution.ActivityStatus.CANCELED),
            new AbstractMap.SimpleImmutableEntry<>("skipped", TestStructureExecution.ActivityStatus.SKIPPED),
            new AbstractMap.SimpleImmutableEntry<>("performed", TestStructureExecution.ActivityStatus.PERFORMED)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<String, TestStructureExecution.ExecutionStatus> stringToExecutionStatus = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>("notblocked", TestStructureExecution.ExecutionStatus.NOT_BLOCKED),
            new AbstractMap.SimpleImmutableEntry<>("blocked", TestStructureExecution.ExecutionStatus.BLOCKED)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<String, TestStructureExecution.ExecutionVerdict> stringToExecutionVerdict = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>("pass", TestStructureExecution.ExecutionVerdict.PASS),
            new AbstractMap.SimpleImmutableEntry<>("fail", TestStructureExecution.ExecutionVerdict.FAIL),
            new AbstractMap.SimpleImmutableEntry<>("toverify", TestStructureExecution.ExecutionVerdict.TO_VERIFY),
            new AbstractMap.SimpleImmutableEntry<>("undefined", TestStructureExecution.ExecutionVerdict.UNDEFINED)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    /**
     * Retrieves and creates the test case execution details.
     *
     * @param node The node from where we want to retrieve the test case execution details (e.g. //tc-exec-param-properties//General-Properties/parametercombination[@uid="107"])
     * @return The test case execution details from this node.
     */
    TestCaseExecutionDetails getTestCaseExecutionDetailsFromNode(Node node) {
        // A missing node gives an empty details object with no fields set.
        if (node == null) return new TestCaseExecutionDetails();
        return new TestCaseExecutionDetails()
                .withKey(getAttributeValueFromNode(node, "id"))
                .withStatus(stringToActivityStatus.get(getAttributeValueFromNode(getCachedXpath(node,"status"), "value")))
                .withExecStatus(stringToExecutionStatus.get(getAttributeValueFromNode(getCachedXpath(node,"exec-status"), "value")))
                .withVerdict(stringToExecutionVerdict.get(getAttributeValueFromNode(getCachedXpath(node,"verdict"), "value")))
                .withPlannedDuration(0)
                .withActualDuration(0)
                .withCurrentUser(new UserReference()
                        .withKey("")
                        .withName(""))
                .withComments(getCachedXpath(node, "exec-comment").getTextContent())
                .withUdfs(getUserDefinedFieldsFromNode(
                        getCachedXpath(node, "UserDefinedFields")))
                .withKeywords(evaluateXPathAsList(node, "keywords/keyword").stream()
                        .map(v -> new Keyword().withKey("-1").withName(v.getTextContent().trim()).withIsVariantsMarker(false))
                        .collect(Collectors.toList()));
    }

    /**
     * Creates a test case and associated objects from the current context of the itb.
     * The things that have been created that will be associated with this test case are the interactions.
     */
    private void createTestCase() {
        String uid = getVariable("$TestCaseUID");
        interactionCount = Integer.parseInt(getVariable("$InteractionCount"));

        // Paths are relative to the copy of the set node taken in createTestCaseSet.
        Node testCaseSpecNode = evaluateXPath( currentTestCaseSetNode, String.format("tc-spec-param-properties/parametercombination[@uid=\"%s\"]", uid));
        TestCaseSpecificationDetails spec = getTestCaseSpecFromNode(testCaseSpecNode);
        TestCaseExecutionDetails exec = getTestCaseExecutionDetailsFromNode(
                evaluateXPath( currentTestCaseSetNode, String.format("tc-exec-param-properties/parametercombination[@uid=\"%s\"]", uid)));

        TestCaseDetails testCase = new TestCaseDetails()
                .withUniqueID(uid)
                .withSpec(spec)
                .withExec(exec);

        TestCaseSummary summary = new TestCaseSummary()
                .withUniqueID(uid)
                .withIndex(Integer.parseInt(getAttributeValueFromNode(testCaseSpecNode, "index")))
                .withSpec(new TestCaseSpecificationSummary()
                        .withKey(spec.getKey())
                        .withComments(spec.getComments())
                        .withRequirements(spec.getRequirements()));

        if (exec != null) {
            summary = summary.withExec(
                    new TestCaseExecutionSummary()
                            .withKey(exec.getKey())
                            .withComments("")
                            .withStatus(exec.getStatus())
                            .withExecStatus(exec.getExecStatus())
                            .withVerdict(exec.getVerdict())
                            .withDefects(exec.getDefects())
                            .withTester(exec.getTester()));
        }

        // A test case must follow the start of its set, since currentTestCaseSet is dereferenced
        // here.
        currentTestCaseSet.getTestCases().add(summary);
        currentTestCase = testCase;
        testCases.add(testCase);
    }

    List<TestCaseSetDetails> testCaseSets = new ArrayList<>();
    TestCaseSetDetails currentTestCaseSet;
    Node currentTestCaseSetNode;


    List<ConditionSummary> createConditionSummaries(List<Node> nodes) {
         return nodes.stream()
                        .map(v -> new ConditionSummary()
                                .withKey("-1")
                                .withUniqueId(getAttributeValueFromNode(v, "uid"))
                                .withName(getAttributeValueFromNode(v, "name"))
                                .withDescription(v.getTextContent()))
                        .collect(Collectors.toList());
    }


    /**
     * Creates the test case set details and associated sub objects
     */
    private void createTestCaseSet() {
        String id = getVariable("$TestCaseSetID");
        String uid = getVariable("$TestCaseSetUID");
        String name = getVariable("$TestCaseSetName");
        // A deep copy of the matching test-case element; without a match this throws
        // NullPointerException. The copy is also the key for cached lookups in cachedMetawords.
        currentTestCaseSetNode = getTestCaseSetByUid(uid).cloneNode(true);

        TestCaseSetSpecificationSummary spec = new TestCaseSetSpecificationSummary()
                .withKey("-1")
                .withDescription(getVariable("$TestCaseSetDescription"))
                .withReviewComment("")
                .withStatus(TestStructureSpecification.SpecificationStatus.PLANNED)
                .withUdfs(getUserDefinedFieldsFromNode(evaluateXPath( currentTestCaseSetNode, "UserDefinedFields")))
                .withKeywords(evaluateXPathAsList(currentTestCaseSetNode, "keywords/keyword").stream()
                        .map(v -> new Keyword().withKey("-1").withName(v.getTextContent().trim()).withIsVariantsMarker(false))
                        .collect(Collectors.toList()))
                .withPreConditions(createConditionSummaries(evaluateXPathAsList(currentTestCaseSetNode, "tc-spec-conditions/precondition")))
                .withPostConditions(createConditionSummaries(evaluateXPathAsList(currentTestCaseSetNode, "tc-spec-conditions/postcondition")));

        TestCaseSetExecutionSummary exec = new TestCaseSetExecutionSummary()
                .withKey("-1")
                .withComments(getVariable("$TestCaseSetExecComment"))
                .withUdfs(getUserDefinedFieldsFromNode(evaluateXPath( currentTestCaseSetNode, "execution/UserDefinedFields")))
                .withKeywords(evaluateXPathAsList(currentTestCaseSetNode, "execution/keywords/keyword").stream()
                        .map(v -> new Keyword().withKey("-1").withName(v.getTextContent().trim()).withIsVariantsMarker(false))
                        .collect(Collectors.toList()));

        TestCaseSetDetails testcaseSet = new TestCaseSetDetails()
                .withKey(id)
                .withNumbering(getVariable("$TestCaseSetNumbering"))
                .withUniqueID(uid)
                .withName(name)
                .withSpec(spec)
                .withExec(exec);
        currentTestCaseSet = testcaseSet;
        testCaseSets.add(testcaseSet);
    }


    /**
     * Any interaction type other than "C" or "F" maps to null.
     */
    Map<String, InteractionSpecificationSummary.CallType> stringToCallType = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>("C", InteractionSpecificationSummary.CallType.CHECK),
            new AbstractMap.SimpleImmutableEntry<>("F", InteractionSpecificationSummary.CallType.FLOW)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    /**
     * The runtime verdict "CHECK" is stored as TO_VERIFY; unknown verdicts map to null.
     */
    Map<String, InteractionExecutionSummary.InteractionVerdict> stringToInteractionVerdict = Stream.of(
            new AbstractMap.SimpleImmutableEntry<>("UNDEFINED", InteractionExecutionSummary.InteractionVerdict.UNDEFINED),
            new AbstractMap.SimpleImmutableEntry<>("PASS", InteractionExecutionSummary.InteractionVerdict.PASS),
            new AbstractMap.SimpleImmutableEntry<>("FAIL", InteractionExecutionSummary.InteractionVerdict.FAIL),
            new AbstractMap.SimpleImmutableEntry<>("CHECK", InteractionExecutionSummary.InteractionVerdict.TO_VERIFY),
            new AbstractMap.SimpleImmutableEntry<>("WARN", InteractionExecutionSummary.InteractionVerdict.WARN),
            new AbstractMap.SimpleImmutableEntry<>("SKIPPED", InteractionExecutionSummary.InteractionVerdict.SKIPPED),
            new AbstractMap.SimpleImmutableEntry<>("BLOCKED", InteractionExecutionSummary.InteractionVerdict.BLOCKED)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    protected InteractionDetails currentInteraction;


    /**
     * Retrieve all parameters of the current interaction. And convert them to {@link ParameterSummary} objects.
     *
     * @return List of parameters
     */
    List<ParameterSummary> getParameterList() {
        List<ParameterSummary> result = new ArrayList<>();

        GetParameterResult parameter = itep.getFirstParameter();

        // Any result other than ITEP_OK ends the list, including an error.
        while (parameter.getResult() == ItepConstant.ITEP_OK) {
            result.add(getAtomicParameter(parameter));
            parameter = itep.getNextParameter();
        }
        return result;
    }

    /**
     * Pattern used to assure the right parameter type.
     */
    static final Pattern PARAMETER_TYPE = Pattern.compile("([@!])\\{(.*)\\}");

    /**
     * Converts a {@link GetParameterResult} into a parameter summary object.
     *
     * @param parameter The parameter returned from the itb runtime.
     * @return A crafted parameter summary. Withing instance.
     */
    ParameterSummary getAtomicParameter(GetParameterResult parameter) {
        String name = parameter.getName();
        Matcher matcher = PARAMETER_TYPE.matcher(name);

        ParameterSummary.ParameterUseType useType = ParameterSummary.ParameterUseType.CALL_BY_VALUE;
        if(matcher.matches()){
            name = matcher.group(2);
            useType = matcher.group(1).equals("@")?ParameterSummary.ParameterUseType.CALL_BY_REFERENCE:ParameterSummary.ParameterUseType.CALL_BY_REFERENCE_MANDATORY;
        }


        return new ParameterSummary()
                .withName(name)
                .withValue(getParameterValue(parameter))
                .withParameterType(ParameterSummary.ParameterType.ATOMIC_INSTANCE)
                .withParameterUseType(useType)
                .withDataTypeName(getVariable("$DataTypeName"))
                .withDataTypePath(getVariable("$DataTypePath"))
                .withDataTypeUniqueID(getVariable("$ParameterUID"));
    }

    /**
     * Creates the interaction specification and execution details then assigns the details and parent relationship to this interaction. (Relative to test case)
     * The interaction tree is being built here based on the test case spec specification node. And the test case spec will be added to their parent interaction.
     */
    private void createInteraction() {
        // Compared with interactionCount in handleInteraction to detect the last interaction of
        // the test case.
        currentInteractionNumber = Integer.parseInt(getVariable("$InteractionNumber"));

        InteractionSpecificationSummary spec = new InteractionSpecificationSummary()
                .withCallId(Integer.parseInt(getListVariable("%CallSequenceIDs").getLast()))
                .withSequencePhase(InteractionSpecificationSummary.SequencePhase.fromValue(getVariable("$InteractionSequencePhase")))
                .withCallType(stringToCallType.get(getVariable("$InteractionType")))
                .withDescription(getVariable("$InteractionDescription"))
                .withComments(getListVariable("%CallSequenceSpecComments").getLast());

        InteractionExecutionSummary exec = new InteractionExecutionSummary()
                .withVerdict(stringToInteractionVerdict.get(getVariable("$Verdict")))
                .withTime("")
                .withDuration(0)
                .withCurrentUser(new UserReference().withKey("").withName(""))
                .withTester(new UserReference().withKey("").withName(""))
                .withComments(getVariable("$ExecutionComment"));

        currentInteraction = new InteractionDetails()
                .withKey("-1")
                .withUniqueID(getVariable("$InteractionUID"))
                .withName(currentItepCommand.getCommand())
                .withInteractionType(InteractionDetails.InteractionType.ATOMIC)
                .withPath(getVariable("$InteractionPath"))
                .withSpec(spec)
                .withExec(exec)
                .withParameters(getParameterList());

        // Assign parents and children based on call sequence
        createInteractionTree();
    }

    /**
     * Keyed by node, then by expression text. computeIfAbsent stores no entry when the lookup
     * yields null, so misses are evaluated again on every call.
     */
    Map<Node, Map<String, Node>> cachedMetawords = new HashMap<>();

    /**
     * Gets the interaction element from the currentTestCaseSetNode, based on a full call stack path
     *
     * @param node The ITB meta words node
     * @param callSequence The list of element IDs of the itb metawords
     * @return Node corresponding to this call stack in the meta-words file
     */
    Node getInteractionElementFromNode(Node node, LinkedList<String> callSequence) {
        Map<String, Node> innerCache = cachedMetawords.computeIfAbsent(node, k -> new HashMap<>());
        String xPath = "actions-and-reactions//*[@call_id='" // The most usual search case, by *CallId
                + String.join("']/*[@call_id='",
                        callSequence)
                + "']";
        // If the full chain is not found, the last call ID is searched anywhere below
        // actions-and-reactions; if that also fails, cloneNode throws NullPointerException.
        // Results are cached as clones per node and expression.
        return innerCache.computeIfAbsent(xPath, k -> { Node metaword = evaluateXPath( node, k);
            if (metaword != null) {
                return metaword.cloneNode(true);
            } else {
                // On fallback, search directly by call id for last call id of the sequence.
                return evaluateXPath(node, "actions-and-reactions//*[@call_id='" + callSequence.getLast() + "']").cloneNode(true);
            }
        });
    }

    Node getCachedXpath(Node node, String xpath) {
        Map<String, Node> innerCache = cachedMetawords.computeIfAbsent(node, k -> new HashMap<>());
        // Shares the cache with getInteractionElementFromNode; a null result is not cached.
        return innerCache.computeIfAbsent(xpath, k -> evaluateXPath(node, k));
    }


    private void createInteractionTree() {
        LinkedList<String> callSequence = getListVariable("%CallSequence");
        LinkedList<String> callSequenceDescriptions = getListVariable("%CallSequenceDescriptions");
        LinkedList<String> callSequenceIds = getListVariable("%CallSequenceIDs");
        LinkedList<String> callSequenceSpecComments = getListVariable("%CallSequenceSpecComments");
        LinkedList<String> longCallSequence = getListVariable("%LongCallSequence");

        Node metawordCall = getInteractionElementFromNode(this.currentTestCaseSetNode, callSequenceIds);

        currentInteraction.setKey(getAttributeValueFromNode(metawordCall, "id"));

        // The walk starts at the element with call_id "-1", so that element must exist in the set
        // node.
        Node currentElement = getInteractionElementFromNode(this.currentTestCaseSetNode, new LinkedList<>(Arrays.asList("-1")));
        String csidPath = "";
        List<String> callSequencePaths = new ArrayList<>();

        // Build tree
        for (int index = 0; index < callSequenceIds.size(); index++) {
            final String csid = callSequenceIds.get(index);
            // Call IDs are concatenated with no separator: IDs "3" then "7" give paths "3" and
            // "37". A looped level also appends $PositionID.
            csidPath += csid;
            // longCallSequence is read by the same index, so it must have at least as many entries
            // as callSequenceIds.
            final String path = longCallSequence.get(index);
            // "A.B.Login" gives subdivision "A.B" and name "Login"; a path without a dot gives
            // subdivision "" and the whole path as name.
            final int dotIndex = path.lastIndexOf(".");
            final String subdivision = dotIndex >= 0 ? path.substring(0, dotIndex) : "";
            final String iaName = dotIndex >= 0 ? path.substring(dotIndex + 1) : path;
            // A direct child with the call ID is tried first; otherwise any descendant with the
            // same path and name is used. If neither exists, currentElement becomes null and the
            // attribute read below throws.
            Node element = getCachedXpath(currentElement, String.format("*[@call_id='%s']", csid));
            if (element ==null) {
                // Elements not found based on CallId use full xpath
                currentElement = getCachedXpath( currentElement, String.format(".//*[@path='%s' and @name='%s']", subdivision, iaName));
            } else {
                currentElement = element;
            }

            // Looped elements with a named loop param get the position appended to their path.
            if ("1".equals(getAttributeValueFromNode(currentElement, "looped"))){
                // A looped element must have a loop_param child with a name attribute.
                String loopParam = getAttributeValueFromNode( evaluateXPath( currentElement, "loop_param"), "name");
                if (loopParam != null && !loopParam.isEmpty()) {
                    csidPath += getVariable("$PositionID");
                }
            }

            callSequencePaths.add(csidPath);
            // Only the first visit of a path creates an interaction; later interactions under the
            // same compound reuse the stored one.
            if (interactionTree.get(csidPath) == null) {
                // If not at the lowest level, create a compound parent interaction.
                if (index < callSequenceIds.size() - 1) {
                    InteractionSpecificationSummary spec = new InteractionSpecificationSummary()
                            .withCallId(Integer.parseInt(csid))
                            .withSequencePhase(currentInteraction.getSpec().getSequencePhase())
                            .withCallType(stringToCallType.get(getAttributeValueFromNode(currentElement, "type")))
                            .withDescription(callSequenceDescriptions.get(index))
                            .withComments(callSequenceSpecComments.get(index));

                    InteractionExecutionSummary exec = new InteractionExecutionSummary()
                            .withVerdict(InteractionExecutionSummary.InteractionVerdict.UNDEFINED)
                            .withTime("")
                            .withCurrentUser(new UserReference().withKey("").withName(""))
                            .withTester(new UserReference().withKey("").withName(""))
                            .withComments("");

                    InteractionDetails interaction = new InteractionDetails()
                            .withKey("-1")
                            .withUniqueID(getAttributeValueFromNode(currentElement, "uid"))
                            .withName(callSequence.get(index))
                            .withInteractionType(InteractionDetails.InteractionType.COMPOUND)
                            .withPath(subdivision)
                            .withSpec(spec)
                            .withExec(exec);

                    this.interactionTree.put(csidPath, interaction);

                } else{
                    this.interactionTree.put(csidPath, this.currentInteraction);
                }
                // Level 0 goes to the test case's top-level list; deeper levels are attached to
                // the interaction of the previous level, and indexOf keeps them from being added
                // twice.
                if (index == 0) {
                    this.highLevelInteractions.add(this.interactionTree.get(csidPath));
                } else {
                    List<InteractionDetails> parentInteractions = this.interactionTree.get(callSequencePaths.get(index - 1)).getInteractions();
                    if (parentInteractions.indexOf(this.interactionTree.get(csidPath)) < 0) {
                        this.interactionTree.get(callSequencePaths.get(index - 1)).getInteractions().add(this.interactionTree.get(csidPath));
                    }
                }
            }
        }
    }
}
