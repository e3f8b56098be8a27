package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs external decoder commands: one that writes a lattice to a temp file,
 * and one that receives replacement weights on its standard input.
 */
public class CanoeCaller {
  private double m_density;
  private String m_sLatticeCmd;
  private String m_sTmpLatFile;
  private String m_sWeightCmd;
  
  /**
   * 
   * @param dDensity  The lattice density to use.
   * @param sLatticeCmd  The command that produces the lattice.
   * @param sTmpLatFile  The file the lattice command writes to.
   * @param sWeightCmd  The command that receives the weights.
   */
  public CanoeCaller(
      double dDensity,
      String sLatticeCmd,
      String sTmpLatFile,
      String sWeightCmd
      ) {
    m_density = dDensity;
    m_sLatticeCmd = sLatticeCmd;
    m_sTmpLatFile = sTmpLatFile;
    m_sWeightCmd = sWeightCmd;
  }
  
  /**
   * Writes the lines to the process's stdin, closes stdin so the command sees end of input, then
   * drains stdout, which stderr is merged into, until it closes. The command string is split on whitespace, so
   * quoted arguments are not kept whole.
   */
  private void call(String sCmd, List<String> toStdIn) {
    try {
      Process process = new ProcessBuilder(TokUtils.whiteSpaceTokenize(sCmd)).redirectErrorStream(true).start();
      PrintWriter ctStdIn = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
      BufferedReader ctStdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
      BufferedReader ctStdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      for (String sLine : toStdIn) {
        ctStdIn.println(sLine);
      }
      ctStdIn.close();
      while (ctStdOut.readLine() != null) {}; // make sure the process is done.
      while (ctStdErr.readLine() != null) {};
      ctStdOut.close();
      ctStdErr.close();
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Calls the configured lattice command to produce a phrase lattice.
   * 
   * @param sSrc  The source sentence.
   * @return The location of the temp file that holds the lattice.
   */
  public String decodeToLattice(String sSrc) {
    call(m_sLatticeCmd, Collections.singletonList(sSrc));
    return m_sTmpLatFile;
  }
  
  /**
   * Sends the weights, scaled by the largest absolute weight, to the weight command.
   * 
   * @param wv  The weights to send.
   */
  public void replaceWeights(IWeightVector wv) {
    List<String> lsWeights = new ArrayList<String>();
    double dMax = 0d;
    for (int i = 0; i < wv.size(); i++) dMax = Math.max(dMax, Math.abs(wv.weight(i)));
    // All-zero weights would divide by zero; dividing by 1 sends them unchanged.
    if (MathUtils.almostEqual(dMax, 0)) dMax = 1d;
    // Each weight becomes a line "x w" with w in [-1, 1]; e.g. weights 2 and -4 give "x 0.5" and
    // "x -1.0".
    for (int i = 0; i < wv.size(); i++) lsWeights.add("x " + (wv.weight(i) / dMax));
    call(m_sWeightCmd, lsWeights);
  }

  public double density() { return m_density; }
}
