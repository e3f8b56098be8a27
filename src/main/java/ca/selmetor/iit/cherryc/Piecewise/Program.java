/*
 * Runs the commands defined by Commands through ShellWrapper. With "-f file", each line of the
 * file not starting with "%" is split on spaces and run in order, with a blank line on stderr
 * between runs. Otherwise the arguments are run directly.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {
    public static void main(String[] args) {
        ShellWrapper sw = new ShellWrapper(Commands.class);

        if(args.length > 0 && args[0].equals("-f")) {
            boolean bFirst = true;
            for(String sLine : new FileEnum(args[1])) {
                if(sLine.startsWith("%")) { continue; }
                if(bFirst) {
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
