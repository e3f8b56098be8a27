package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.util.Arrays;
import java.util.List;

// An instance of mod and head represents
//  a filter template instantiated for that mod/head pair.
// Many features may be active on the instance,
//  so this does not directly provide the features.
public class PiecePattern {
	int m_iMod;
	int m_iHead;
	List<Integer> m_liRoots;
        // FIXME: This is a huge hack that takes a function
        //  that would normally belong in the extractor
        //  and embeds it here.
        DepTreeFacts m_dtf;

	/**
	 * liRoots (offset ids) are the candidate roots that roots() returns.
	 */
	public PiecePattern(int iMod, int iHead, List<Integer> liRoots) {
		m_iMod = iMod;
		m_iHead = iHead;
		m_liRoots = liRoots;
	}

	public int mod() { return m_iMod; }
	public int head() { return m_iHead; }

	/**
	 * Candidate roots returned with the file offset added back: the given list, or without one,
	 * from the tags: for a root head, all possible roots but the modifier; otherwise only those
	 * strictly between modifier and head.
	 */
	public int[] roots() {
		if(m_liRoots != null) { return ArrayUtils.makeIntArray(m_liRoots); }
            // Both are assumed to be offset
            int iHead = unOffsetIndex(m_iHead);
            int iMod = unOffsetIndex(m_iMod);
		
		// TODO: Could be more efficient
        // Special case for root
            int[] toRet = new int[m_dtf.length()];
            int iFound = 0;
		if(iHead == -1) { 
			for(int i = 0; i<m_dtf.length(); i++) {
				if(m_dtf.posRoot(i) && i != iMod) {
					toRet[iFound++] = i + m_dtf.offset();
				}
			}
		} else {
                        int iStart = Math.min(iMod, iHead);
                        int iEnd = Math.max(iMod, iHead);
			for(int i = iStart + 1; i<iEnd; i++) {
				if(m_dtf.posRoot(i)) {
                                        toRet[iFound++] = i + m_dtf.offset();
				}
			}
		}
		return Arrays.copyOf(toRet, iFound);
	}
        
        public void addFacts(DepTreeFacts dtf) {
		m_dtf = dtf;
        }
        
        // Convert from an offset index into an index
        // into the sentence
        private int unOffsetIndex(int offsetIndex) {
            // -1 stands for the artificial root and stays -1 rather than being shifted.
            if(offsetIndex == -1) { return -1; }
            return offsetIndex - m_dtf.offset();
        }

	private String tag(int offsetIndex) {
            int iUnoffset = unOffsetIndex(offsetIndex);
            if(iUnoffset == -1) {
		return "ROOT";
            } else {
                return m_dtf.tags()[iUnoffset];
            }
	}

	public String pairSig() {
		return tag(m_iMod) + ":" + tag(m_iHead) + ":" + (m_iMod < m_iHead ? "<" : ">");
	}

	public int dist() {
            return Math.abs(unOffsetIndex(m_iMod) - unOffsetIndex(m_iHead));
	}

	public int sentLength() { return m_dtf.length(); }
        public int goldRoot() { return m_dtf.root() + m_dtf.offset(); }
}
