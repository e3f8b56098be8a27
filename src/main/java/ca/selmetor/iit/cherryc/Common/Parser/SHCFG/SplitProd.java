/*
 * A grammar production whose scores are kept in log space in a three-dimensional array, indexed by
 * the sub-symbol of the parent's left tag, the parent's right tag and the first child's right tag.
 * It can be built unsplit from a hyperedge, parsed from a space-separated signature, or copied.
 * split doubles each dimension that has a tag and spreads each old score over the new cells with
 * randomly salted divisors. merge folds chosen pairs of sub-symbols back together, weighted by
 * frequencies from a SplitNodeEntry, and hierSmooth blends each score with the average over all
 * left/right pairs.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SplitProd implements Serializable {
	private static final long serialVersionUID = 1L;
	
	ProdType m_prodType;
	/**
	 * The three counts must always equal the dimensions of m_splits: each starts at 1, split
	 * doubles a tagged dimension and merge subtracts the number of merged pairs.
	 */
	int m_leftCnt;
	int m_rightCnt;
	int m_midCnt;
	/** [left][right][mid] */
	double[][][] m_splits;
	String m_lhSig;
	/**
	 * Whole production as space-separated tokens, parent first; m_lhSig holds only the parent's
	 * signature.
	 */
	String m_sig;
	NonTerm m_parent;
	NonTerm[] m_children;
	
	/** Constructor for creating an unsplit version from a hyperedge */
	public SplitProd(IHyperEdge<CfgEI> he) {
		// Unsplit shape is 1x1x1, and the single cell defaults to 0.0, which in log space is a
		// score of 1.
		m_midCnt = 1;
		m_rightCnt = 1;
		m_leftCnt = 1;
		m_splits = new double[m_leftCnt][m_rightCnt][m_midCnt];

		// Two children make a binary production; otherwise the parent symbol's markers decide
		// between left and right.
		if(he.childCount() == 2)
			m_prodType = ProdType.binary;
		else if(he.parent().symbol().contains("~L~") || he.parent().symbol().contains("~LT~"))
			m_prodType = ProdType.left;
		else if(he.parent().symbol().contains("~R~") || he.parent().symbol().contains("~RT~"))
			m_prodType = ProdType.right;
		else
			assert(false);
				
		m_lhSig = he.parent().sig();
		m_sig = he.sig();
		m_parent = new NonTerm(he.parent());
		// An edge with no children gives an empty array, which isTerminal treats as terminal.
		m_children = new NonTerm[he.childCount()];
		int i = 0;
		for(HyperNode<CfgEI> hnChild : he.children())
			m_children[i++] = new NonTerm(hnChild);
	}

	/** Copy Constructor; the splits are copied, parent and children are shared */
	public SplitProd(SplitProd spOther) {
		m_leftCnt = spOther.m_leftCnt;
		m_rightCnt = spOther.m_rightCnt;
		m_midCnt = spOther.m_midCnt;
		// A fresh array, so a later split or merge on either object leaves the other's scores
		// untouched.
		m_splits = new double[m_leftCnt][m_rightCnt][m_midCnt];
		for(int iLeft = 0; iLeft < m_leftCnt; iLeft++) {
			for(int iRight = 0; iRight < m_rightCnt; iRight++) {
				for(int iMid = 0; iMid < m_midCnt; iMid++) {
					m_splits[iLeft][iRight][iMid] = spOther.splits()[iLeft][iRight][iMid];
		}}}

		m_prodType = spOther.m_prodType;
		m_lhSig = spOther.m_lhSig;
		m_sig = spOther.m_sig;
		m_parent = spOther.m_parent;
		m_children = spOther.m_children;
	}
	
	/** Copy Constructor that sets every split to dCnt */
	public SplitProd(SplitProd spOther, double dCnt) {
		// dCnt is written as is into the log-space array, so 0.0 means a score of 1 in every cell.
		this(spOther);
		
		for(int iLeft = 0; iLeft < m_leftCnt; iLeft++) {
			for(int iRight = 0; iRight < m_rightCnt; iRight++) {
				for(int iMid = 0; iMid < m_midCnt; iMid++)
					m_splits[iLeft][iRight][iMid] = dCnt;
		}}
	}
	
	/** Constructor from a production signature, with every split set to dDefault */
	public SplitProd(String sSig, int iLeftCnt, int iRightCnt, int iMidCnt, double dDefault) {
		m_leftCnt = iLeftCnt;
		m_rightCnt = iRightCnt;
		m_midCnt = iMidCnt;
		m_splits = new double[m_leftCnt][m_rightCnt][m_midCnt];
		for(int iLeft = 0; iLeft < m_leftCnt; iLeft++) {
			for(int iRight = 0; iRight < m_rightCnt; iRight++) {
				for(int iMid = 0; iMid < m_midCnt; iMid++)
					m_splits[iLeft][iRight][iMid] = dDefault;
		}}
		
		m_sig = sSig;
		// Three tokens, parent and two children, make a binary production; two tokens make a unary
		// left or right production.
		String[] rgsToks = m_sig.split(" ");
		m_lhSig = rgsToks[0];
		m_parent = new NonTerm(rgsToks[0]);
		if(rgsToks.length == 3) {
			m_children = new NonTerm[2];
			m_children[0] = new NonTerm(rgsToks[1]);
			m_children[1] = new NonTerm(rgsToks[2]);
			m_prodType = ProdType.binary;
		}
		else {
			assert(rgsToks.length == 2);
			if(m_lhSig.contains("~RT~") || m_lhSig.contains("~R~"))
				m_prodType = ProdType.right;
			else if(m_lhSig.contains("~LT~") || m_lhSig.contains("~L~"))
				m_prodType = ProdType.left;
			else
				assert(false);
			// A second token without "~" is a word rather than a non-terminal, so no child is kept
			// and isTerminal and lex apply.
			if(rgsToks[1].contains("~")) {
				m_children = new NonTerm[1];
				m_children[0] = new NonTerm(rgsToks[1]);
			}
			else
				m_children = new NonTerm[0];
		}		
	}
	
	public String lhSig() { return m_lhSig; }
	public String sig() { return m_sig; }
	public int leftCnt() { return m_leftCnt; }
	public int rightCnt() { return m_rightCnt; }
	public int midCnt() { return m_midCnt; }
	public ProdType prodType() { return m_prodType; }
	public double[][][] splits() { return m_splits; }
	public int numChildren() { return m_children.length; }
	public String leftTag() { return m_parent.leftTag; }
	public String rightTag() { return m_parent.rightTag; }
	public String midTag() { 
		// Only binary productions have a mid dimension, taken from the right tag of the first
		// child.
		if(m_prodType != ProdType.binary)
			return "";
		return m_children[0].rightTag; }
	public boolean hasLeft() { return !leftTag().isEmpty(); }
	public boolean hasRight() { return !rightTag().isEmpty(); }
	public boolean hasMid() { return !midTag().isEmpty(); }
	/** Returns the parent non-terminal */
	public NonTerm parentInfo() { return m_parent;	}
	
	/** Randomly splits every present tag dimension in two */
	public void split(Random rand) {
		// Each dimension with a non-empty tag is doubled; untagged dimensions keep their size.
		int iLeftMult = 1;
		if(hasLeft())
			iLeftMult = 2;
		int iRightMult = 1;
		if(hasRight())
			iRightMult = 2;
		int iMidMult = 1;
		if(hasMid())
			iMidMult = 2;
		
		
		int iNumSplits = iLeftMult*iRightMult*iMidMult;
		// With no tags at all the production cannot be split and is left unchanged.
		if(iNumSplits <= 1)
			return;
		
		int iNewLeftCnt = m_leftCnt * iLeftMult;
		int iNewRightCnt = m_rightCnt * iRightMult;
		int iNewMidCnt = m_midCnt * iMidMult;
		double[][][] rgdNewSplits = new double[iNewLeftCnt][iNewRightCnt][iNewMidCnt]; 
		
		for(int iLeft = 0; iLeft < m_leftCnt; iLeft++) {
			int iNewLeft = iLeft * iLeftMult;
			for(int iRight = 0; iRight < m_rightCnt; iRight++) {
				int iNewRight = iRight * iRightMult;
				for(int iMid = 0; iMid < m_midCnt; iMid++) {
					int iNewMid = iMid * iMidMult;
					// Old cell i maps to new cells 2i and 2i+1 in each doubled dimension, and each
					// new cell gets the old score divided by a divisor.
					double dOldScore = Math.exp(m_splits[iLeft][iRight][iMid]);
						//Split mid first
						double[] dDivisors = getDivisor(iMidMult, rand);
						// Divisors are drawn from the mid multiplier only, so without a mid tag
						// each copy keeps the old score, e.g. log 0.5 stays log 0.5.
						rgdNewSplits[iNewLeft][iNewRight][iNewMid] = 
								Math.log( dOldScore / dDivisors[0]);
						if(hasMid())
							rgdNewSplits[iNewLeft][iNewRight][iNewMid+1] = 
									Math.log( dOldScore / dDivisors[1]);
						//Then split right
						if(hasRight()) {
							// With a mid tag each pair of mid copies gets about half: divisors
							// 2.000101 and 1.999899 turn a score of 1 into about 0.49997 and
							// 0.50003.
							dDivisors = getDivisor(iMidMult, rand);
							rgdNewSplits[iNewLeft][iNewRight+1][iNewMid] = 
								Math.log( dOldScore / dDivisors[0]);
							if(hasMid())
								rgdNewSplits[iNewLeft][iNewRight+1][iNewMid+1] = 
										Math.log( dOldScore / dDivisors[1]);
						}
						//Then split left
						if(hasLeft()) {
							dDivisors = getDivisor(iMidMult, rand);
							rgdNewSplits[iNewLeft+1][iNewRight][iNewMid] = 
								Math.log( dOldScore / dDivisors[0]);
							if(hasMid())
								rgdNewSplits[iNewLeft+1][iNewRight][iNewMid+1] = 
										Math.log( dOldScore / dDivisors[1]);
							
							if(hasRight()) {
								dDivisors = getDivisor(iMidMult, rand);
								rgdNewSplits[iNewLeft+1][iNewRight+1][iNewMid] = 
									Math.log( dOldScore / dDivisors[0]);
								if(hasMid())
								rgdNewSplits[iNewLeft+1][iNewRight+1][iNewMid+1] = 
									Math.log( dOldScore / dDivisors[1]);
							}							
						}
	}}}
		// The counts are updated together with the array so that they keep matching its shape.
		m_splits = rgdNewSplits;
		m_leftCnt = iNewLeftCnt;
		m_rightCnt = iNewRightCnt;
		m_midCnt = iNewMidCnt;
	}
	
	/** Prints splits */
	public String prettyPrint() {
		StringBuilder sb = new StringBuilder(String.format("SP=%s%n", m_sig));
		for(int iLeft = 0; iLeft < m_leftCnt; iLeft++) {
			for(int iRight = 0; iRight < m_rightCnt; iRight++) {
				for(int iMid = 0; iMid < m_midCnt; iMid++) {
					sb.append(String.format("[%s,%s;%s] : %s : %s%n",
							iLeft, iRight, iMid, 
							m_splits[iLeft][iRight][iMid], 
							Math.exp(m_splits[iLeft][iRight][iMid])));	
		}}}
		return sb.toString();
	}
	
	// Divisors close to iSplits, randomly salted, summing to iSplits*iSplits
	private double[] getDivisor(int iSplits, Random rand) {
		// The single-split case returns exactly 1.0, leaving scores untouched.
		if(iSplits == 1)
			return new double[] {1.0d};
		int iRange = 500;
		int iSub = 1000;
		double dNorm = 1000000;
		double[] toRet = new double[iSplits];
		double dTotal = 0;
		for(int i = 0; i < iSplits-1; i++) {
			// nextInt(1000) gives 0..999, so the salt is -499..500, and positive values are bumped
			// by one, giving -499..501.
			int iSalt = iRange - rand.nextInt(iSub);
			if(iSalt > 0) iSalt++;
			double dVal = (double) iSplits + ((double) iSalt / dNorm);
			toRet[i] = dVal;
			dTotal+= dVal;
		}
		// The last divisor takes up the rest, e.g. for two splits a first divisor of 2.000101
		// leaves 4 - 2.000101 = 1.999899.
		toRet[toRet.length-1] = (double) (iSplits*iSplits) - dTotal;

		return toRet;
	}
	
	// Merge multiple splits back into a more compact form
	public void merge(Map<String,List<Integer>> subsToMerge, 
			Map<String,SplitNodeEntry> symbolFreqs) {
		
		// Frequencies of the parent's sub-symbols, indexed [left][right] in the numbering before
		// this merge.
		SplitNodeEntry sneFreqs = symbolFreqs.get(parentInfo().sig());
		
		//Merge Left
		int iMergedLeft = 0;
		// Flags mark the second member of each merged pair; those slices are dropped when the new
		// array is built.
		boolean[] rgbToDeleteLeft = new boolean[leftCnt()];
		if(hasLeft()) {
			List<Integer> lToMerge = subsToMerge.get(leftTag());
			if(lToMerge != null) {
				iMergedLeft = lToMerge.size();
				for(int iLeft : lToMerge) {
					// A list entry i means sub-symbols i and i+1 are merged into slot i, so each
					// entry must be below the count minus one.
					rgbToDeleteLeft[iLeft + 1] = true;
					for(int iRight = 0; iRight < rightCnt(); iRight++) {
					for(int iMid = 0; iMid < midCnt(); iMid++) {
						// The merged score is weighted by frequency share, e.g. frequencies 3 and
						// 1 give weights 0.75 and 0.25; if both are near zero slot i keeps its own
						// score.
						double dRelTotal = sneFreqs.m_splits[iLeft][iRight] +
										sneFreqs.m_splits[iLeft+1][iRight];
						if(dRelTotal > 1E-20) { 
						double dRelEven = sneFreqs.m_splits[iLeft][iRight] / dRelTotal;
						m_splits[iLeft][iRight][iMid] = MathUtils.log_add(
								Math.log(dRelEven) + m_splits[iLeft][iRight][iMid],
								Math.log(1-dRelEven) + m_splits[iLeft+1][iRight][iMid]);
						}
						// NaN marks the absorbed cell so the final assertion can catch any such
						// cell that survives compaction.
						m_splits[iLeft+1][iRight][iMid] = Double.NaN;						
					}}		
				}}}		
			
		//Merge Right
		int iMergedRight = 0;
		boolean[] rgbToDeleteRight = new boolean[rightCnt()];
		if(hasRight()) {
			List<Integer> lToMerge = subsToMerge.get(rightTag());
			if(lToMerge != null) {
				iMergedRight = lToMerge.size();
				for(int iRight : lToMerge) {
					rgbToDeleteRight[iRight + 1] = true;
					for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
					for(int iMid = 0; iMid < midCnt(); iMid++) {
						// Rows already absorbed by the left merge are not merged again but are
						// marked NaN as well.
						if(!rgbToDeleteLeft[iLeft]) {
							double dRelTotal = 
									sneFreqs.m_splits[iLeft][iRight] +
									sneFreqs.m_splits[iLeft][iRight+1];
							if(dRelTotal > 1E-20) { 
								double dRelEven = 
										sneFreqs.m_splits[iLeft][iRight] / dRelTotal;
								m_splits[iLeft][iRight][iMid] = 
										MathUtils.log_add(
											Math.log(dRelEven) + m_splits[iLeft][iRight][iMid],
											Math.log(1-dRelEven) + m_splits[iLeft][iRight+1][iMid]);
							}
							m_splits[iLeft][iRight+1][iMid] = Double.NaN;	
						}
						else {
							m_splits[iLeft][iRight][iMid] = Double.NaN;	
							m_splits[iLeft][iRight+1][iMid] = Double.NaN;								
						}				
					}}
				}}}				
		
		//Merge Mid
		int iMergedMid = 0;
		boolean[] rgbToDeleteMid = new boolean[midCnt()];
		if(hasMid()) {
			List<Integer> lToMerge = subsToMerge.get(midTag());
			if(lToMerge != null) {
				iMergedMid = lToMerge.size();
				for(int iMid : lToMerge) {
					rgbToDeleteMid[iMid + 1] = true;
					for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
					for(int iRight = 0; iRight < rightCnt(); iRight++) {
						if(!rgbToDeleteLeft[iLeft] && !rgbToDeleteRight[iRight])  {
							// Mid pairs are combined by log_add of the two scores without
							// frequency weights.
							m_splits[iLeft][iRight][iMid] = 
								MathUtils.log_add(m_splits[iLeft][iRight][iMid],
										m_splits[iLeft][iRight][iMid+1]);
							m_splits[iLeft][iRight][iMid+1] = Double.NaN;
						}
						else {
							m_splits[iLeft][iRight][iMid] = Double.NaN;
							m_splits[iLeft][iRight][iMid+1] = Double.NaN;
						}
					}}
				}}}		
						
		// Now fill new matrix
		int iNewLeftCnt = leftCnt() - iMergedLeft;
		// New sizes subtract the list lengths, so each list must hold distinct indices or the
		// sizes will not match the number of flagged slices.
		int iNewRightCnt = rightCnt() - iMergedRight;
		int iNewMidCnt = midCnt() - iMergedMid;
		int iCurLeftMerge = 0;
		
		double[][][] rgdNewSplits = new double[iNewLeftCnt][iNewRightCnt][iNewMidCnt];
		for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
			if(rgbToDeleteLeft[iLeft])
				iCurLeftMerge++;
			else {
				int iCurRightMerge = 0;
				for(int iRight = 0; iRight < rightCnt(); iRight++) {
					if(rgbToDeleteRight[iRight])
						iCurRightMerge++;
					else {
						int iCurMidMerge = 0;
						for(int iMid = 0; iMid < midCnt(); iMid++) {
							if(rgbToDeleteMid[iMid])
								iCurMidMerge++;
							else {
								// Each kept index moves down by the number of deleted slots before
								// it, e.g. deleting 1 and 3 of four maps old 2 to new 1.
								rgdNewSplits[iLeft-iCurLeftMerge][iRight-iCurRightMerge][iMid-iCurMidMerge] = 
									m_splits[iLeft][iRight][iMid];									
							}
						}							
					}
				}
			}
		}
		
		m_splits = rgdNewSplits;
		m_leftCnt = iNewLeftCnt;
		m_rightCnt = iNewRightCnt;
		m_midCnt = iNewMidCnt;			
	
		// Confirms that every NaN-marked cell was dropped and none reached the compacted array.
		for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
			for(int iRight = 0; iRight < rightCnt(); iRight++) {
				for(int iMid = 0; iMid < midCnt(); iMid++) {
					assert(!Double.isNaN(m_splits[iLeft][iRight][iMid]));
	}}}	}
	
	/** Smooths mid probabilities over all pairs of left and right expansions */
	public void hierSmooth() {
		// Counts every left/right pair, including pairs whose score was skipped as infinite, so it
		// ends as leftCnt times rightCnt.
		int iCntSums = 0;
		double[] rgdSums = new double[midCnt()];
		Arrays.fill(rgdSums, Double.NEGATIVE_INFINITY);
		for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
		for(int iRight = 0; iRight < rightCnt(); iRight++) {
			iCntSums++;
			for(int iMid = 0; iMid < midCnt(); iMid++) {
				// Negative infinity (a zero score) is left out of the sum, but the pair still
				// counts in the divisor.
				if(Double.isInfinite(splits()[iLeft][iRight][iMid]))
					continue;
				rgdSums[iMid] = MathUtils.log_add(rgdSums[iMid],splits()[iLeft][iRight][iMid]);
		}}}
		
		// Subtracting the log of the count turns each log sum into the log of the average over
		// pairs.
		for(int iMid = 0; iMid < midCnt(); iMid++)
			rgdSums[iMid] -= Math.log(((double)iCntSums));
		
		for(int iLeft = 0; iLeft < leftCnt(); iLeft++) {
		for(int iRight = 0; iRight < rightCnt(); iRight++) {
			for(int iMid = 0; iMid < midCnt(); iMid++) {
			 	// Each score becomes 0.99 of itself plus 0.01 of its mid's average, e.g. 0.4 with
			 	// average 0.3 gives 0.399.
			 	splits()[iLeft][iRight][iMid] = 
						MathUtils.log_add(splits()[iLeft][iRight][iMid] + Math.log(0.99),
							rgdSums[iMid] + Math.log(0.01));
	}}}	}

	/** Returns true if this is terminal production */
	public boolean isTerminal() {
		// Only productions whose right-hand token has no "~" (or edges with no children) have zero
		// children.
		if(m_children.length == 0)
			return true;
		return false; }
	
	/** Returns the lexical item of a terminal production */
	public String lex() {
		assert(isTerminal());
		// The word is the second token of the signature.
		return m_sig.split(" ")[1]; }
	
	/** All tags except those on parent are forgotten */
	public static String forgetRightHandTags(String sig) {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		// The parent token is kept whole; each later tagged token is cut to the text between its
		// first and second "~", wrapped in tildes.
		for(String sTok : sig.split(" "))
			if(bFirst) {
				bFirst = false;
				sb.append(sTok);
			}
			else if(sTok.contains("~")) {
				if(sb.length()!=0)
					sb.append(" ");
				// For a token such as "B~y~2" this gives "~y~".
				sb.append(String.format("~%s~",sTok.split("~")[1]));		
			}
			else
				sb.append(" %UNK%");
		return sb.toString(); 
	}
	
	/** All tags are forgotten, including those on parent */
	public static String forgetTags(String sig) {
		StringBuilder sb = new StringBuilder();
		// Unlike forgetRightHandTags the parent is cut too, so an untagged first token yields a
		// result starting with " %UNK%".
		for(String sTok : sig.split(" "))
			if(sTok.contains("~")) {
				if(sb.length()!=0)
					sb.append(" ");
				sb.append(String.format("~%s~",sTok.split("~")[1]));		
			}
			else
				sb.append(" %UNK%");
		return sb.toString(); 
	}
}
