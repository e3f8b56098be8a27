/*
 * Wraps a character-level string-edit model so a learner can query it with plain arrays. The
 * constructor finds the feature set by aligning every training pair under every class, then locks
 * it. Each query first loads the caller's weights into the shared vector wv, builds a fresh
 * lattice for (x, y), runs inside-outside and turns the log-space result into a dense array
 * indexed by wv.voc(). The last weights stay in wv until the next call.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.SortedWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;

import java.util.ArrayList;
import java.util.List;

public class DPInterface {

	private StrEditAligner          strEdit;
	private StrEditScorer           scorer;
	private SortedWeightVector      wv;
	private FeatureFactory          ff = new FeatureFactory();
	private Vocabulary<String>      opVoc;
	private List<Integer>           Y;

	/**
	 * Splits both strings into one token per char, so a surrogate pair becomes two tokens. The
	 * class is passed as its decimal string, so y = 3 is scored as class "3".
	 */
	private StrEditInstance getInstance(final StringPair x, final int y) {
		final List<String> lsSrc = new ArrayList<String>();
		final List<String> lsTgt = new ArrayList<String>();
		for (final char c : x.source.toCharArray()) {
			lsSrc.add(Character.toString(c));
		}

		for (final char c : x.target.toCharArray()) {
			lsTgt.add(Character.toString(c));
		}
		return strEdit.getIntance(lsSrc, lsTgt, Integer.toString(y));
	}

	public DPInterface(final StringPair[] xs, final int[] ys, final boolean bigFeats) {
		wv     = new SortedWeightVector();
		scorer = new StrEditScorer(ff, wv, bigFeats);
		opVoc  = new Vocabulary<String>();
		// The four op names are registered here, in this order, before the aligner is built,
		// because the aligner stops growth of opVoc.
		for (final String opName : new String[] { "start", "sub", "ins", "del" }) {
			opVoc.lookupIndex(opName);
		}
		strEdit = new StrEditAligner(scorer, opVoc, true);
		// Y keeps ys as given, duplicates included, and the _x methods sum over every entry.
		Y = new ArrayList<Integer>();
		for (final int y : ys) { Y.add(y); }
		// The alignments are discarded. This pass runs the scorer over each (x, y) pair before
		// wv.lock(), so the size printed afterwards is the length of every later array.
		for (final StringPair x : xs) {
			for (final int y : ys) {
				getInstance(x, y).align();
			}
		}
		wv.lock();
		System.err.println("Found " + wv.size() + " features");
	}

	/**
	 * totalMass is a log value, so this returns the plain mass. Math.exp gives Infinity once that
	 * log mass passes about 709.
	 */
	public final double A_xy(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		return Math.exp(inst.forwardBackward(Ring.Sum).totalMass());
	}

	public final double[] phi_mean_xy(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		final ForBackSummary fbs   = inst.forwardBackward(Ring.Sum);
		final double[] toRet       = new double[wv.size()];
		// The vector is copied so the in-place shift and exp act on a private vector. Subtracting
		// the log mass and then exponentiating turns log expected counts into expectations: a log
		// count of 1.0 with a log mass of 2.0 gives e^-1, about 0.37.
		final IFeatureVector fv    = fbs.expectedFeatures().copy();
		fv.scalarAdd(-fbs.totalMass());
		fv.exp();
		fv.appendToArray(toRet, wv.voc());
		return toRet;
	}

	public final double[] phi_mean_x(final double[] w, final StringPair x) {
		wv.setFromArray(w);
		final HashRealFV fv = new HashRealFV();
		// Starts at log zero. After classes with log masses a and b it holds log(e^a + e^b), the
		// mass summed over Y.
		double totalMass = Double.NEGATIVE_INFINITY;
		for (final int y : Y) {
			final StrEditInstance inst = getInstance(x,y);
			final ForBackSummary fbs   = inst.forwardBackward(Ring.Sum);
			totalMass = MathUtils.log_add(totalMass, fbs.totalMass());
			fv.logAppend(fbs.expectedFeatures());
		}
		fv.scalarAdd(-totalMass);
		fv.exp();
		final double[] toRet = new double[wv.size()];
		fv.appendToArray(toRet, wv.voc());
		return toRet;
	}

	/**
	 * Returns the cooccurrence matrix normalized by the pair's mass. This method subtracts no
	 * product of means.
	 */
	public final double[][] phi_Cov_xy(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		final ForBackSummary fbs   = inst.forwardBackward(Ring.Exp);
		final FeatureMatrix fm     = fbs.coocurrence();
		fm.scalarAdd(-fbs.totalMass());
		fm.exp();
		final double[][] toRet = new double[wv.size()][wv.size()];
		fm.appendToArray(toRet, wv.voc());
		return toRet;
	}

	public final double[][] phi_Cov_x(final double[] w, final StringPair x) {
		wv.setFromArray(w);
		final FeatureMatrix fm = new FeatureMatrix();
		double totalMass = Double.NEGATIVE_INFINITY;
		for (final int y : Y) {
			final StrEditInstance inst = getInstance(x,y);
			final ForBackSummary fbs   = inst.forwardBackward(Ring.Exp);
			fm.logAppend(fbs.coocurrence());
			totalMass = MathUtils.log_add(totalMass, fbs.totalMass());
		}
		fm.scalarAdd(-totalMass);
		fm.exp();
		final double[][] toRet = new double[wv.size()][wv.size()];
		fm.appendToArray(toRet, wv.voc());
		return toRet;
	}

	public final String[] featureNames() {
		final String[] rgsNames = new String[wv.size()];
		for (int i=0; i< wv.size(); ++i) {
			rgsNames[i] = wv.voc().lookup(i).toString();
		}
		return rgsNames;
	}

	public final double logMass(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		return inst.forwardBackward(Ring.Sum).totalMass();
	}

	public final double[] logFeatures(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		final ForBackSummary fbs = inst.forwardBackward(Ring.Sum);
		final double[] toRet = new double[wv.size()];
		// Filling with log zero first makes features absent from the expectation read as -Infinity
		// rather than 0, which would mean a count of 1. The values are left unnormalized.
		for (int i =0; i < wv.size(); ++i) {
			toRet[i] = Double.NEGATIVE_INFINITY;
		}
		final IFeatureVector fv = fbs.expectedFeatures();
		fv.appendToArray(toRet, wv.voc());
		return toRet;
	}

	public final double[][] logCoocurrence(final double[] w, final StringPair x, final int y) {
		wv.setFromArray(w);
		final StrEditInstance inst = getInstance(x,y);
		final ForBackSummary fbs   = inst.forwardBackward(Ring.Exp);
		final FeatureMatrix fm     = fbs.coocurrence();
		final double[][] toRet     = new double[wv.size()][wv.size()];
		// Uses the same log-zero fill as logFeatures, for every cell the cooccurrence lacks.
		for (int i =0; i < wv.size(); ++i) {
			for (int j=0; j < wv.size(); ++j) {
				toRet[i][j] = Double.NEGATIVE_INFINITY;
			}
		}
		fm.appendToArray(toRet, wv.voc());
		return toRet;
	}

	public final int numFeats() {
		return wv.size();
	}

	public final double[] weights() {
		return wv.wtArray();
	}

}
