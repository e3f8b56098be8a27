package ca.selmetor.iit.cherryc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared scaffolding for the job tests: files in a temporary folder, and the text a Commands
 * method prints to stdout (stderr is kept in m_sErr).
 */
public abstract class JobTestBase
{
	/**
	 * A fresh folder is made for each test, so files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	protected String m_sErr;

	protected interface Job
	{
		void run() throws Exception;
	}

	/**
	 * Writes sText to the file sName in the temporary folder.
	 * @return the file's path
	 */
	protected String f(String sName, String sText) throws Exception
	{
		File file = new File(m_tmp.getRoot(), sName);
		// Creating the parent folders lets names like "s/n0.txt" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	protected String path(String sName)
	{
		return new File(m_tmp.getRoot(), sName).getPath();
	}

	protected static String read(String sPath) throws Exception
	{
		return new String(Files.readAllBytes(new File(sPath).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the job and returns what it printed to stdout.
	 */
	protected String out(Job job) throws Exception
	{
		PrintStream psOut = System.out;
		PrintStream psErr = System.err;
		ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
		ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach the buffers before they are read.
		System.setOut(new PrintStream(baosOut, true, "UTF-8"));
		System.setErr(new PrintStream(baosErr, true, "UTF-8"));
		try
		{
			job.run();
		}
		finally
		{
			// The streams are restored in finally so that a failing job does not leave later
			// output captured.
			System.setOut(psOut);
			System.setErr(psErr);
		}
		// m_sErr is set only when the job returns normally; if the job throws, it keeps its
		// previous value.
		m_sErr = baosErr.toString("UTF-8");
		return baosOut.toString("UTF-8");
	}
}
