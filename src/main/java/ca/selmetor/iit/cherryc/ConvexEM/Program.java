/*
 * Passes the command-line arguments to a ShellWrapper built over the Commands class.
 */
package ca.selmetor.iit.cherryc.ConvexEM;

import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {

   public static void main(String[] args) {
      ShellWrapper sw = new ShellWrapper(Commands.class);
      sw.run(args);
   }
}
