package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.UnaryHyperEdge;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

// Wrapper class to expose hypergraph structure of lattice
public class CarmelLattice {
	HyperGraph<PhrDecEI> m_hg;
	Vocabulary<String> m_svoc;

	/**
	 * Returns the lattice file names in sDirName sorted by name, keeping names with a dot followed
	 * by four digits and dropping any containing ".state".
	 */
	public static String[] list(String sDirName)
	{
		FilenameFilter latFiler = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(name.matches(".*[.][0-9][0-9][0-9][0-9].*") && !name.contains(".state")) {
					return true;
				}

				return false;
			}
		};

		// File.list returns null when sDirName is not a readable directory, and the sort below
		// would then throw.
		String[] toRet = (new File(sDirName)).list(latFiler); 
		Arrays.sort(toRet);
		return toRet;
	}

	public CarmelLattice(String sCarmelFile, Vocabulary<String> svoc) {
		this(sCarmelFile, null, svoc);
	}

	/**
	 * Builds the hypergraph from a Carmel file whose first line names the root; every other line
	 * is a unary edge from its "to" node down to its "from" node.
	 */
	public CarmelLattice(String sCarmelFile, Vocabulary<Feature> fvoc, Vocabulary<String> svoc) {
		// Keep a record of the string vocab
		m_svoc = svoc;

		// Translate Carmel Line to HG nodes and edges
		Vocabulary<String> nodeIndex = new Vocabulary<String>();
		List<HyperNode<PhrDecEI>> lNodes = new ArrayList<HyperNode<PhrDecEI>>();
		List<IHyperEdge<PhrDecEI>> lEdges = new ArrayList<IHyperEdge<PhrDecEI>>();
		HyperNode<PhrDecEI> root = null;

		// map comments to the infos, which are hopefully shared to a certain degree
		HashMap<String, PhrDecEI> infos = new HashMap<String, PhrDecEI>();

		for(CarmelLine line : CarmelLineParser.parse(sCarmelFile)) {
			if(line.isRoot()) {
				// makes no sense to have more than one line with no target node
				root = addNode(line.from, lNodes, nodeIndex);
			} else {
				// Common case, we have an edge in the lattice
				// The strings are shared among many lines so be sure to copy them to
				// better GC
				HyperNode<PhrDecEI> hnTo = addNode(new String(line.to.toCharArray()), lNodes, nodeIndex);
				HyperNode<PhrDecEI> hnFrom = addNode(new String(line.from.toCharArray()), lNodes, nodeIndex);

				// reuse the info of any earlier line with the same comment
				PhrDecEI sei = infos.get(line.comment);
				if(sei == null) {
					// The edge weight is the log of the line's score, floored at -30, so a zero
					// score gives -30 rather than negative infinity.
					sei = new PhrDecEI(Math.max(-30, Math.log(line.score)), line.comment, fvoc, m_svoc);
					infos.put(line.comment, sei);
				}

				// The edge hangs under hnTo with hnFrom as its child, so the hypergraph runs from
				// the root down toward the start state.
				addEdge(hnTo, hnFrom, sei, lEdges);
			}
		}

		// build the HG
		m_hg = new HyperGraph<PhrDecEI>(root, lNodes, lEdges);

		// now add terminal edge for each node that has none
		infos.clear();
		// Nodes with no outgoing edge are leaves and get an empty terminal edge, so every path
		// ends in a terminal edge.
		for(HyperNode<PhrDecEI> n : lNodes) {
			if(n.edges().isEmpty()) {
				// Also set up the correct size for the match array so does not fail
				int[] matches = null;
				// The match array length is copied from the first edge, which assumes the file
				// held at least one edge line.
				if(lEdges.get(0).info().matches() != null) {
					matches = new int[lEdges.get(0).info().matches().length];
				}

				List<HyperNode<PhrDecEI>> empty = Collections.emptyList();
				// The terminal info has log score 0 and an empty comment, so it adds nothing to
				// path scores.
				m_hg.addEdge(n, empty, new PhrDecEI(new PhrDecEI(0, "", fvoc, m_svoc), matches));
			}
		}
	}

	public CarmelLattice(HyperGraph<PhrDecEI> hgHope, Vocabulary<String> mSvoc) {
		m_hg = hgHope;
		m_svoc = mSvoc;
	}

	private void addEdge(HyperNode<PhrDecEI> hnTo, HyperNode<PhrDecEI> hnFrom, 
			PhrDecEI sei, List<IHyperEdge<PhrDecEI>> lEdges) {
		// Edge ids are their positions in lEdges, so edges must only be appended.
		IHyperEdge<PhrDecEI> e = new UnaryHyperEdge<PhrDecEI>(lEdges.size(), hnTo, hnFrom, sei);
		lEdges.add(e);
		hnTo.addEdge(e);
	}

	/**
	 * Node ids come from nodeIndex in first-seen order, so a new name always gets the next index
	 * and is appended; a null name gives a null node.
	 */
	private HyperNode<PhrDecEI> addNode(String sName, List<HyperNode<PhrDecEI>> lNodes, Vocabulary<String> nodeIndex) {
		if(sName != null) {
			int iIndex = nodeIndex.lookupIndex(sName);
			assert(iIndex <= lNodes.size());
			if(iIndex == lNodes.size()) {
				lNodes.add(new HyperNode<PhrDecEI>(iIndex, iIndex, sName));
			}
			return lNodes.get(iIndex);
		}

		return null;
	}

	// takes an edge and returns the target phrase
	private String[] phrase(IHyperEdge<PhrDecEI> e) {
		return e.info().phrase(m_svoc);
	}

	public void prune (double dFactor) {
		m_hg = m_hg.prune(dFactor);
		System.err.printf("Pruned down to %1.3g nodes, %1.3g edges%n", (double)m_hg.nodeCount(), (double)m_hg.edgeCount());
	}

	public void densityPrune(double dDensity, int iLength) {
		// Keeps about dDensity edges per word plus one, e.g. density 2.5 and length 10 give 26
		// edges. The sum is capped so the default density, Double.MAX_VALUE, keeps every edge.
		m_hg = m_hg.pruneToKEdges((int)Math.min(dDensity * iLength + 1, Integer.MAX_VALUE));
	} 

	public CarmelLattice makeHopeView(double dDensity, int iLength) {
		// set the correct LB bleu on the edges
		BleuScorer bleu = new BleuScorer();
		// Seeding the scorer with one matching dummy pair keeps linear BLEU from working on
		// all-zero counts.
		bleu.foldIn(". . . .",  ". . . .");
		// Edge scores become linear BLEU gains with no model term, so the pruning below keeps the
		// highest-BLEU edges.
		oracleEdgeScore(bleu, BleuScorer.LB.LinBrev, 0.0);

		// Now prune this graph using a probability that will let in k edges per word
		HyperGraph<PhrDecEI> hgHope = m_hg.pruneToKEdges((int)Math.min(dDensity * iLength + 1, Integer.MAX_VALUE));
		return new CarmelLattice(hgHope, m_svoc);
	}

	public CarmelLattice makeHopeListView(int iListSize) {
		// set the correct LB bleu on the edges
		BleuScorer bleu = new BleuScorer();
		bleu.foldIn(". . . .",  ". . . .");
		oracleEdgeScore(bleu, BleuScorer.LB.LinBrev, 0.0);

		return new CarmelLattice(m_hg.kbestSubgraph(iListSize), m_svoc);
	}

	public void saveToFile(String sOut) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(sOut)), "UTF8")));

			// Set up carmel header. Nodes are written by index, since bleuAnnotate splits a node
			// into copies that share its symbol, and a reload must keep them apart.
			out.println(m_hg.root().index());

			// one edge per line
			for(int i=0;i<m_hg.edgeCount();i++) {
				IHyperEdge<PhrDecEI> he = m_hg.edges().get(i);
				// skip terminal edges
				if(he.childCount() > 0) {
					// Writes back in Carmel form (child (parent "comment" prob)), with exp turning
					// the log weight back into a probability.
					out.printf("(%s (%s \"%s\" %1.8f))%n", he.children().get(0).index(), 
							he.parent().index(), he.info().comment(m_svoc), Math.exp(he.weight()));
				}
			}
		} catch(Exception e) {
			System.err.println(e);
		} finally {
			if(out != null) { out.close(); }
		}
	}

	public List<MTHype> extractKBest(int k) {
		List<MTHype> toRet = new ArrayList<MTHype>();
		List<Pair<HyperGraph<PhrDecEI>, Double>> lphd = m_hg.kbestParse(k);

		for(Pair<HyperGraph<PhrDecEI>, Double> phd : lphd) {
			HyperGraph<PhrDecEI> hg = phd.fst;
			double score = phd.snd;
			MTHype hype = new MTHype(score);
			// Inside order visits children before parents, so phrases are added in left-to-right
			// target order.
			for(HyperNode<PhrDecEI> n : hg.nodesInsideOrder()) {
				for(IHyperEdge<PhrDecEI> e : n.edges()) {
					hype.addPhrase(phrase(e));
					if(e.info().fv() != null) {
						hype.addFeats(e.info().fv());
					}
					hype.addModelScore(e.info().modelScore());	
				}
			}
			toRet.add(hype);
		}

		return toRet;
	}

	// Kumar&Byrne use a suffix tree to to use suffix links to go from state to state
	// to save on construction costs. Constructing a bleu-annotated hypergraph should
	// be pretty quick since we have only a few hundred edges, and amount of symbols
	// for a given bleu n-gram order is minimal.
	public void bleuAnnotate(BleuMatcher matcher) { 
		// Holds maxGram-1 words, the context BLEU n-grams need, e.g. 3 words for 4-grams.
		Context empty = new Context(matcher.maxGram() - 1, "");
		List<HyperNode<PhrDecEI>> nodes = new ArrayList<HyperNode<PhrDecEI>>();
		List<IHyperEdge<PhrDecEI>> edges = new ArrayList<IHyperEdge<PhrDecEI>>();
		List<PhrDecEI> infos = new ArrayList<PhrDecEI>();
		List<HashMap<Context,HyperNode<PhrDecEI>>> chart = new ArrayList<HashMap<Context,HyperNode<PhrDecEI>>>();
		for(int i=0;i<m_hg.nodeCount();i++) {
			// One chart cell per original node, keyed by context, holds the split copies of that
			// node.
			chart.add(new HashMap<Context, HyperNode<PhrDecEI>>());
		}

		// go through nodes in "reverse" topological order
		// which means that inside value of predecessors have already been computed
		// as we go, do pred/succ matching for the ngram order. When there is a new
		// ngram for that predecssor, create new node for it and assign to chart
		for(HyperNode<PhrDecEI> n : m_hg.nodesInsideOrder()) {
			// run over edge of the node
			for(IHyperEdge<PhrDecEI> e : n.edges()) {
				String[] rgsPhrase = phrase(e);

				// for terminal edges create a new child with  the same properties
				// and insert that node into the chart with the empty context
				if(e.isTerminal()) {
					assert(rgsPhrase.length == 0);
					Context con = empty;
					PhrDecEI info = new PhrDecEI(e.info(), matcher.match(con.ngram(), rgsPhrase));
					updateNgramChart(chart, n, con, info, null, nodes, edges);
				} else {
					// for nonterminal edges, we get the child and follow the chart
					HyperNode<PhrDecEI> nOrigChild = e.children().get(0);
					// Every context copy of the child yields its own edge, so a node can be split
					// as many times as it has distinct left contexts.
					for(Map.Entry<Context,HyperNode<PhrDecEI>> pair : chart.get(nOrigChild.index()).entrySet()) {
						Context conPrev = pair.getKey();
						HyperNode<PhrDecEI> nNewChild = pair.getValue();

						// make a new ngram from the old one for the parent node
						// add edge from new parent to parent(child) node from before	
						// Kumar&Byrne ignore last word of root string, because unseen by language model
						// and just introduces an extra node if kept
						Context con;
						// Folding every root context into the empty one leaves exactly one
						// annotated root, which the assert below checks.
						if(n.index() == m_hg.root().index()) {
							con = empty;
						} else {
							con = new Context(conPrev, rgsPhrase);
						}
						// Matches are counted against the child's context, the words before this
						// phrase.
						PhrDecEI info = new PhrDecEI(e.info(), matcher.match(conPrev.ngram(), rgsPhrase));
						infos.add(info);
						updateNgramChart(chart, n, con, info, nNewChild, nodes, edges);
					}
				}
			}
		}

		// Finally, set the root of the bleu hypergraph
		assert(chart.get(m_hg.root().index()).values().size() == 1) : "Screwed up annotated Root";
		HyperNode<PhrDecEI> root = chart.get(m_hg.root().index()).get(empty);	
		m_hg = new HyperGraph<PhrDecEI>(root, nodes, edges);
	}

	// Get the new parent node for the given new context, create new chart node if no
	// corresponding chart entry can be found
	private void updateNgramChart(List<HashMap<Context, HyperNode<PhrDecEI>>> chart, HyperNode<PhrDecEI> nOrigParent, Context con,
			PhrDecEI newEdgeInfo, HyperNode<PhrDecEI> nNewChild, List<HyperNode<PhrDecEI>> nodes, List<IHyperEdge<PhrDecEI>> edges) { 
		HyperNode<PhrDecEI> nNewParent = chart.get(nOrigParent.index()).get(con);
		if(nNewParent == null )	{
			// add parent to node if does not exist yet
			nNewParent = new HyperNode<PhrDecEI>(nodes.size(), nOrigParent.symbol());
			chart.get(nOrigParent.index()).put(con, nNewParent);
			nodes.add(nNewParent);
		}

		// add new edge and attach to parent, leaving out child if necessary
		HyperEdge<PhrDecEI> eNewEdge;
		if(nNewChild == null) {
			// A null child marks a terminal edge with no children.
			eNewEdge = new HyperEdge<PhrDecEI>(edges.size(), nNewParent, newEdgeInfo); 
		} else {
			eNewEdge = new HyperEdge<PhrDecEI>(edges.size(), nNewParent, nNewChild, newEdgeInfo);
		}
		nNewParent.addEdge(eNewEdge);
		edges.add(eNewEdge);
	}

	// Attempt to return the MTHype that is most likely to yield the highest
	// LinBrev BLEU score given features. This cannot be done directly because the
	// LM is incorporated in the translation scores which must mesh with the BLEU scores
	// of the target hypothesis. Thus knowing a target candidate with high BLEU
	// is not enough if translation score is bad. Current approximation scheme incorporates
	// the complete history (sentence up until this node) as part of the state. To be more
	// precise, Kumar&Byrne would use a state interval of n-1 target words where only the words
	// except the first one are used for BLEU calculation.
	public MTHype bleuDecode(double[] corpMatches, double[] corpGuesses, double corpR, double dRefSrcRatio, MB type, double dBleuFactor) {
		// BleuState used for hill climbing search
		class BleuState {
			double[] match;
			double[] guess;
			double r;
			double bleu;
			double model;
			IHyperEdge<PhrDecEI> bp;  // backpointer to get you to the parent

			public BleuState(double[] corpMatches, double[] corpGuesses, double corpR, IHyperEdge<PhrDecEI> e, double b, double m) {
				if(corpMatches != null) {
					match = Arrays.copyOf(corpMatches, corpMatches.length);
				}
				if(corpGuesses != null) {
					guess = Arrays.copyOf(corpGuesses, corpGuesses.length);
				}
				r = corpR;
				bleu = b;
				model = m;
				bp = e;
			}
		}

		// Set up the states for the best bleu value in a hill climbing fashion
		List<BleuState> states = new ArrayList<BleuState>();
		for(int i=0;i<m_hg.nodeCount();i++) {
			states.add(null);
		}

		// Start at the leaves and run in "reverse" topological ordering
		// start with given parent state and then go through each edge to find aggregate
		for(HyperNode<PhrDecEI> parent : m_hg.nodesInsideOrder()) {
			// Inside order guarantees each child's state is set before any parent reads it.
			for(IHyperEdge<PhrDecEI> e : parent.edges()) {
				// For terminal nodes, just set the state, which should be empty anyhow
				if(e.isTerminal()) {
					assert(e.info().matches()[0] == 0);
					assert(parent.edges().size() == 1);
					assert(states.get(parent.index()) == null);
					states.set(parent.index(), new BleuState(corpMatches, corpGuesses, corpR, e, 0, 0));
				} else {
					// Unary edges have a single child, so just get the child state
					HyperNode<PhrDecEI> child = e.children().get(0);
					BleuState prev = states.get(child.index());

					// Aggregate the matches.guesses and r, but only if need to include
					// bleu into the calculation above 
					double bleu = 0;
					double[] aggMatch = null;
					double[] aggGuess = null;
					double aggR = 0;
					if(type != MB.ModelOnly) {
						// Copies keep the child's arrays intact, since several parents may extend
						// the same child state.
						aggMatch = Arrays.copyOf(prev.match, prev.match.length);
						aggGuess = Arrays.copyOf(prev.guess, prev.guess.length);
						// calculate new expected bleu for the total state 
						for(int i=0;i<=4;i++) {
							aggMatch[i] += e.info().matches()[i];
							if(i > 0) {
								// Only orders 1-4 get guesses; index 0 is a count, not an n-gram
								// order.
								aggGuess[i] += BleuScorer.calcTargetNgrams(i, e.info().matches()[5], e.info().matches()[0]);
							}
						}
						// The reference length grows with source size scaled by dRefSrcRatio.
						aggR = prev.r + dRefSrcRatio * e.info().srcSize();
						bleu =  Math.exp(BleuScorer.calcBleu(aggMatch, aggGuess, aggR, 4, false));
					}

					// calculate model score for total state
					double model = e.info().modelScore() + prev.model;

					// greedily set parent's state if none exists or if type specifies exists or if better
					BleuState old = states.get(parent.index());
					// Only the best incoming edge per node is kept, so the search is greedy and
					// can miss the best whole-sentence BLEU.
					if((old == null) 
							|| (type == MB.ModelPlusBleu && (dBleuFactor * bleu) + model > (dBleuFactor * old.bleu) + old.model) 
							|| (type == MB.ModelMinusBleu && model - (dBleuFactor * bleu) > old.model - (dBleuFactor * old.bleu)) 
							|| (type == MB.BleuOnly && bleu > old.bleu) || (type == MB.ModelOnly && model > old.model)) {
						states.set(parent.index(), new BleuState(aggMatch, aggGuess, aggR, e, bleu, model));
					}
				}
			}
		}

		// collect the best edges by following the backpointers from the root
		List<IHyperEdge<PhrDecEI>> edges = new ArrayList<IHyperEdge<PhrDecEI>>();
		// Follows backpointers from the root down to a terminal edge, one edge per node along a
		// single path.
		Stack<BleuState> stack = new Stack<BleuState>();
		stack.push(states.get(m_hg.root().index()));
		while(stack.isEmpty() == false) {
			BleuState s = stack.pop();
			edges.add(s.bp);
			if(s.bp.isTerminal() == false) {
				stack.push(states.get(s.bp.children().get(0).index()));
			}
		}

		// build a new HG with only best edges
		HyperGraph<PhrDecEI> hg = HyperGraph.subgraph(m_hg.root(), edges);

		// Translate the hg into a MTHype with the appropirate features
		MTHype hype = new MTHype(states.get(m_hg.root().index()).bleu * dBleuFactor);
		// set the phrases
		for(HyperNode<PhrDecEI> n : hg.nodesInsideOrder()) {
			for(IHyperEdge<PhrDecEI> e : n.edges()) {
				hype.addPhrase(phrase(e));
				if(e.info().fv() != null) { hype.addFeats(e.info().fv()); }
				hype.addModelScore(e.info().modelScore());
				hype.addMatch(e.info().matches());
			}
		}

		return hype;
	}

	public void modelEdgeScore() {
		for(IHyperEdge<PhrDecEI> e : m_hg.edges()) {
			e.info().setScore(e.info().modelScore());
		}
	}

	public void oracleEdgeScore(BleuScorer scorer, BleuScorer.LB bleu, double dModelFactor) {
		// A near-zero factor skips the model term completely.
		boolean bAddModel = !MathUtils.almostEqual(dModelFactor, 0.0);
		for(IHyperEdge<PhrDecEI> edge : m_hg.edges()) {
			PhrDecEI info = edge.info();
			int[] matches = info.matches();
			double dBleuScore = scorer.linBleu(matches, bleu);
			double dScore = 0;
			// gain for the lin methods, negated score for the others
			if(bleu == BleuScorer.LB.Lin || bleu == BleuScorer.LB.LinBrev) {
				dScore += dBleuScore;
			} else {
				dScore -= dBleuScore;
			}
			if(bAddModel) {
				dScore += (dModelFactor * info.modelScore());
			}
			info.setScore(dScore);
		}
	}

	public void updateModelScores(IWeightVector weights) {
		for(IHyperEdge<PhrDecEI> edge : m_hg.edges()) {
			edge.info().setModelScore(weights.score(edge.info().fv()));
		}
	}

	public int edgeCount() { return m_hg.edgeCount(); }
	/**
	 * Returns the log of the path count, so large lattices do not overflow.
	 */
	public double numPaths() { return m_hg.logPathCount(); }

	public static enum MB { ModelPlusBleu, ModelMinusBleu, BleuOnly, ModelOnly }
}
