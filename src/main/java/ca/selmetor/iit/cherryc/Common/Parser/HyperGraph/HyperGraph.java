/*
 * Represents a directed acyclic hypergraph rooted at one node, where each edge links a parent node
 * to an ordered list of child nodes and carries a weight and an info object. Graphs are built from
 * a parse tree or grown through addEdge, and subgraph cuts them down; every search and pruning
 * method returns its result through subgraph. The traversal orders drive the chart computations:
 * inside values fill children before parents, outside values run the reverse, and both feed
 * Viterbi decoding, A* k-best search, expectation gathering and pruning. Node indices double as
 * chart positions, so they must be distinct and below nodeCount.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Collections.BitMask;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.Grammar;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.SplitProd;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Node;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.NonTerminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Terminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;
import ca.selmetor.iit.cherryc.Common.Semiring.RingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Stack;

public class HyperGraph<T extends IEdgeInfo> {

	/**
	 * Start node of every traversal; nodes not reachable from it are skipped by the ordered
	 * iterations.
	 */
	HyperNode<T> m_root;
	List<HyperNode<T>> m_nodes = new ArrayList<HyperNode<T>>();
	/**
	 * Edges in the order added; each edge's index equals its position here, because every builder
	 * numbers it by the list size before appending.
	 */
	List<IHyperEdge<T>> m_edges = new ArrayList<IHyperEdge<T>>();

	/**
	 * Leaves the edge list empty, so edges added later through addEdge are numbered from 0.
	 */
	public HyperGraph(HyperNode<T> root, List<HyperNode<T>> nodes)
	{
		m_root = root;
		m_nodes.addAll(nodes);
	}
	public HyperGraph(HyperNode<T> root, List<HyperNode<T>> nodes,
			List<IHyperEdge<T>> edges)
	{
		m_root = root;
		m_nodes.addAll(nodes);
		m_edges.addAll(edges);
	}
	
	/**
	 * Turns a parse tree into a hypergraph with one edge per tree node: a nonterminal's edge
	 * points to its children's nodes, while a terminal's edge has no children and carries the
	 * word. Nodes are numbered in preorder, and every edge info is built with 0.0.
	 */
	public static HyperGraph<CfgEI> from(Tree t)
	{
		List<HyperNode<CfgEI>> nodes = new ArrayList<HyperNode<CfgEI>>();
		List<IHyperEdge<CfgEI>> edges = new ArrayList<IHyperEdge<CfgEI>>();
		
		HyperNode<CfgEI> root = buildNodeFromTree(t.root(), nodes, edges);	
		return new HyperGraph<CfgEI>(root, nodes, edges);
	}
	// Make a new hypergraph containing only the given edges; the parent nodes
	// of the edges are copied and renumbered in order of first appearance.
	// "mRoot" must be the parent of one of the edges in "lVitEdges".
	public static <T extends IEdgeInfo> HyperGraph<T> 
		subgraph(HyperNode<T> mRoot, List<IHyperEdge<T>> lVitEdges)
	{
		Vocabulary<Integer> indexMap = new Vocabulary<Integer>();
		List<HyperNode<T>> lNodes = new ArrayList<HyperNode<T>>();
		for (IHyperEdge<T> he : lVitEdges)
		{
			// The assertion and the check below expect lookupIndex to hand out the next free index
			// for an unseen parent, so each distinct parent is copied once.
			int index = indexMap.lookupIndex(he.parent().index());
	 		assert index <= lNodes.size();
			if (index == lNodes.size())
			{
				lNodes.add(new HyperNode<T>(lNodes.size(), he.parent().code(), he.parent().symbol()));
			}
		}
		
		HyperGraph<T> hg = new HyperGraph<T>(lNodes.get(indexMap.lookupIndex(mRoot
				.index())), lNodes);

		for (IHyperEdge<T> he : lVitEdges)
		{
			// Only parents are mapped, so every child of a listed edge must itself be the parent
			// of a listed edge for these lookups to land inside lNodes.
			HyperNode<T> nParent = lNodes.get(indexMap.lookupIndex(he.parent().index()));
			List<HyperNode<T>> rgnChildren = new ArrayList<HyperNode<T>>(he.childCount());
			List<HyperNode<T>> heChildren = he.children();
			for (int i = 0; i < heChildren.size(); i++)
			{
				HyperNode<T> nChild = heChildren.get(i);
				rgnChildren.add(lNodes.get(indexMap.lookupIndex(nChild.index())));
			}
			// A childless edge goes through the single-argument overload, which keeps it a
			// HyperEdge instead of the TermHyperEdge the list overload would create.
			if (rgnChildren.size() > 0)
				hg.addEdge(nParent, rgnChildren, he.info());
			else {
				hg.addEdge(nParent, he.info());
			}
		}
		
		return hg;
	}
	/**
	 * Returns the node for n after appending it, its whole subtree and all their edges to the
	 * shared lists.
	 */
	private static HyperNode<CfgEI> buildNodeFromTree(Node n, 
			List<HyperNode<CfgEI>> nodes, List<IHyperEdge<CfgEI>> edges)
	{
		HyperNode<CfgEI> hn = new HyperNode<CfgEI>(nodes.size(), n.symbol());
		nodes.add(hn);
		if (n instanceof NonTerminal)
		{
			NonTerminal nt = (NonTerminal)n;
			List<HyperNode<CfgEI>> children = 
					new ArrayList<HyperNode<CfgEI>>(nt.numChildren());
			for (Node tChild : nt.children())
			{
				children.add(buildNodeFromTree(tChild, nodes, edges));
			}
			// Children are built before the parent's edge, so the children's edges get smaller
			// edge indices; the parent node itself is numbered before its children.
			hn.addEdge(buildEdge(hn, children, new CfgEI(0.0), edges));
		} else {
			Terminal t = (Terminal)n;
			hn.addEdge(buildEdge(hn, new CfgEI(0.0, t.lex()), edges));
		}
		return hn;
	}
	
	
	/**
	 * Numbers the edge by the current list size and appends it, keeping each edge's index equal to
	 * its list position.
	 */
	private static IHyperEdge<CfgEI> buildEdge(HyperNode<CfgEI> hn, CfgEI info, 
			List<IHyperEdge<CfgEI>> edges)
	{
		HyperEdge<CfgEI> e = new HyperEdge<CfgEI>(edges.size(), hn, info);
		edges.add(e);
		return e;
	}
	/**
	 * Same numbering as the childless overload, for an edge with children.
	 */
	private static IHyperEdge<CfgEI> buildEdge(HyperNode<CfgEI> hn, 
			List<HyperNode<CfgEI>> children, CfgEI info, List<IHyperEdge<CfgEI>> edges)
	{
		HyperEdge<CfgEI> e = new HyperEdge<CfgEI>(edges.size(), hn, children, info);
		edges.add(e);
		return e; 
	}
	/**
	 * Registers the new edge both on its parent and in the graph list, so traversals and edge
	 * counts both see it. An empty child list yields a TermHyperEdge; otherwise every child must
	 * be non-null.
	 */
	public IHyperEdge<T> addEdge(HyperNode<T> nParent,
			List<HyperNode<T>> rgnChildren, T info)
	{
		assert nParent != null;
		IHyperEdge<T> e;
		if (!rgnChildren.isEmpty())
		{
			for (HyperNode<T> child : rgnChildren)
			{
				assert child != null;
			}
			e = new HyperEdge<T>(m_edges.size(),
					nParent, rgnChildren, info);
		} else {
			e = new TermHyperEdge<T>(m_edges.size(), nParent, info);
		}
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}

	/**
	 * Single-child variant; always builds a HyperEdge holding exactly that child.
	 */
	public IHyperEdge<T> addEdge(HyperNode<T> nParent,
			HyperNode<T> nChild, T info)
	{
		assert nParent != null;
		assert nChild != null;
		HyperEdge<T> e = new HyperEdge<T>(m_edges.size(), nParent,
				nChild, info);
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}

	/**
	 * Childless variant that still builds a plain HyperEdge with no child list.
	 */
	public IHyperEdge<T> addEdge(HyperNode<T> nParent, T info)
	{
		assert nParent != null;
		HyperEdge<T> e = new HyperEdge<T>(m_edges.size(), nParent,
				info);
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}

	/**
	 * Iterative depth-first post-order from the root, so any chart filled in this order finds
	 * every child of every edge already done. A node seen for the first time is marked reached and
	 * left on the stack beneath its children; when it surfaces again it is emitted. Copies of a
	 * shared child pushed several times are dropped at the completed check. Nodes unreachable from
	 * the root are left out.
	 */
	public Iterable<HyperNode<T>> nodesInsideOrder()
	{
		List<HyperNode<T>> toRet = new ArrayList<HyperNode<T>>();
		BitMask completed = new BitMask(m_nodes.size());
		BitMask reached = new BitMask(m_nodes.size());
		Stack<HyperNode<T>> stack = new Stack<HyperNode<T>>();

		stack.push(m_root);
		while (!stack.isEmpty()) {
			HyperNode<T> cur = stack.peek();
			if (completed.get(cur.index())) {
				stack.pop();
				continue;
			}
			if (reached.get(cur.index())) {
				stack.pop();
				completed.set(cur.index(), true);
				toRet.add(cur);
				continue;
			}
			reached.set(cur.index(), true);
			for (IHyperEdge<T> edge : cur.edges()) {
				for (HyperNode<T> child : edge.children()) {
					if (!completed.get(child.index())) // not yet finished
					{
						// A child that is reached but not completed lies on the current path,
						// which would mean a cycle.
						assert !reached.get(child.index()); // no cycles
						stack.push(child);
					}
				}

			}
		}
		return toRet;

	}

	/**
	 * Reverse of the inside order, so every parent precedes its children and the root comes first,
	 * as the outside pass needs.
	 */
	public Iterable<HyperNode<T>> nodesOutsideOrder()
	{
		List<HyperNode<T>> l = new ArrayList<HyperNode<T>>();
		for (HyperNode<T> n : nodesInsideOrder()) {
			l.add(n);
		}
		Collections.reverse(l);
		return l;
	}

	/**
	 * Pre-order walk with no visited mask: the children of every edge are pushed reversed so the
	 * leftmost pops first, and a node reachable along several paths is listed once per path.
	 */
	public Iterable<HyperNode<T>> nodesPreOrder()
	{
		List<HyperNode<T>> toRet = new ArrayList<HyperNode<T>>();
		Stack<HyperNode<T>> stack = new Stack<HyperNode<T>>();
		stack.push(m_root);
		while (!stack.isEmpty()) {
			HyperNode<T> cur = stack.pop();
			for (IHyperEdge<T> edge : cur.edges()) {
				for (HyperNode<T> child : edge.reverseChildren()) {
					stack.push(child);
				}
			}
			toRet.add(cur);
		}
		return toRet;
	}

	public int nodeCount()
	{
		return m_nodes.size();
	}

	public List<HyperNode<T>> nodes()
	{
		// Read-only view backed by the internal list.
		return Collections.unmodifiableList(m_nodes);
	}

	public int edgeCount()
	{
		return m_edges.size();
	}

	public List<IHyperEdge<T>> edges()
	{
		return Collections.unmodifiableList(m_edges);
	}

	public HyperNode<T> root()
	{
		return m_root;
	}

	/**
	 * Max-sum decoding. Each node keeps its best edge score, which is the edge weight plus the
	 * best scores of its children, along with the edge that achieved it; an edge of weight -1 with
	 * children at -2 and -3 scores -6. The comparison is strict, so the earlier edge stays on
	 * ties. Back pointers are then followed from the root to gather one edge per visited node, and
	 * subgraph turns them into a one-derivation graph.
	 */
	public HyperGraph<T> viterbiParse()
	{
		class Entry {
			double score;
			IHyperEdge<T> back;

			Entry(double s, IHyperEdge<T> he) {
				score = s;
				back = he;
			}
		}
		List<Entry> rgsChart = new ArrayList<Entry>();
		for (int i = 0; i < nodeCount(); i++) {
			rgsChart.add(null);
		}

		for (HyperNode<T> hn : nodesInsideOrder()) {
			for (IHyperEdge<T> he : hn.edges()) {
				double dScore = he.weight();
				for (HyperNode<T> child : he.children()) {
					// A child with no entry has no edges, so the edge scores negative infinity and
					// loses to any edge with a finite score.
					if (rgsChart.get(child.index()) == null)
						dScore += Double.NEGATIVE_INFINITY;
					else
						dScore += rgsChart.get(child.index()).score;
				}
				Entry entry = rgsChart.get(hn.index());
				if (entry == null || entry.score < dScore) {
					rgsChart.set(hn.index(), new Entry(dScore, he));
				}
			}
		}
		List<IHyperEdge<T>> lVitEdges = new ArrayList<IHyperEdge<T>>();
		Stack<IHyperEdge<T>> stack = new Stack<IHyperEdge<T>>();
		// Requires the root to have an entry, that is, at least one edge.
		stack.push(rgsChart.get(m_root.index()).back);
		while (!stack.isEmpty()) {
			IHyperEdge<T> he = stack.pop();
			lVitEdges.add(he);

			for (HyperNode<T> hn : he.children()) {
				stack.push(rgsChart.get(hn.index()).back);
			}
		}
		return subgraph(m_root, lVitEdges);
	}

	/**
	 * A* search over derivations that returns one graph holding the union of the edges of up to k
	 * best complete derivations. Viterbi inside scores estimate each unexpanded node, so a state's
	 * estimate is its observed edge-weight sum plus the inside scores of its frontier.
	 */
	public HyperGraph<T> kbestSubgraph(int k)
	{
		List<IHyperEdge<T>> subgraph = new ArrayList<IHyperEdge<T>>();
		BitSet seen = new BitSet(edgeCount());
		
		int iNumPopped = 0;
		RingInfo[] cIn = inside(Ring.Viterbi);
		// need not keep outside edges
		PriorityQueue<HyperAStarState> queue = new PriorityQueue<HyperAStarState>();
		HyperNode<T> root = root();
		queue.add(new HyperAStarState(root, cIn[root.index()].score()));
		while (!queue.isEmpty() && (iNumPopped < k)) {
			HyperAStarState s = queue.poll();
			// An empty frontier marks a full derivation; its edges are merged in, and the bit set
			// skips edges already taken from earlier derivations.
			if (s.isFinal()) {
				for (IHyperEdge<T> e: s.edges)
				{
					if (!seen.get(e.index()))
					{
						subgraph.add(e);
						seen.flip(e.index());
					}
				}
				// Counts completed derivations, not edges.
				iNumPopped += 1;
				continue;
			}
			// The nodes still pending behind the one expanded are the same for every edge.
			double dPending = 0;
			for (HyperNode<T> n : s.frontier.subList(1, s.frontier.size())) {
				dPending += cIn[n.index()].score();
			}
			for (IHyperEdge<T> e : s.toExpand().edges()) {
				double dEst = 0;
				for (HyperNode<T> n : e.children()) {
					dEst += cIn[n.index()].score();
				}
				// With frontier X, Y, Z and X expanded through an edge with children A and B, the
				// estimate is observed + weight + in(A) + in(B) + in(Y) + in(Z).
				queue.add(new HyperAStarState(s, e, e.weight(), dEst + dPending));
			}
		}
		return subgraph(root, subgraph);
	}

	/**
	 * Same A* search as kbestSubgraph, but each complete derivation becomes its own graph paired
	 * with its observed score, in the order popped. Fewer than k pairs come back if the queue runs
	 * dry.
	 */
	public List<Pair<HyperGraph<T>, Double>> kbestParse(int k)
	{
		List<Pair<HyperGraph<T>, Double>> toRet = new ArrayList<Pair<HyperGraph<T>, Double>>();
		RingInfo[] cIn = inside(Ring.Viterbi);
		// need not keep outside edges
		PriorityQueue<HyperAStarState> queue = new PriorityQueue<HyperAStarState>();
		HyperNode<T> root = root();
		queue.add(new HyperAStarState(root, cIn[root.index()].score()));
		while (!queue.isEmpty() && toRet.size() < k) {
			HyperAStarState s = queue.poll();
			if (s.isFinal()) {
				toRet.add(Pair.of(subgraph(root, s.edges), s.score()));
				continue;
			}
			double dPending = 0;
			for (HyperNode<T> n : s.frontier.subList(1, s.frontier.size())) {
				dPending += cIn[n.index()].score();
			}
			for (IHyperEdge<T> e : s.toExpand().edges()) {
				double dEst = 0;
				for (HyperNode<T> n : e.children()) {
					dEst += cIn[n.index()].score();
				}
				queue.add(new HyperAStarState(s, e, e.weight(), dEst + dPending));
			}
		}
		return toRet;
	}

	/**
	 * Runs the inside then the outside pass in the given ring. For every edge it multiplies the
	 * parent's outside value by the children's inside values into keBar, the edge's context. Sum
	 * and Viterbi append the edge's features, shifted by the edge weight plus keBar's score, into
	 * fvExp through logAppend; Exp also builds outer-product matrix terms. Any other ring throws
	 * once an edge is reached.
	 */
	public ForBackSummary insideOutside(Ring ring)
	{
		HashRealFV fvExp = new HashRealFV();
		FeatureMatrix fmExp = null;

		if (ring == Ring.Exp) {
			fmExp = new FeatureMatrix();
		}

		RingInfo[] cIn = inside(ring);
		RingInfo[] cOut = outside(cIn, ring);
		for (HyperNode<T> hnParent : nodesInsideOrder()) {
			for (IHyperEdge<T> he : hnParent.edges()) {
				// Copied because collectProd changes it in place, and the parent's outside value
				// is reused for its other edges.
				RingInfo keBar = new RingInfo(cOut[hnParent.index()]);
				for (HyperNode<T> hnChild : he.children()) {
					keBar.collectProd(cIn[hnChild.index()], ring);
				}
				double pe = he.weight();
				// Copied so scalarAdd does not alter the feature vector held by the edge info.
				HashRealFV se = new HashRealFV((HashRealFV) he.info().fv());
				if (ring == Ring.Sum || ring == Ring.Viterbi) {
					se.scalarAdd(pe + keBar.score());
					fvExp.logAppend(se);
				} else if (ring == Ring.Exp) {
					HashRealFV pese = new HashRealFV(se);
					pese.scalarAdd(pe);
					FeatureMatrix pesese = pese.outerProduct(se);
					HashRealFV ps = new HashRealFV(pese);
					ps.scalarAdd(keBar.score());
					fvExp.logAppend(ps);
					pesese.scalarAdd(keBar.score());

					FeatureMatrix rs = ((HashRealFV) keBar.fv()).outerProduct(pese);

					fmExp.logAppend(pesese);
					fmExp.logAppend(rs);
				} else {
					throw new UnsupportedOperationException();
				}
			}
		}
		// Only the Exp ring also returns the root's inside feature vector and the matrix.
		if (ring == Ring.Exp)
			return new ForBackSummary(cIn[m_root.index()].score(), (HashRealFV) cIn[m_root.index()].fv(),
					fvExp, fmExp);
		else
			return new ForBackSummary(cIn[m_root.index()].score(), fvExp);
	}

	/**
	 * Bottom-up pass. Each edge's value is its own info times the inside values of its children,
	 * and a node sums these over its edges in the ring's sense. Nodes with no edges get the ring
	 * zero, and entries for nodes the root cannot reach stay null.
	 */
	private RingInfo[] inside(Ring ring)
	{
		RingInfo[] inChart = new RingInfo[nodeCount()];
		for (HyperNode<T> hnParent : nodesInsideOrder()) {
			if(hnParent.edges().isEmpty())
			{
				if(inChart[hnParent.index()] == null)
				{
					inChart[hnParent.index()] = RingInfo.zero(ring);
				}
				continue;
			}
			for (IHyperEdge<T> he : hnParent.edges()) {
				RingInfo riPath = new RingInfo(he.info(), ring);
				for (HyperNode<T> hnChild : he.children()) {
					riPath.collectProd(inChart[hnChild.index()], ring);
				}
				if (inChart[hnParent.index()] == null)
					inChart[hnParent.index()] = riPath;
				else
					inChart[hnParent.index()].collectSum(riPath, ring);
			}
		}
		return inChart;
	}

	/**
	 * Top-down pass starting from the ring's one at the root. Each edge gives each child the edge
	 * value times the parent's outside value times the inside values of all the other children,
	 * summed into that child's outside value. With children A, B and C, child B receives edge ×
	 * out(parent) × in(A) × in(C).
	 */
	private RingInfo[] outside(RingInfo[] inChart, Ring ring)
	{
		RingInfo[] outChart = new RingInfo[nodeCount()];
		outChart[m_root.index()] = RingInfo.one(ring);
		for (HyperNode<T> hnParent : nodesOutsideOrder()) {
			for (IHyperEdge<T> he : hnParent.edges()) {
				if (he.childCount() > 0) {
					RingInfo riBase = new RingInfo(he.info(), ring);
					riBase.collectProd(outChart[hnParent.index()], ring);
					for (int iChild = 0; iChild < he.childCount(); iChild++) {
						HyperNode<T> hnChild = he.children().get(iChild);
						// A fresh copy for each child, so one child's sibling products do not leak
						// into the next.
						RingInfo riPath = new RingInfo(riBase);
						for (int iSibling = 0; iSibling < he.childCount(); iSibling++) {
							if (iSibling != iChild) {
								HyperNode<T> hnSibling = he.children().get(iSibling);
								riPath.collectProd(inChart[hnSibling.index()], ring);
							}
						}
						if (outChart[hnChild.index()] == null)
							outChart[hnChild.index()] = riPath;
						else
							outChart[hnChild.index()].collectSum(riPath, ring);
					}
				}
			}
		}
		return outChart;
	}

	/**
	 * Keeps each edge whose best derivation through it is strictly within dFactor of the overall
	 * best; that score is the edge weight plus the parent's outside score plus the children's
	 * inside scores. With a best of -10 and dFactor 3, an edge scoring -12.5 stays and one scoring
	 * -13 goes.
	 */
	public HyperGraph<T> prune(double dFactor)
	{
		RingInfo[] cIn = inside(Ring.Viterbi);
		RingInfo[] cOut = outside(cIn, Ring.Viterbi);
		List<IHyperEdge<T>> lKeepEdges = new ArrayList<IHyperEdge<T>>();
		double dBest = cIn[m_root.index()].score();
		for (HyperNode<T> n : nodesInsideOrder()) {
			for (IHyperEdge<T> e : n.edges()) {
				double dScore = e.weight();
				dScore += cOut[e.parent().index()].score();
				for (HyperNode<T> child : e.children()) {
					dScore += cIn[child.index()].score();
				}
				if (dScore > dBest - dFactor) {
					lKeepEdges.add(e);
				}
			}
		}
		return subgraph(m_root, lKeepEdges);
	}

	/**
	 * Ranks edges highest first by the same through-edge score as prune. It keeps every edge
	 * scoring at least the one at position min(k, edgeCount - 1), with 1e-12 slack so tied edges
	 * all survive. With k = 2 and scores -5, -6, -6, -9, the threshold is -6 and three edges stay.
	 */
	public HyperGraph<T> pruneToKEdges(int k)
	{
		RingInfo[] cIn = inside(Ring.Viterbi);
		RingInfo[] cOut = outside(cIn, Ring.Viterbi);
		List<Pair<IHyperEdge<T>, Double>> lAllEdges = new ArrayList<Pair<IHyperEdge<T>, Double>>();
		for (HyperNode<T> n : nodesInsideOrder()) {
			for (IHyperEdge<T> e : n.edges()) {
				double dScore = e.weight();
				dScore += cOut[e.parent().index()].score();
				for (HyperNode<T> child : e.children()) {
					dScore += cIn[child.index()].score();
				}
				lAllEdges.add(Pair.of(e, dScore));
			}
		}
		Collections.sort(lAllEdges, Collections.reverseOrder(new PairSndComparer<IHyperEdge<T>, Double>()));
		int iThresh = Math.min(k, edgeCount() - 1);
		double dThresh = lAllEdges.get(iThresh).snd;
		List<IHyperEdge<T>> lKeepEdges = new ArrayList<IHyperEdge<T>>();
		for (Pair<IHyperEdge<T>, Double> ped : lAllEdges) {
			if (ped.snd + 1e-12 >= dThresh)
				lKeepEdges.add(ped.fst);
		}
		return subgraph(m_root, lKeepEdges);
	}

	/**
	 * Prints each edge signature, node by node in list order. When a grammar is given, it adds the
	 * production's left, right and middle counts, then every split value to two decimals.
	 */
	static public String prettyPrint(HyperGraph<CfgEI> hg, Grammar g)
	{
		StringBuilder sb = new StringBuilder();

		for (HyperNode<CfgEI> hn : hg.m_nodes) {
			for (IHyperEdge<CfgEI> he : hn.edges()) {
				sb.append(he.sig());
				if (g != null) {
					SplitProd sp = g.production(he);
					sb.append(String.format(" : %s %s %s%n",
							sp.leftCnt(), sp.rightCnt(), sp.midCnt()));

					for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
						for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
							for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
								sb.append(String.format("%s %s %s : %1.2f%n",
										iLeft, iRight, iMid, sp.splits()[iLeft][iRight][iMid]));
							}
						}
					}
					sb.append(String.format("%n"));
				}
				sb.append(String.format("%n"));
			}
		}

		return sb.toString();
	}

	/**
	 * Prints one line per edge, node by node in list order, using the edge's own prettyPrint.
	 */
	public String prettyPrint(Vocabulary<?> nodeCodes)
	{
		StringBuilder sb = new StringBuilder();
		for (HyperNode<T> hn : m_nodes) {
			for (IHyperEdge<T> he : hn.edges()) {
				sb.append(he.prettyPrint(nodeCodes));
				sb.append(String.format("%n"));
			}
		}
		return sb.toString();
	}

	/**
	 * Log of the number of derivations under the root. Each edge contributes the sum of its
	 * children's log counts, which is 0 for a childless edge, and each node folds its edges with
	 * MathUtils.log_add starting from negative infinity. A node with two childless edges ends at
	 * log_add(log_add(-inf, 0), 0).
	 */
	public double logPathCount()
	{
		double[] counts = new double[nodeCount()];
		Arrays.fill(counts, Double.NEGATIVE_INFINITY);
		for (HyperNode<T> hn : nodesInsideOrder()) {
			for (IHyperEdge<T> he : hn.edges()) {
				double subPaths = 0;
				for (HyperNode<T> hnChild : he.children()) {
					subPaths += counts[hnChild.index()];
				}
				counts[hn.index()] = MathUtils.log_add(counts[hn.index()], subPaths);
			}
		}
		return counts[this.root().index()];
	}

	/**
	 * Partial derivation in the A* search. obScore sums the chosen edge weights, and estScore adds
	 * the inside scores of the frontier, the nodes still to expand. The frontier is kept as a
	 * stack whose head is expanded next.
	 */
	private class HyperAStarState implements Comparable<HyperAStarState> {
		private double obScore;
		private double estScore;
		private List<IHyperEdge<T>> edges;
		private LinkedList<HyperNode<T>> frontier;

		public HyperAStarState(HyperNode<T> root, double dEst)
		{
			obScore = 0;
			estScore = dEst;
			edges = new ArrayList<IHyperEdge<T>>();
			frontier = new LinkedList<HyperNode<T>>();
			frontier.push(root);
		}

		/**
		 * Copies the parent state's lists, so states expanded from the same parent share no
		 * mutable lists.
		 */
		public HyperAStarState(HyperAStarState s, IHyperEdge<T> e, double dEdge,
				double dEst)
		{
			obScore = s.obScore + dEdge;
			estScore = obScore + dEst;
			edges = new ArrayList<IHyperEdge<T>>(s.edges);
			edges.add(e);
			frontier = new LinkedList<HyperNode<T>>(s.frontier);
			// Children are pushed onto the front, so the search expands rightmost-first; the
			// last (rightmost) child pushed ends up on top.
			frontier.pop();
			for (HyperNode<T> n : e.children()) {
				frontier.push(n);
			}
		}

		public double score()
		{
			return obScore;
		}

		/**
		 * Reversed so Java's min-first PriorityQueue polls the highest estimate. Estimates within
		 * MathUtils.almostEqual are broken in favour of the state with more edges.
		 */
		@Override
		public int compareTo(HyperAStarState o)
		{
			if (!MathUtils.almostEqual(estScore, o.estScore))
				return -Double.compare(estScore, o.estScore);

			return -Double.compare(edges.size(), o.edges.size());
		}

		public boolean isFinal()
		{
			return frontier.isEmpty();
		}

		public HyperNode<T> toExpand()
		{
			return frontier.peek();
		}
	}
}
