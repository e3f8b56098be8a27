/*
 * Trains an EG weight vector on latent-filter examples by exponentiated-gradient steps in the
 * dual. Each example keeps a row of scores in rgdS, one per filter from dec.getActiveFilters,
 * keyed by inst.index(), so indices must lie in [0, train.size()). calcProbs turns a row into a
 * softmax distribution, and w.update moves from the old to the new distribution using each
 * filter's features, 0/1 loss, squared norm and dot product. A first pass sets the distributions,
 * then up to 1000 passes adjust them, undoing any step that raises w.dualObj() and retrying with a
 * smaller per-example eta. Every fifth pass evaluate returns the relative duality gap, and
 * training saves the model and stops once that gap drops below dEps.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.EGWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

public class PieceEG {
	double[][] rgdS = null;
	boolean bInit = true;
	
	/**
	 * Assigns the same score arrays, not a copy, so training through either object changes the
	 * rows both see.
	 */
	PieceEG(PieceEG other, boolean bInitNew) {
		rgdS = other.rgdS;
		bInit = bInitNew;
	}
	
	public PieceEG() {
		rgdS = null;
	}

	public void train(IExSampler<PieceExample> train, ICostFunc<PieceExample> cost, EGWeightVector w, PieceDecoder dec,
			double dEps, String sModelOut) {
		int iCnt;
		double dAdjustUp = 1.05;
		double dAdjustDown = 2.0;
		double dSmall = 0.0;
		// Initial scores are -2·eta·loss: with eta 0.5, a filter with loss 1 starts at -1.0 and
		// one with loss 0 starts at 0.0.
		double dInit = w.eta() * 2.0;
		
		boolean bFreshS = false;
		// Allocated only when null, so a later train call continues from the scores left by the
		// previous one.
		if(rgdS == null) {
			rgdS = new double[train.size()][];
			bFreshS = true;
		}
		iCnt = 0;
		for(PieceExample inst : train) {
			double dCost = cost.cost(inst);
			PieceLatent[] filts = dec.getActiveFilters(inst);
			if(bFreshS) { rgdS[inst.index()] = new double[filts.length]; }
			if(bInit) {
				for(int j = 0; j<filts.length; j++) {
					rgdS[inst.index()][j] = -dInit*loss(inst.y(), filts[j]);
				}
			}
			// calcProbs also shifts the stored row in place so its maximum is 0, which leaves the
			// softmax unchanged.
			double[] probsNew = calcProbs(rgdS[inst.index()]);
			double[] probsOld = new double[filts.length];
			// getActiveFilters lists the gold filter first (NONE for a negative, the latent filter
			// for a positive), and the starting dual mass sits on it.
			probsOld[0] = 1.0;
			for(int i = 0; i<filts.length; i++) {
				ArrayRealFV fv = dec.getFeatures(inst.x(), filts[i].impliesLabel(), filts[i]);
                                w.update(dCost,
						  probsOld[i], probsNew[i],
						  fv,
						  loss(inst.y(), filts[i]), fv.sqrNorm(), w.dotProduct(fv));
			}
			++iCnt;
			if(iCnt % 1000000 == 0) {
				System.err.print((iCnt/1000000) + ".");
			}
		}
		int iRolledBack = 0;
		int iZero = 0;
                System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f, ", -1,
				  w.dualObj(), iRolledBack, 100.0*iZero / train.size());
		evaluate(w, dec, train, cost);
		System.err.println();
		// Now, iterate through examples for some number of passes
		outer: for(int it = 0; it<1000; it++) {
			iRolledBack = 0;
			iZero = 0;
			iCnt = 0;
			for(PieceExample inst : train) {
				double dDualOld = w.dualObj();
				double[] probsOld = calcProbs(rgdS[inst.index()]);
				double[] probsNew = null;
				double dDelta = 0.0;
				boolean bFirst = true;
				boolean bLast = false;
				PieceLatent[] filts = dec.getActiveFilters(inst);
				ArrayRealFV[] rgFv = new ArrayRealFV[filts.length];
				double[] rgdDotProds = new double[filts.length];
				double[] rgdNorms = new double[filts.length];
				// Features, dot products and norms are taken once, before this example's update,
				// so every retry and every reverse below uses identical arguments.
				for(int i = 0; i<filts.length; i++) {
					rgFv[i] = dec.getFeatures(inst.x(), filts[i].impliesLabel(), filts[i]);
					rgdDotProds[i] = w.dotProduct(rgFv[i]);
					rgdNorms[i] = rgFv[i].sqrNorm();
				}
				double[] rgdSBar = new double[filts.length];
				double dCost = cost.cost(inst);
				// For each example, if dual obj goes up, reduce eta and roll back until we
				//  reduce obj
				while(bFirst || dDelta > 0.0 && !bLast) {
					if(!bFirst) {
						bLast = w.etaReduceBy(inst.index(), dAdjustDown);
						for(int i = 0; i<filts.length; i++) {
							// Undoes the previous attempt by passing exactly the arguments of that
							// update.
							w.reverse(dCost,
								  probsOld[i], probsNew[i],
								  rgFv[i],
								  loss(inst.y(), filts[i]), rgdNorms[i], rgdDotProds[i]);
						}

						// A rollback counts only when the dual objective returns to its value from
						// before this example.
						if(!MathUtils.almostEqual(w.dualObj(), dDualOld)) {
                                                    System.err.printf(
							"Delta high on rollback (%s) from : [%s] ->  [%s], " +
                                                        "after %s successful rollbacks%n",
                                                         Math.abs(w.dualObj() - dDualOld),
                                                         TokUtils.appendTokens(probsOld, ","),
                                                         TokUtils.appendTokens(probsNew, ","),
                                                         iRolledBack);

						} else {
							++iRolledBack;
						}
					} else {
						bFirst = false;
					}
					
					// Set new probs
					for(int i = 0; i<filts.length; i++) {
						// Built from the stored row, not the previous attempt, so each retry
						// restarts with the smaller eta: scores [0, -1], eta 0.5, losses [0, 1]
						// and dot products [0.2, 0.4] give [0.1, -0.3].
						rgdSBar[i] = rgdS[inst.index()][i]
								+ w.eta(inst.index())*(loss(inst.y(),filts[i]) + rgdDotProds[i]);
					}
					probsNew = calcProbs(rgdSBar);
					// calcProbs returns null on overflow or NaN, and this check runs only when
					// assertions are enabled.
					assert probsNew != null : "NaN or Inf problem when calculating probabilities";
					
					// Update with new probs
					for(int i = 0; i<filts.length; i++) {
						w.update(dCost,
								  probsOld[i], probsNew[i],
								  rgFv[i],
								  loss(inst.y(), filts[i]), rgdNorms[i], rgdDotProds[i]);
					}
					
					assert !Double.isNaN(w.dualObj());
					dDelta = w.dualObj() - dDualOld;
				}
				// The accepted scores, already shifted by calcProbs, become the example's stored
				// row.
				for(int i = 0; i<filts.length; i++) {
					rgdS[inst.index()][i] = rgdSBar[i];					
				}
				w.etaIncreaseBy(inst.index(), dAdjustUp);
				double dTrueDelta = w.dualObj() - dDualOld;
				// iZero counts examples whose step left the dual objective unchanged, and it is
				// printed as a percentage.
				if(MathUtils.almostEqual(dTrueDelta, 0.0)) {
					++iZero;
				}
				++iCnt;
				if(iCnt % 1000000 == 0) {
					System.err.print((iCnt/1000000) + ".");
				}
			}
			System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f",
                                          it, w.dualObj(), iRolledBack, 100.0*iZero / train.size());
			// Output accuracy
			if(it % 5 == 0) {
				System.err.print(", ");
				double dCurEps = evaluate(w, dec, train, cost);
				// The model is written only here, so if 1000 passes finish above dEps, train
				// returns without saving.
				if(dCurEps < dEps) {
					w.saveToFile(sModelOut);
					System.err.println(" Finished.");
					break outer;
				}
			}
			System.err.println();
		}

	}
	
	/**
	 * 0/1 loss: any filter other than NONE implies a positive label, so for y false NONE costs 0
	 * and every other filter costs 1.
	 */
	private double loss(boolean y, PieceLatent z) {
		if(y == z.impliesLabel()) {
			return 0.0;
		}
		return 1.0;
	}
	
	/**
	 * Max-shifted softmax that overwrites its argument: [2, 0] becomes [0, -2], giving
	 * probabilities of about [0.881, 0.119]. Returns null when an exponential is infinite, a
	 * probability is NaN, or all probabilities are nearly zero.
	 */
	private double[] calcProbs(double[] rgdS) {
		double[] probs = new double[rgdS.length];
		
		double dSub = MathUtils.max(rgdS);
		for(int i = 0; i<rgdS.length; i++) {
			rgdS[i] = rgdS[i] - dSub;
		}
		
		double dNorm = 0.0;
		for(int i = 0; i<rgdS.length; i++) {
			double exp = Math.exp(rgdS[i]);
			if(Double.isInfinite(exp)) { return null; }
			dNorm += exp;
		}

		boolean allZero = true;
		for(int i = 0; i<rgdS.length; i++) {
			probs[i] = Math.exp(rgdS[i])/dNorm;
			if(Double.isNaN(probs[i])) { return null; }
			if(!MathUtils.almostEqual(probs[i], 0.0)) { allZero = false; }
		}
		if(allZero) { return null; }
		return probs;
	}
	
	/**
	 * Scores each example with the hinge loss weighted by its cost, counts a ranking as correct
	 * only when gold strictly beats the decoder's response, and returns (primal + dual) / primal:
	 * primal 10 with dual -9.5 gives 0.05.
	 */
	private double evaluate(EGWeightVector w, PieceDecoder dec, IExSampler<PieceExample> train,
			ICostFunc<PieceExample> cost) {
		int iTried = 0;
		int iRight = 0;
		double dLoss = 0.0;
		double dPosLoss = 0.0;
		double dNegLoss = 0.0;
		int iPos = 0;
		int iNeg = 0;
		int iRecNeg = 0;
		for(PieceExample inst : train) {
			final PieceDecLossSum sum = dec.getLossSum(inst);
			// Gold score 2.0 and response 1.5 give 1 + 1.5 - 2 = 0.5, and gold ahead by at least 1
			// gives 0.
			final double dThisLoss = Math.max(0.0, 1.0 + sum.resp.score - sum.gold.score);
			dLoss += cost.cost(inst)*dThisLoss;
			if(sum.gold.score > sum.resp.score) {
				++iRight;
				if(!inst.y()) { ++iRecNeg; }
			}
			if(inst.y()) { ++iPos; dPosLoss += dThisLoss; } else { ++iNeg; dNegLoss += dThisLoss; }
			++iTried;
		}
		final double dNorm = w.squaredNorm();
		final double dAccuracy = (double)iRight/iTried;
		final double dPrim = w.primalObj(iRight, iTried, dLoss);
		final double dDual = w.dualObj();
		// Per-class averages divide by iPos or iNeg, so a set with no examples of a class prints
		// NaN there.
		System.err.format("avg_eta: %1.4f, acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, rec: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f",
                                           w.avgEta(), dAccuracy, dLoss/iTried, dPosLoss/iPos, dNegLoss/iNeg, (double)iRecNeg/iNeg,
                                           dNorm, dPrim, (dPrim+dDual)/dPrim);
		return (dPrim + dDual)/dPrim;
	}
	
	/**
	 * Reports the same statistics as evaluate on a held-out set, but computes the primal directly
	 * from dC and returns nothing: dC 0.1, summed loss 20 and squared norm 4 give 2 + 2 = 4.
	 */
	public static void evaluateLight(IWeightVector w, double dC, PieceDecoder dec, IExSampler<PieceExample> dev, ICostFunc<PieceExample> cost) {
		int iTried = 0;
		int iRight = 0;
		double dLoss = 0.0;
		double dPosLoss = 0.0;
		double dNegLoss = 0.0;
		int iPos = 0;
		int iNeg = 0;
		int iRecNeg = 0;
		for(PieceExample inst : dev) {
			final PieceDecLossSum sum = dec.getLossSum(inst);
			final double dThisLoss = Math.max(0.0, 1.0 + sum.resp.score - sum.gold.score);
			dLoss += cost.cost(inst)*dThisLoss;
			if(sum.gold.score > sum.resp.score) {
				++iRight;
				if(!inst.y()) { ++iRecNeg; }
			}
			if(inst.y()) { ++iPos; dPosLoss += dThisLoss; } else { ++iNeg; dNegLoss += dThisLoss; }
			++iTried;
		}
		final double dNorm = w.squaredNorm();
		final double dAccuracy = (double)iRight/iTried;
		final double dPrim = dC*dLoss + 0.5*w.squaredNorm();
		System.err.format("acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, rec: %1.4f, norm: %1.4f, p-obj: %1.6f%n",
                                  dAccuracy, dLoss/iTried,
                                  dPosLoss/iPos,
                                  dNegLoss/iNeg,
                                  (double)iRecNeg/iNeg,
				  dNorm, dPrim);
	}
}
