package ca.selmetor.iit.cherryc.DepParse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared scaffolding for the DepParse job tests: files in a temporary folder, and the text a
 * Commands method prints to stdout (stderr is kept in m_sErr).
 */
public abstract class DepParseTestBase
{
	/** Three trees in the 3-row MST layout, the last one with brackets to normalise. */
	static final String MST = "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "A\tcat\tsleeps\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "Dogs\tbark\t(\tloudly\t)\nNNS\tVBP\t-LRB-\tRB\t-RRB-\n2\t0\t4\t2\t4\n\n";

	/** MST as DepTree.printMST writes it back, trees separated by one blank line. */
	static final String MST_NORM = "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "A\tcat\tsleeps\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "Dogs\tbark\t-LRB-\tloudly\t-RRB-\nNNS\tVBP\tLRB\tRB\tRRB\n2\t0\t4\t2\t4\n\n";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	String m_sErr;

	interface Job
	{
		void run() throws Exception;
	}

	String f(String sName, String sText) throws Exception
	{
		File file = new File(m_tmp.getRoot(), sName);
		Files.write(file.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	String path(String sName)
	{
		return new File(m_tmp.getRoot(), sName).getPath();
	}

	static String read(String sPath) throws Exception
	{
		return new String(Files.readAllBytes(new File(sPath).toPath()), StandardCharsets.UTF_8);
	}

	String out(Job job) throws Exception
	{
		PrintStream psOut = System.out;
		PrintStream psErr = System.err;
		ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
		ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baosOut, true, "UTF-8"));
		System.setErr(new PrintStream(baosErr, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(psOut);
			System.setErr(psErr);
		}
		m_sErr = baosErr.toString("UTF-8");
		return baosOut.toString("UTF-8");
	}
}
