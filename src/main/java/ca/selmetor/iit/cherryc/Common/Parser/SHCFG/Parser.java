/*
 * Parses a sentence with a split-head grammar skeleton by dynamic programming over a chart of
 * spans, running either in a max ring that keeps back-pointers or in a log-sum ring. Every public
 * entry point first initializes the scorer with the sentence, because each chart pass calls it,
 * and then fills the inside chart. max_parse and max_hg follow back-pointers down from the top
 * entry to rebuild the best tree. inside_parse returns the summed top score. extractHypergraph
 * adds an outside pass and keeps only edges whose best derivation is close enough to the best
 * parse. Chart positions run from 1 to length-1 and index 0 is never filled.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.Chart;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.Entry;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Node;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.NonTerminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Terminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Parser
{
	/**
	 * Supplies the production lists by kind, the nonterminal count, the vocabulary and node names;
	 * every chart is sized from numNT().
	 */
	GramSkel m_skeleton;
	/**
	 * Gives a score for a production at (left, mid, right), with mid -1 for unaries;
	 * initialize(input) is called before any pass that scores.
	 */
	IProdScorer m_scorer;

	/**
	 * vit keeps the highest-scoring derivation and its split and production; sum accumulates with
	 * MathUtils.log_add and records -1 for both, so sum charts cannot be traced back.
	 */
	public static enum Ring {vit, sum};
	Ring m_ring;

	public Parser(GramSkel gs, IProdScorer scorer)
	{
		m_skeleton = gs;
		m_scorer = scorer;
	}

	public DepTree max_parse(Sentence input)
	{
		m_scorer.initialize(input);
		Chart c = fillInsideChart(input, Ring.vit);
		HyperGraph<CfgEI> hg = recoverMaxHG(c, input);
		return HGConverter.ShHgToDepTree(hg);
	}

	public HyperGraph<CfgEI> max_hg(Sentence input)
	{
		m_scorer.initialize(input);
		Chart c = fillInsideChart(input, Ring.vit);

		// Side effect on standard error; an empty chart top makes this line throw before any
		// recovery.
		System.err.println("Max parse score " + c.eTop.score);

		return recoverMaxHG(c, input);
	}

	/**
	 * If no start production completes, eTop stays null and reading its score throws a
	 * NullPointerException.
	 */
	public double inside_parse(Sentence input)
	{
		m_scorer.initialize(input);
		Chart cInside = fillInsideChart(input, Ring.sum);
		return cInside.eTop.score;
	}

	/**
	 * Both charts use the vit ring, so inside plus outside at an item is the score of the best
	 * full parse through it. The threshold passed on is -dLogRatio: with dLogRatio 5, an edge
	 * survives when its best parse is within 5 of the best overall score. The sanity loop runs
	 * only with Java assertions enabled.
	 */
	public HyperGraph<CfgEI> extractHypergraph(Sentence input, double dLogRatio)
	{
		m_scorer.initialize(input);
		Chart cInside = fillInsideChart(input, Ring.vit);
		Chart cOutside = fillOutsideChart(input, cInside, Ring.vit);

		//Sanity check: best tree in inside and outside chart should have same score
		for(int i = 1; i < input.length(); i++)
			for(int iNT : Arrays.asList(m_skeleton.voc().lookupIndex("LT"), m_skeleton.voc().lookupIndex("RT")))
				assert(Math.abs(cOutside.rgeChart[i][i][iNT].score - cInside.eTop.score) < 1.0e-10) : "Inside and outside do not agree";

		return buildFilteredHypergraph(input, cInside, cOutside, -dLogRatio);
	}

	/**
	 * The fill order is terminals, unaries, spans by increasing length, and then start
	 * productions. Each step reads only entries that earlier steps wrote.
	 */
	private Chart fillInsideChart(Sentence input, Ring ring)
	{
		int inputLength = input.length();

		Chart c = new Chart(inputLength, m_skeleton.numNT());

		//Terminals
		for(int iLeft = 1; iLeft < inputLength; iLeft++)
			for(Production p : m_skeleton.termProds())
			{
				// Written unconditionally with score 0 and split -1, so if two terminal
				// productions share a parent, the later one in termProds replaces the earlier one.
				c.rgeChart[iLeft][iLeft][p.parent()] = new Entry(0.0, -1, p.index()); //Base case
			}

		//Unaries
		for(int iLeft = 1; iLeft < inputLength; iLeft++)
		{
			// Makes a single pass in list order, so a unary reading another unary's parent sees it
			// only if that production came earlier in unaProds.
			for(Production p : m_skeleton.unaProds())
			{
				c.rgeChart[iLeft][iLeft][p.parent()] = 
						completeEntry(c.rgeChart[iLeft][iLeft][p.parent()], 
						p.index(), c.rgeChart[iLeft][iLeft][p.child()], 
						m_scorer.score(p, iLeft, -1, iLeft), ring);
			}
		}

		//Dynamic program
		for(int iLen = 1; iLen < inputLength; iLen++)
			for(int iLeft = 1; iLeft < inputLength - iLen; iLeft++)
			{
				// With inputLength 4 (positions 1..3), iLen 1 gives [1,2] and [2,3], and iLen 2
				// gives [1,3]; the bound on iLeft keeps iRight at most inputLength-1.
				int iRight = iLeft+iLen;

				//First score transitions
				//If any transitions have same parent and midpoint,
				//they will be added first
				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.firstBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						// The right child starts at p.getMid(iMid), so the production decides
						// whether both halves share the midpoint. The raw iMid is what gets scored
						// and stored as the split, and recovery applies getMid again.
						c.rgeChart[iLeft][iRight][p.parent()] = 
								completeEntry(c.rgeChart[iLeft][iRight][p.parent()], 
										p.index(),
										c.rgeChart[iLeft][iMid][p.left()], c.rgeChart[p.getMid(iMid)][iRight][p.right()],
										m_scorer.score(p, iLeft, iMid, iRight), iMid, ring );
					}

				// This second pass over the same span runs only after all first-order productions
				// are done; the outside and filtering passes run the two lists in the reverse
				// order.
				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.secondBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						c.rgeChart[iLeft][iRight][p.parent()] = 
								completeEntry(c.rgeChart[iLeft][iRight][p.parent()], 
										p.index(),
										c.rgeChart[iLeft][iMid][p.left()], c.rgeChart[p.getMid(iMid)][iRight][p.right()],
										m_scorer.score(p, iLeft, iMid, iRight), iMid, ring );
					}
			}

		//Start transitions: once we have scored each analysis at root, do argmax over them
		for(Production p : m_skeleton.startProds())
			for(int iRoot = 1; iRoot < inputLength; iRoot++)
			{
				// Left covers [1,iRoot] and right covers [iRoot,n-1], so both include the root
				// position. The root goes into eTop as the split, which recoverMaxHG reads back.
				c.eTop = completeEntry(c.eTop, p.index(), 
						c.rgeChart[1][iRoot][p.left()], c.rgeChart[iRoot][inputLength-1][p.right()],
						m_scorer.score(p, 1, iRoot, inputLength-1), iRoot, ring);
			}

		return c;
	}

	/**
	 * Computes outside scores top-down from the inside chart. The parent's outside entry and the
	 * sibling's inside entry take the places of the two children in completeEntry, so both rings
	 * combine exactly as in the inside pass.
	 */
	private Chart fillOutsideChart(Sentence input, Chart cInside, Ring ring)
	{
		int inputLength = input.length();

		Chart c = new Chart(inputLength, m_skeleton.numNT());
		// The root's outside score is 0, so a root child's outside is just the production score
		// plus its sibling's inside score.
		c.eTop = new Entry(0.0, -1); //Base case

		//Start transitions
		for(Production p : m_skeleton.startProds())
			for(int iRoot = 1; iRoot < inputLength; iRoot++)
			{
				double dScore = m_scorer.score(p, 1, iRoot, inputLength-1);

				c.rgeChart[1][iRoot][p.left()] = 
						completeEntry(c.rgeChart[1][iRoot][p.left()], 
								p.index(),
								c.eTop,
								cInside.rgeChart[iRoot][inputLength-1][p.right()], 
								dScore, iRoot, ring);

				c.rgeChart[iRoot][inputLength-1][p.right()] = 
						completeEntry(c.rgeChart[iRoot][inputLength-1][p.right()], 
								p.index(),
								c.eTop,
								cInside.rgeChart[1][iRoot][p.left()], 
								dScore, iRoot, ring);
			}

		//Dynamic program from top down, using inside chart
		for(int iLen = input.length(); iLen >= 1; iLen--)
			for(int iLeft = 1; iLeft < inputLength - iLen; iLeft++)
			{
				int iRight = iLeft+iLen;

				//First send to children
				//Important that second-order go first
				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.secondBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						double dScore = m_scorer.score(p, iLeft, iMid, iRight);

						c.rgeChart[iLeft][iMid][p.left()] = 
								completeEntry(c.rgeChart[iLeft][iMid][p.left()], 
										p.index(),
										c.rgeChart[iLeft][iRight][p.parent()],
										cInside.rgeChart[p.getMid(iMid)][iRight][p.right()], 
										dScore, iMid, ring);

						c.rgeChart[p.getMid(iMid)][iRight][p.right()] = 
								completeEntry(c.rgeChart[p.getMid(iMid)][iRight][p.right()], 
										p.index(),
										c.rgeChart[iLeft][iRight][p.parent()],
										cInside.rgeChart[iLeft][iMid][p.left()], 
										dScore, iMid, ring);
					}

				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.firstBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						double dScore = m_scorer.score(p, iLeft, iMid, iRight); 

						c.rgeChart[iLeft][iMid][p.left()] = 
								completeEntry(c.rgeChart[iLeft][iMid][p.left()], 
										p.index(),
										c.rgeChart[iLeft][iRight][p.parent()],
										cInside.rgeChart[p.getMid(iMid)][iRight][p.right()], 
										dScore, iMid, ring);

						c.rgeChart[p.getMid(iMid)][iRight][p.right()] = 
								completeEntry(c.rgeChart[p.getMid(iMid)][iRight][p.right()], 
										p.index(),
										c.rgeChart[iLeft][iRight][p.parent()],
										cInside.rgeChart[iLeft][iMid][p.left()], 
										dScore, iMid, ring);
					}
			}

		//Unaries
		for(int iLeft = 1; iLeft < inputLength; iLeft++)
		{
			for(Production p : m_skeleton.unaProds())
			{
				// This runs last, after binary passes have filled single-position outside entries,
				// and pushes each parent's outside score down to its unary child.
				c.rgeChart[iLeft][iLeft][p.child()] = 
						completeEntry(c.rgeChart[iLeft][iLeft][p.child()], 
						p.index(), c.rgeChart[iLeft][iLeft][p.parent()],
						m_scorer.score(p, iLeft, -1, iLeft), ring);
			}
		}

		return c;
	}

	/**
	 * Lazily creates one hypergraph node per (start, end, nonterminal) cell the first time an edge
	 * touches it. Node and edge ids equal their positions in the nodes and edges lists, so ids are
	 * dense and in creation order.
	 */
	private class NodeChart
	{
		HyperNode<CfgEI>[][][] nodeChart;
		GramSkel skeleton;
		Sentence input;

		List<HyperNode<CfgEI>> nodes = new ArrayList<HyperNode<CfgEI>>();
		List<IHyperEdge<CfgEI>> edges = new ArrayList<IHyperEdge<CfgEI>>();

		@SuppressWarnings("unchecked")
		NodeChart(GramSkel skel, Sentence in)
		{
			skeleton = skel;
			input = in;
			int iLen = in.length();
			int iNumNT = skel.numNT();
			nodeChart = new HyperNode[iLen][iLen][iNumNT];
		}

		public void addBinaryEdge(Production p, int iLeft, int iMid, int iRight, double score)
		{
			HyperNode<CfgEI> parent = nodeChart[iLeft][iRight][p.parent()];

			if(parent == null)
			{
				// A node gets the next free id and is recorded at once, so a later reference to
				// the same cell reuses it.
				parent = nodeChart[iLeft][iRight][p.parent()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.parentName(p, input, iLeft, iRight));
				nodes.add(parent);
			}

			HyperNode<CfgEI> left = nodeChart[iLeft][iMid][p.left()];

			if(left == null)
			{
				left = nodeChart[iLeft][iMid][p.left()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.leftName(p, input, iLeft, iMid));
				nodes.add(left);
			}

			// The right child's cell is keyed by p.getMid(iMid), matching how the charts index the
			// right half.
			HyperNode<CfgEI> right = nodeChart[p.getMid(iMid)][iRight][p.right()];

			if(right == null)
			{
				right = nodeChart[p.getMid(iMid)][iRight][p.right()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.rightName(p, input, iMid, iRight));
				nodes.add(right);
			}

			List<HyperNode<CfgEI> > children = new ArrayList<HyperNode<CfgEI> >();
			children.add(left);
			children.add(right);
			HyperEdge<CfgEI> e = new HyperEdge<CfgEI>(edges.size(), parent, children, new CfgEI(score));
			parent.addEdge(e);
			edges.add(e);
		}

		public void addUnaryEdge(Production p, int iPos, double score)
		{
			HyperNode<CfgEI> parent = nodeChart[iPos][iPos][p.parent()];

			if(parent == null)
			{
				parent = nodeChart[iPos][iPos][p.parent()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.parentName(p, input, iPos, iPos));
				nodes.add(parent);
			}

			HyperNode<CfgEI> child = nodeChart[iPos][iPos][p.child()];

			if(child == null)
			{
				child = nodeChart[iPos][iPos][p.child()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.childName(p, input, iPos));
				nodes.add(child);
			}

			HyperEdge<CfgEI> e = new HyperEdge<CfgEI>(edges.size(), parent, child, new CfgEI(score));
			parent.addEdge(e);
			edges.add(e);
		}

		public void addTerminalEdge(Production p, int iPos, double score)
		{
			HyperNode<CfgEI> parent = nodeChart[iPos][iPos][p.parent()];

			if(parent == null)
			{
				parent = nodeChart[iPos][iPos][p.parent()] = new HyperNode<CfgEI>(nodes.size(), 
						skeleton.parentName(p, input, iPos, iPos));
				nodes.add(parent);
			}

			// Has no child nodes; the edge itself carries the word at iPos.
			HyperEdge<CfgEI> e = new HyperEdge<CfgEI>(edges.size(), parent, new CfgEI(score, input.word(iPos)));
			parent.addEdge(e);
			edges.add(e);
		}

	}

	/**
	 * Each edge scores as production score plus parent outside plus children inside, minus the
	 * best total dTop, so the value is at most about 0. Example: prod -1, outside -4, children -3
	 * and -2.5, top -10 gives -0.5, which survives a threshold of -1.
	 */
	private HyperGraph<CfgEI> buildFilteredHypergraph(Sentence input, Chart cInside, Chart cOutside, double dThresh)
	{
		NodeChart nc = new NodeChart(m_skeleton, input);

		int inputLength = input.length();
		double dTop = cInside.eTop.score;

		for(Production p : m_skeleton.startProds())
			for(int iRoot = 1; iRoot < inputLength; iRoot++)
			{
				// Skips root splits where either half has no inside derivation, because their
				// entries are null.
				if(cInside.rgeChart[1][iRoot][p.left()] == null || 
						cInside.rgeChart[iRoot][input.length()-1][p.right()] == null)
					continue;

				double dScore = m_scorer.score(p, 1, iRoot, inputLength-1) - dTop;

				//Inside score is only the split nonterminals under the root
				dScore += cOutside.eTop.score;
				dScore += cInside.rgeChart[1][iRoot][p.left()].score;
				dScore += cInside.rgeChart[iRoot][inputLength-1][p.right()].score;

				if(dScore > dThresh)
					nc.addBinaryEdge(p, 1, iRoot, inputLength-1, dScore);
			}

		//Dynamic program from top down, using inside chart
		for(int iLen = input.length(); iLen >= 1; iLen--)
			for(int iLeft = 1; iLeft < inputLength - iLen; iLeft++)
			{
				int iRight = iLeft+iLen;

				//First send to children
				//Important that second-order go first
				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.secondBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						// Skips the production if the parent was unreachable from the root or
						// either child has no inside derivation; only then can the sum be formed.
						if(cOutside.rgeChart[iLeft][iRight][p.parent()] == null)
							continue;

						if(cInside.rgeChart[iLeft][iMid][p.left()] == null || 
								cInside.rgeChart[p.getMid(iMid)][iRight][p.right()] == null)
							continue;

						double dScore = m_scorer.score(p, iLeft, iMid, iRight) - dTop; 

						dScore += cOutside.rgeChart[iLeft][iRight][p.parent()].score;
						dScore += cInside.rgeChart[iLeft][iMid][p.left()].score;
						dScore += cInside.rgeChart[p.getMid(iMid)][iRight][p.right()].score;
						if(dScore > dThresh)
							nc.addBinaryEdge(p, iLeft, iMid, iRight, dScore);
					}

				for(int iMid = iLeft; iMid <= iRight; iMid++)
					for(Production p : m_skeleton.firstBinProds())
					{
						if(! p.isValid(iLeft, iMid, iRight) )
							continue;

						if(cOutside.rgeChart[iLeft][iRight][p.parent()] == null)
							continue;

						if(cInside.rgeChart[iLeft][iMid][p.left()] == null || 
								cInside.rgeChart[p.getMid(iMid)][iRight][p.right()] == null)
							continue;

						double dScore = m_scorer.score(p, iLeft, iMid, iRight) - dTop; 

						dScore += cOutside.rgeChart[iLeft][iRight][p.parent()].score;
						dScore += cInside.rgeChart[iLeft][iMid][p.left()].score;
						dScore += cInside.rgeChart[p.getMid(iMid)][iRight][p.right()].score;
						if(dScore > dThresh)
							nc.addBinaryEdge(p, iLeft, iMid, iRight, dScore);
					}
			}

		//Unaries
		for(int iLeft = 1; iLeft < inputLength; iLeft++)
		{
			for(Production p : m_skeleton.unaProds())
			{
				if(cOutside.rgeChart[iLeft][iLeft][p.parent()] == null)
					continue;

				if(cInside.rgeChart[iLeft][iLeft][p.child()] == null)
					continue;

				double dScore = m_scorer.score(p, iLeft, -1, iLeft) - dTop;
				dScore += cOutside.rgeChart[iLeft][iLeft][p.parent()].score;
				dScore += cInside.rgeChart[iLeft][iLeft][p.child()].score;
				if(dScore > dThresh)
					nc.addUnaryEdge(p, iLeft, dScore);
			}
		}

		//Terminals
		for(int iLeft = 1; iLeft < inputLength; iLeft++)
		{
			for(Production p : m_skeleton.termProds())
			{
				//Inside score of terminal is 0 by definition
				double dScore = -dTop;
				// With no child to add, the outside score of the preterminal alone sets the edge
				// score.
				dScore += cOutside.rgeChart[iLeft][iLeft][p.parent()].score;

				if(dScore > dThresh)
					nc.addTerminalEdge(p, iLeft, dScore);
			}
		}

		// The root is the start nonterminal's node over [1,n-1]; it stays null if no start edge
		// passed the threshold.
		return new HyperGraph<CfgEI>(nc.nodeChart[1][inputLength-1][m_skeleton.m_startIndex], nc.nodes, nc.edges);
	}

	/**
	 * Needs a chart filled with Ring.vit, since eTop.prod and eTop.split are read as
	 * back-pointers. The start production's two halves both include iSplit.
	 */
	private HyperGraph<CfgEI> recoverMaxHG(Chart c, Sentence input)
	{
		Production p = m_skeleton.getProduction(c.eTop.prod);
		int iSplit = c.eTop.split; //The result of completing this root

		NonTerminal root = new NonTerminal(m_skeleton.parentName(p, input, 1, input.length()-1), "", null);
		root.addChild(collectSplitHeadCFG(c, 1, iSplit, p.left(), root, input));
		root.addChild(collectSplitHeadCFG(c, iSplit, input.length()-1, p.right(), root, input));

		return HyperGraph.from(new Tree(root));
	}

	/**
	 * Rebuilds the subtree for one chart item by recursion on the back-pointers. Terminals become
	 * leaves with the word, unaries recurse on the same single position, and binaries recurse on
	 * [iLeft,split] and [getMid(split),iRight].
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, int iNT, NonTerminal parent, Sentence input)
	{
		Entry e = c.rgeChart[iLeft][iRight][iNT];
		Production p = m_skeleton.getProduction(e.prod);
		int iSplit = e.split;

		if(p.isTerminal())
		{
			assert(iLeft == iRight);
			return new Terminal(m_skeleton.parentName(p, input, iLeft, iRight), "", input.word(iLeft), parent);
		}

		if(p.isUnary())
		{
			assert(iLeft == iRight);

			NonTerminal toRet = new NonTerminal(m_skeleton.parentName(p, input, iLeft, iRight), "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, iRight, p.child(), toRet, input));
			return toRet;
		}

		assert(p.isValid(iLeft, iSplit, iRight));

		NonTerminal toRet = new NonTerminal(m_skeleton.parentName(p, input, iLeft, iRight), "", parent);
		toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, p.left(), toRet, input));
		toRet.addChild(collectSplitHeadCFG(c, p.getMid(e.split), iRight, p.right(), toRet, input));

		return toRet;
	}

	/**
	 * A missing child leaves current untouched, so cells no derivation reaches stay null, and
	 * later steps use null to mean unreachable.
	 */
	private Entry completeEntry(Entry current, int iProdIndex, 
			Entry left, Entry right, double prodScore, int iMid, Ring r)
	{
		if(left == null || right == null)
			return current;

		double dNewScore = left.score + right.score + prodScore;
		if( r == Ring.vit )
		{
			// The comparison is strict, so on a tie the entry found first is kept; for example,
			// current -5 and new -5 keep current.
			if(current == null || current.score < dNewScore)
				return new Entry(dNewScore, iMid, iProdIndex);
			else
				return current;
		}
		else if( r == Ring.sum )
		{
			if(current == null)
				return new Entry(dNewScore, -1, -1);
			else
			{
				// Changes the stored entry in place rather than creating a new one, so the chart
				// cell and the returned value are the same object.
				current.score = MathUtils.log_add(dNewScore, current.score);
				return current;
			}
		}
		else    //Should never get here
			throw new UnsupportedOperationException();
	}

	/**
	 * Mirrors the binary version with one child; in the vit ring the split is stored as -1, which
	 * marks a unary or terminal step.
	 */
	private Entry completeEntry(Entry current, int iProdIndex, 
			Entry child, double prodScore, Ring r)
	{
		if(child == null)
			return current;

		double dNewScore = child.score + prodScore;
		if( r == Ring.vit )
		{
			if(current == null || current.score < dNewScore)
				return new Entry(dNewScore, -1, iProdIndex);
			else
				return current;
		}
		else if( r == Ring.sum )
		{
			if(current == null)
				return new Entry(dNewScore, -1, -1);
			else
			{
				current.score = MathUtils.log_add(dNewScore, current.score);
				return current;
			}
		}
		else    //Should never get here
			throw new UnsupportedOperationException();
	}
}
