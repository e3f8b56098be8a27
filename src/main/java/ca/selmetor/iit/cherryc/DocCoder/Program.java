package ca.selmetor.iit.cherryc.DocCoder;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {

	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		// With -f, args[1] is a file of command lines.
		if (args.length > 0 && args[0].equals("-f")) {
			// Run each command line in the file, skipping lines starting with '%'.
			boolean bFirst = true;
			for (String sLine : new FileEnum(args[1])) {
				if (sLine.startsWith("%")) {
					continue;
				}
				if (bFirst) {
					bFirst = false;
				} else {
					System.err.println();
				}
				System.err.println("Running " + sLine);
				// Arguments are split on single spaces only, so quoted arguments are not
				// supported.
				sw.run(sLine.split(" "));
			}
		} else {
			sw.run(args);
		}
	}

}
