package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.IntTrie;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Util.ListEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

// A class to counting matching n-grams within a test sentence
//  Note this class essentially freezes the reference vocabulary and n-grams
//  If any novel test ngrams show up they are just ignored
public class BleuMatcher {
  
	private Vocabulary<String> m_voc = new Vocabulary<String>();
	private int m_maxGram; // length of the longest ngram to record
	private int m_shortest;
	private int[] m_refLen;
	private IntTrie m_refTrie;
	private int[] m_counts;
	private int[] m_matchCounts;
	private int[] m_foundIndexes;
	private int[] m_testRet;
	
	
	// Builds the n-gram trie and counts for a single reference, for n-grams up to length k
	public BleuMatcher(String[] reference, int k) {
		m_maxGram = k;
		m_refLen = new int[] { reference.length };
		m_shortest = m_refLen[0];
		List<Integer> ref = new ArrayList<Integer>(reference.length);
		for (String s : reference) {
			assert( (s!= null) && (!s.isEmpty()) );
			ref.add(m_voc.lookupIndex(s));
		}
		m_voc.stopGrowth();
		
		// Each reference position starts at most one n-gram of each length 1..k, so k times the
		// length bounds the number of distinct n-grams and the indexes the trie can return.
		int iStore = m_maxGram * m_refLen[0]; // conservative estimate of the total number of ngrams
		m_counts = new int[iStore];
		m_matchCounts = new int[iStore];

		m_foundIndexes = new int[iStore];
		m_refTrie = new IntTrie(m_voc.size(), iStore);

		// Scratch list of first-seen indexes; the reference pass never reads it back.
		int[] temp = new int[ref.size()];
		// now do the actual counting, init the trie and the count vector
		m_testRet = new int[m_maxGram + 2];
		for (int iLen = 1; iLen <= k; iLen++)
			countAllNgrams(ref, iLen, m_refTrie, m_counts, true, temp);
	}
	
	
	// Multiple references: each n-gram keeps the maximum count found in any single reference
	public BleuMatcher(String[][] reference, int k) {
		m_maxGram = k;
		m_refLen = new int[reference.length];
		m_shortest = Integer.MAX_VALUE;
		int refLenSum = 0;
		for (int i=0; i<reference.length; i++) {
			m_refLen[i] = reference[i].length;
			refLenSum += reference[i].length;
			if (reference[i].length < m_shortest)
				m_shortest = reference[i].length;
		}

		List<List<Integer>> llRefs = new ArrayList<List<Integer>>();
		for (int i=0; i<reference.length; i++) {
			// Sized by the number of references, not by this reference's length; the list still
			// grows as needed.
			List<Integer> ref = new ArrayList<Integer>(reference.length);
			for (String s : reference[i]) {
				assert( (s!= null) && (!s.isEmpty()) );
				ref.add(m_voc.lookupIndex(s));
			}
			llRefs.add(ref);
		}
		m_voc.stopGrowth();
		
		int iStore = k * refLenSum; // conservative estimate of the total number of ngrams
		m_counts = new int[iStore];
		m_matchCounts = new int[iStore];
		m_foundIndexes = new int[iStore];
		m_refTrie = new IntTrie(m_voc.size(), iStore);

		// now do the actual counting, init the trie and the count vector
		m_testRet = new int[m_maxGram + 2];
		int[][] counts = new int[llRefs.size()][];
		for (int i=0; i<llRefs.size(); i++) {
			List<Integer> ref = llRefs.get(i);
			counts[i] = new int[iStore];
			for (int iLen = 1; iLen <= k; iLen++)
				countAllNgrams(ref, iLen, m_refTrie, counts[i], true, new int[ref.size()]);
		}
		
		// Clipping limit: an n-gram counts at most as often as it appears in any one reference,
		// e.g. counts 2 and 1 give 2.
		for (int i=0; i<llRefs.size(); i++) {
			for (int j=0; j<iStore; j++) {
				if (counts[i][j] > m_counts[j])
					m_counts[j] = counts[i][j];
			}
		}
	}

	/**
	 * Counts every n-gram of length iLen in ref. With addNew the trie grows; otherwise unknown
	 * n-grams are skipped. Each index is written to foundIndexes only the first time its count
	 * leaves zero, and the list ends with -1 when there is room for it.
	 */
	private void countAllNgrams(List<Integer> ref, int iLen, IntTrie mRefGrams, int[] mCounts,
									boolean addNew, int[] foundIndexes) {
		int iMax = 0;
		// A list shorter than iLen yields no n-grams.
		for (int iStart=0; iStart<=(ref.size()-iLen); iStart++) {
			List<Integer> sublist = ref.subList(iStart, iStart+iLen);
			int index;
			if (addNew)
				index = mRefGrams.insert(sublist);
			else
				index = mRefGrams.find(sublist);
			if (index >= 0) {	
				// Relies on mCounts being zeroed before the pass so that only first occurrences
				// are listed.
				if (mCounts[index] == 0) {
					foundIndexes[iMax++] = index;
				}
				mCounts[index] += 1;
			}
		}
		if (iMax < foundIndexes.length)
			foundIndexes[iMax] = -1;
	}

	// Given an SMT output translation calculate the number of 
	//  continuous matching n-grams between that and the references.
	//  Returns the test length, the clipped match count for each n-gram length,
	//  and the number of context tokens used.
	public int[] match(String[] context, String[] test) {
		LinkedList<Integer> lTest = new LinkedList<Integer>();
		for (String s : test)
			lTest.add(m_voc.lookupIndex(s, false));
		
		LinkedList<Integer> lContext = new LinkedList<Integer>();
		for (String s : context) {
			if (!s.isEmpty())
				lContext.add(m_voc.lookupIndex(s, false));
		}

		Arrays.fill(m_testRet, 0);
		m_testRet[0] = test.length;
		m_testRet[m_maxGram+1] = lContext.size();
		// Match counts are shared across calls and across orders; n-gram indexes differ between
		// orders, so a single reset per call is enough.
		Arrays.fill(m_matchCounts, 0);
		for (int iLen = 1; iLen <= m_maxGram; iLen++) {
			// For order n, n-1 context tokens are moved in front of the test, one per order, so
			// n-grams may cross the boundary. Example: with context [a b] and maxGram 3, order 2
			// sees "b" prepended and order 3 sees "a b".
			if ((iLen > 1)&&(!lContext.isEmpty()))
				lTest.addFirst(lContext.removeLast());
			countAllNgrams(lTest, iLen, m_refTrie, m_matchCounts, false, m_foundIndexes);
			for (int i=0; (i<m_foundIndexes.length) && (m_foundIndexes[i] != -1); i++) {
				int iIndex = m_foundIndexes[i];
				// Clips each distinct matched n-gram to its reference maximum before summing it
				// into this order.
				m_testRet[iLen] += Math.min(m_matchCounts[iIndex], m_counts[iIndex]);
			}
		}
		
		// A copy, because m_testRet is reused by the next call.
		return Arrays.copyOf(m_testRet, m_testRet.length);
	}
	
	public static int[] match(String sRef, String sResp, int iBleuGrams) {
		String[] rgsRefToks = TokUtils.whiteSpaceTokenize(sRef);
		String[] rgsRespToks = TokUtils.whiteSpaceTokenize(sResp);
		
		BleuMatcher m = new BleuMatcher(rgsRefToks, iBleuGrams);
		return m.match(new String[0], rgsRespToks);
	}

	/**
	 * Picks the reference length nearest iLen; ties go to the shorter one. Example: lengths 8 and
	 * 12 for iLen 10 return 8. This needs at least one reference, or iBest stays -1.
	 */
	public int closestRefLen(int iLen) {
		int iBestDiff = Integer.MAX_VALUE;
		int iBest = -1;
		int iBestLen = -1;
		for (int i=0; i<m_refLen.length; i++) {
			int diff = Math.abs(iLen - m_refLen[i]);
			if ((diff < iBestDiff) || (diff == iBestDiff) && (m_refLen[i] < iBestLen)) {
				iBestDiff = diff;
				iBestLen = m_refLen[i];
				iBest = i;
			}
		}
		
		return m_refLen[iBest];
	}
	
	public static List<BleuMatcher> getMatchers(String sRefList) {
		return getMatchers(sRefList.split(","));
	}

	/**
	 * Each file holds one reference set, read in parallel line by line, and each line position
	 * becomes one matcher with maximum order 4.
	 */
	public static List<BleuMatcher> getMatchers(String RefList[]) {
		List<BleuMatcher> matchers = new ArrayList<BleuMatcher>();
		
		List<FileEnum> paraFile = new ArrayList<FileEnum>();
		for (String sRefFile : RefList)
			paraFile.add(new FileEnum(sRefFile, "UTF8"));

		for (List<String> paraRefs : new ListEnum<String>(paraFile)) {
			String[][] toMatcher = new String[paraRefs.size()][];
			for (int i=0; i<paraRefs.size(); i++)
				toMatcher[i] = TokUtils.whiteSpaceTokenize(paraRefs.get(i));

			matchers.add(new BleuMatcher(toMatcher, 4));
		}
		
		return matchers;
	}

	public int shortestLen() {
		return m_shortest;
	}

	public int maxGram() {
		return m_maxGram;
	}
}
