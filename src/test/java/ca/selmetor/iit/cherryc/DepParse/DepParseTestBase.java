package ca.selmetor.iit.cherryc.DepParse;

import ca.selmetor.iit.cherryc.JobTestBase;

/**
 * Shared data for the DepParse job tests; the scaffolding (temporary files, captured output) is
 * in JobTestBase.
 */
public abstract class DepParseTestBase extends JobTestBase
{
	/** Three trees in the 3-row MST layout, the last one with brackets to normalise. */
	static final String MST = "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "A\tcat\tsleeps\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "Dogs\tbark\t(\tloudly\t)\nNNS\tVBP\t-LRB-\tRB\t-RRB-\n2\t0\t4\t2\t4\n\n";

	/** MST as DepTree.printMST writes it back, trees separated by one blank line. */
	static final String MST_NORM = "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "A\tcat\tsleeps\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n\n"
			+ "Dogs\tbark\t-LRB-\tloudly\t-RRB-\nNNS\tVBP\tLRB\tRB\tRRB\n2\t0\t4\t2\t4\n\n";
}
