/*
 * Passes the command-line arguments to a ShellWrapper over this package's Commands class.
 */
package ca.selmetor.iit.cherryc.ParaUtil;

import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {

	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}

}
