package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>File format is described below, fields are tab separated.</p>
 * <p>The group of lines for each sentence starts with the following line.</p>
 * <pre><code>Field    Format
 *  0   "###S"   : Sentence start marker
 *  1   "%INT"   : Sentence index in file
 *  2   "%INT"   : Number of options to follow.</code></pre>
 * <p>Each option then follows using the following format.</p>
 * <pre><code>Field    Format
 *  0   "###O"   : Option start marker
 *  1   "%INT"   : Sentence index in file.
 *  2   "%INT"   : Index of the option, starting at 0
 *  3   "%INT"   : Number of concepts to follow, that are described by the
 *                 same format used in the concept files.
 *  4   "%FLOAT" : Score of the option.</code></pre>
 * <p>The concept lines of each option follow its option line.</p>
 */
public class KBestConsForSent
{
  private int m_index;
  private List<ConOpt> m_options;

  public static class ConOpt
  {
    private Set<Concept> m_concepts;
    private double m_score;
    public ConOpt(Set<Concept> conSet, double dScore) {
      // The set is copied, so later changes to the caller's set do not affect this option.
      m_concepts = new HashSet<>(conSet);
      m_score = dScore;
    }
    double score() { return m_score; }
    Set<Concept> concepts() { return m_concepts; }
  }
  public KBestConsForSent(int iIndex, List<ConOpt> lcoOptions) {
    m_index = iIndex;
    m_options = new ArrayList<>(lcoOptions);
  }
  int index() { return m_index; }
  List<ConOpt> options() { return Collections.unmodifiableList(m_options); }

  public static Iterable<KBestConsForSent> IterateFile(final String sFileName
                                                      , final String sEncoding)
  {
    return new Iterable<KBestConsForSent>()
    {
      @Override
      public Iterator<KBestConsForSent> iterator() {
        return new Iterator<KBestConsForSent>()
        {
          Iterator<String> m_fe = new FileEnum(sFileName, sEncoding)
                                            .iterator();
          // The first record is read ahead when the iterator is created, so hasNext only checks
          // whether a record is buffered.
          KBestConsForSent m_kbest = ReadIterator(m_fe);

          @Override
          public KBestConsForSent next() {
            KBestConsForSent result = m_kbest;
            // Once the file is exhausted the buffer stays null, and further next calls return null
            // rather than throwing.
            if (m_kbest != null) m_kbest = ReadIterator(m_fe);
            return result;
          }
          @Override public boolean hasNext() {
            if (m_kbest != null) return true;
            return false;
          }
          @Override public void remove() { throw new UnsupportedOperationException(); }
        };
      }
    };
  }

  static KBestConsForSent ReadIterator(Iterator<String> mFe) {
    String sLine = null;
    if (mFe.hasNext()) {
      sLine = mFe.next();
    } else {
      return null;
    }
    // Skip blank lines.
    while(sLine.isEmpty() && mFe.hasNext()) sLine = mFe.next();
    // Only blank lines remain, so the file is treated as ended.
    if (sLine.isEmpty()) return null;
    // The format checks here are asserts and run only when assertions are enabled; otherwise bad
    // input fails later in parsing or in the Concept constructor.
    assert sLine.startsWith("###S") : "Incorrect kbest cons file format, no initial ###S";
    String[] rgsToks = sLine.split("\t");
    int iIndex = Integer.parseInt(rgsToks[1]);
    int iK = Integer.parseInt(rgsToks[2]);
    List<ConOpt> lcoOptions = new ArrayList<>();
    // Exactly iK option blocks are read; a count of 0 gives a sentence with no options.
    for (int i = 0; i < iK; i++) {
      if (mFe.hasNext()) {
        sLine = mFe.next();
      } else {
        assert false : "File ended early, expected line ###O";
      }
      assert sLine.startsWith("###O") : "Wrong format on expected ###O";
      rgsToks = sLine.split("\t");
      int iSentIndex = Integer.parseInt(rgsToks[1]);
      assert iSentIndex == iIndex;
      int iOptIndex = Integer.parseInt(rgsToks[2]);
      assert iOptIndex == i;
      int iNumCons = Integer.parseInt(rgsToks[3]);
      double dScore = Double.parseDouble(rgsToks[4]);
      Set<Concept> conSet = new HashSet<>();
      for (int j = 0; j < iNumCons; j++) {
        if (mFe.hasNext()) {
          sLine = mFe.next();
        } else {
          assert false : "File ended early, expected a concept";
        }
        // The concept count in field 3 decides how many lines are read, so a wrong count shifts
        // every later record.
        assert sLine.startsWith("c=") : "Wrong format on expected conept";
        Concept c = new Concept(sLine);
        conSet.add(c);
      }
      lcoOptions.add(new ConOpt(conSet, dScore));
    }
    return new KBestConsForSent(iIndex, lcoOptions);
  }
}
