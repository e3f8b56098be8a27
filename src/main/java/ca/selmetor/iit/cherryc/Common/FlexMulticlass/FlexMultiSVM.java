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
		Map<FlexMultiBundle, double[]> rows = new IdentityHashMap<FlexMultiBundle, double[]>();
		for (FlexMultiBundle b : data) {
			row(w, b, rows);
		}
		IExSampler<FlexMultiBundle> subtrain = data;
		List<FlexMultiBundle> nonZero = new ArrayList<FlexMultiBundle>();
		for (int it = 0; it < 1000; ++it) {
			int iZero = 0;
			for (FlexMultiBundle b : subtrain) {
				double dOldObj = w.dualObj();
				visit(w, b, row(w, b, rows));
				if (MathUtils.almostEqual(dOldObj - w.dualObj(), 0)) {
					++iZero;
				} else if (it % 5 == 0) {
					nonZero.add(b);
				}
			}
			if (m_verbosity > 0) {
				System.err.printf("%s: d-obj: %1.4f, z: %1.2f", it, w.dualObj(),
						(100.0 * iZero) / Math.max(1, subtrain.size()));
			}
			if (it % 5 == 0) {
				if (gapBelowEps(w, data)) {
					if (m_verbosity > 0) System.err.println(" Finished.");
					return w;
				}
				subtrain = new ListExSampler<FlexMultiBundle>(nonZero);
				nonZero = new ArrayList<FlexMultiBundle>();
			} else if (it % 5 == 4) {
				subtrain = data;
			}
			if (m_verbosity > 0) System.err.println();
		}
		return w;
	}

	/**
	 * The bundle's dual row, made on first sight from its target; the target's loss (or entropy)
	 * term enters the dual objective without moving w.
	 */
	private double[] row(PrimalDualWeightVector w, FlexMultiBundle b, Map<FlexMultiBundle, double[]> rows) {
		double[] u = rows.get(b);
		if (u == null) {
			u = b.target();
			double dCost = m_cost.cost(b);
			for (int k = 0; k < u.length; ++k) {
				if (u[k] != 0) {
					w.update(dCost, 0, u[k], ArrayRealFV.makeEmpty(), b.getLoss(k), 0, 0);
				}
			}
			rows.put(b, u);
		}
		return u;
	}

	private void visit(PrimalDualWeightVector w, FlexMultiBundle b, double[] u) {
		final int n = b.size();
		ArrayRealFV[] rgFv = new ArrayRealFV[n];
		double[] rgdNorms = new double[n];
		double[] rgdGNorms = new double[n];
		double[] rgdLoss = new double[n];
		for (int i = 0; i < n; ++i) {
			rgFv[i] = b.getFeatures(i);
			rgdNorms[i] = rgFv[i].sqrNorm();
			rgdGNorms[i] = (i == 0) ? 0 : (rgdNorms[0] + rgdNorms[i]) / n;
			rgdLoss[i] = b.getLoss(i);
		}
		double dCost = m_cost.cost(b);
		double[] alpha = w.calculateOptimalAlpha(dCost, u, rgFv, rgdGNorms, rgdLoss);
		for (int i = 0; i < n; ++i) {
			if (alpha[i] != 0) {
				// Items may share features, so w.fv is taken just before each update.
				w.update(dCost, u[i], u[i] + alpha[i], rgFv[i], rgdLoss[i], rgdNorms[i],
						w.dotProduct(rgFv[i]));
				u[i] += alpha[i];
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
			final int n = b.size();
			double[] target = b.target();
			double[] z = new double[n];
			double dMass = 0., dTargetScore = 0.;
			for (int k = 0; k < n; ++k) {
				z[k] = w.dotProduct(b.getFeatures(k));
				dMass += target[k];
				dTargetScore += target[k] * z[k];
			}
			double dThisLoss;
			if (w.isMaxent()) {
				double dLogZ = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < n; ++k) dLogZ = MathUtils.log_add(dLogZ, z[k]);
				dThisLoss = dMass * dLogZ - (dMass > 0 ? dMass * Math.log(dMass) : 0) - dTargetScore;
			} else {
				double dMax = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < n; ++k) dMax = Math.max(dMax, b.getLoss(k) + z[k]);
				dThisLoss = n > 0 ? dMass * dMax - dTargetScore : 0;
			}
			dLoss += m_cost.cost(b) * dThisLoss;
			boolean bRight = n > 0;
			for (int k = 1; k < n; ++k) bRight &= z[0] > z[k];
			if (bRight) ++iRight;
			++iTried;
		}
		double dPrim = w.primalObj(iRight, iTried, dLoss);
		double dDual = w.dualObj();
		if (m_verbosity > 0) {
			System.err.printf(", acc: %1.4f, avg_loss: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f",
					iRight / (double)iTried, dLoss / iTried, w.squaredNorm(), dPrim, (dPrim + dDual) / dPrim);
		}
		return dPrim + dDual <= m_eps * dPrim;
	}
}
