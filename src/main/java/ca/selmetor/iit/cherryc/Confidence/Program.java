/*
 * Dispatches command-line calls to Commands methods through ShellWrapper; with -f, each line of
 * the named file runs as a command, skipping lines that begin with %.
 */
package ca.selmetor.iit.cherryc.Confidence;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {
	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		if (args.length > 0 && args[0].equals("-f")) {
			boolean bFirst = true;
			for (String sLine : new FileEnum(args[1])) {
				if (sLine.startsWith("%"))
					continue;
				
				if (bFirst) {
					bFirst = false;
				} else {
					System.err.println();
				}
				
				System.err.println("Running " + sLine);
				sw.run(sLine.split(" "));
			}
		} else {
			sw.run(args);
		}
	}

}
