/*
 * Tags an input sequence with phrase-level operations by dynamic programming over a chart of
 * states keyed by context. A forward pass visits every span of up to the maximum phrase length
 * ending at each position, scores each dictionary operation against each surviving state just
 * before the span using a per-input score cache, prunes each column to the beam, and closes with
 * an end-of-sequence operation. Viterbi charts give the best derivation through previous links,
 * or, with backpointer lattices, n-best lists and the first derivation accepted by a matcher
 * through a best-first search. Sum and Exp rings add a backward pass whose chart is read together
 * with the forward one to gather expected feature statistics into a ForBackSummary.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Java serialization in save and load writes the whole object, so the weights, feature extractor
 * and tag dictionary travel with it.
 */
public class DPTagger implements Serializable {
    private static final long serialVersionUID = 2L;

	IWeightVector m_weights;
	ITagFeatureExtractor m_tagFeats;
	ITagDict m_tagDict;
	/**
	 * Number of states kept per chart column by pruneTo once that column is complete.
	 */
	int m_iBeam;
	/**
	 * Longest span, in tokens, that one operation may cover; with 3 and an end of 5, spans start
	 * at 3, 4 and 5.
	 */
	int m_iMaxPhrase;
	
	/**
	 * Partial derivation followed backwards from the final state; obScore is the score gathered
	 * along the chosen backpointers, and estScore adds the chart score of the state still to
	 * expand, which in a Viterbi chart is the best score of any prefix reaching it.
	 */
	private class AStarState implements Comparable<AStarState> {
		private double obScore;
		private double estScore;
		State nextState;
		Derivation deriv;
		
		/**
		 * The stub is copied before the op is appended, so each queue entry owns its derivation;
		 * ops are appended end-first and reversed once the derivation is complete.
		 */
		public AStarState(Backpointer bp, double scoreToNow, Derivation dStub) {
			obScore = scoreToNow + bp.score;
			if(bp.prev != null) {
				estScore = obScore + bp.prev.score();
			} else {
				estScore = obScore;
			}
			nextState = bp.prev;
			deriv = new Derivation(dStub);
			deriv.add(bp.op);
		}
		
		/**
		 * Negated because PriorityQueue polls its least element, so the highest estimate comes out
		 * first; near-ties prefer the derivation covering more tokens, which is closer to
		 * completion.
		 */
		public int compareTo(AStarState o) {
			if(!MathUtils.almostEqual(estScore, o.estScore)) {
				return -Double.compare(estScore, o.estScore);
			} else {
				return o.deriv.toksCovered() - deriv.toksCovered();
			}
		}
		
		public State state() { return nextState; }
		public double score() { return obScore; }
		public Derivation deriv() { return deriv; }
	}
	
	public DPTagger(IWeightVector weights, ITagFeatureExtractor tf, ITagDict td, int iBeam, int iMaxPhrase) {
		m_weights = weights;
		m_tagFeats = tf;
		m_tagDict = td;
		m_iBeam = iBeam;
		m_iMaxPhrase = iMaxPhrase;
	}
	
	/**
	 * A lattice is not needed here, since only the single previous link of each state is followed.
	 */
	public Derivation tag(Input input) {
		ITagScoreCache cache = m_tagFeats.getScoreCache(input, m_weights);
		TagChart c = fillChart(input, Ring.Viterbi, cache, false);
		return recoverSequence(c, input);
	}
	
	public List<Pair<Derivation, Double>> nbestTag(Input input, int n) {
		ITagScoreCache cache = m_tagFeats.getScoreCache(input, m_weights);
		// The lattice must be built so that states keep their losing backpointers for the n-best
		// search.
		TagChart c = fillChart(input, Ring.Viterbi, cache, true);
		List<Pair<Derivation, Double>> lpdd = recoverNBestList(c, input, n);

		//Sanity check
		if(Math.abs(m_weights.score(extractFeatures(lpdd.get(0).fst)) - c.m_final.score()) >= 1e-8) {
		  double dScore = 0.0, dCache = 0.0;
		  Derivation d = lpdd.get(0).fst;
		  Context con = new Context(m_tagFeats.order(), m_tagFeats.eos());
		  double[] dChartScores = recoverScoreSequence(c, input);
		  
		  int i = 0;
		  int it = 0;
		  // Same replay of positions and contexts as extractFeatures, so the columns can be
		  // compared step by step.
		  for(Operation op : d.ops()) {
		    int iStart = i;
		    int iEnd = i;
		    if(op.srcSize() > 1) {
		      iEnd = i + op.srcSize() - 1;
		    }
		    double dScoreOld = dScore;
		    double dCacheOld = dCache;
		    dScore += m_weights.score(m_tagFeats.extractEmFeats(input, iStart, iEnd, op));
		    dScore += m_weights.score(m_tagFeats.extractTransFeats(input, iStart, iEnd, op, con));
		    dCache += cache.emScore(iStart, iEnd, op);
		    dCache += cache.transScore(iStart, iEnd, op, con);
		    con = new Context(con, op);
		    System.err.printf("%s %s\t%1.6f\t%1.6f\t%1.6f%n", iStart, iEnd, dScore - dScoreOld, dCache - dCacheOld, dChartScores[it]);
		    i+=op.srcSize();
		    it ++;
		  }
		  System.err.printf("Chart: %1.6f, Extracted: %1.6f, Piecewise: %1.6f, Cache: %1.6f%n", c.m_final.score(), m_weights.score(extractFeatures(lpdd.get(0).fst)), dScore, dCache);
		}
		// Only checked when assertions are enabled.
		assert(Math.abs(m_weights.score(extractFeatures(lpdd.get(0).fst)) - c.m_final.score()) < 1e-8);
		return lpdd;
	}

	public Pair<Derivation, Double> bestMatchingDerivation(Input input, IDerivationMatcher dm) {
		// Negative infinity means the score limit never stops the search.
		return bestMatchingDerivation(input, dm, Double.NEGATIVE_INFINITY);
	}

	/**
	 * Returns the highest-scoring derivation that dm accepts with its score, or a null derivation
	 * together with the model's best score when the search gives up.
	 */
	public Pair<Derivation, Double> bestMatchingDerivation(Input input, IDerivationMatcher dm, double dMinScore) {
		ITagScoreCache cache = m_tagFeats.getScoreCache(input, m_weights);
		TagChart c = fillChart(input, Ring.Viterbi, cache, true);
		Pair<Derivation, Double> pdd = findFirstMatchingDerivation(c, input, dm, dMinScore);
		
		if(pdd.fst != null) {
			assert(Math.abs(m_weights.score(extractFeatures(pdd.fst)) - pdd.snd) < 1e-8);
		}
		 
		return pdd;
	}

	/**
	 * Each column is filled only from earlier columns, so iterating end positions in order
	 * guarantees every predecessor column is already final and pruned; for a start of 0 the
	 * previous states come from column -1.
	 */
	private TagChart fillChart(Input input, Ring ring, ITagScoreCache cache, boolean bBuildLattice) {
		TagChart c = new TagChart(m_tagFeats.order(), m_tagFeats.eos(), input.length());
		for(int iEnd = 0; iEnd < input.length(); iEnd ++) {
			for(int iStart = Math.max(0, iEnd-m_iMaxPhrase+1); iStart <= iEnd; iStart++) {
				for(Operation op : m_tagDict.getOps(input.inSeq().subList(iStart, iEnd+1))) {
					double dEmScore = cache.emScore(iStart, iEnd, op);
					for(State sPrev : c.getStates(iStart-1)) {
						Context conPrev = sPrev.context();
						Context conNext = Context.ExpandContext(conPrev, op);
						double dScore = dEmScore + cache.transScore(iStart, iEnd, op, conPrev);
						// skip edges with a score of negative infinity
						if(dScore < 0.0 && Double.isInfinite(dScore)) {
						  continue;
						}
						if(ring == Ring.Exp) {
						  // The edge feature vector is put in log space and shifted by the edge
						  // score, so it holds the log of the edge weight times its features, as
						  // expSemiAdd expects.
						  IFeatureVector fvEdge = cache.getFullVec(iStart, iEnd, op, conPrev);
						  fvEdge.log();
						  fvEdge.scalarAdd(dScore);
						  expUpdateChart(c, iEnd, conNext, dScore + sPrev.score(), expSemiAdd(sPrev.score(), sPrev.fv(), dScore, fvEdge));
						} else {
						  updateChart(c, iEnd, conNext, sPrev, op, dScore + sPrev.score(), ring, bBuildLattice);
						}
					}
				}
			}
			// Pruning must wait until every span ending at iEnd has been added, because any of
			// them may still improve or create a state in this column.
			c.pruneTo(iEnd, m_iBeam);
		}
		// The end-of-sequence op is scored just past the last token and gets only a transition
		// score, no emission.
		Operation opFinal = new Operation(m_tagFeats.eos());
		int iEnd = input.length() - 1;
		for(State s : c.getStates(iEnd)) {
			Context con = s.context();
			double dTransScore = cache.transScore(iEnd+1, iEnd+1, opFinal, con);
			if(ring == Ring.Exp) {
			  //special case to make sure things are right for the final state
			  IFeatureVector fvTrans = cache.getFullVec(iEnd+1, iEnd+1, opFinal, con);
			  fvTrans.log();
			  fvTrans.scalarAdd(dTransScore);
			  expUpdateFinal(c, dTransScore + s.score(), expSemiAdd(s.score(), s.fv(), dTransScore, fvTrans));
			} else {
			  updateFinal(c, s, opFinal, dTransScore + s.score(), ring, bBuildLattice);
			}
		}
		return c;
	}
	
	/**
	 * Multiplies two expectation-semiring pairs in log space, giving the vector part p1*r2 +
	 * p2*r1; the scalar part p1 + p2 is formed by callers. Copies keep both inputs unchanged.
	 */
	private IFeatureVector expSemiAdd(double p1, IFeatureVector r1, double p2, IFeatureVector r2) {

	  IFeatureVector fv1 = r1.copy();
	  fv1.scalarAdd(p2);
	  IFeatureVector fv2 = r2.copy();
	  fv2.scalarAdd(p1);
	  fv1.logAppend(fv2);
	  return fv1;
	}

	/**
	 * Walks positions from last to -1, and for each forward state ending at i and each op starting
	 * at i+1 adds the edge score to the backward score of the state the op leads to, which lies
	 * further right and is already filled. Only contexts that survived forward pruning are
	 * visited, and no further pruning is done.
	 */
	private TagChart fillChartBackward(Input input, TagChart cForward, Ring ring, ITagScoreCache cache, boolean bBuildLattice) {
	  TagChart cBackward = new TagChart(m_tagFeats.order(), m_tagFeats.eos(), input.length());
		for(int i = input.length()-1; i >= -1; i--) {
			for(int iSize = 0; iSize < m_iMaxPhrase; iSize++) {
				int iStart = i+1;
				int iEnd = iStart + iSize;
				// A span reaching past the end is skipped; at the last position only the
				// zero-width end-of-sequence span remains.
				if(iEnd <= input.length()) {
					for(Operation op : getOps(iStart, iEnd, input)) {
						double dEmScore = cache.emScore(iStart, iEnd, op);
						for(State s : cForward.getStates(i)) {
							double dTransScore = cache.transScore(iStart, iEnd, op, s.context());
							Context conNext = new Context(s.context(), op);
							State sNext = cBackward.getState(iEnd, conNext);
							double dScore = dEmScore + dTransScore;
							if(ring == Ring.Exp) {
							  //TODO this seriously needs to be fixed to only compute a fv once per context transition
							  IFeatureVector fvEdge = cache.getFullVec(iStart, iEnd, op, s.context());
							  fvEdge.log();
		              fvEdge.scalarAdd(dScore);
		              IFeatureVector fvTotal = expSemiAdd(sNext.score(), sNext.fv(), dScore, fvEdge);
		              // Column -1 has no chart column of its own here, so sums from the start are
		              // stored in the final state instead.
		              if(i >= 0) {
		                //from,_,_ _,_,to
		                expUpdateChart(cBackward, i, s.context(), dScore + sNext.score(), fvTotal);
		              } else {
		                //SPECIAL CASE FOR EDGES FROM NO-WORDS OUT
                    expUpdateFinal(cBackward, dScore + sNext.score(), fvTotal);
		              }
							} else if(i >= 0) {
								updateChart(cBackward, i, s.context(), sNext, op, dScore + sNext.score(), ring, bBuildLattice);
							}
							else {
								updateFinal(cBackward, sNext, op, dScore + sNext.score(), ring, bBuildLattice);
							}
						}
					}
				}
			}
		}
		return cBackward;
	}

	/**
	 * A start beyond the last token yields only the end-of-sequence op and must be zero width; a
	 * span crossing the end yields nothing; otherwise the dictionary is asked about tokens iStart
	 * to iEnd inclusive.
	 */
	private Collection<Operation> getOps(int iStart, int iEnd, Input input) {
		if(iStart >= input.length()) {
			assert(iStart == iEnd);
			return Arrays.asList(new Operation(m_tagFeats.eos()));
		} else if (iEnd >= input.length()) {
			return Arrays.asList();
		}
		return m_tagDict.getOps(input.inSeq().subList(iStart, iEnd+1));
	}

	/**
	 * Viterbi keeps the higher score and its backpointer, and, when building a lattice, records
	 * weaker arrivals as extra backpointers; Sum log-adds scores without backpointers, so
	 * log_add(log 2, log 3) gives log 5. Other rings change nothing here.
	 */
	private void updateChart(TagChart c, int i, Context newCon, State sPrev, Operation op, double dNewScore, Ring ring, boolean bBuildLattice) {
		State s = c.getState(i, newCon);
		if(ring == Ring.Viterbi) {
			if(s == null || s.score() < dNewScore) {
				c.setState(i, newCon, new State(newCon, sPrev, op, dNewScore));
			} else {
			  if(bBuildLattice) {
			    c.updateStateBack(i, newCon, new State(newCon, sPrev, op, dNewScore));
		  	}
			}
		} else if (ring == Ring.Sum){
			if(s == null) {
				c.setState(i, newCon, new State(newCon, null, null, dNewScore));
			} else {
				s.setScore(MathUtils.log_add(dNewScore, s.score()));
			}
		}
	}
	
	/**
	 * The first arrival stores its score and vector as given; later arrivals log-add both, so the
	 * state holds the sum over all incoming paths.
	 */
	private void expUpdateChart(TagChart c, int i, Context con, double dScore, IFeatureVector fvEdge) {
	  State s = c.getState(i, con);
	  if(s == null) {
	    c.setState(i, con, new State(con, null, null, dScore, fvEdge));
	  } else {
	    s.setScore(MathUtils.log_add(dScore, s.score()));
	    s.fv().logAppend(fvEdge);
	  }
	}
	
	private void expUpdateFinal(TagChart c, double dScore, IFeatureVector fvEdge) {
	  State sFinal = c.getFinal();
	  if(sFinal == null) {
	    c.setFinal(new State(null, null, null, dScore, fvEdge));
	  } else {
	    sFinal.setScore(MathUtils.log_add(dScore, sFinal.score()));
	    sFinal.fv().logAppend(fvEdge);
	  }
	}
	
	
	/**
	 * Same rules as updateChart, applied to the single final state of the chart.
	 */
	private void updateFinal(TagChart c, State sPrev, Operation opFinal, double dNewScore, Ring ring, boolean bBuildLattice) {
		State sFinal = c.getFinal();
		if(ring == Ring.Viterbi) {
			if(sFinal == null || sFinal.score() < dNewScore) {
				c.setFinal(new State(null, sPrev, opFinal, dNewScore));
			} else {
			  if(bBuildLattice) {
          c.updateFinalBack(new State(null, sPrev, opFinal, dNewScore));
        }
			}
		} else if(ring == Ring.Sum){
			if(sFinal == null) {
				c.setFinal(new State(null, null, null, dNewScore));
			} else {
				sFinal.setScore(MathUtils.log_add(dNewScore, sFinal.score()));
			}
		}
	}

	/**
	 * Collects the op of each state that has a predecessor, final first, then reverses them into
	 * input order.
	 */
	private Derivation recoverSequence(TagChart c, Input input) {
		Derivation d = new Derivation(input);
		State s = c.getFinal();
		while(s.previous() != null) {
			d.add(s.op());
			s = s.previous();
		}
		d.reverse();
		d.finish();
		return d;
	}
	private double[] recoverScoreSequence(TagChart c, Input input) {
		List<Double> scores = new ArrayList<Double>();
		State s = c.getFinal();
		while(s.previous() != null) {
		  // Step score as the difference of consecutive cumulative scores, e.g. 5.0 after 3.5
		  // gives 1.5.
		  scores.add(s.score() - s.previous().score());
		  s = s.previous();
		}
		Collections.reverse(scores);
		return ArrayUtils.makeDoubleArray(scores);
	}

	/**
	 * Seeds the queue with every backpointer of the final state; a polled entry whose state has no
	 * predecessor is complete, otherwise it is expanded through all of its state's backpointers.
	 * Stops after n complete derivations or when the queue is empty.
	 */
	private List<Pair<Derivation, Double>> recoverNBestList(TagChart c, Input input, int n) {
		List<Pair<Derivation, Double>> toRet = new ArrayList<Pair<Derivation, Double>>();
		PriorityQueue<AStarState> queue = new PriorityQueue<AStarState>();
		Derivation dStub = new Derivation(input);

		for(Backpointer bp : c.getFinal().getBackpointers()) {
			queue.add(new AStarState(bp, 0.0, dStub));
		}
		while(!queue.isEmpty() && toRet.size() < n) {
			AStarState s = queue.poll();
			if(s.state().previous() == null) {
				s.deriv().reverse();
				s.deriv().finish();
				toRet.add(Pair.of(s.deriv(), s.score()));
			} else {
				for(Backpointer bp : s.state().getBackpointers()) {
					assert(bp.prev != null);
					queue.add(new AStarState(bp, s.score(), s.deriv()));
				}
			}
		}
		return toRet;
	}

	private Pair<Derivation, Double> findFirstMatchingDerivation(TagChart c, Input input, IDerivationMatcher dm, double dMinScore) {
		PriorityQueue<AStarState> queue = new PriorityQueue<AStarState>();
		Derivation dStub = new Derivation(input);

		for(Backpointer bp : c.getFinal().getBackpointers()) {
			queue.add(new AStarState(bp, 0.0, dStub));
		}
		// Search stops after 10000 rejected derivations, 3000000 queued entries, or once a
		// rejected derivation scores at or below dMinScore; dWorstScore starts at the largest
		// double so the first check always passes.
		int iNumMismatches = 0;
		double dWorstScore = Double.MAX_VALUE;
		Derivation dModelBest = null;
		double dModelScore = Double.NaN;
		while(!queue.isEmpty() && iNumMismatches < 10000 && queue.size() < 3000000 && dWorstScore > dMinScore) {
			AStarState s = queue.poll();
			if(s.state().previous() == null) {
				s.deriv().reverse();
				s.deriv().finish();
				if(dm.matches(s.deriv())) {
					return Pair.of(s.deriv(), s.score());
				} else {
					// Only the first rejected derivation is kept, being the model's best; if none
					// was rejected the returned score stays NaN.
					if(iNumMismatches == 0) {
						dModelBest = s.deriv;
						dModelScore = s.score();
					}
					dWorstScore = s.score();
					iNumMismatches += 1;
				}
			} else {
				for(Backpointer bp : s.state().getBackpointers()) {
					assert(bp.prev != null);
					queue.add(new AStarState(bp, s.score(), s.deriv()));
				}
			}
		}
		assert(dModelBest != null); // just to make sure we're getting something back
		System.err.printf("Warning, punting on a sentence, length=%s, dm=%s%n", input.length(), dm);
		return Pair.of(null, dModelScore);
	}

	public IWeightVector weights() {
		return m_weights;
	}

	/**
	 * Replays the derivation from the initial context, appending emission and transition features
	 * for each op; an op of k tokens starting at 4 covers 4 to 3+k, and the context advances after
	 * each op so transitions see the preceding ops.
	 */
	public IFeatureVector extractFeatures(Derivation d) {
		IFeatureVector fv = m_tagFeats.makeEmpty();
		Input input = d.input();
		Context con = new Context(m_tagFeats.order(), m_tagFeats.eos());
		int i = 0;
		for(Operation op : d.ops()) {
			int iStart = i;
			int iEnd = i;
			if(op.srcSize() > 1) {
				iEnd = i + op.srcSize() - 1;
			}
			fv.append(m_tagFeats.extractEmFeats(input, iStart, iEnd, op));
			fv.append(m_tagFeats.extractTransFeats(input, iStart, iEnd, op, con));
			con = new Context(con, op);
			i += op.srcSize();
		}
		return fv;
	}
	
	/** Make a copy of this tagger using the average weight vector.
	 * 
	 * @return copy of this tagger
	 */
	public DPTagger getAverage() {
		// The feature extractor and tag dictionary are passed by reference, so both taggers use
		// the same instances.
		return new DPTagger(m_weights.average(), m_tagFeats, m_tagDict, m_iBeam, m_iMaxPhrase);
	}
	
	/** Make a copy of this tagger with a uniform weight vector.
	 * 
	 * @return copy of this tagger
	 */
	public DPTagger getUniform() {
		return new DPTagger(new SimpleWV(), m_tagFeats, m_tagDict, m_iBeam, m_iMaxPhrase);
	}

	/**
	 * Failures are printed to standard error rather than thrown, so a caller cannot tell whether
	 * the file was written.
	 */
	public void save(String sFileOut) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try
		{
			fos = new FileOutputStream(sFileOut);
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
			out.close();
		}
		catch(IOException ex)
		{
			System.err.println("Error saving grammar");
			ex.printStackTrace();
		}		
	}

	/**
	 * Returns null on read or class-resolution failure, so callers must check the result.
	 */
	public static DPTagger load(String sFileIn) 
	{
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try
		{
			fis = new FileInputStream(sFileIn);
			in = new ObjectInputStream(fis);
			DPTagger dt = (DPTagger)in.readObject();
			in.close();
			return dt;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
	}

	public int order() {
		return m_tagFeats.order();
	}

	public int beam() {
		return m_iBeam;
	}

	/**
	 * The backward pass reuses the forward chart's states, so the forward pass must run first;
	 * only Sum and Exp are meant here, as collect asserts against Viterbi.
	 */
	public ForBackSummary forwardBackward(Input input, Ring ring) {
		ITagScoreCache cache = m_tagFeats.getScoreCache(input, m_weights);
		TagChart cFor = fillChart(input, ring, cache, false);
		TagChart cBack = fillChartBackward(input, cFor, ring, cache, false);
		return collect(input, cFor, cBack, cache, ring);
	}

	/**
	 * Visits every edge, including end-of-sequence edges at position length, and weighs each by
	 * the forward score of its source plus the backward score of its target.
	 */
	private ForBackSummary collect(Input input, TagChart cFor,
			TagChart cBack, ITagScoreCache cache, Ring ring) {
		IFeatureVector fvExp = m_tagFeats.makeEmpty();
		FeatureMatrix fmExp = null;
	  if(ring == Ring.Exp) {
	    fmExp = new FeatureMatrix();
	  }
		for(int iEnd = 0; iEnd <= input.length(); iEnd++) {
			for(int iStart = Math.max(0, iEnd-m_iMaxPhrase+1); iStart <= iEnd; iStart++) {
				for(Operation op : getOps(iStart, iEnd, input)) {
					double dEmScore = cache.emScore(iStart, iEnd, op);
					// Negative infinity is the identity of log_add, so an emission with no
					// reachable predecessor gets zero weight.
					double dEmWeight = Double.NEGATIVE_INFINITY;
					for(State sPrev : cFor.getStates(iStart-1)) {
						Context conPrev = sPrev.context();
						double dTransScore = cache.transScore(iStart, iEnd, op, conPrev);
						Context conNext = new Context(conPrev, op);
						State sNext = cBack.getState(iEnd, conNext);
						if(ring == Ring.Exp) {
						  IFeatureVector fvEdge = cache.getFullVec(iStart, iEnd, op, conPrev);
						  fvEdge.log();
						  // The forward and backward pairs around the edge are combined as the
						  // outside value; the edge's features times its weight, scaled by that
						  // outside score, go into the first-order vector, and its outer products
						  // into the second-order matrix.
						  double keBar_p = sPrev.score() + sNext.score();
						  IFeatureVector keBar_r = expSemiAdd(sPrev.score(), sPrev.fv(), sNext.score(), sNext.fv());
						  double pe = dEmScore + dTransScore;
						  IFeatureVector se = fvEdge.copy();
						  IFeatureVector pese = fvEdge.copy();
						  pese.scalarAdd(pe);
						  FeatureMatrix pesese = pese.outerProduct(se);
						  IFeatureVector ps = pese.copy();
						  ps.scalarAdd(keBar_p);
						  fvExp.logAppend(ps);
						  pesese.scalarAdd(keBar_p);
						  FeatureMatrix rs = keBar_r.outerProduct(pese);
						  fmExp.logAppend(pesese);
						  fmExp.logAppend(rs);
						} else if(ring == Ring.Sum) {
							// Posterior edge weight in log space, given to the cache for
							// transition counts and log-summed over predecessors for the emission
							// count.
							double dEdgeWeight = sPrev.score() + sNext.score() + dEmScore + dTransScore;
							dEmWeight = MathUtils.log_add(dEmWeight, dEdgeWeight);
							cache.collectTransition(iStart, iEnd, op, conPrev, dEdgeWeight);
						} else {
              assert(ring != Ring.Viterbi);
						}
					}
					if(ring == Ring.Sum) {
						cache.collectEmission(iStart, iEnd, op, dEmWeight);
					}
				}
			}
		}
		if(ring == Ring.Exp) {
		  // The forward final score is the log total over all paths, used with the gathered
		  // statistics.
		  return new ForBackSummary(cFor.getFinal().score(), cFor.getFinal().fv(), fvExp, fmExp);
		} else {
		  return new ForBackSummary(cFor.getFinal().score(), cache.collectedVector());
		}
	}

	/**
	 * Every scoring method builds its cache from m_weights, so the new weights apply to all later
	 * calls.
	 */
	public void replaceWeights(IWeightVector wv) {
		m_weights = wv;
	}

	public ITagFeatureExtractor tfex() { return m_tagFeats; }
	public int maxPhrase() { return m_iMaxPhrase; }
	public ITagDict dictionary() { return m_tagDict; }
}
