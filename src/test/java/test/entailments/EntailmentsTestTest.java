/*
 * Tests EntailmentsTest.main end to end by capturing what it prints to standard output and
 * checking for expected lines. run swaps System.out for a buffer, restores it even when main
 * throws, and splits the output into lines; file builds manifest paths the way the runner is
 * expected to print them.
 */
package test.entailments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the sample suite in src/test/resources/suite through EntailmentsTest.main, from the project's root.
 */
public class EntailmentsTestTest {

	static final String SUITE = "src/test/resources/suite";

	List<String> run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			EntailmentsTest.main(args);
		}
		finally {
			System.setOut(out);
		}
		// The \R pattern matches any line break, so both \r\n and \n output split alike.
		return Arrays.asList(buffer.toString().split("\\R"));
	}

	/**
	 * Going through File gives platform separators, e.g.
	 * src/test/resources/suite/rdfs/Manifest001.rdf on Unix.
	 */
	static String file(String folder, String manifest) {
		return new File(SUITE + "/" + folder, manifest).toString();
	}

	@Test
	public void runsEveryFolderOfTheSuite() {
		List<String> lines = run(SUITE);
		assertTrue(lines.contains("passed:_" + file("rdfs", "Manifest001.rdf")));
		assertTrue(lines.contains("passed:_" + file("rdfs", "Manifest002.rdf")));
		assertTrue(lines.contains("***failed:_" + file("owl", "Manifest001.rdf")));
		assertTrue(lines.contains("*** Skip " + file("owl", "Manifest002.rdf")));
		// A skipped manifest is expected to produce both a skip notice and a failed line.
		assertTrue(lines.contains("***failed:_skip:" + file("owl", "Manifest002.rdf")));
		for (String line : lines) {
			// Every start processing line must name a manifest.
			assertFalse(line, line.startsWith("start processing:") && !line.contains("Manifest"));
		}
	}

	@Test
	public void secondArgumentRunsOnlyThatFolder() {
		List<String> lines = run(SUITE, "owl");
		assertTrue(lines.contains("Processing folder owl"));
		assertTrue(lines.contains("***failed:_" + file("owl", "Manifest001.rdf")));
		assertFalse(lines.contains("Processing folder rdfs"));
		// A prefix such as "ow" selects no folder; the name must match in full.
		assertFalse(run(SUITE, "ow").contains("Processing folder owl"));
	}

	@Test(timeout = 10000)
	public void caseThatFailsToLoadReleasesTheStore() {
		// The premise document is missing; the store must be released at once
		// and not wait out its connection time-out.
		File manifest = new File("src/test/resources/missing-premise/rdfs", "Manifest001.rdf");
		assertTrue(run("src/test/resources/missing-premise").contains("start processing:" + manifest));
	}
}
