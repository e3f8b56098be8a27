/*
 * Entry point that runs a ShellWrapper over Commands with the command-line arguments.
 */
package ca.selmetor.iit.cherryc.DepParse;

import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {

	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}

}
