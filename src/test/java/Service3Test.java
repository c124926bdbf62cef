/*
 * Runs StartService3 end to end in a separate JVM inside a JUnit temporary folder. Helpers write
 * CSV or XLSX input, launch the program with the given arguments, capture its merged console
 * output and exit code, and parse the XML it writes. The graph helper reduces that XML to a sorted
 * set of "Parent/Tag attributes" lines, so tests compare nodes, groups, edges and conceptors
 * regardless of element order. Read exit only after run, because it holds the value of the most
 * recent process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts StartService3 in its own JVM, as a user does, and reads the console and the XML it writes.
 */
public class Service3Test {
	/**
	 * The folder is both the input location and the child's working directory, so relative names
	 * such as "a.xml" and the default output names resolve there; the rule gives each test a fresh
	 * folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit code of the last run call; the error cases expect 255.
	 */
	private int exit;

	private static final String[] TABLE = { "Object;Class;Color;Size", "apple;fruit;red;small",
			"lemon;fruit;yellow;small" };

	/**
	 * Expected reduction of TABLE. Each object and class becomes a node, and the class node
	 * carries itself as nclass. Each other cell becomes a node named Header_value, and Size_small
	 * appears once although two rows use it. Edges link_1 to link_6 follow row order: object to
	 * class, then each attribute to its object, all in group fruit.
	 */
	private static final Set<String> TABLE_GRAPH = new TreeSet<String>(Arrays.asList(
			"Nodes/Node apple", "Nodes/Node lemon", "Nodes/Node fruit fruit", "Nodes/Node Color_red",
			"Nodes/Node Color_yellow", "Nodes/Node Size_small",
			"Linkgroups/Group Default", "Linkgroups/Group fruit",
			"Edges/Edge link_1 apple fruit fruit", "Edges/Edge link_2 Color_red apple fruit",
			"Edges/Edge link_3 Size_small apple fruit", "Edges/Edge link_4 lemon fruit fruit",
			"Edges/Edge link_5 Color_yellow lemon fruit", "Edges/Edge link_6 Size_small lemon fruit",
			"Receptorlist/Conceptor apple Color_red", "Receptorlist/Conceptor apple Size_small",
			"Receptorlist/Conceptor lemon Color_yellow", "Receptorlist/Conceptor lemon Size_small"));

	/** Two objects of class g that share two of their three receptors. */
	private static final String[] PAIR = { "Object;Class;Color;Size;Shape", "a;g;red;big;round",
			"b;g;red;big;square" };

	/**
	 * Uses the test JVM's own java binary and classpath, so StartService3 resolves as it does in
	 * the test run.
	 */
	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "StartService3"));
		cmd.addAll(Arrays.asList(args));
		File log = new File(tmp.getRoot(), "console.log");
		// Stdout and stderr go to console.log, which each call overwrites.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// The test fails if the process has not ended after 60 seconds.
		assertTrue("the program ends", p.waitFor(60, TimeUnit.SECONDS));
		exit = p.exitValue();
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(log.toPath()));
	}

	private File csv(String name, String charset, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Lines are joined with "\n" and no trailing newline. With no lines the file has zero
		// bytes, which inputErrors relies on.
		Files.write(f.toPath(), String.join("\n", lines).getBytes(Charset.forName(charset)));
		return f;
	}

	/** Each row's cells are ;-separated; empty cells are not created. */
	private File xlsx(String name, String... rows) throws Exception {
		File f = new File(tmp.getRoot(), name);
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet();
		for (int r = 0; r < rows.length; r++) {
			XSSFRow row = sheet.createRow(r);
			// split drops trailing empty strings, so "c;g;red;big;" gives four cells. Interior
			// empty strings keep their index, so "Color;;Size" leaves column 3 empty and puts Size
			// in column 4.
			String[] cells = rows[r].split(";");
			for (int c = 0; c < cells.length; c++)
				if (!cells[c].isEmpty()) row.createCell(c).setCellValue(cells[c]);
		}
		// The workbook is fully written and closed before the child process reads it.
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		wb.close();
		return f;
	}

	private Document xml(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// A missing output then fails by name rather than as a parse exception.
		assertTrue(name + " is written", f.exists());
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	/** The graph as "Parent/Tag attributes..." lines, without guids and colours. */
	private static Set<String> graph(Document d) {
		// Each row gives a tag followed by the attributes kept for it; all other attributes are
		// ignored.
		String[][] tags = { { "Node", "nodeName", "nclass" }, { "Group", "name" },
				{ "Edge", "edgeName", "node1", "node2", "group" }, { "Edge1", "edgeName", "node1", "node2", "group" },
				{ "Conceptor", "node1", "node2" } };
		Set<String> s = new TreeSet<String>();
		for (String[] t : tags) {
			NodeList l = d.getElementsByTagName(t[0]);
			for (int i = 0; i < l.getLength(); i++) {
				Element e = (Element) l.item(i);
				// The parent name records where the element sits, for example Nodes or
				// Receptorlist.
				StringBuilder b = new StringBuilder(e.getParentNode().getNodeName() + "/" + t[0]);
				for (int k = 1; k < t.length; k++) b.append(' ').append(e.getAttribute(t[k]));
				// getAttribute returns "" for an absent attribute, and trim removes the trailing
				// space that leaves.
				s.add(b.toString().trim());
			}
		}
		// Because this is a set, identical elements count once.
		return s;
	}

	@Test
	public void start() throws Exception {
		assertTrue(run().contains("Not enough actual parameters:"));
		// Exit code 255 marks the error path.
		assertEquals(255, exit);
		assertTrue(run("missing.csv").contains("The input file does not exsist"));
	}

	@Test
	public void arguments() throws Exception {
		csv("t.csv", "UTF-8", PAIR);
		// Optional arguments after the input file are Find$, an encoding and an output name, in
		// that order, in any subset. The empty run appears twice, so the two runs must give
		// Service3_out(1).xml and then (2). Each later run without a name expects the next number,
		// since earlier outputs stay in the folder.
		String[][] runs = { {}, {}, { "Find$" }, { "UTF-8" }, { "o1.xml" }, { "Find$", "UTF-8" },
				{ "Find$", "o2.xml" }, { "UTF-8", "o3.xml" }, { "Find$", "UTF-8", "o4.xml" } };
		// Columns are the output file, "$" when a $1 node is expected, and the expected XML
		// encoding, which defaults to Windows-1251.
		String[][] expected = { { "Service3_out(1).xml", "", "Windows-1251" },
				{ "Service3_out(2).xml", "", "Windows-1251" }, { "Service3_out(3).xml", "$", "Windows-1251" },
				{ "Service3_out(4).xml", "", "UTF-8" }, { "o1.xml", "", "Windows-1251" },
				{ "Service3_out(5).xml", "$", "UTF-8" }, { "o2.xml", "$", "Windows-1251" },
				{ "o3.xml", "", "UTF-8" }, { "o4.xml", "$", "UTF-8" } };
		for (int i = 0; i < runs.length; i++) {
			List<String> args = new ArrayList<String>(Arrays.asList("t.csv"));
			args.addAll(Arrays.asList(runs[i]));
			run(args.toArray(new String[0]));
			Document d = xml(expected[i][0]);
			assertEquals(Arrays.toString(runs[i]), expected[i][2], d.getXmlEncoding());
			assertEquals(Arrays.toString(runs[i]), !expected[i][1].isEmpty(), graph(d).contains("Nodes/Node $1"));
		}
		// KOI8-R is rejected with exit 255, and no output file is created.
		assertTrue(run("t.csv", "Find$", "KOI8-R", "o5.xml").contains("Invalid parameter text encoding"));
		assertEquals(255, exit);
		assertFalse(new File(tmp.getRoot(), "o5.xml").exists());
	}

	@Test
	public void csvWithHeader() throws Exception {
		csv("t.csv", "UTF-8", TABLE);
		run("t.csv", "a.xml");
		assertEquals(TABLE_GRAPH, graph(xml("a.xml")));
		// A comma-separated variant. The one-cell row "pear" adds only a pear node, so removing it
		// must leave exactly TABLE_GRAPH.
		csv("c.csv", "UTF-8", "Object,Class,Color,Size", "apple,fruit,red,small", "lemon,fruit,yellow,small", "pear");
		run("c.csv", "c.xml");
		Set<String> g = graph(xml("c.xml"));
		assertTrue(g.toString(), g.remove("Nodes/Node pear"));
		assertEquals(TABLE_GRAPH, g);
	}

	@Test
	public void xlsxWithHeader() throws Exception {
		xlsx("t.xlsx", TABLE);
		run("t.xlsx", "a.xml");
		assertEquals(TABLE_GRAPH, graph(xml("a.xml")));
		// The empty header cell in column 3 must make the file rejected.
		xlsx("b.xlsx", "Object;Class;Color;;Size", "apple;fruit;red;;small");
		assertTrue(run("b.xlsx", "b.xml").contains("Input file has error in the first row!"));
		assertEquals(255, exit);
	}

	@Test
	public void xlsxWithoutHeader() throws Exception {
		xlsx("t.xlsx", "apple;fruit;red;small");
		run("t.xlsx", "a.xml");
		// Without a header row, attribute nodes take the bare value (red, not Color_red).
		assertEquals(new TreeSet<String>(Arrays.asList("Nodes/Node apple", "Nodes/Node fruit fruit",
				"Nodes/Node red", "Nodes/Node small", "Linkgroups/Group Default", "Linkgroups/Group fruit",
				"Edges/Edge link_1 apple fruit fruit", "Edges/Edge link_2 red apple fruit",
				"Edges/Edge link_3 small apple fruit", "Receptorlist/Conceptor apple red",
				"Receptorlist/Conceptor apple small")), graph(xml("a.xml")));
	}

	@Test
	public void findConceptors() throws Exception {
		csv("t.csv", "UTF-8", PAIR);
		run("t.csv", "Find$", "a.xml");
		Set<String> g = graph(xml("a.xml"));
		// a and b share Color_red and Size_big, so a new node $1 gets edges from both shared
		// receptors and Edge1 links to each object.
		assertTrue(g.toString(), g.containsAll(Arrays.asList("Nodes/Node $1",
				"Edges/Edge link_9 Color_red $1 g", "Edges/Edge link_10 Size_big $1 g",
				"EdgesForNewConceptors/Edge1 link_11 $1 b g", "EdgesForNewConceptors/Edge1 link_12 $1 a g",
				"Receptorlist/Conceptor $1 Color_red", "Receptorlist/Conceptor $1 Size_big")));
		// The count is 4 edges per object (class plus three attributes) plus link_9 to link_12,
		// giving 12; "/Edge" also matches Edge1.
		assertEquals(12, g.stream().filter(s -> s.contains("/Edge")).count());

		// c has exactly the shared receptors red and big, its Shape being empty. No $ node is
		// expected; instead c is linked to a and to b.
		csv("r.csv", "UTF-8", PAIR[0], PAIR[1], PAIR[2], "c;g;red;big;");
		run("r.csv", "Find$", "r.xml");
		g = graph(xml("r.xml"));
		assertFalse(g.toString(), g.toString().contains("$"));
		assertTrue(g.toString(), g.stream().anyMatch(s -> s.matches("Edges/Edge link_\\d+ c a g")));
		assertTrue(g.toString(), g.stream().anyMatch(s -> s.matches("Edges/Edge link_\\d+ c b g")));

		// With oval, c also shares red and big, so one Edge1 per object a, b and c is expected.
		csv("s.csv", "UTF-8", PAIR[0], PAIR[1], PAIR[2], "c;g;red;big;oval");
		run("s.csv", "Find$", "s.xml");
		assertEquals(3, xml("s.xml").getElementsByTagName("Edge1").getLength());
	}

	@Test
	public void windows1251ByDefault() throws Exception {
		// With no encoding argument, Cyrillic input in Windows-1251 must come through unchanged,
		// and the output must also be written in Windows-1251.
		csv("t.csv", "Windows-1251", "Object;Class;Цвет", "яблоко;фрукт;красный");
		run("t.csv", "a.xml");
		Document d = xml("a.xml");
		assertEquals("Windows-1251", d.getXmlEncoding());
		assertTrue(graph(d).containsAll(Arrays.asList("Nodes/Node яблоко", "Nodes/Node фрукт фрукт",
				"Nodes/Node Цвет_красный", "Edges/Edge link_2 Цвет_красный яблоко фрукт")));
	}

	@Test
	public void inputErrors() throws Exception {
		csv("e.csv", "UTF-8");
		assertTrue(run("e.csv").contains("Input file is empty!"));
		assertEquals(255, exit);
		// The content is valid CSV, so rejection can only come from the .doc extension.
		csv("t.doc", "UTF-8", TABLE);
		assertTrue(run("t.doc").contains("Input file must be xlsx or csv type"));
		assertEquals(255, exit);
	}

	@Test
	public void progressMessages() throws Exception {
		csv("t.csv", "UTF-8", TABLE);
		String out = run("t.csv", "a.xml");
		// Reading must be reported before any edge is created.
		assertTrue(out, out.contains("Read CSV...") && out.indexOf("Read CSV...") < out.indexOf("New adge"));
		assertTrue(out, out.contains("Write Output XML...") && out.contains("The task is done"));
	}

	@Test
	public void headerlessCsvKeepsFirstRow() throws Exception {
		// Without a header the first row is data, so apple yields link_1 and bare-value nodes.
		csv("t.csv", "UTF-8", TABLE[1], TABLE[2], "pear");
		run("t.csv", "a.xml");
		assertTrue(graph(xml("a.xml")).containsAll(Arrays.asList("Nodes/Node apple", "Nodes/Node red", "Nodes/Node pear",
				"Edges/Edge link_1 apple fruit fruit", "Edges/Edge link_2 red apple fruit",
				"Receptorlist/Conceptor apple small")));
	}

	@Test
	public void emptyXlsxWithoutHeader() throws Exception {
		// A workbook with one sheet and no rows.
		xlsx("e.xlsx");
		assertTrue(run("e.xlsx").contains("Input file is empty!"));
		assertEquals(255, exit);
	}
}
