/*
 * Runs the commands in Commands by passing the program arguments to ShellWrapper.
 */
package ca.selmetor.iit.cherryc.DocSeg;

import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program 
{

	/**
	 * Entry point for program.
	 */
	public static void main(String[] args) 
	{
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}

}
