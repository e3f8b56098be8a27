package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Concept implements Comparable<Concept>
{

  public String str;
  public String label;
  public int lSent, rSent;
  public int left, right;

  /**
   * <p>Creates a new instance of Concept from a line read from the i2b2
   * concept file.</p>
   * <p>Note that the label does not use the complete classification str
   * written to the concept file for i2b2, instead only using the final part.</p>
   * <p>Regexp: <tt>^c=[\"](.*)[\"] (\d*):(\d*) (\d*):(\d*)[|][|][a-z]=[\"]([^\"]*)[\"]$</tt></p>
   * @param sConceptLine
   */
  public Concept(String sConceptLine) {
    Matcher m = conceptPattern.matcher(sConceptLine);
    // A failed match is only reported here; the group calls below then throw
    // IllegalStateException, so an unparseable line never yields a Concept.
    if (!m.find() || (m.groupCount() != 6)) {
      System.err.println("Error, could not parse concept");
      System.err.println(sConceptLine);
    }
    if (m.group(1).isEmpty() || m.group(6).isEmpty()) {
      System.err.println("Error, empty label");
      System.err.println(sConceptLine);
    }
    if (!m.group(2).equals(m.group(4))) {
      System.err.println("Error, sentence numbers do not match");
      System.err.println(sConceptLine);
      System.err.println(m.group(2) + "!=" + m.group(4));
    }
    this.str = m.group(1);
    this.lSent = Integer.parseInt(m.group(2));
    this.left = Integer.parseInt(m.group(3));
    this.rSent = Integer.parseInt(m.group(4));
    this.right = Integer.parseInt(m.group(5));
    this.label = m.group(6);
    // Only the part after the last dot is kept, e.g. "a.b.problem" becomes "problem"; a label with
    // no dot is kept whole.
    if (label.contains(".")) {
      label = label.substring(label.lastIndexOf('.') + 1);
    }
  }
  /**
   * <p>Creates a new instance of Concept from a span within a sentence.</p>
   * @param sStr
   * @param sLabel
   * @param iSent
   * @param iLeft
   * @param iRight
   */
  public Concept(String sStr, String sLabel, int iSent, int iLeft, int iRight) {
    this.str = sStr;
    this.label = sLabel;
    this.rSent = iSent;
    this.lSent = iSent;
    this.left = iLeft;
    this.right = iRight;
  }
  /**
   * <p>Creates a new instance of Concept from a SpanLabel without new line
   * separated text.<p>
   * @param sl
   */
  public Concept(SpanLabel<String> sl) {
    this.str = sl.src();
    this.label = sl.label();
    this.rSent = -1;
    this.lSent = -1;
    this.left = sl.left();
    this.right = sl.right();
  }
  /**
   * <p>Creates a new instance of Concept from a SpanLabel from text separated
   * by sentences with new line.</p>
   * @param sl
   * @param iSent
   */
  public Concept(SpanLabel<String> sl, int iSent) {
    this.str = sl.src();
    this.label = sl.label();
    this.rSent = iSent;
    this.lSent = iSent;
    this.left = sl.left();
    this.right = sl.right();
  }
  /**
   * <p>Creates a string representation of the Concept with the same format
   * as the i2b2 concept file.</p>
   * @return String
   */
  @Override
  public String toString() {
    return String.format("c=\"%s\" %s:%s %s:%s||t=\"%s\""
            , this.str, this.lSent, this.left, this.rSent
            , this.right, this.label);
  }
  /**
   * <p>Concepts are said to be equal if the sentences, boundaries and label
   * match; the text is not compared.</p>
   * @param obj
   * @return
   */
  @Override
  public boolean equals(Object obj) {
    // The text in str is ignored, so two concepts with the same span and label but different text
    // are equal and collapse in a HashSet or TreeSet.
    if (obj instanceof Concept) {
      Concept c = (Concept)obj;
      if (this.lSent != c.lSent) return false;
      if (this.rSent != c.rSent) return false;
      if (this.left != c.left) return false;
      if (this.right != c.right) return false;
      if (!this.label.equals(c.label)) return false;
      return true;
    }
    return false;
  }
  /**
   * <p>Create unified hash value from fields.</p>
   * @return
   */
  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, so equal concepts hash alike; overflow just
    // wraps and stays consistent.
    int iHash = this.lSent;
    iHash *= 17;
    iHash += this.rSent;
    iHash *= 17;
    iHash += this.left;
    iHash *= 17;
    iHash += this.right;
    iHash *= 17;
    iHash += this.label.hashCode();
    return iHash;
  }
  /**
   * <p>Extracts named entities from the input sequence according to the BIO
   * scheme given.</p>
   * <p>Note : Does not extract entities that do not have the correct scheme,
   * such as if a label starts with an 'I' while no span is open.</p>
   * @param lsIn - Parallel to lsOut, list of tokens in sequence
   * @param lsOut - Parallel to lsIn, list of output classes in BIO format
   * @param iSent - Value of all lSent and rSent fields in all produced concepts
   * @return Set<Concept>
   */
  public static Set<Concept> extract(int iSent, List<String> lsIn
                                     , List<String> lsOut)
  {
    HashSet<Concept> found = new HashSet<>();
    int iIndex = 0;
    int iLeft = -1;
    String sLabel = null;
    for (String o : lsOut) {
      // Both "B" and "O" close any open span, while "I" only extends it; an "I" with no open span
      // is ignored.
      if (o.startsWith("B") || o.startsWith("O")) {
        if (iLeft != -1) {
          String text = appendTokens(
                          lsIn.subList(iLeft, iIndex)
                          ," ", 0);
          // The right boundary is inclusive, so it is the index of the last token of the span, one
          // less than iIndex.
          found.add(new Concept(text, sLabel, iSent, iLeft, iIndex - 1));
          sLabel = null;
          iLeft = -1;
        }
        if (o.startsWith("B")) {
          iLeft = iIndex;
          // Drops the two-character prefix such as "B_", so tags are expected in the "B_label"
          // form that project produces.
          sLabel = o.substring(2);
        }
      }
      iIndex++;
    }
    // A span still open when the sequence ends has not been closed by a "B" or "O" and is added
    // here.
    if (iLeft != -1) {
        String text = appendTokens(
                        lsIn.subList(iLeft, iIndex)
                        ," ", 0);
        found.add(new Concept(text, sLabel, iSent, iLeft, iIndex - 1));
    }
    return found;
  }
  /**
   * <p>Assigns the BIO label to the tokens based on the concepts stored</p>
   * <p>The output tags look like "B_concept","I_concept", and O for non-tagged.</p>
   * @param concepts - Concept objects that the tag may be based on.
   * @param lsIn - Input sentence as list of tokens.
   * @return
   */
  public static List<String> project(Collection<Concept> concepts
                                     , List<String> lsIn)
  {
    List<String> lsOut = new ArrayList<>(lsIn.size());
    for (int i = 0; i < lsIn.size(); i++) {
      lsOut.add("O");
    }
    if (concepts != null) {
      for (Concept c : concepts) {
        // Spans are written in iteration order, so overlapping concepts overwrite each other's
        // tags and the last one wins; boundaries must lie inside lsIn or set throws.
        lsOut.set(c.left, "B_" + c.label);
        for (int i = c.left+1; i <= c.right; i++) {
          lsOut.set(i, "I_" + c.label);
        }
      }
      // A null collection is treated like an empty one, giving all "O" tags.
      return lsOut;
    }
    return lsOut;
  }
  /**
   * <p>Append tokens list in interval with a separator between the tokens.</p>
   * @param <T> - The type of tokens in the collection.
   * @param list - Collection of tokens.
   * @param sSeparator - String to place between the tokens.
   * @return 
   */
  private static <T> String appendTokens(Iterable<T> list, String sSeparator
                                         , int iOffSet)
  {
    // The tokens in the sub list are appended to a string to produce the
    //  original word in the text, tokens before iOffSet are skipped.
    StringBuffer sb = new StringBuffer();
    boolean bFirst = true;
    int iPrinted = 0;
    for (T item : list) {
      // Items before iOffSet are counted but not appended; an offset of 0 keeps every token.
      if (iPrinted >= iOffSet) {
        if (bFirst) {
          bFirst = false;
        } else {
          sb.append(sSeparator);
        }
        sb.append(item);
      }
      iPrinted++;
    }
    return sb.toString();
  }
  /**
   * <p>Order concepts by sentence, left boundary, right boundary (longer
   * spans first), then label.</p>
   */
  @Override
  public int compareTo(Concept o) {
    // Subtraction is safe for indices and sentence numbers, which stay small and non-negative, or
    // -1.
    if (this.lSent != o.lSent) return this.lSent - o.lSent;
    if (this.left != o.left) return this.left - o.left;
    // Operands are reversed so that, from the same left boundary, the longer span sorts first and
    // is placed before its nested spans.
    if (this.right != o.right) return o.right - this.right;
    return this.label.compareTo(o.label);
  }
  /**
   * <p>Creates a row of the HTML table for visualization, The row consists
   * of tokens (words) each placed in their own column.</p>
   * @param lsToks List of tokens that make up the sentence.
   * @return HTML table row.
   */
  private static String toksToHtmlRow(List<String> lsToks) {
    StringBuffer sb = new StringBuffer();
    for (String s : lsToks) {
      if (sb.length() != 0) sb.append(" ");
      sb.append("<td>");
      sb.append(s);
    }
    sb.append(sNewline);
    return sb.toString();
  }
  /**
   * <p>Creates a row of the HTML table for visualization, the row is used
   * to show which spans of tokens have associated concepts, it also allows
   * 2 concept sets to be compared to easily spot differences. cCompare may be
   * null, in which case all spans are shown in grey.</p>
   * <p>Spans in cConcepts that are also in cCompare will be shown
   * in green.</p>
   * <p>Spans in cConcepts that are not in cCompare will be shown in red.</p>
   * @param cConcepts Set of concepts to be visualied.
   * @param cCompare Set of concepts to compare with for coloring.
   * @return HTML table row.
   */
  private static String conceptsToHtmlRow(List<String> lsToks
                                          , Set<Concept> cConcepts
                                          , Set<Concept> cCompare) {
    StringBuffer sb = new StringBuffer();
    // The TreeSet uses compareTo, which ignores rSent and str, so concepts differing only in those
    // collapse to one cell here.
    TreeSet<Concept> sortedConcepts = new TreeSet<>(cConcepts);
    // Keep repeating until all concepts are shown on their proper line.
    while(!sortedConcepts.isEmpty()) {
      int iIndex = 0;
      TreeSet<Concept> spillOver = new TreeSet<>();
      for (Concept c : sortedConcepts) {
        // Because concepts are sorted by left boundary, any concept starting before the current
        // column overlaps an earlier one on this row and is moved to a new row.
        if (c.left < iIndex) {
          // Overlaps a span already placed on this row, show it on the next row.
          spillOver.add(c);
          continue;
        }
        // Go through until we reach the correct location for the span.
        for (; iIndex < c.left; iIndex++) sb.append("<td>&nbsp;");
        // Color span if compare set is provided.
        String sColor = "#dddddd";
        if (cCompare != null) {
          // Membership uses equals, so the colour depends on span and label, not the text.
          if (!cCompare.contains(c)) {
            sColor = "red";
          } else {
            sColor = "green";
          }
        }
        // Create span, across multiple columns,
        sb.append(String.format("<td bgcolor=\"%s\" colspan=%s>%s"
                , sColor
                , (c.right - c.left + 1)
                , c.label));
        // Columns up to the inclusive right boundary are now covered by the colspan cell.
        iIndex = c.right+1;
      }
      // Fill remainder of row with blank tokens.
      for(; iIndex < lsToks.size(); iIndex++) sb.append("<td>&nbsp;");
      sb.append(sNewline);
      // Use the spills over concepts in the next loop interation if any
      sortedConcepts.clear();
      if (!spillOver.isEmpty()) {
        sb.append("<tr>");
        sb.append(sNewline);
        sortedConcepts.addAll(spillOver);
      }
    }
    return sb.toString();
  }
  /**
   * <p>Produces an HTML formatted table to visualize the concepts identified
   * in the set of concepts.</p>
   * @param lsToks
   * @param cConcepts
   * @return 
   */
  public static String visualizeConceptSet(List<String> lsToks
                                           , Set<Concept> cConcepts)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<table BORDER=1 RULES=NONE FRAME=BOX>");
    sb.append(sNewline);
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(conceptsToHtmlRow(lsToks, cConcepts, null));
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(toksToHtmlRow(lsToks));
    sb.append("</table>");
    sb.append(sNewline);
    return sb.toString();
  }
  /**
   * <p>Produces an HTML formated table to visualize the differences between the
   * concpets identified in the gold and responses sets.</p>
   * <p>Spans in the gold set that are in the response set will be shown in
   * green on the first row.</p>
   * <p>Spans in the response set but not in the gold set (Eg System predicted
   * spans that the human did not) will be shown in red on the thrid row.</p>
   * @param cGold
   * @param cResp
   * @return
   */
  public static String compareConceptSets(List<String> lsToks
                                          , Set<Concept> cGold, Set<Concept> cResp)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<table BORDER=1 RULES=NONE FRAME=BOX>");
    sb.append(sNewline);
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(conceptsToHtmlRow(lsToks, cGold, cResp));
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(toksToHtmlRow(lsToks));
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(conceptsToHtmlRow(lsToks, cResp, cGold));
    sb.append("</table>");
    sb.append(sNewline);
    return sb.toString();
  }
  /**
   * <p>This is an extended compareConceptSets which can handle auxiliary
   * columns</p>
   * @param llsInput Input vectors.
   * @param cGold Gold standard concepts.
   * @param cResp Response concepts.
   * @param auxSpans Auxialary annotations.
   * @return HTML fomatted table to compare. 
   */
  public static String compareConceptSetsAnot(List<List<String>> llsInput
                                              , Set<Concept> cGold
                                              , Set<Concept> cResp
                                              , List<List<SpanLabel<String>>> auxSpans)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<table BORDER=1 RULES=NONE FRAME=BOX>");
    sb.append(sNewline);
    sb.append("<tr>");
    sb.append(sNewline);
    // Only the first input row sets the column count and positions for every concept row.
    List<String> lsToks = llsInput.get(0);
    sb.append(conceptsToHtmlRow(lsToks, cGold, cResp));
    for (List<SpanLabel<String>> lsSpans : auxSpans) {
      sb.append("<tr>");
      sb.append(sNewline);
      Set<Concept> lCons = new HashSet<>();
      int i = 0;
      // Each span is recorded on every token it covers, so after adding one the index jumps past
      // its right boundary to avoid duplicates; null entries mark untagged tokens.
      while (i < lsSpans.size()) {
        SpanLabel<String> sl = lsSpans.get(i);
        if (sl == null) {
          i++;
          continue;
        }
        lCons.add(new Concept(sl));
        i = sl.right() + 1;
      }
      sb.append(conceptsToHtmlRow(lsToks, lCons, null));
    }
    for (List<String> lsWords : llsInput) {
      sb.append("<tr>");
      sb.append(sNewline);
      sb.append(toksToHtmlRow(lsWords));
      sb.append(sNewline);
    }
    sb.append("<tr>");
    sb.append(sNewline);
    sb.append(conceptsToHtmlRow(lsToks, cResp, cGold));
    sb.append("</table>");
    sb.append(sNewline);
    return sb.toString();
  }
  /**
   * Boundaries are inclusive, so a one-token span at 3:3 has size 1.
   */
  public int size() {
    return this.right - this.left + 1;
  }
  /**
   * <p>Converts collection of concepts into sperate concept sets for each
   * sentence.</p>
   * @param lines - The concept lines to read.
   * @return List of sets of Concept, one for each sentence.
   */
  public List<Set<Concept>> ConceptsBySentence(Iterable<String> lines) {
    List<Set<Concept>> lConSets = new ArrayList<>();
    // Now goes through all the concepts in the file adding them to the
    //  correct sets.
    for (String sLine : lines) {
      Concept c = new Concept(sLine);
      // Pads the list with empty sets so that the sentence number can be used as an index;
      // sentences with no concept get an empty set.
      while (lConSets.size() <= c.lSent) {
        lConSets.add(new TreeSet<Concept>());
      }
      lConSets.get(c.lSent).add(c);
    }
    return lConSets;
  }
  /**
   * <p>Copy of this concept with both boundaries set to 0.</p>
   * @return 
   */
  public Concept boundaryLessVersion() {
    // Dropping the boundaries makes equals compare only sentence and label, e.g. for matching by
    // label regardless of position.
    return new Concept(str, label, lSent, 0, 0);
  }

  // <editor-fold defaultstate="collapsed" desc="Class members">
  private static final String sMatch = "^c=[\\\"](.*)[\\\"]"
          + " (\\d*):(\\d*)"
          + " (\\d*):(\\d*)[|][|][a-z]=[\\\"]([^\\\"]*)[\\\"]$";
  private static final Pattern conceptPattern = Pattern.compile(sMatch);
  /**
   * Uses the platform line separator, so the HTML output differs between systems.
   */
  private static final String sNewline = String.format("%n");
  //</editor-fold>
}
