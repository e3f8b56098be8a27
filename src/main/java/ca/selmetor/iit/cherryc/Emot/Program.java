/*
 * Runs shell commands defined by the Commands class. With "-f file", each line of the file not
 * starting with "%" is split on single spaces and run in turn, with a blank line on stderr between
 * runs; otherwise the arguments are run directly.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {
	public static void main(String[] args) {
		
		ShellWrapper sw = new ShellWrapper(Commands.class);
		if (args.length > 0 && args[0].equals("-f")) {
			boolean bFirst=true;
			for (String sLine : new FileEnum(args[1])) {
				if (!sLine.startsWith("%")) {
					if (bFirst)
						bFirst = false;
					else
						System.err.println();
					System.err.println("Running " + sLine);
					sw.run(sLine.split(" "));
				}
			}
			return;
		}
		sw.run(args);
	}
}
