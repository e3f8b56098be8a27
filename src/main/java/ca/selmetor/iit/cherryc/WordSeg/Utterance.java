/*
 * Holds one utterance as its unspaced characters plus two boundary masks: a gold segmentation
 * fixed at construction and a current one that callers may change. Bit i in either mask means a
 * word boundary after character i, so each mask has one bit fewer than there are characters. The
 * constructors and readCurSeg turn spaced strings into masks. printSeg, getWords and
 * getWordIndices turn a mask back into words, while getBlanket and getBlanketInContext read the
 * current mask around one split point.
 */
package ca.selmetor.iit.cherryc.WordSeg;

import ca.selmetor.iit.cherryc.Common.Collections.BitMask;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;

import java.util.HashSet;
import java.util.Set;

public class Utterance {
    
    /**
     * Characters with spaces removed; its length n fixes both masks at n - 1 bits.
     */
    private char[]  m_data;
    private BitMask  m_goldSeg;
    private BitMask  m_curSeg;
    
    /**
     * Marks a missing neighbour word at an utterance edge; MarkovBlanket compares rightCon against
     * this exact reference.
     */
    public static final String END = "$";
    
    public Utterance(String sGoldStr)
    {
        int iNonSpaces = 0;
        for (int i = 0; i < sGoldStr.length(); i++) {
            if (sGoldStr.charAt(i) != ' ') {
                iNonSpaces++;
            }
        }
        m_data = new char[iNonSpaces];
        
        m_curSeg = new BitMask(iNonSpaces - 1);
        m_goldSeg = new BitMask(iNonSpaces - 1);
        
        // Starts at -1 so the pre-increment stores the first character at 0, and a space sets the
        // boundary after the character last stored.
        int iCurPos = -1;
        for (int i = 0; i < sGoldStr.length(); i++) {
            if (sGoldStr.charAt(i) != ' ') {
                m_data[++iCurPos] = sGoldStr.charAt(i);
            }
            else {
                m_goldSeg.set(iCurPos, true);
            }
        }
        
    }
    
    public Utterance(String sGoldStr, String sCurStr)
    {
        this(sGoldStr);
        readCurSeg(sCurStr);
    }
    
    /**
     * Only sets bits, one for each space, so bits already in the current mask stay set; the
     * asserts check that the characters match the gold data.
     */
    public void readCurSeg(String sCurStr) {
        assert !sCurStr.startsWith(" "); // leading spaces are not supported
        int iPos = -1;
        for (int i = 0; i < sCurStr.length(); i++) {
            char c = sCurStr.charAt(i);
            if (c == ' ') {
                m_curSeg.set(iPos, true);
            }
            else {
                iPos++;
                assert (c == m_data[iPos]);
            }
        }
    }
    
    
    public String printSeg(BitMask seg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_data.length; i++) {
            sb.append(m_data[i]);
            if (seg.get(i)) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
    
    /**
     * Gives each word as an inclusive start and end index; for abcd with bit 1 set, the loop adds
     * (0,1) and the final step adds (2,3). The last word is added after the loop because no bit
     * follows the final character.
     */
    public Set<Pair<Integer, Integer>> getWordIndices(BitMask seg)  {
        Set<Pair<Integer, Integer>> toRet = new HashSet<Pair<Integer, Integer>>();
        int iLeft = 0;
        for (int i = 0; i < m_data.length - 1; i++) {
            if (seg.get(i)) {
                toRet.add(Pair.of(iLeft, i));
                iLeft = i + 1;
            }
        }
        toRet.add(Pair.of(iLeft, m_data.length - 1));
        return toRet;
        
    }
    
    /**
     * For one split point: noSplit is the span read as one word, left and right are the two words
     * if it is split there, and leftCon and rightCon are the neighbouring words or END.
     */
    public class MarkovBlanket {
        public String noSplit;
        public String left;
        public String right;
        public String leftCon;
        public String rightCon;
        
        public boolean uttFinal;
        
        MarkovBlanket(String sNoSplit, String sLeft, String sRight, boolean bUttFinal)
        {
            noSplit = sNoSplit;
            left = sLeft;
            right = sRight;
            leftCon = null;
            rightCon = null;
            
            uttFinal = bUttFinal;
        }
        
        MarkovBlanket(String sNoSplit, String sLeft, String sRight, String sLeftCon, String sRightCon)
        {
            noSplit = sNoSplit;
            left = sLeft;
            right = sRight;
            leftCon = sLeftCon;
            rightCon = sRightCon;
            
            // True only when rightCon is the END constant itself, as getBlanketInContext assigns
            // at the right edge.
            uttFinal = rightCon == Utterance.END;
        }
        
    }
    
    public MarkovBlanket getBlanket(int iSplitPos) {
        assert iSplitPos < m_curSeg.size(); // no boundary after last phoneme!
        
        int iLeft;
        // Walks back to the first character after the previous boundary, or to 0; the bit at
        // iSplitPos itself is never read, so the result is the same whether it is set or not.
        for (iLeft = iSplitPos; iLeft > 0; iLeft--) {
            if (m_curSeg.get(iLeft - 1)) {
                break;
            }
        }
        
        int iRight;
        // Stops at the next boundary, or at size, which is the index of the last character; either
        // way iRight ends as the last character of the right word.
        for (iRight = iSplitPos + 1; iRight < m_curSeg.size(); iRight++) {
            if (m_curSeg.get(iRight)) {
                break;
            }
        }
        
        // For abcde with bits 1 and 3 set and split point 2, iLeft is 2 and iRight is 3, giving
        // cd, c and d.
        String sNoSplit = new String(m_data, iLeft, iRight - iLeft + 1);
        String sLeft = new String(m_data, iLeft, iSplitPos - iLeft + 1);
        String sRight = new String(m_data, iSplitPos + 1, iRight - iSplitPos);
        
        // The right word reaches the last character only when no boundary was found.
        boolean bUttFinal = iRight == m_curSeg.size();
        return new MarkovBlanket(sNoSplit, sLeft, sRight, bUttFinal);
    }
    
    public MarkovBlanket getBlanketInContext(int iSplitPos) {
        assert iSplitPos < m_curSeg.size(); // no boundary after last phoneme!
        
        
        int iLeft;
        for (iLeft = iSplitPos; iLeft > 0; iLeft--) {
            if (m_curSeg.get(iLeft - 1)) {
                break;
            }
        }
        
        int iRight;
        for (iRight = iSplitPos + 1; iRight < m_curSeg.size(); iRight++) {
            if (m_curSeg.get(iRight)) {
                break;
            }
        }
        
        
        String sNoSplit = new String(m_data, iLeft, iRight - iLeft + 1);
        String sLeft = new String(m_data, iLeft, iSplitPos - iLeft + 1);
        String sRight = new String(m_data, iSplitPos + 1, iRight - iSplitPos);
        
        int iFurtherLeft;
        // Repeats the leftward walk from the character before the left word; when iLeft is 0 the
        // loop never runs and the value -1 leaves leftCon as END.
        for (iFurtherLeft = iLeft - 1; iFurtherLeft > 0; iFurtherLeft--) {
            if (m_curSeg.get(iFurtherLeft - 1)) {
                break;
            }
        }
        
        String sLeftCon = END;
        if (iFurtherLeft >= 0) {
            sLeftCon = new String(m_data, iFurtherLeft, iLeft - iFurtherLeft);
        }
        
        String sRightCon = END;
        if (iRight < m_curSeg.size()) {
            int iFurtherRight;
            // In the abcde example iRight is 3, so this loop ends at 4 and rightCon is e.
            for (iFurtherRight = iRight + 1; iFurtherRight < m_curSeg.size(); iFurtherRight++) {
                if (m_curSeg.get(iFurtherRight)) {
                    break;
                }
            }
            sRightCon = new String(m_data, iRight + 1, iFurtherRight - iRight);
        }
        
        return new MarkovBlanket(sNoSplit, sLeft, sRight, sLeftCon, sRightCon);
    }
    
    public String[] getWords(BitMask seg) {
        return printSeg(seg).split(" ");
    }
    
    public BitMask goldSeg() {
        return m_goldSeg;
    }
    
    /**
     * Returns the live mask, so changes made through it are what getBlanket and
     * getBlanketInContext read.
     */
    public BitMask curSeg() {
        return m_curSeg;
    }
    
    public char[] data() {
        return m_data;
    }
    
    
}
