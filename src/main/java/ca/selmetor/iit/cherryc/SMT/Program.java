package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

/**
 * Main program class
 */
public class Program {

  /**
   * Main entry point
   * 
   * @param args
   *          List of arguments. If the first is "-f", reads lines from the file named by the
   *          second and runs them as commands, i.e. lines in the file should look like console lines
   */
  public static void main(String[] args) {

    ShellWrapper sw = new ShellWrapper(Commands.class);
    // See if we want to run stuff from an input file
    if (args.length > 0 && args[0].equals("-f")) {
      // Yes; parse input file and run the lines as commands
      boolean bFirst = true;
      // Requires a second argument naming the file; "-f" alone throws
      // ArrayIndexOutOfBoundsException.
      for (String sLine : new FileEnum(args[1])) {
        // Ignore comments
        if (sLine.startsWith("%")) {
          continue;
        }
        // Separate command outputs with newline (to stderr)
        if (bFirst) {
          bFirst = false;
        } else {
          System.err.println();
        }
        System.err.println("Running " + sLine);
        // Arguments are split on single spaces only, so quoted arguments and repeated spaces are
        // not handled.
        sw.run(sLine.split(" "));
      }
    } else {
      // Nope; run the command
      sw.run(args);
    }

  }

}
