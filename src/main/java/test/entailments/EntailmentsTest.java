/*
 * Runs an OWL entailment test suite against a configured repository, one manifest file at a time.
 * main picks the test folders and the constructor parses the repository configuration once.
 * processFolder walks each folder's manifest files, and runTest loads a manifest, finds its
 * negative or positive entailment case with SeRQL queries, then checks whether every conclusion
 * statement is inferred from the premise. The configuration is added before and removed after each
 * manifest, and baseFolder must be set before runTest because toLocalPath builds file paths from
 * it.
 */
package test.entailments;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.config.RepositoryConfig;
import org.openrdf.repository.manager.LocalRepositoryManager;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.sail.memory.MemoryStore;

/**
 * Test for all entailment tests at http://www.w3.org/2002/03owlt/testOntology#
 */
public class EntailmentsTest {

	static final String REPOSITORY_CONFIG_PATH = "./sesame.inmem.conf";
	static final String BASE_URI = "http://www.w3.org/2002/03owlt/";

	static final String POSITIVE_ENTAILMENT_TEST = BASE_URI+"testOntology#PositiveEntailmentTest";
	static final String NEGATIVE_ENTAILMENT_TEST = BASE_URI+"testOntology#NegativeEntailmentTest";
	static final String LEVEL_PROPERTY = BASE_URI+"testOntology#level";
	static final String PREMISE_DOCUMENT = "http://www.w3.org/2000/10/rdf-tests/rdfcore/testSchema#premiseDocument";
	static final String CONCLUSION_DOCUMENT = "http://www.w3.org/2000/10/rdf-tests/rdfcore/testSchema#conclusionDocument";

	/**
	 * Each row binds test, premise, conclusion and level; because the patterns are joined, a test
	 * missing any one of these properties yields no row.
	 */
	static final String POSITIVE_QUERY = 
				"select T,Pre,Con,L from " +
				"{T} rdf:type {<"+POSITIVE_ENTAILMENT_TEST+">}, "+
				"{T} <"+PREMISE_DOCUMENT+"> {Pre}, "+
				"{T} <"+LEVEL_PROPERTY+"> {L}, "+
				"{T} <"+CONCLUSION_DOCUMENT+"> {Con}";

	static final String NEGATIVE_QUERY = 
				"select T,Pre,Con,L from "+
				"{T} rdf:type {<"+NEGATIVE_ENTAILMENT_TEST+">}, "+
				"{T} <"+PREMISE_DOCUMENT+"> {Pre}, "+
				"{T} <"+LEVEL_PROPERTY+"> {L}, "+
				"{T} <"+CONCLUSION_DOCUMENT+"> {Con}";

	LocalRepositoryManager manager = null;
	RepositoryConfig config = null;
	String baseFolder;

	/**
	 * Parses the Turtle repository configuration into an in-memory graph and builds a
	 * RepositoryConfig from a subject typed as a repository; if none matches, r stays null and is
	 * passed to RepositoryConfig.create as is.
	 */
	public EntailmentsTest() throws Exception {
		
		manager = new LocalRepositoryManager(new File("."));
		manager.initialize();
		final Graph graph = new GraphImpl();
		RDFParser rdfParser = Rio.createParser(RDFFormat.TURTLE);
		// Only statements are kept; namespaces and comments from the file are dropped.
		rdfParser.setRDFHandler(new RDFHandler() {
			public void startRDF() throws RDFHandlerException {}
			public void handleStatement(Statement statement)
					throws RDFHandlerException {
				graph.add(statement);		
			}
			public void handleNamespace(String prefix, String uri)
					throws RDFHandlerException {}
			public void handleComment(String comment)
					throws RDFHandlerException {}
			public void endRDF() throws RDFHandlerException {}
		});
		try (FileReader reader = new FileReader(new File("bin/test/owlim.ttl"))) {
			rdfParser.parse(reader, "http://example.org#");
		}

		// Only the first matching subject is taken; any further repository nodes are ignored.
		Iterator<Statement> it = graph.match(null, RDF.TYPE, new URIImpl("http://www.openrdf.org/config/repository#Repository"));
		Resource r = null;
		if (it.hasNext()) {
			r = it.next().getSubject();
		}
		config = RepositoryConfig.create(graph, r);
	}
	
	/**
	 * A manifest passes when every conclusion statement is present or inferred after loading the
	 * premise, with the result inverted for negative tests; exceptions are printed and produce no
	 * passed or failed line.
	 */
	void runTest(File owlFile, String directory) {
		// The manifest base URI is rebuilt from folder and file name, e.g. folder "X" and file
		// "Manifest001.rdf" give BASE_URI plus "X/Manifest001.rdf", so relative references resolve
		// against the suite namespace.
		String owlURI = BASE_URI+directory+"/"+owlFile.getName();
		boolean passed = true;
		RepositoryConnection con = null;
		Repository scratchMemory = null;
		RepositoryConnection scratchCon = null;
		try {
			manager.addRepositoryConfig(config);
			Repository repo = manager.getRepository("owlim");
			con = repo.getConnection();
			con.setAutoCommit(false);
			
			// The conclusion goes into its own memory store so its statements can be listed alone,
			// apart from premise and inferred statements.
			scratchMemory = new SailRepository(new MemoryStore());
			scratchMemory.initialize();
			
			scratchCon = scratchMemory.getConnection();
			
			// clear out the prior repo data
			con.clear();
			// Auto-commit is off, so each change is committed explicitly before queries and checks
			// see it.
			con.commit();
			
			// add the ontology
			con.add(owlFile, owlURI, RDFFormat.RDFXML);
			con.commit();
			
			
			TupleQuery positiveQuery = con.prepareTupleQuery(QueryLanguage.SERQL, POSITIVE_QUERY);
			TupleQuery negativeQuery = con.prepareTupleQuery(QueryLanguage.SERQL, NEGATIVE_QUERY);
			
			// Negative cases take priority; a positive case is only looked for when the manifest
			// has no complete negative one.
			EntailmentCase ec = collectCase( // first run the negative tests
					negativeQuery.evaluate(), false); 
			
			if (ec.premisePath==null) { // if no such test is in the test dir then run a positive one
				ec = collectCase(
						positiveQuery.evaluate(), true);
			}
			if (ec.premisePath!=null) {
				con.add(new File(ec.premisePath), ec.premisePath, RDFFormat.NTRIPLES);
				con.commit();
				scratchCon.add(new File(ec.conclusionPath), ec.conclusionPath, RDFFormat.NTRIPLES);
				RepositoryResult<Statement> statements = scratchCon.getStatements(null, null, null, false);
				while (statements.hasNext()) {
					Statement stmt = statements.next();
					// includeInferred is true, so a conclusion statement counts as found when the
					// repository derived it from the premise, not only when the premise states it.
					if (!con.hasStatement(stmt, true)) { // if found any statement in the conclusion that is not in the premise set,
														// then it fails
						passed = false;
						break;
					}
				}
				statements.close();
				// E.g. a conclusion of 3 statements where 1 is not found sets passed to false,
				// which a negative test turns into true.
				if (!ec.positive) { // in case of a negative test the result must be the opposite
					passed = !passed;
				}
				if (passed)
					System.out.println("passed:_"+owlFile);
				else
					System.out.println("***failed:_"+owlFile);
			}
			else {
				// A manifest with no complete case is reported as skipped and as failed.
				System.out.println("*** Skip "+owlFile);
				System.out.println("***failed:_skip:"+owlFile);
			}
			
			// clear out the repo for the next run
			con.clear();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (scratchCon!=null) scratchCon.close();
				if (scratchMemory!=null) scratchMemory.shutDown();
				if (con!=null) con.close();
				// Removing the configuration on every path lets the next runTest add it again.
				manager.removeRepositoryConfig("owlim");
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	void processFolder(File folder) {
		String directory = folder.getName();
		System.out.println("Processing folder "+folder.getName());
		File[] owlFiles = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("Manifest");
			}
		});
		for (int i=0; i<owlFiles.length; i++) {
			System.out.println("start processing:"+owlFiles[i]);
			try {
				// Set before each runTest so toLocalPath resolves premise and conclusion files
				// inside this folder.
				baseFolder = folder.getAbsolutePath();
				runTest(owlFiles[i], directory);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
	}

	public static void main(String[] args) {
		if (args.length==0) {
			System.out.println("usage: <folder with all the tests>");
			System.exit(-1);
		}
		File folder = new File(args[0]);
		if (!folder.exists()) {
			System.out.println("folder:"+folder.getAbsolutePath()+" doesn't exist! Aborting!");
			System.exit(-1);
		}
		
		// An optional second argument keeps only the folder whose name equals it exactly; files
		// and names starting with a dot are excluded either way.
		final String doOnly = args.length>1?args[1]:null;
		File[] folders = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (doOnly!=null) {
					if (name.compareTo(doOnly)!=0) return false;
				}
				return pathname.isDirectory() && !name.startsWith(".");
			}
		});
		
		EntailmentsTest t = null;
		try {
			t = new EntailmentsTest();
		
			for (int i=0; i<folders.length; i++) {
				t.processFolder(folders[i]);
			}
			// Reached only when no exception escapes the constructor or the folder loop.
			t.manager.shutDown();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads every row but keeps the values of the last one; with no rows the returned case has
	 * null paths, which runTest treats as no case found. The result is closed in every case.
	 */
	EntailmentCase collectCase(TupleQueryResult result, boolean positive) {
		EntailmentCase ec = new EntailmentCase();
		try {
			if (result.hasNext()) {
				while (result.hasNext()) {
					BindingSet next = result.next();
					ec.premisePath = toLocalPath(next.getValue("Pre").toString());
					ec.conclusionPath = toLocalPath(next.getValue("Con").toString());
					ec.positive = positive;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				result.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ec;
	}
	
	/**
	 * E.g. a URI ending in "/premises001" maps to baseFolder, a separator, then "premises001.nt".
	 */
	String toLocalPath(String fullPath) {
		String file = fullPath.substring(fullPath.lastIndexOf('/')+1);
		return baseFolder+File.separatorChar+file+".nt";
	}

	/**
	 * premisePath left null means no case was found; conclusionPath and positive are only
	 * meaningful when it is set.
	 */
	public class EntailmentCase {
		String premisePath = null;
		String conclusionPath = null;
		boolean positive = false;
	}
	
}
