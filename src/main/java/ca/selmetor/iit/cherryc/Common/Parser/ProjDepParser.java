package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.Grammar;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Node;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.NonTerminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Terminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Projective dependency parser using a split-head chart.
 */
public class ProjDepParser implements IDepParser {
	/**
	 * Weight vector scoring first order edge parts.
	 */
	IWeightVector m_weights;

	/**
	 * The pair feature extractor used by this, provided in the constructor.
	 */
	PairFeatureExtractor m_pf;

	/**
	 * Significantly small number
	 */
	private static final double dSMALL = Double.NEGATIVE_INFINITY;

	/**
	 * Represents the non-terminals of our chart, with multiple chart elements
	 * per cell.
	 * 
	 */
	private enum NT {
		M, L, R
	}

	/**
	 * Construct from a weight vector and a pair feature extractor.
	 * 
	 * @param weights
	 *        weight vector representing edge scores
	 * @param pf
	 *        pair feature extractor
	 */
	public ProjDepParser(IWeightVector weights, PairFeatureExtractor pf) {
		m_weights = weights;
		m_pf = pf;
	}

	@Override
	public DepTree parse(Sentence input) {
		double[][] rgdScores = buildScoreMatrix(input);
		Chart c = fillChart(rgdScores, input.length());
		DepTree dt = recoverDepTree(c, input);
		// Infinite only when every complete tree needed an arc outside the filtered heads; a tree
		// is still returned.
		if (Double.isInfinite(c.eTop.score)) {
			System.err.println("Used a -inf prod");
			System.err.println(TokUtils.appendTokens(input.words(), " "));
			System.err.println(TokUtils.appendTokens(input.tags(), " "));
		}
		return dt;
	}

	/**
	 * Construct a table of edge scores for this input. Edges not among the
	 * filtered heads score negative infinity.
	 * 
	 * @param input
	 *        sentence
	 * @return matrix of edge scores indexed by head and modifier
	 */
	private double[][] buildScoreMatrix(Sentence input) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		for (int i = 0; i < iLen; ++i)
			Arrays.fill(rgdScores[i], Double.NEGATIVE_INFINITY);

		for (int iMod = 1; iMod < input.length(); ++iMod)
			for (int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)
					continue;
				rgdScores[iHead][iMod] = score(iHead, iMod, input);
			}
		return rgdScores;
	}

	/**
	 * Build a chart for this matrix of scores.
	 * 
	 * @param rgdScores
	 *        array of edge scores
	 * @param inputLength
	 *        length of sentence
	 * @return the filled chart
	 */
	private Chart fillChart(double[][] rgdScores, int inputLength) {
		// Index 0 is the artificial root and never appears inside a span; spans run over words
		// 1..inputLength-1. L[i][j] is a half-tree headed at j reaching left to i, R[i][j] a
		// half-tree headed at i reaching right to j, and M[i][j] joins R[i][k] with L[k+1][j]
		// before an arc between i and j is added.
		Chart c = new Chart(inputLength, NT.values().length);

		for (int iLeft = 1; iLeft < inputLength; ++iLeft) {
			// Single-word halves cost nothing; split -1 marks a leaf, which collectHeads never
			// reads because it returns on iLeft == iRight.
			c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(0.0, -1);
			c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(0.0, -1);
		}
		// Spans are filled by increasing length, so every sub-span a rule reads is already final.
		for (int iLen = 1; iLen < inputLength; ++iLen) {
			// The bound keeps iRight at most inputLength-1; for inputLength 4, iLen 1 gives iLeft
			// 1..2 and iLen 2 gives only iLeft 1.
			for (int iLeft = 1; iLeft < inputLength - iLen; ++iLeft) {
				int iRight = iLeft + iLen;
				// M
				for (int iMid = iLeft; iMid < iRight; ++iMid)
					c.rgeChart[iLeft][iRight][NT.M.ordinal()] = getBest(c.rgeChart[iLeft][iRight][NT.M.ordinal()],
							c.rgeChart[iLeft][iMid][NT.R.ordinal()], c.rgeChart[iMid + 1][iRight][NT.L.ordinal()], 0.0, iMid);
				// L, R
				for (int iMid = iLeft; iMid <= iRight; ++iMid) {
					// With iMid == iRight the rule would need M[iRight][iRight], which is never
					// filled, and would attach the head to itself.
					if (iMid != iRight)
						c.rgeChart[iLeft][iRight][NT.L.ordinal()] = getBest(c.rgeChart[iLeft][iRight][NT.L.ordinal()],
								c.rgeChart[iLeft][iMid][NT.L.ordinal()], c.rgeChart[iMid][iRight][NT.M.ordinal()],
								rgdScores[iRight][iMid], iMid);
					// Mirror case: iMid == iLeft would read M[iLeft][iLeft] and attach iLeft to
					// itself.
					if (iLeft != iMid)
						c.rgeChart[iLeft][iRight][NT.R.ordinal()] = getBest(c.rgeChart[iLeft][iRight][NT.R.ordinal()],
								c.rgeChart[iLeft][iMid][NT.M.ordinal()], c.rgeChart[iMid][iRight][NT.R.ordinal()],
								rgdScores[iLeft][iMid], iMid);
				}
			}
		}
		// Exactly one word attaches to the root: the best r combining L[1][r], R[r][n-1] and the
		// root arc score. If the sentence has no words, eTop stays null.
		for (int iRoot = 1; iRoot < inputLength; ++iRoot)
			c.eTop = getBest(c.eTop, c.rgeChart[1][iRoot][NT.L.ordinal()], c.rgeChart[iRoot][inputLength - 1][NT.R.ordinal()],
					rgdScores[0][iRoot], iRoot);
		return c;
	}

	/**
	 * Gets the best.
	 * 
	 * @param current
	 *        current best chart entry
	 * @param left
	 *        left chart entry
	 * @param right
	 *        right chart entry
	 * @param prodScore
	 *        score of production
	 * @param iMid
	 *        index of the sub-span division
	 * @return best entry
	 */
	private Entry getBest(Entry current, Entry left, Entry right, double prodScore, int iMid) {
		// Negative infinity propagates through the sum, so a span that needs a filtered-out arc
		// keeps a -inf entry rather than staying null.
		double dNewScore = left.score + right.score + prodScore;
		// A null current always takes the new entry, even at -inf, so every reachable cell is
		// filled. The strict comparison keeps the first split seen on ties.
		if (current == null || current.score < dNewScore)
			return new Entry(dNewScore, iMid);
		else
			return current;
	}

	private double score(int iHead, int iMod, Sentence input) {
		assert iHead != -1;
		assert iMod != -1;
		return m_weights.score(m_pf.extractFeatures(iHead, iMod, input));
	}

	/**
	 * @param c
	 *        parse chart
	 * @param input
	 *        sentence
	 * @return the dependency parse represented by the chart
	 */
	private DepTree recoverDepTree(Chart c, Sentence input) {
		int[] rgiHeads = new int[input.length()];
		Arrays.fill(rgiHeads, -1);
		// The root's child is the split of eTop; its left and right halves are then walked for the
		// remaining heads.
		rgiHeads[c.eTop.split] = 0;
		collectHeads(c, 1, c.eTop.split, NT.L, rgiHeads);
		collectHeads(c, c.eTop.split, input.length() - 1, NT.R, rgiHeads);
		assert rgiHeads[0] == -1;
		for (int i = 1; i < input.length(); ++i)
			assert rgiHeads[i] != -1;
		return new DepTree(input, rgiHeads);
	}

	/**
	 * Recursive method for finding dependency heads.
	 * 
	 * @param c
	 *        the chart
	 * @param iLeft
	 *        left index
	 * @param iRight
	 *        right index
	 * @param nt
	 *        non-terminal type
	 * @param rgiHeads
	 *        set of collected heads
	 */
	private void collectHeads(Chart c, int iLeft, int iRight, NT nt, int[] rgiHeads) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if (nt == NT.L) {
			if (iLeft == iRight)
				return;
			// Each word receives its head exactly once: in an L entry the split is the modifier
			// and iRight its head, in an R entry iLeft is the head.
			assert rgiHeads[e.split] == -1;
			rgiHeads[e.split] = iRight;
			collectHeads(c, iLeft, e.split, NT.L, rgiHeads);
			collectHeads(c, e.split, iRight, NT.M, rgiHeads);
		} else if (nt == NT.R) {
			if (iLeft == iRight)
				return;
			assert rgiHeads[e.split] == -1;
			rgiHeads[e.split] = iLeft;
			collectHeads(c, iLeft, e.split, NT.M, rgiHeads);
			collectHeads(c, e.split, iRight, NT.R, rgiHeads);
		} else if (nt == NT.M) {
			assert iLeft != iRight;
			collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
			// M splits at iMid and iMid+1, unlike L and R, which share the split word between both
			// halves.
			collectHeads(c, e.split + 1, iRight, NT.L, rgiHeads);
		} else
			assert false;
	}

	public DepTree grammarParse(Sentence input, Grammar g) {
		double[][] rgdScores = buildScoreMatrix(input, g);
		Chart c = fillChart(rgdScores, input.length());
		return recoverDepTree(c, input);
	}

	private double[][] buildScoreMatrix(Sentence input, Grammar g) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		for (int i = 0; i < iLen; ++i)
			Arrays.fill(rgdScores[i], Double.NEGATIVE_INFINITY);

		for (int iMod = 1; iMod < input.length(); ++iMod)
			for (int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)
					continue;
				// The head's position relative to the modifier picks which split-head rule the arc
				// corresponds to, so the matrix matches the rules fillChart applies.
				if (iHead == 0)
					// attachment to the root
					rgdScores[iHead][iMod] = g.score("S", "L", "R", "", input.tag(iMod), "");
				else if (iHead > iMod) {
					// modifier left of its head
					rgdScores[iHead][iMod] = g.score("L", "L", "M", "", input.tag(iMod), input.tag(iHead));
				} else
					rgdScores[iHead][iMod] = g.score("R", "M", "R", input.tag(iHead), input.tag(iMod), "");
			}
		return rgdScores;
	}

	public Tree convertDepTreeToSplitHeadCFG(DepTree dt, boolean bMaskPos) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		for (int i = 0; i < iLen; ++i)
			Arrays.fill(rgdScores[i], -1.0);

		for (int i = 1; i < iLen; ++i)
			rgdScores[dt.head(i)][i] = 0.0;
		Chart c = fillChart(rgdScores, input.length());
		// Only a tree reached with score 0 uses nothing but gold arcs, so the rebuilt CFG shares
		// the gold tree's heads.
		assert c.eTop.score == 0.0;
		return recoverSplitHeadCFG(c, input, bMaskPos);
	}

	private Tree recoverSplitHeadCFG(Chart c, Sentence input, boolean bMaskPos) {
		NonTerminal root = new NonTerminal("~S~", "", null);
		root.addChild(collectSplitHeadCFG(c, 1, c.eTop.split, NT.L, root, input, bMaskPos));
		root.addChild(collectSplitHeadCFG(c, c.eTop.split, input.length() - 1, NT.R, root, input, bMaskPos));
		return new Tree(root);
	}

	/**
	 * Recursive method for building the split-head CFG subtree of a chart
	 * entry.
	 * 
	 * @param c
	 *        the chart
	 * @param iLeft
	 *        left index
	 * @param iRight
	 *        right index
	 * @param nt
	 *        non-terminal type
	 * @param parent
	 *        parent node
	 * @param input
	 *        sentence
	 * @param bMaskPos
	 *        whether tags are replaced by "X"
	 * @return the subtree for this entry
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, NT nt, Node parent, Sentence input, boolean bMaskPos) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		String sTagLeft = stripDashes(input.tag(iLeft));
		String sTagRight = stripDashes(input.tag(iRight));
		// Masking keeps the structure and words but gives every label the same tag, so trees of
		// equal shape get equal labels.
		if (bMaskPos) {
			sTagRight = "X";
			sTagLeft = "X";
		}
		if (nt == NT.L) {
			if (iLeft == iRight) {
				NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
				toRet.addChild(new Terminal("~LT~" + sTagRight, "", fixLex(input.word(iLeft)), toRet));
				return toRet;
			}
			NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.L, toRet, input, bMaskPos));
			toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.M, toRet, input, bMaskPos));
			return toRet;
		}
		else if (nt == NT.R) {
			if (iLeft == iRight) {
				NonTerminal toRet = new NonTerminal(sTagLeft+"~R~", "", parent);
				toRet.addChild(new Terminal(sTagLeft+"~RT~", "", fixLex(input.word(iLeft)), toRet));
				return toRet;
			}
			NonTerminal toRet = new NonTerminal(sTagLeft+"~R~", "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.M, toRet, input, bMaskPos));
			toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.R, toRet, input, bMaskPos));
			return toRet;
		}
		else if (nt == NT.M) {
			assert iLeft != iRight;
			NonTerminal toRet = new NonTerminal(sTagLeft+"~M~"+sTagRight, "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input, bMaskPos));
			// The right half starts at split+1, matching the M rule in fillChart.
			toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.L, toRet, input, bMaskPos));
			return toRet;
		}
		else{
			assert false;
			return null;
		}
	}

	private String stripDashes(String sTag) {
		return sTag;
	}

	private String fixLex(String sLex) {
		return sLex;
	}

	public Iterable<HyperGraph<CfgEI>> read_SplitHeadHG_From_MST(final String sFileName, final boolean bMaskPos) {
		return new Iterable<HyperGraph<CfgEI>>() {
			public Iterator<HyperGraph<CfgEI>> iterator() {
				return new Iterator<HyperGraph<CfgEI>>() {
					Iterator<DepTree> m_dtit;

					DepTree m_dt;
					{
						m_dtit = DepTree.ReadFromMST(sFileName).iterator();
						m_dt = m_dtit.next();
					}

					public boolean hasNext() {
						// The end is signalled only by m_dt becoming null, which happens only if
						// m_dtit.next() returns null instead of throwing.
						if (m_dt != null)
							return true;
						else
							return false;
					}

					public HyperGraph<CfgEI> next() {
						DepTree result = m_dt;
						if (m_dt != null) {
							m_dt = m_dtit.next();
							Tree t = convertDepTreeToSplitHeadCFG(result, bMaskPos);
							return HyperGraph.from(t);
						}
						return null;
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};

	}

	/**
	 * Recomputes each entry in the best derivation from its children and arc score, and reports
	 * any mismatch larger than 1e-5.
	 */
	private void checkScores(Chart c, int iLeft, int iRight, NT nt, double[][] rgdScores) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if (nt == NT.L) {
			if (iLeft == iRight)
				return;
			double dScore = rgdScores[iRight][e.split] + c.rgeChart[iLeft][e.split][NT.L.ordinal()].score
					+ c.rgeChart[e.split][iRight][NT.M.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s+%s+%s=%s, split=%s%n", nt, iLeft, iRight, e.score,
						rgdScores[iRight][e.split], c.rgeChart[iLeft][e.split][NT.L.ordinal()].score,
						c.rgeChart[e.split][iRight][NT.M.ordinal()].score, dScore, e.split);
			checkScores(c, iLeft, e.split, NT.L, rgdScores);
			checkScores(c, e.split, iRight, NT.M, rgdScores);
		} else if (nt == NT.R) {
			if (iLeft == iRight)
				return;
			double dScore = rgdScores[iLeft][e.split] + c.rgeChart[iLeft][e.split][NT.M.ordinal()].score
					+ c.rgeChart[e.split][iRight][NT.R.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s%n", nt, iLeft, iRight, e.score, dScore);
			checkScores(c, iLeft, e.split, NT.M, rgdScores);
			checkScores(c, e.split, iRight, NT.R, rgdScores);
		} else if (nt == NT.M) {
			double dScore = c.rgeChart[iLeft][e.split][NT.R.ordinal()].score + c.rgeChart[e.split + 1][iRight][NT.L.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s%n", nt, iLeft, iRight, e.score, dScore);
			checkScores(c, iLeft, e.split, NT.R, rgdScores);
			checkScores(c, e.split + 1, iRight, NT.L, rgdScores);
		} else
			assert false;
	}

	/**
	 * Finds the projective tree that uses the most gold arcs among the filtered heads; its score
	 * is minus the number of non-gold arcs.
	 */
	public DepTree oracleParse(DepTree tree, Sentence input) {
		double[][] rgdScores = buildScoreMatrix(tree, input);
		Chart c = fillChart(rgdScores, input.length());
		DepTree dt = recoverDepTree(c, input);
		if (Double.isInfinite(c.eTop.score)) {
			System.err.println("Used a -inf prod");
		}
		return dt;
	}

	/**
	 * Construct a table of edge scores for this input, scoring the edges of
	 * the given tree 0 and all others -1.
	 * 
	 * @param tree
	 *        reference dependency tree
	 * @param input
	 *        sentence
	 * @return matrix of edge scores indexed by head and modifier
	 */
	private double[][] buildScoreMatrix(DepTree tree, Sentence input) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		for (int i = 0; i < iLen; ++i)
			Arrays.fill(rgdScores[i], -1.0);

		for (int iMod = 1; iMod < input.length(); ++iMod)
			for (int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)
					continue;
				if (tree.head(iMod) == iHead)
					rgdScores[iHead][iMod] = 0.0;
			}
		return rgdScores;
	}

	@Override
	public HashRealFV extractFeatures(DepTree tree) {
		HashRealFV fv = new HashRealFV();
		// Gold features add up one pair vector per word, each with its head as given by the tree,
		// which keeps them in the same space as the scores parse() maximises.
		for (int iMod = 1; iMod < tree.length(); ++iMod)
			fv.append(m_pf.extractFeatures(tree.head(iMod), iMod, tree.sentence()));
		return fv;
	}

	@Override
	public IDepParser getAverage() {
		// The averaged parser shares the feature extractor but gets the averaged weights.
		return new ProjDepParser(m_weights.average(), m_pf);
	}

	@Override
	public IWeightVector weights() {
		return m_weights;
	}

}
