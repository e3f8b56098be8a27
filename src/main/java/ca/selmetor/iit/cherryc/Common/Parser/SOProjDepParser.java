/*
 * Finds the highest-scoring projective dependency tree of a sentence, using second-order scores
 * that depend on the head, the modifier and the nearest sibling between them. buildScoreMatrix
 * turns the filter's allowed heads and the weights into a head/sibling/modifier score cube.
 * fillChart runs a bottom-up chart over the split-head constituents named in NT, and
 * recoverDepTree reads the head array back from the stored split points. The chart can instead be
 * scored by a Grammar. When a gold tree is forced to score 0, the same chart rebuilds that tree as
 * a split-head CFG tree or hypergraph. extractFeatures picks siblings by the same convention the
 * scores use.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.Grammar;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Node;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.NonTerminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Terminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SOProjDepParser implements IDepParser {
	/**
	 * Weights that turn the extractor's feature vectors into scores; getAverage builds a new
	 * parser around the averaged vector.
	 */
	IWeightVector m_weights;
	/**
	 * Supplies pair features for head–modifier links and triple features for head–sibling–modifier
	 * links.
	 */
	TripleFeatureExtractor m_tf;
		
	/**
	 * Ordinals index the third dimension of the chart. L[l][r] and R[l][r] are the left half of
	 * the word at r and the right half of the word at l. M joins the right half of one word with
	 * the left half of the next. ML attaches l as a modifier of r, and MR attaches r as a modifier
	 * of l. LT and RT are the single-word terminals at the bottom of each half.
	 */
	private enum NT {M, L, R, ML, MR, LT, RT}; // also used as ints
	/**
	 * Marks links the filter excludes. A sum containing it is negative infinity, so such a
	 * derivation survives in a cell only when every candidate for that cell is negative infinity.
	 */
	private static final double dSMALL = Double.NEGATIVE_INFINITY;
	
	public SOProjDepParser(IWeightVector weights, TripleFeatureExtractor tf) {
		m_weights = weights;
		m_tf = tf;
	}
	
	@Override
	public DepTree parse(Sentence input) {
		double[][][] rgdScores = buildScoreMatrix(input);
		Chart c = fillChart(rgdScores, input, null);
		DepTree dt = recoverDepTree(c, input);
		// A top score of negative infinity arises when every derivation needs a link scored
		// dSMALL; the tree is still returned and only a warning is printed.
		if (Double.isInfinite(c.eTop.score))
			System.err.println("Used a -inf prod");
		return dt;
	}
	
	/**
	 * Every production is scored by the grammar alone, so no weights or features are used and
	 * fillChart receives no score matrix.
	 */
	public DepTree grammarParse(Sentence input, Grammar g) {
		Chart c = fillChart(null, input, g);
		return recoverDepTree(c, input);
	}
		
	/**
	 * Fills cell [h][b][m] for attaching modifier m to head h, where b is the closest earlier
	 * sibling on the same side, or b == h when m is h's first child on that side. Each filled cell
	 * holds the pair score of (h, m) plus the triple score. Cells never filled stay dSMALL.
	 */
	private double[][][] buildScoreMatrix(Sentence input) {
		int iLen = input.length();
		double[][][] rgdScores = new double[iLen][iLen][iLen];
		// Initializes scores to SMALL
		for (int i = 0; i < iLen; i++)
			for (int j = 0; j < iLen; j++)
				Arrays.fill(rgdScores[i][j], SOProjDepParser.dSMALL);
		
		// Builds a fake sentence with every word's index
		int[] fake = new int[iLen];
		for (int i = 0; i < iLen; i++)
			fake[i] = i;
		
		/** Score of each dep. link(h, m) allowed by the filter */
		double[][] rgdPairs = new double[iLen][iLen];
		// Pair scores are computed once per allowed link and reused for every sibling choice
		// below; excluded links and self links stay dSMALL.
		for (int i = 0; i < iLen; i++)
			Arrays.fill(rgdPairs[i], SOProjDepParser.dSMALL);
		// Scores the pairs from the result of the filter
		for (int iMod = 1; iMod < input.length(); iMod++)
			for (int iHead : input.filteredHeads(iMod))
				if (iHead != iMod)
					rgdPairs[iHead][iMod] = score(iHead, iMod, input);	
		// Builds a collection of possible children for every word
			List<List<Integer>> llMods = filteredMods(input);
		
		for (int iMod = 1; iMod < input.length(); iMod++)
			for (int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)
					continue;
				rgdScores[iHead][iHead][iMod] 
					= rgdPairs[iHead][iMod] + score(iHead, iHead, iMod, input);
				// The root gets only its first-child cell, because the S rule in fillChart reads
				// only [0][0][iRoot].
				if (iHead != 0) {
					// Only a word on the same side of the head as the modifier can be its sibling.
					// Example: if 3 may attach to 2 and 2's modifiers are {1, 3}, cell [2][2][3]
					// is filled, 3 is skipped as itself, and 1 is skipped because it lies left of
					// 2 while 3 lies right.
					for (int iBtw : llMods.get(iHead))
						if (iBtw != iMod 
								&& MathUtils.sign(iBtw - iHead) == MathUtils.sign(iMod - iHead)) {
							rgdScores[iHead][iBtw][iMod]
								= rgdPairs[iHead][iMod] + score(iHead, iBtw, iMod, input);
						}
				}			
			}
		return rgdScores;
	}
	
	/**
	 * Inverts the head filter, so entry h lists every modifier allowed to attach to h. Index 0
	 * holds null because the root is left out as a head, so callers must not read it.
	 */
	private List<List<Integer>> filteredMods(Sentence input) {
		List<List<Integer>> llMods = new ArrayList<List<Integer>>(input.length());
		llMods.add(null);
		for (int i = 1; i < input.length(); i++)
			llMods.add(new ArrayList<Integer>());
		for (int iMod = 1; iMod < input.length(); iMod++)
			for (int iHead : input.filteredHeads(iMod))
				if (iHead != iMod && iHead != 0)
					llMods.get(iHead).add(iMod);
		return llMods;
	}
	
	/**
	 * Spans cover words 1..n-1; word 0 stays outside and is joined only by the final S rule.
	 * Exactly one of rgdScores and gram supplies production scores, and the other must be null.
	 * Spans are filled by increasing length, so every sub-span a rule reads is already filled.
	 * Each Entry keeps the split point and rule case that the recovery methods replay.
	 */
	private Chart fillChart(double[][][] rgdScores, Sentence input, Grammar gram) {
		assert (gram == null || rgdScores == null);
		int inputLength = input.length();
		Chart c = new Chart(inputLength, NT.values().length);
		
		// Initialization of the simple cases
		for (int iLeft = 1; iLeft < inputLength; iLeft++) {
			// Single-word halves cost nothing in matrix mode; in grammar mode the unary L and R
			// rules over the terminals carry grammar scores.
			c.rgeChart[iLeft][iLeft][NT.LT.ordinal()] = new Entry(0.0, -1);
			c.rgeChart[iLeft][iLeft][NT.RT.ordinal()] = new Entry(0.0, -1);
			if (gram == null) {
				c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(0.0, -1);
				c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(0.0, -1);
			} else {
				c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(gram.score("L", "", "LT", "", "", input.tag(iLeft)), -1);
				c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(gram.score("R", "RT", "", input.tag(iLeft), "", ""), -1);
			}
		}		
			
		// Fill the chart in a bottom-up way 
		for (int iLen = 1; iLen < inputLength; iLen++)
			for (int iLeft = 1; iLeft < inputLength - iLen; iLeft++) {
				int iRight = iLeft + iLen;
				// M
				for (int iMid = iLeft; iMid < iRight; iMid++) {
					// The M rule joins two halves across the boundary between iMid and iMid+1 and
					// adds no link score of its own.
					c.rgeChart[iLeft][iRight][NT.M.ordinal()] = 
						getBest(c.rgeChart[iLeft][iRight][NT.M.ordinal()],
								c.rgeChart[iLeft][iMid][NT.R.ordinal()],
								c.rgeChart[iMid+1][iRight][NT.L.ordinal()], 0.0, iMid, false);
				
					// ML
					// ML - Case iMid + 1 = iRight => iLeft modifies head iRight
					if (iMid + 1 == iRight) {						
						// Here iLeft becomes the closest left modifier of iRight, so the sibling
						// index equals the head; isAdjacent false marks this case for recovery.
						double dScore;
						if (gram == null)
							dScore = rgdScores[iRight][iRight][iLeft];
						else
							dScore = gram.score("ML", "R", "LT", input.tag(iLeft), "", input.tag(iRight));
						c.rgeChart[iLeft][iRight][NT.ML.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.ML.ordinal()],
									c.rgeChart[iLeft][iMid][NT.R.ordinal()],
									c.rgeChart[iMid + 1][iRight][NT.LT.ordinal()],
									dScore, iMid, false);						
					}
					// MR
					// MR - Case mid == iLeft => iRight modifies head iLeft
					if (iLeft == iMid) {
						// Here iRight becomes the closest right modifier of iLeft, scored with the
						// sibling index equal to the head.
						double dScore;
						if (gram == null)
							dScore = rgdScores[iLeft][iLeft][iRight];
						else
							dScore = gram.score("MR", "RT", "L", input.tag(iLeft), "", input.tag(iRight));
						c.rgeChart[iLeft][iRight][NT.MR.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.MR.ordinal()],
									c.rgeChart[iLeft][iMid][NT.RT.ordinal()],
									c.rgeChart[iMid + 1][iRight][NT.L.ordinal()],
									dScore, iMid, false);
					}
					
					// ML - Case iMid != iLeft && iMid != iRight
					if (iLeft != iMid && iMid != iRight) {
						// In the general case iLeft attaches to iRight with iMid as the next
						// sibling between them. The M item covers the gap between the two
						// siblings, and ML[iMid][iRight] has already attached iMid. When iMid + 1
						// == iRight both ML cases compete for one cell, and the stored isAdjacent
						// flag records which one won.
						double dScore;
						if (gram == null)
							dScore = rgdScores[iRight][iMid][iLeft];
						else
							dScore = gram.score("ML", "M", "ML", input.tag(iLeft), input.tag(iMid), input.tag(iRight));
						c.rgeChart[iLeft][iRight][NT.ML.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.ML.ordinal()],
										c.rgeChart[iLeft][iMid][NT.M.ordinal()],
										c.rgeChart[iMid][iRight][NT.ML.ordinal()],
										dScore, iMid, true);
						
						// MR
						double dScore1;
						// This is the mirror image: iRight attaches to iLeft with iMid as the
						// previous right sibling.
						if (gram == null)
							dScore1 = rgdScores[iLeft][iMid][iRight];
						else
							dScore1 = gram.score("MR", "MR", "M", input.tag(iLeft), input.tag(iMid), input.tag(iRight));
						c.rgeChart[iLeft][iRight][NT.MR.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.MR.ordinal()],
										c.rgeChart[iLeft][iMid][NT.MR.ordinal()],
										c.rgeChart[iMid][iRight][NT.M.ordinal()],
										dScore1, iMid, true);
					}
				} // * for (iMid)
				
			// L | R	
				for (int iMid = iLeft; iMid <= iRight; iMid++) {
					// Closes the left half of iRight, with iMid as its outermost left modifier and
					// L[iLeft][iMid] as iMid's own left half. Matrix mode adds 0 because the link
					// was already scored in ML.
					if (iMid != iRight) {
						double dScore = 0;
						if (gram != null)
							dScore = gram.score("L", "L", "ML", "", input.tag(iMid), input.tag(iRight));
						c.rgeChart[iLeft][iRight][NT.L.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.L.ordinal()],
										c.rgeChart[iLeft][iMid][NT.L.ordinal()],
										c.rgeChart[iMid][iRight][NT.ML.ordinal()],
										dScore, iMid, true);
					}

					// The R rule mirrors L, with iMid as the outermost right modifier of iLeft.
					if (iLeft != iMid) {
						double dScore = 0;
						if (gram != null)
							dScore = gram.score("R", "MR", "R", input.tag(iLeft), input.tag(iMid), "");
						c.rgeChart[iLeft][iRight][NT.R.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.R.ordinal()],
										c.rgeChart[iLeft][iMid][NT.MR.ordinal()],
										c.rgeChart[iMid][iRight][NT.R.ordinal()],
										dScore, iMid, true);
					}
				}
			} // * for (iLen, iLeft)
		// The special rule S -> L R, choosing the word attached to the root node 0
		for (int iRoot = 1; iRoot < inputLength; iRoot++) {
			double dScore;
			if (gram == null)
				dScore = rgdScores[0][0][iRoot];
			else 
				dScore = gram.score("S", "L", "R", "", input.tag(iRoot), "");
			c.eTop = getBest(c.eTop, c.rgeChart[1][iRoot][NT.L.ordinal()],
								c.rgeChart[iRoot][inputLength - 1][NT.R.ordinal()], dScore, iRoot, true);
		}
		return c;
	}
	
	/**
	 * Ties keep the existing entry, so among equal scores the first split tried wins. Both
	 * sub-entries must already be filled, since their scores are read directly.
	 */
	private Entry getBest(Entry current, Entry left, Entry right, double prodScore, int iMid, boolean isAdjacent) {
		double dNewScore = left.score + right.score + prodScore;
		if ((current == null) || (current.score < dNewScore))
			return new Entry(dNewScore, iMid, isAdjacent);
		return current;
	}
	
	/**
	 * The asserts reject -1, the value used elsewhere for "no index"; they only run with
	 * assertions enabled.
	 */
	private double score(int iHead, int iBtw, int iMod, Sentence s) {
		assert (iHead != -1);
		assert (iMod != -1);		
		return m_weights.score(m_tf.extractTripleFeatures(iHead, iBtw, iMod, s));	
	}
	
	private double score(int iHead, int iMod, Sentence s) {
		assert (iHead != -1);
		assert (iMod != -1);		
		return m_weights.score(m_tf.extractPairFeatures(iHead, iMod, s));
	}
	
	/**
	 * The top entry's split is the word under root 0, and its two halves are unfolded from there.
	 * The closing asserts, active only with assertions enabled, check that every word 1..n-1
	 * received a head and the root did not.
	 */
	private DepTree recoverDepTree(Chart c, Sentence input) {
		int[] rgiHeads = new int[input.length()];
		Arrays.fill(rgiHeads, -1);
		// Roots the left and the right subtrees on node 0
		rgiHeads[c.eTop.split] = 0;
		collectHeads(c, 1, c.eTop.split, NT.L, rgiHeads);
		collectHeads(c, c.eTop.split, input.length() - 1, NT.R, rgiHeads);
		
		assert (rgiHeads[0] == -1);
		for (int i = 1; i < input.length(); i++) {
			assert (rgiHeads[i] != -1);
		}		
						
		return new DepTree(input, rgiHeads);
	}
		
	/**
	 * Replays the stored splits top-down and writes each word's head as the rule that attached it
	 * is reached. A head can be written twice, by an L/R entry and by the ML/MR entry below it, so
	 * the asserts accept a repeat of the same value but not a different one.
	 */
	private void collectHeads(Chart c, int iLeft, int iRight, NT nt, int[] rgiHeads) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if (nt == NT.L) {
			if (iLeft != iRight) {
				assert (rgiHeads[e.split] == -1 || rgiHeads[e.split] == iRight);
				rgiHeads[e.split] = iRight;
				collectHeads(c, iLeft, e.split, NT.L, rgiHeads);
				collectHeads(c, e.split, iRight, NT.ML, rgiHeads);
			}
		} else if (nt == NT.R) {
			if (iLeft != iRight) {
				assert (rgiHeads[e.split] == -1 || rgiHeads[e.split] == iLeft);
				rgiHeads[e.split] = iLeft;
				collectHeads(c, iLeft, e.split, NT.MR, rgiHeads);
				collectHeads(c, e.split, iRight, NT.R, rgiHeads);
			}
		} else if (nt == NT.M) {
			assert (iLeft != iRight);
			collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
			collectHeads(c, e.split + 1, iRight, NT.L, rgiHeads);			
		} else if (nt == NT.ML) {
			// ML - case mid + 1 == iRight
			if (e.split + 1 == iRight && !e.isAdjacent) {
				assert (rgiHeads[iLeft] == -1 || rgiHeads[iLeft] == iRight);
				rgiHeads[iLeft] = iRight;
				collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
				collectHeads(c, e.split + 1, iRight, NT.LT, rgiHeads);
			// ML - General case
			} else {
				assert (e.isAdjacent);
				assert (iLeft != e.split && iRight != e.split); 
				assert (rgiHeads[e.split] == -1 || rgiHeads[e.split] == iRight);
				assert (rgiHeads[iLeft] == -1 || rgiHeads[iLeft] == iRight);
				rgiHeads[e.split] = iRight;
				rgiHeads[iLeft] = iRight;
				collectHeads(c, iLeft, e.split, NT.M, rgiHeads);
				collectHeads(c, e.split, iRight, NT.ML, rgiHeads);
			}
		} else if (nt == NT.MR) {
			// MR - mid == iLeft
			if (e.split == iLeft && !e.isAdjacent) {
				assert (rgiHeads[iRight] == -1 || rgiHeads[iRight] == iLeft);
				rgiHeads[iRight] = iLeft;
				collectHeads(c, iLeft, e.split, NT.RT, rgiHeads);
				collectHeads(c, e.split + 1, iRight, NT.L, rgiHeads);
			// MR - General case	
			} else {
				assert (e.isAdjacent);
				assert (iLeft != e.split && iRight != e.split);
				assert (rgiHeads[e.split] == -1 || rgiHeads[e.split] == iLeft);
				assert (rgiHeads[iRight] == -1 || rgiHeads[iRight] == iLeft);
				rgiHeads[e.split] = iLeft;
				rgiHeads[iRight] = iLeft;
				collectHeads(c, iLeft, e.split, NT.MR, rgiHeads);
				collectHeads(c, e.split, iRight, NT.M, rgiHeads);
			}		
		} else if (nt == NT.LT || nt == NT.RT){
			// Nothing should be in between
		} else {
			assert (false);
		}
				
	}
		
	/**
	 * Forces the chart to reproduce dt. Every link of dt scores 0 with any sibling and every other
	 * cell scores -1. The best derivation therefore reaches 0 only by using dt's links alone,
	 * which needs dt to be projective with a single word under the root. That derivation is then
	 * read out as a tree of split-head constituents.
	 */
	public Tree convertDepTreeToSplitHeadCFG(DepTree dt) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][][] rgdScores = new double[iLen][iLen][iLen];
		for (int i = 0; i < iLen; i++)
			for (int j = 0; j < iLen; j++)
				Arrays.fill(rgdScores[i][j], -1.0);		
		for (int i = 1; i < iLen; i++)
			for (int j = 0; j < iLen; j++) 
				rgdScores[dt.head(i)][j][i] = 0.0;
		Chart c = fillChart(rgdScores, input, null);
		assert (c.eTop.score == 0.0);
		return recoverSplitHeadCFG(c, input);
	}
	
	/**
	 * Runs the same 0/-1 construction and requires the recovered heads to equal dt. Without
	 * assertions enabled it only runs the chart.
	 */
	public void checkDTRecovery(DepTree dt) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][][] rgdScores = new double[iLen][iLen][iLen];
		for (int i = 0; i < iLen; i++)
			for (int j = 0; j < iLen; j++)
				Arrays.fill(rgdScores[i][j], -1.0);		
		for (int i = 1; i < iLen; i++)
			for (int j = 0; j < iLen; j++) 
				rgdScores[dt.head(i)][j][i] = 0.0;
		Chart c = fillChart(rgdScores, input, null);
		assert (c.eTop.score == 0.0);
		DepTree dtTest = recoverDepTree(c, input);
	    assert (dtTest.equals(dt));				
	}
	
	/**
	 * The S rule becomes a ~S~ node whose two children are the root word's left and right halves.
	 */
	private Tree recoverSplitHeadCFG(Chart c, Sentence input) {
		NonTerminal root = new NonTerminal("~S~", "", null);
		root.addChild(collectSplitHeadCFG(c, 1, c.eTop.split, NT.L, root, input));
		root.addChild(collectSplitHeadCFG(c, c.eTop.split, input.length() - 1, NT.R, root, input));
		return new Tree(root);
	}
	
	/**
	 * Walks the chart like collectHeads but builds nodes instead of writing heads. Labels carry
	 * the tag of the word heading the constituent: the right end for L and LT, the left end for R
	 * and RT, and both ends for M, ML and MR. A single-word L or R span gets one terminal child.
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, NT nt, Node parent, Sentence input) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		String sTagLeft = input.tag(iLeft);
		String sTagRight = input.tag(iRight);
		
		if (nt == NT.L) {
			if (iLeft != iRight) {
				NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.L, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.ML, toRet, input));
				return toRet;
			} else {
				NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, iRight, NT.LT, toRet, input));
				// we should have a Terminal now
				return toRet;
			}
		} else if (nt == NT.R) {
			if (iLeft != iRight) {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~R~", "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.MR, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.R, toRet, input));
				return toRet;
			} else {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~R~", "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, iRight, NT.RT, toRet, input));
				return toRet;
			}
		} else if (nt == NT.M) {
			assert (iLeft != iRight);
			NonTerminal toRet = new NonTerminal(sTagLeft + "~M~" + sTagRight, "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input));
			toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.L, toRet, input));
			return toRet;
		} else if (nt == NT.ML) {
			// ML - case mid + 1 == iRight
			if (e.split + 1 == iRight && !e.isAdjacent) {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~ML~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.LT, toRet, input));
				return toRet;
			// ML - General case
			} else {
				assert (e.isAdjacent);
				NonTerminal toRet = new NonTerminal(sTagLeft + "~ML~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.M, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.ML, toRet, input));
				return toRet;
			}
		} else if (nt == NT.MR) {
			// MR - mid == iLeft
			if (e.split == iLeft && !e.isAdjacent) {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~MR~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.RT, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.L, toRet, input));
				return toRet;
			// MR - General case	
			} else {
				assert (e.isAdjacent);
				NonTerminal toRet = new NonTerminal(sTagLeft + "~MR~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.MR, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.M, toRet, input));
				return toRet;
			}		
		} else if (nt == NT.LT){
			assert (iLeft == iRight);
			// Nothing should be in between
			return new Terminal("~LT~" + sTagRight, "", input.word(iLeft), parent);
		} else if (nt == NT.RT) {
			assert (iLeft == iRight);
			return new Terminal(sTagLeft + "~RT~", "", input.word(iRight), parent);
		} else {
			assert (false);
		}
		return null;
	}

	/**
	 * Each call to iterator() reads the file again through DepTree.ReadFromMST, so the result can
	 * be traversed more than once. Trees are converted one per next() call.
	 */
	public Iterable<HyperGraph<CfgEI>> read_SplitHeadHG_From_MST(final String sFileName) {
		return new Iterable<HyperGraph<CfgEI>>() {
			@Override
			public Iterator<HyperGraph<CfgEI>> iterator() {
				return new Iterator<HyperGraph<CfgEI>>() {
					Iterator<DepTree> m_dtit;
					DepTree m_dt;
					
					{
						// The first tree is read eagerly on iterator creation; for an empty file
						// m_dt is simply null, so hasNext() is false.
						m_dtit = DepTree.ReadFromMST(sFileName).iterator(); 
						m_dt = m_dtit.next();
					}
					@Override
					public boolean hasNext() {
						if (m_dt != null)
							return true;
						return false;
					}

					@Override
					public HyperGraph<CfgEI> next() {
						// The lookahead tree is advanced before conversion, so hasNext() never
						// reads. After the last tree, next() returns null rather than throwing.
						DepTree result = m_dt;
						if (m_dt != null) {
							m_dt = m_dtit.next();
							Tree t = convertDepTreeToSplitHeadCFG(result);
							return HyperGraph.from(t);
						}
						return null;
					}
	
					@Override
					public void remove() {
						throw new UnsupportedOperationException();						
					}		
				};
			};
		};	
	}

	@Override
	public HashRealFV extractFeatures(DepTree tree) {
		HashRealFV fv = new HashRealFV();
		for (int iMod = 1; iMod < tree.length(); iMod++) {
			int iHead = tree.head(iMod);
			int iBtw = -1;
			
			if (iHead == 0) {
				iBtw = 0;
			} else if (iMod > iHead) {
				// Example: if words 2 and 3 both have head 1, the scan for modifier 3 stops at 2.
				// For modifier 2 it finds nothing and leaves iBtw at 1, the head.
				for (iBtw = iMod - 1; iBtw > iHead; iBtw--) {
					if (tree.head(iBtw) == iHead)
						break;
				}
			} else if (iMod < iHead) {
				for (iBtw = iMod + 1; iBtw < iHead; iBtw++) {
					if (tree.head(iBtw) == iHead)
						break;
				}
			} else {
				assert(false);
			}
			
			fv.append(m_tf.extractAllFeatures(iHead, iBtw, iMod, tree.sentence()));
		}
		
		return fv;
	}

	@Override
	public IDepParser getAverage() {
		// The new parser keeps the same extractor with averaged weights, and this parser keeps its
		// own vector.
		return new SOProjDepParser(m_weights.average(), m_tf);
	}
	
	@Override
	public IWeightVector weights() {
		return m_weights;
	}
}
