/*
 * Entry point that hands command-line arguments to a shell wrapper over Commands.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {
    public static void main(String[] args) {
	ShellWrapper sw = new ShellWrapper(Commands.class);
	sw.run(args);
    }
}
