package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.JobTestBase;

import java.io.File;

/**
 * A tiny hospital corpus for the Clinical job tests.
 */
public abstract class ClinicalTestBase extends JobTestBase
{
	/** Documents a to d: text lines, then their concept lines. */
	static final String[][] DOCS = {
		{ "he got aspirin for fever .\nmri showed a mass .\n",
			"c=\"aspirin\" 1:2 1:2||t=\"treatment\"\nc=\"fever\" 1:4 1:4||t=\"problem\"\n"
			+ "c=\"mri\" 2:0 2:0||t=\"test\"\nc=\"a mass\" 2:2 2:3||t=\"problem\"\n" },
		{ "she got aspirin for pain .\n",
			"c=\"aspirin\" 1:2 1:2||t=\"treatment\"\nc=\"pain\" 1:4 1:4||t=\"problem\"\n" },
		{ "he got aspirin for pain .\nmri showed a mass .\n",
			"c=\"aspirin\" 1:2 1:2||t=\"treatment\"\nc=\"pain\" 1:4 1:4||t=\"problem\"\n"
			+ "c=\"mri\" 2:0 2:0||t=\"test\"\nc=\"a mass\" 2:2 2:3||t=\"problem\"\n" },
		{ "she got aspirin for fever .\nmri showed a mass .\n",
			"c=\"aspirin\" 1:2 1:2||t=\"treatment\"\nc=\"fever\" 1:4 1:4||t=\"problem\"\n"
			+ "c=\"mri\" 2:0 2:0||t=\"test\"\nc=\"a mass\" 2:2 2:3||t=\"problem\"\n" } };

	/** Gives the path of the directory sName in the temporary folder, made if missing. */
	String dir(String sName)
	{
		// mkdirs also succeeds when the directory already exists, so repeated calls give the same
		// path.
		File file = new File(m_tmp.getRoot(), sName);
		file.mkdirs();
		return file.getPath();
	}

	/** Gives the text of the file sName in the temporary folder. */
	String text(String sName) throws Exception
	{
		return read(path(sName));
	}

	/**
	 * Writes DOCS as one hospital (the nine directories, aux concepts in umls/, empty cTAKES,
	 * negation and word-feature files) and gives the path of its hospital list.
	 */
	String hospital() throws Exception
	{
		StringBuilder sbList = new StringBuilder();
		// The list is one line of the nine directory paths, separated by spaces, in this order.
		for (String sDir : "con txt umls ann neg tags f1 f2 x".split(" "))
			sbList.append(sbList.length() == 0 ? "" : " ").append(dir("h/" + sDir));
		for (int i = 0; i < DOCS.length; i++) {
			// %s is filled with the directory name; each document is named by a letter, a to d.
			String sDoc = "h/%s/" + (char)('a' + i) + ".";
			f(String.format(sDoc, "txt") + "txt", DOCS[i][0]);
			f(String.format(sDoc, "con") + "con", DOCS[i][1]);
			// The umls copy prefixes each label with "umls."; the concept parser keeps only the
			// part after the last dot.
			f(String.format(sDoc, "umls") + "umls", DOCS[i][1].replace("t=\"", "t=\"umls."));
			f(String.format(sDoc, "ann") + "ann", "");
			f(String.format(sDoc, "neg") + "neg", "");
			// Every lowercase word becomes "W", so the tag file keeps the token count of the text.
			f(String.format(sDoc, "tags") + "txt", DOCS[i][0].replaceAll("[a-z]+", "W"));
			// Every document gets one f1 feature, at 1:2; the f2 files are empty.
			f(String.format(sDoc, "f1") + "feat", "1:2\tDRUG\n");
			f(String.format(sDoc, "f2") + "feat", "");
		}
		return f("hosp.lst", sbList + "\n");
	}
}
