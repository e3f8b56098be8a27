package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairBothComparer;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of IEdgeInfo that stores the phrase decoding details that belong to a phrase
 * decoding edge. The feature vector is kept as an ArrayRealFV of feature indices and values.
 */
public class PhrDecEI implements IEdgeInfo {

  private static final int[] rgiEmpty = new int[0];
  // The score over the edge
  double                     m_score;
  // score without latest feature vector
  double                     m_modelScore;

  ArrayRealFV                m_fv;

  int[]                      m_matches;

  int[]                      m_phrase           = rgiEmpty;
  // Size of source span that this phrase was produced from
  int                        m_srcSize          = 0;
  String                     m_comment          = null;

  /**
   * Sets up a Phrase decoding EdgeInfo object.
   * 
   * @param score
   *          Total model score over this edge.
   * @param comment
   *          Comment from the rule table
   * @param voc
   *          Vocabulary mapping features to ints
   * @param svoc
   *          Vocabulary mapping phrase words to ints
   */
  public PhrDecEI(double score, String comment, Vocabulary<Feature> voc,
      Vocabulary<String> svoc) {
    m_modelScore = score;
    m_score = score;

    assert !Double.isNaN(m_score);

    m_matches = null;
    m_fv = null;
    String sFeatStr = null;
    if (comment != null && !comment.isEmpty()) {
      // Looks like this contains a \" "..."
      int iFirstQuote = comment.indexOf("\\\"");
      // The phrase lies between the first and last escaped quote; each marker is two characters
      // long, hence the +2 offsets below.
      int iLastQuote = comment.lastIndexOf("\\\"");
      if (iFirstQuote >= 0) {
        // If only one escaped quote exists, the last index equals the first, so the substring ends
        // before it begins and this throws.
        String[] rgsPhrase = comment.substring(iFirstQuote + 2, iLastQuote)
            .trim().split(" ");
        m_phrase = new int[rgsPhrase.length];
        for (int i = 0; i < rgsPhrase.length; i++) {
          // Strips the escaped backslash sequence from each word before it is mapped to a
          // vocabulary index.
          rgsPhrase[i] = rgsPhrase[i].replace("\\\\\\", "");
          m_phrase[i] = svoc.lookupIndex(new String(rgsPhrase[i]
              .toCharArray()));
        }
      }

      String[] rgsComment;
      // Fields after the closing quote are scanned; with no quote the whole comment is treated as
      // fields.
      if (iLastQuote > -1) {
        rgsComment = comment.substring(iLastQuote + 2).trim().split(" ");
      } else {
        rgsComment = comment.trim().split(" ");
      }
      for (String sField : rgsComment) {
        if (voc != null && sField.startsWith("v=")) {
          // Feature vector string; it is parsed further below
          sFeatStr = sField.substring(3, sField.length() - 1).trim();
        } else if (sField.startsWith("c=")) {
          String[] rgsToks = sField.substring(3, sField.length() - 1).trim()
              .split(";");
          m_matches = new int[rgsToks.length];
          int iMatch = 0;
          for (String sMatch : rgsToks) {
            // Throws NumberFormatException on a non-integer token, including an empty "c=[]".
            m_matches[iMatch++] = Integer.parseInt(sMatch);
          }
        } else if (sField.startsWith("a=")) {
          String[] rgsToks = sField.substring(3, sField.length() - 1).trim()
              .split(";");
          // The second field holds the source span, e.g. "0-21" in
          // "a=[28;0-21;33-125 *]"
          String[] rgsDash = rgsToks[1].split("[-]");
          assert rgsDash.length == 2 : "Lattice parsing error, expecting a=[* %d-%d *]";
          int iLeft = Integer.parseInt(rgsDash[0]);
          int iRight = Integer.parseInt(rgsDash[1]);
          assert iRight >= iLeft;
          // Span bounds are inclusive, so "0-21" gives a size of 22.
          m_srcSize = iRight - iLeft + 1;
        }
      }
    }
    // Without a feature vocabulary the raw comment is kept verbatim and m_fv stays null; comment()
    // then returns it as is.
    if (voc == null) {
      m_comment = comment;
    } else if (sFeatStr != null) {
      // Process the comment to feats; only the nonzero ones are kept
      String[] rgsToks = sFeatStr.split(";");
      
      // Sized for the worst case; iSize later records how many slots are actually filled.
      int[] rgiFeats = new int[rgsToks.length];
      double[] rgdVals = new double[rgsToks.length];
      int iSize = rgsToks.length;
      if (rgsToks.length > 0) {
        if (rgsToks[0].contains(":")) {
          // With feature:val pairs 
          List<Pair<Integer, Double>> lpid = new ArrayList<Pair<Integer, Double>>();
          for (String sFeat : rgsToks) {
            String[] rgsColon = sFeat.split(":");
            assert rgsColon.length == 2 : "Expected space separated feat:val pairs";
            // Check whether the value is almost a 0
            Double dVal = Double.parseDouble(rgsColon[1]);
            // Near-zero values are dropped, so the vector is sparse and holds only nonzero
            // features.
            if (!MathUtils.almostEqual(dVal, 0.0)) {
              Integer iFeat = Integer.parseInt(rgsColon[0]);
              lpid.add(Pair.of(iFeat, dVal));
            }
          }
          // ArrayRealFV needs indices in ascending order, which the assert below checks.
          Collections.sort(lpid, new PairBothComparer());
          int iIndex = 0;
          for (Pair<Integer, Double> pid : lpid) {
            assert iIndex <= 0 || pid.fst >= rgiFeats[iIndex - 1]; // already sorted
            rgiFeats[iIndex] = pid.fst;
            rgdVals[iIndex] = pid.snd;
            iIndex++;
          }
          iSize = iIndex;
        } else {
          // Space separated values
          int iIndex = 0;
          int iFeat = 0;
          for (String s : rgsToks) {
            // Check whether the strings are empty
            if (s.isEmpty()) {
              continue;
            }
            // Make it a double and add it to the list
            double dVal = Double.parseDouble(s);
            if (!MathUtils.almostEqual(dVal, 0.0)) {
              rgdVals[iIndex] = dVal;
              rgiFeats[iIndex] = iFeat;
              iIndex++; // flag value as used
            }
            // Position in the list is the feature index, so a zero still consumes its index;
            // "0;1.5;0;2" yields features 1 and 3.
            iFeat++; // increment feat count even if it is ignored above
          }
          iSize = iIndex;
        }
      }

      // Only the first iSize entries of the arrays are meaningful.
      m_fv = new ArrayRealFV(rgiFeats, rgdVals, iSize);
    } else {
      // A voc with no "v=" field gives an empty vector rather than null.
      m_fv = new ArrayRealFV();
    }
  }

  /**
   * Copies an edge while replacing its matches; fv and phrase arrays are shared with the source,
   * not copied.
   */
  public PhrDecEI(PhrDecEI info, int[] matches) {
    m_score = info.m_score;
    assert !Double.isNaN(m_score);
    m_modelScore = info.m_modelScore;
    m_fv = info.m_fv;
    m_phrase = info.m_phrase;
    m_srcSize = info.m_srcSize;
    if (matches == null) {
      m_matches = null;
    } else {
      // m_matches is always null at this point, so only the comment matters; the new matches are
      // appended as a "c=" field.
      if (m_matches == null && info.m_comment != null) {
        String sOpSpc = "";
        if (!info.m_comment.isEmpty()) {
          sOpSpc = " ";
        }
        // A space separator is added only when the old comment is non-empty, avoiding a leading
        // space.
        m_comment = info.m_comment + sOpSpc + "c=[" + TokUtils.appendTokens(matches, ";") + "]";
      }
      // The matches are copied so later changes by the caller do not affect this edge.
      m_matches = Arrays.copyOf(matches, matches.length);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo#fv()
   */
  @Override
  public ArrayRealFV fv() {
    return m_fv;
  }


  /*
   * (non-Javadoc)
   * 
   * @see ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo#prettyPrint()
   */
  @Override
  public String prettyPrint() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo#score()
   */
  @Override
  public double score() {
    return m_score;
  }

  /**
   * Rebuilds a comment in the same format the constructor parses, unless the raw comment was kept.
   */
  public String comment(Vocabulary<String> svoc) {
    if (m_comment != null) {
      return m_comment;
    }
    StringBuffer sb = new StringBuffer();
    if (m_fv != null) {
      sb.append(" v=[");

      int iFeat = 0;
      boolean bFirst = true;
      for (int i = 0; i < m_fv.size(); i++) {
        int iCurFeat = m_fv.feats()[i];
        double dCurVal = m_fv.values()[i];
        // Fill the gap up to the current feature with zeros
        while (iFeat < iCurFeat) {
          if (bFirst) {
            bFirst = false;
          } else {
            sb.append(";");
          }
          sb.append("0");
          iFeat++;
        }

        if (bFirst) {
          bFirst = false;
        } else {
          sb.append(";");
        }
        sb.append(String.format("%g", dCurVal));
        iFeat++;
      }

      sb.append("]");

    }
    // The source span is written as 0-(size-1), since only the size was kept; unknown fields
    // appear as "?".
    return String.format("\\\"%s\\\"%s%s c=[%s]", TokUtils.appendTokens(phrase(svoc), " "),
            m_srcSize > 0 ? String.format(" a=[?;0-%s;?]", m_srcSize - 1) : "", sb.toString(),
            TokUtils.appendTokens(m_matches, ";"));
  }

  /**
   * @return The phrase words that make up the target phrase represented by this edge
   */
  public String[] phrase(Vocabulary<String> svoc) {
    String[] rgsPhrase = new String[m_phrase.length];
    for (int i = 0; i < m_phrase.length; i++) {
      rgsPhrase[i] = svoc.lookup(m_phrase[i]);
    }
    return rgsPhrase;
  }

  /**
   * @return The IDs of the phrase words that make up the target phrase represented by this edge
   */
  public int[] phrase() {
    return m_phrase;
  }

  public void setScore(double d) {
    m_score = d;
    assert !Double.isNaN(m_score);
  }

  /**
   * @return the matches
   */
  public int[] matches() {
    return m_matches;
  }

  /**
   * @return the modelScore
   */
  public double modelScore() {
    return m_modelScore;
  }

  /**
   * @return the srcSize
   */
  public double srcSize() {
    return m_srcSize;
  }

  /**
   * @param score
   *          the modelScore to set
   */
  public void setModelScore(double score) {
    m_modelScore = score;
    assert !Double.isNaN(m_modelScore);
  }

}
