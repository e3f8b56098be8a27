/*
 * Runs one command through a ShellWrapper over the Multi Commands class. With "-f file" it instead
 * runs each line of the file as a command, skipping lines that start with %, splitting on single
 * spaces and printing a blank line to stderr between runs.
 */
package ca.selmetor.iit.cherryc.Multi;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Shell.ShellWrapper;

public class Program {

   public static void main(String[] args) {
      ShellWrapper sw = new ShellWrapper(Commands.class);
      // When -f is given, args[1] must be present, or the index throws.
      if (args.length > 0 && args[0].equals("-f")) {
         boolean bFirst = true;
         for (String sLine : new FileEnum(args[1])) {
            if (!sLine.startsWith("%")) {
               if (bFirst) {
                  bFirst = false;
               } else {
                  System.err.println();
               }
               System.err.println("Running " + sLine);
               sw.run(sLine.split(" "));
            }
         }
      } else {
         sw.run(args);
      }
   }
}
