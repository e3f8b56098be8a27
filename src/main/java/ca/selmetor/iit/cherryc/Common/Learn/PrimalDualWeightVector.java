package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Dense weights with the dual bookkeeping of the dual solvers (EG and coordinate ascent). For
 * every example i with cost c_i, items y, target t_iy (one-hot on the gold item) and dual values
 * a_iy, the weights are w = C * sum_i c_i * sum_y (t_iy - a_iy) * fv_iy, so they start at zero
 * with a = t. update moves one dual value and keeps the squared norm (from w.fv taken on the
 * weights themselves) and the loss term current, so reverse undoes it exactly.
 * dualObj is the negated dual, which the trainers minimise: in SVM mode
 * 1/2 |w|^2 - C * sum c * a * loss, in Maxent mode 1/2 |w|^2 + C * sum c * a ln a (the loss is
 * ignored). At the optimum primalObj + dualObj is zero.
 */
public class PrimalDualWeightVector implements IWeightVector, Serializable
{
	/**
	 * Version 1 of the serialized form; changing the fields breaks reading objects saved before.
	 */
	private static final long serialVersionUID = 1L;

	protected double m_C;
	protected int m_size;
	protected double[] m_weights;
	protected double m_squaredNorm;
	protected double m_runningLoss;
	protected boolean m_bMaxent = false;

	protected PrimalDualWeightVector() {
	}

	protected PrimalDualWeightVector(double dC, int iSize, boolean bMaxent) {
		m_C = dC;
		m_size = iSize;
		m_weights = new double[iSize];
		m_squaredNorm = 0.;
		m_runningLoss = 0.;
		m_bMaxent = bMaxent;
	}

	public static PrimalDualWeightVector SVM(double dC, int iSize) {
		return new PrimalDualWeightVector(dC, iSize, false);
	}

	public static PrimalDualWeightVector Maxent(double dC, int iSize) {
		return new PrimalDualWeightVector(dC, iSize, true);
	}

	public double c() {
		return m_C;
	}

	public boolean isMaxent() {
		return m_bMaxent;
	}

	public double dotProduct(ArrayRealFV fv) {
		double dDot = 0.;
		int[] feats = fv.feats();
		double[] vals = fv.values();
		for (int i = 0; i < fv.size(); ++i) {
			// Indices past the weights (features first seen after training) weigh zero.
			if (feats[i] < m_weights.length)
				dDot += vals[i] * m_weights[feats[i]];
		}
		return dDot;
	}

	private static double xlogx(double x) {
		// x ln x tends to 0 as x falls to 0, so a zero dual value adds 0 instead of NaN from 0 *
		// -infinity.
		return x > 0. ? x * Math.log(x) : 0.;
	}

	/**
	 * Moves one dual value from aOld to aNew. fvSqNorm is |fv|^2, cached by the caller and passed
	 * again, unchanged, to reverse. wDotFv is not used: a caller's cached w.fv goes stale once an
	 * overlapping fv of the same example has moved w, so the current one is taken here.
	 */
	public void update(double dCost, double aOld, double aNew, ArrayRealFV fv, double dLoss,
			double fvSqNorm, double wDotFv) {
		// Raising a dual value lowers w, since w carries (t - a). For example C = 2, cost 0.5 and
		// a moving from 0 to 0.3 give a delta of -0.3.
		double dDelta = -m_C * dCost * (aNew - aOld);
		// |w + d*fv|^2 = |w|^2 + 2d(w.fv) + d^2|fv|^2, so w.fv must be read before addScaled moves
		// w.
		m_squaredNorm += 2. * dDelta * dotProduct(fv) + dDelta * dDelta * fvSqNorm;
		addScaled(fv, dDelta);
		m_runningLoss += lossTerm(dCost, aOld, aNew, dLoss);
	}

	/**
	 * Exact undo of update called with the same arguments (w.fv is taken after w moves back).
	 */
	public void reverse(double dCost, double aOld, double aNew, ArrayRealFV fv, double dLoss,
			double fvSqNorm, double wDotFv) {
		double dDelta = -m_C * dCost * (aNew - aOld);
		// The weights move back first, so the w.fv below equals the one update saw and the same
		// amount is taken off.
		addScaled(fv, -dDelta);
		m_squaredNorm -= 2. * dDelta * dotProduct(fv) + dDelta * dDelta * fvSqNorm;
		m_runningLoss -= lossTerm(dCost, aOld, aNew, dLoss);
	}

	private double lossTerm(double dCost, double aOld, double aNew, double dLoss) {
		if (m_bMaxent) {
			// In Maxent mode only the entropy term c * a ln a changes, and dLoss plays no part.
			return dCost * (xlogx(aNew) - xlogx(aOld));
		}
		return dCost * (aNew - aOld) * dLoss;
	}

	private void addScaled(ArrayRealFV fv, double dScale) {
		int[] feats = fv.feats();
		double[] vals = fv.values();
		for (int i = 0; i < fv.size(); ++i) {
			// Unlike dotProduct, this has no bound check: every index must lie below the size
			// given at construction, or the array access throws.
			m_weights[feats[i]] += dScale * vals[i];
		}
	}

	public double dualObj() {
		if (m_bMaxent) {
			return 0.5 * m_squaredNorm + m_C * m_runningLoss;
		}
		return 0.5 * m_squaredNorm - m_C * m_runningLoss;
	}

	/**
	 * dLoss is the cost-weighted loss summed over the examples (hinge, or log loss in Maxent
	 * mode); iRight and iTried are not used.
	 */
	public double primalObj(int iRight, int iTried, double dLoss) {
		return m_C * dLoss + 0.5 * squaredNorm();
	}

	/**
	 * Returns the change to one example's dual row u (which stays non-negative and keeps its sum)
	 * that minimises dualObj over that row, found by repeatedly moving mass from the item with the
	 * lowest score to the one with the highest (score: loss + w.fv, or w.fv - ln u in Maxent mode)
	 * with an exact step on the Gram matrix of fvs. gNorms is not needed, since the exact pair
	 * norms come from that matrix; the dual never rises.
	 */
	public double[] calculateOptimalAlpha(double dCost, double[] u, ArrayRealFV[] fvs,
			double[] gNorms, double[] losses) {
		final int iN = fvs.length;
		final double dS = m_C * dCost;
		// u is left untouched; the result is the difference between the working copy and u.
		double[] rgdQ = Arrays.copyOf(u, iN);
		// With one item, or a zero scale, no mass can move, so the result is all zeros.
		if (iN > 1 && dS > 0) {
			double[][] gram = new double[iN][iN];
			double[] rgdZ = new double[iN];
			for (int i = 0; i < iN; ++i) {
				// rgdZ holds w.fv for each item under the current weights. The Gram matrix is
				// symmetric, so each pair is computed once.
				rgdZ[i] = dotProduct(fvs[i]);
				for (int j = 0; j <= i; ++j) {
					gram[i][j] = gram[j][i] = fvs[i].dotprod(fvs[j]);
				}
			}
			double[] rgdG = new double[iN];
			// The number of pair moves is capped at 100n + 100 for n items.
			for (int iStep = 0; iStep < 100 * iN + 100; ++iStep) {
				int iUp = -1, iDown = -1;
				for (int k = 0; k < iN; ++k) {
					// In Maxent mode an item with no mass scores +infinity, so it is the first to
					// receive mass.
					rgdG[k] = m_bMaxent ? rgdZ[k] - (rgdQ[k] > 0 ? Math.log(rgdQ[k]) : Double.NEGATIVE_INFINITY)
							: rgdZ[k] + losses[k];
					if (iUp < 0 || rgdG[k] > rgdG[iUp]) iUp = k;
					// Only items that still hold mass can give any.
					if (rgdQ[k] > 0 && (iDown < 0 || rgdG[k] < rgdG[iDown])) iDown = k;
				}
				// Stop when nothing can give, when the best receiver is also the only giver, or
				// when the score gap is below 1e-10.
				if (iDown < 0 || iUp == iDown || rgdG[iUp] - rgdG[iDown] < 1e-10) break;
				// dK is |fv_up - fv_down|^2, the curvature of the dual along a move between this
				// pair.
				double dK = gram[iUp][iUp] + gram[iDown][iDown] - 2. * gram[iUp][iDown];
				double dStep = m_bMaxent ? maxentStep(rgdZ[iUp] - rgdZ[iDown], dS * dK, rgdQ[iUp], rgdQ[iDown])
						: (dK > 1e-12 ? Math.min(rgdQ[iDown], (rgdG[iUp] - rgdG[iDown]) / (dS * dK)) : rgdQ[iDown]);
				// Written as !(> 0) so that a NaN step also stops the loop.
				if (!(dStep > 0)) break;
				rgdQ[iUp] += dStep;
				// Snaps to exactly 0 so that rounding cannot leave a tiny negative mass.
				rgdQ[iDown] = (dStep >= rgdQ[iDown]) ? 0. : rgdQ[iDown] - dStep;
				for (int k = 0; k < iN; ++k) {
					// Moving t from down to up changes w by -s*t*(fv_up - fv_down), so each w.fv_k
					// shifts by -s*t*(G[k][up] - G[k][down]).
					rgdZ[k] -= dS * dStep * (gram[k][iUp] - gram[k][iDown]);
				}
			}
		}
		double[] alpha = new double[iN];
		for (int i = 0; i < iN; ++i) {
			// Mass only moves between items, so the entries of alpha sum to zero up to rounding.
			alpha[i] = rgdQ[i] - u[i];
		}
		return alpha;
	}

	/**
	 * Root in (0,qDown) of dz - sK*t - ln(qUp+t) + ln(qDown-t), which falls in t: the mass that
	 * equalises the two items' Maxent scores. Newton steps, kept inside a bisection bracket.
	 */
	private static double maxentStep(double dz, double sK, double qUp, double qDown) {
		// h(0) > 0 > h(qDown) because the logs diverge at the ends, so [0, qDown] brackets the
		// root.
		double dLo = 0., dHi = qDown, dT = 0.5 * qDown;
		// Stops after 100 steps or once the bracket is narrower than 1e-15 times qDown.
		for (int i = 0; i < 100 && dHi - dLo > 1e-15 * qDown; ++i) {
			double dH = dz - sK * dT - Math.log(qUp + dT) + Math.log(qDown - dT);
			if (Math.abs(dH) < 1e-13) break;
			// h falls in t, so a positive h puts the root to the right of dT.
			if (dH > 0) dLo = dT; else dHi = dT;
			double dDh = -sK - 1. / (qUp + dT) - 1. / (qDown - dT);
			double dTNext = dT - dH / dDh;
			// A Newton step that leaves the bracket is replaced by bisection.
			dT = (dTNext > dLo && dTNext < dHi) ? dTNext : 0.5 * (dLo + dHi);
		}
		return dT;
	}

	@Override
	public double score(IFeatureVector fv) {
		return dotProduct((ArrayRealFV)fv);
	}

	@Override
	public double weight(int i) {
		// A negative index throws. An index past the weights reads as zero, matching dotProduct.
		if (i < 0) throw new IllegalArgumentException();
		if (i < m_weights.length)
			return m_weights[i];
		else
			return 0.;
	}

	@Override
	public int size() {
		return m_size;
	}

	@Override
	public double squaredNorm() {
		return m_squaredNorm;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// iTried is truncated to an int and is then unused.
		return primalObj(iRight, (int)iTried, dLoss);
	}

	/**
	 * Writes "index<TAB>weight" lines in ascending index order, skipping near-zero weights, for
	 * ArraySimpleWV to load.
	 */
	@Override
	public void saveToFile(String sFileName) {
		WeightVectors.saveNonZero(this, null, sFileName);
	}

	@Override
	public IWeightVector average() {
		// No running average is kept; the current weights are the result.
		return this;
	}

	@Override
	public IWeightVector getEmpty() {
		// Keeps C, size and mode, with zero weights and zero norm and loss.
		return new PrimalDualWeightVector(m_C, m_size, m_bMaxent);
	}

	@Override
	public void tick() {
	}

	// Not supported
	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) { throw new UnsupportedOperationException(); }
	@Override
	public double weight(Feature key) { throw new UnsupportedOperationException(); }
}
