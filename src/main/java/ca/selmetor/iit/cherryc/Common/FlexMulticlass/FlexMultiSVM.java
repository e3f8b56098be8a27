package ca.selmetor.iit.cherryc.Common.FlexMulticlass;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cost-sensitive multiclass SVM over bundles, min 1/2 |w|^2 + C * sum_b cost(b) *
 * (max_k [loss_k + w.fv_k] - w.fv_0), trained by dual coordinate ascent (one dual row per
 * bundle) until the relative duality gap falls under eps. With a Maxent weight vector the loss
 * is the log loss against each bundle's target distribution instead.
 */
public class FlexMultiSVM implements Serializable
{
	private static final long serialVersionUID = 1L;

	double m_C;
	double m_eps;
	int m_verbosity;
	ICostFunc<FlexMultiBundle> m_cost;

	public FlexMultiSVM(double C, double eps) {
		this(C, eps, 0, new AlwaysOneCost<FlexMultiBundle>());
	}

	public FlexMultiSVM(double C, double eps, int verbosity, ICostFunc<FlexMultiBundle> cost) {
		m_C = C;
		m_eps = eps;
		m_verbosity = verbosity;
		m_cost = cost;
	}

	/**
	 * Trains w in place, from the dual point where every bundle's row is its target (w must start
	 * at zero), and returns it. At most 1000 passes; every fifth pass runs over all bundles and
	 * checks the gap, and the four passes after it visit only the bundles that still moved.
	 */
	public PrimalDualWeightVector train(PrimalDualWeightVector w, IExSampler<FlexMultiBundle> data) {
		// Rows are keyed by object identity, so each bundle instance keeps its own row.
		Map<FlexMultiBundle, double[]> rows = new IdentityHashMap<FlexMultiBundle, double[]>();
		// Every row is made before the first pass, so every target's term is already in the dual
		// objective when the first gap check runs.
		for (FlexMultiBundle b : data) {
			row(w, b, rows);
		}
		IExSampler<FlexMultiBundle> subtrain = data;
		List<FlexMultiBundle> nonZero = new ArrayList<FlexMultiBundle>();
		for (int iIt = 0; iIt < 1000; ++iIt) {
			int iZero = 0;
			for (FlexMultiBundle b : subtrain) {
				double dOldObj = w.dualObj();
				visit(w, b, row(w, b, rows));
				// A visit that leaves the dual objective almost unchanged counts as a zero step.
				if (MathUtils.almostEqual(dOldObj - w.dualObj(), 0)) {
					++iZero;
				} else if (iIt % 5 == 0) {
					nonZero.add(b);
				}
			}
			if (m_verbosity > 0) {
				System.err.printf("%s: d-obj: %1.4f, z: %1.2f", iIt, w.dualObj(),
						(100.0 * iZero) / Math.max(1, subtrain.size()));
			}
			// Schedule: pass 0 runs over all bundles, passes 1 to 4 over the bundles that moved in
			// pass 0, pass 5 over all again, and so on.
			if (iIt % 5 == 0) {
				if (gapBelowEps(w, data)) {
					if (m_verbosity > 0) System.err.println(" Finished.");
					return w;
				}
				// If nothing moved in the full pass, the next four passes visit nothing.
				subtrain = new ListExSampler<FlexMultiBundle>(nonZero);
				nonZero = new ArrayList<FlexMultiBundle>();
			} else if (iIt % 5 == 4) {
				subtrain = data;
			}
			if (m_verbosity > 0) System.err.println();
		}
		// After 1000 passes w is returned even though the gap test never passed.
		return w;
	}

	/**
	 * The bundle's dual row, made on first sight from its target; the target's loss (or entropy)
	 * term enters the dual objective without moving w.
	 */
	private double[] row(PrimalDualWeightVector w, FlexMultiBundle b, Map<FlexMultiBundle, double[]> rows) {
		double[] rgdU = rows.get(b);
		if (rgdU == null) {
			rgdU = b.target();
			double dCost = m_cost.cost(b);
			for (int k = 0; k < rgdU.length; ++k) {
				// Only items with target mass add a term. The empty feature vector leaves w
				// unchanged.
				if (rgdU[k] != 0) {
					w.update(dCost, 0, rgdU[k], ArrayRealFV.makeEmpty(), b.getLoss(k), 0, 0);
				}
			}
			rows.put(b, rgdU);
		}
		return rgdU;
	}

	private void visit(PrimalDualWeightVector w, FlexMultiBundle b, double[] rgdU) {
		final int iN = b.size();
		ArrayRealFV[] rgFv = new ArrayRealFV[iN];
		double[] rgdNorms = new double[iN];
		double[] rgdGNorms = new double[iN];
		double[] rgdLoss = new double[iN];
		for (int i = 0; i < iN; ++i) {
			rgFv[i] = b.getFeatures(i);
			rgdNorms[i] = rgFv[i].sqrNorm();
			// Item 0 gets 0. Item i gets (|fv0|^2 + |fvi|^2) / n. For example, with n = 3, |fv0|^2
			// = 4 and |fvi|^2 = 2, it gets 2.
			rgdGNorms[i] = (i == 0) ? 0 : (rgdNorms[0] + rgdNorms[i]) / iN;
			rgdLoss[i] = b.getLoss(i);
		}
		double dCost = m_cost.cost(b);
		double[] alpha = w.calculateOptimalAlpha(dCost, rgdU, rgFv, rgdGNorms, rgdLoss);
		for (int i = 0; i < iN; ++i) {
			if (alpha[i] != 0) {
				// update takes w.fv itself, as items may share features.
				w.update(dCost, rgdU[i], rgdU[i] + alpha[i], rgFv[i], rgdLoss[i], rgdNorms[i], 0);
				// The row changes only after update, so update sees both the old and the new
				// value.
				rgdU[i] += alpha[i];
			}
		}
	}

	/**
	 * Prints (at verbosity > 0) and tests the relative gap (primal + dual) / primal against eps.
	 */
	private boolean gapBelowEps(PrimalDualWeightVector w, IExSampler<FlexMultiBundle> data) {
		int iTried = 0, iRight = 0;
		double dLoss = 0.;
		for (FlexMultiBundle b : data) {
			final int iN = b.size();
			double[] target = b.target();
			double[] rgdZ = new double[iN];
			double dMass = 0., dTargetScore = 0.;
			for (int k = 0; k < iN; ++k) {
				rgdZ[k] = w.dotProduct(b.getFeatures(k));
				dMass += target[k];
				dTargetScore += target[k] * rgdZ[k];
			}
			double dThisLoss;
			if (w.isMaxent()) {
				double dLogZ = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < iN; ++k) dLogZ = MathUtils.log_add(dLogZ, rgdZ[k]);
				// With target mass 1 this is log Z minus the target-weighted score, the log loss
				// against the target.
				dThisLoss = dMass * dLogZ - (dMass > 0 ? dMass * Math.log(dMass) : 0) - dTargetScore;
			} else {
				double dMax = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < iN; ++k) dMax = Math.max(dMax, b.getLoss(k) + rgdZ[k]);
				// An empty bundle adds 0 loss; without this check dMax would stay at negative
				// infinity.
				dThisLoss = iN > 0 ? dMass * dMax - dTargetScore : 0;
			}
			dLoss += m_cost.cost(b) * dThisLoss;
			// A bundle counts as right only if gold item 0 strictly outscores every other item.
			// Ties and empty bundles count as wrong.
			boolean bRight = iN > 0;
			for (int k = 1; k < iN; ++k) bRight &= rgdZ[0] > rgdZ[k];
			if (bRight) ++iRight;
			++iTried;
		}
		double dPrim = w.primalObj(iRight, iTried, dLoss);
		double dDual = w.dualObj();
		if (m_verbosity > 0) {
			System.err.printf(", acc: %1.4f, avg_loss: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f",
					iRight / (double)iTried, dLoss / iTried, w.squaredNorm(), dPrim, (dPrim + dDual) / dPrim);
		}
		// The gap is primal plus dualObj. For example, primal 10, dual -9.95 and eps 0.01 give a
		// gap of 0.05, which is at most 0.1, so training stops.
		return dPrim + dDual <= m_eps * dPrim;
	}
}
