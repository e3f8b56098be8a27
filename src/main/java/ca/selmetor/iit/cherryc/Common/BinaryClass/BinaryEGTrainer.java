/*
 * Trains a binary linear classifier on an EGWeightVector with exponentiated-gradient style dual
 * steps. Each training example keeps two dual scores in posS and negS, addressed by its index, and
 * calcProbs turns them into a two-way distribution. w.update applies the move from old to new
 * probabilities for the positively and negatively scaled feature vectors. An initial pass moves
 * each example from a point mass on its label to the softmax of its starting scores. Each later
 * pass retries any step that raised the dual objective, halving that example's eta, then adjusts
 * eta. evaluate's relative gap decides when to stop.
 */
package ca.selmetor.iit.cherryc.Common.BinaryClass;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.EGWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

public class BinaryEGTrainer {
  
  public static void train(
      EGWeightVector w, 
      IExSampler<BinaryInstance> train, 
      IExSampler<BinaryInstance> dev, 
      int iNumIt, 
      String sModelOut) 
  {
    // dAdjustUp goes to etaIncreaseBy and dAdjustDown to etaReduceBy, both acting on one example's
    // step size.
    final double dAdjustUp = 1.05;
    final double dAdjustDown = 2.0;
    final double dSmall = 0;
    final double dEps = 0.01;
    int iRolledBack = 0;
    // Both arrays are indexed by inst.index(), so every training index must lie in
    // 0..train.size()-1.
    double[] posS = new double[train.size()];
    double[] negS = new double[train.size()];
    // Starting scores are ±2·eta, with the true label's score positive; eta 0.5 gives posS 1 and
    // negS -1 for a positive example.
    double dInit = w.eta() * 2.0;
    for (BinaryInstance inst : train) {
      if (inst.y()) {
        posS[inst.index()] = dInit;
        negS[inst.index()] = -dInit;
      } else {
        posS[inst.index()] = -dInit;
        negS[inst.index()] = dInit;
      }
    }
    for (BinaryInstance inst : train) {
      double[] probsNew = calcProbs(posS[inst.index()], negS[inst.index()]);
      double[] probsOld = new double[2];
      // The old distribution puts all mass on the true label, [1,0] for a positive example and
      // [0,1] for a negative one.
      probsOld[inst.y() ? 0 : 1] = 1.0d;
      for (int i = 0; i < 2; i++) {
        boolean bLabel = i == 0;                       // idx = 0 gives posFV, idx = 1 gives
        ArrayRealFV fv = fv(inst.fv(), bLabel);   // negFV - we've already pre-negated negFV's
        // The fifth argument is 0.0 for the true label's vector and 1.0 for the wrong one.
        w.update(inst.cost(), probsOld[i], probsNew[i], fv, 
            inst.y() == bLabel ? 0.0 : 1.0, fv.sqrNorm(), w.dotProduct(fv));
      }
    }
    evaluate(-1, w, posS, negS, dev);
    
    for (int it = 0; it < iNumIt; it++) {

      for (BinaryInstance inst : train) {
        // The dual objective before this example is touched is the reference for both the retry
        // loop and the final eta adjustment.
        double dDualOld = w.dualObj();

        double[] probsOld = calcProbs(posS[inst.index()], negS[inst.index()]);
        double[] probsNew = null;

        double posSBar = 0.0d;
        double negSBar = 0.0d;

        boolean bFirst = true;
        boolean bLast = false; // eta fell too low
        ArrayRealFV fvPos = fv(inst.fv(), true);
        ArrayRealFV fvNeg = fv(inst.fv(),false);
        // NaN placeholders; the first pass sets both before any reverse call reads them.
        double dotProdPos = Double.NaN;
        double dotProdNeg = Double.NaN;
        double normPos = fvPos.sqrNorm();
        double normNeg = fvNeg.sqrNorm();
        double dDelta = 0.0;

        // The first pass always runs; retries continue while the last attempt raised the dual
        // objective and etaReduceBy has not returned true.
        while ( bFirst || (dDelta > 0 && !bLast) ) {

          // don't adjust eta if it's the first run through
          if (bFirst) {
            bFirst = false;
          } else {
            bLast = w.etaReduceBy(inst.index(), dAdjustDown);

            // Both updates of the previous attempt are undone with the same probabilities, norms
            // and dot products they were applied with, so the dual objective should come back to
            // dDualOld.
            w.reverse(inst.cost(), probsOld[0], probsNew[0], fvPos, 
                inst.y() ? 0.0 : 1.0, normPos, dotProdPos);
            w.reverse(inst.cost(), probsOld[1], probsNew[1], fvNeg, 
                inst.y() ? 1.0 : 0.0, normNeg, dotProdNeg);
            // A failed rollback is only printed; the retry goes on from whatever state w is in.
            if (! MathUtils.almostEqual(w.dualObj(), dDualOld)) {
              System.err.printf("Couldn't roll back [%s,%s] ->  [%s,%s], after %s successful rollbacks%n",
                  probsOld[0], probsOld[1], probsNew[0], probsNew[1], iRolledBack);
            } else {
              iRolledBack += 1;
            }
          }

          double dError = 0.0;
          if (!inst.y()) dError = 1.0;
          // The positive score moves by this example's eta times (1 if the label is negative, else
          // 0, plus w·fvPos); the negative score below mirrors this.
          posSBar = posS[inst.index()] + w.eta(inst.index())
              * (dError + w.dotProduct(fvPos));

          dError = 0.0;
          if (inst.y()) dError = 1.0;
          negSBar = negS[inst.index()] + w.eta(inst.index())
              * (dError + w.dotProduct(fvNeg)); 

          probsNew = calcProbs(posSBar, negSBar);

          // Each dot product is taken just before its own update, so the negative update sees w
          // after the positive one; reverse reuses these values.
          dotProdPos = w.dotProduct(fvPos);
          w.update(inst.cost(), probsOld[0], probsNew[0], fvPos, 
              inst.y() ? 0.0 : 1.0, normPos, dotProdPos);
          dotProdNeg = w.dotProduct(fvNeg);
          w.update(inst.cost(), probsOld[1], probsNew[1], fvNeg,
              inst.y() ? 1.0 : 0.0, normNeg, dotProdNeg);

          dDelta = w.dualObj() - dDualOld;
        }
        // Scores are written back only for the attempt that ended the loop.
        posS[inst.index()] = posSBar;
        negS[inst.index()] = negSBar;

        double dTrueDelta = w.dualObj() - dDualOld;

        // A positive change here means the loop ended because bLast was set, so eta is reduced
        // once more; otherwise it grows by 5%.
        if (dTrueDelta > 0) {
          w.etaReduceBy(inst.index(), dAdjustDown);
        } else {
          w.etaIncreaseBy(inst.index(), dAdjustUp);
        }
        
      }
      // Training stops once the relative duality gap falls below 0.01, or after the last
      // iteration; either way the model is saved.
      if (evaluate(it, w, posS, negS, dev) < dEps) {
        break;
      }
    }
    // A null path skips saving.
    if (sModelOut != null) w.saveToFile(sModelOut);
    System.err.println("Finished with " + iRolledBack + " roll-backs.");
  }


  private static ArrayRealFV fv(IFeatureVector fv, boolean y) {
    assert (fv instanceof ArrayRealFV);
    ArrayRealFV arfv = (ArrayRealFV)fv;
    double dy = 1;
    if (!y) dy = -1;
    return arfv.scale(0.5 * dy);
  }


  /**
   * Two-way softmax after subtracting the larger score, so the larger exponent is exp(0)=1; scores
   * 3 and 1 give 1 and about 0.135, so roughly 0.881 and 0.119.
   */
  private static double[] calcProbs(double sPos1, double sNeg1) {
    double[] toRet = new double[2];
    double dMax = Math.max(sPos1, sNeg1);
    double sPos = sPos1;
    double sNeg = sNeg1;
    sPos -= dMax;
    sNeg -= dMax;
    double posScore = Math.exp(sPos);
    double negScore = Math.exp(sNeg);
    // An infinite exponent returns a one-hot pair instead of dividing by an infinite sum.
    if (Double.isInfinite(posScore)) {
      assert !Double.isInfinite(negScore);
      return new double[] {1d, 0d};
    } else if (Double.isInfinite(negScore)) {
      assert !Double.isInfinite(posScore);
      return new double[] {0d, 1d};
    }
    double z = posScore + negScore;
    toRet[0] = posScore / z;
    toRet[1] = negScore / z;
    return toRet;
  }

  /**
   * Scores the dev set, prints accuracy, average cost-weighted hinge loss, norm and both
   * objectives, and returns |dual + primal| / primal; primal 2.0 and dual -1.9 give 0.05. A NaN
   * result never passes train's dEps test.
   */
  public static double evaluate(int i, EGWeightVector w, double[] posS, double[] negS, IExSampler<BinaryInstance> dev) 
  {
    int iTried = 0, iRight = 0;
    double dLoss = 0.0d;

    // argmax_y score(x,y) == y, and compute the loss, average
    for ( BinaryInstance inst : dev ) {
      double dScore = w.dotProduct((ArrayRealFV)inst.fv());
      double dMult = inst.y() ? 1 : -1;

      if (dScore * dMult > 0.0)   // score and label sign agree
        iRight += 1;

      // The hinge loss uses margin 1 scaled by cost; cost 2 and score 0.3 on a positive example
      // add 2·0.7 = 1.4.
      dLoss += inst.cost() * Math.max(0, 1 - dScore * dMult);

      iTried += 1;
    }

    double dNorm = w.squaredNorm();
    double dAccuracy =  (double)iRight / iTried;
    double dPrim = w.primalObj(iRight,iTried,dLoss);
    double dDual = w.dualObj();
    
    System.err.format("Iteration %s: avg_eta: %1.4f, accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, p-obj: %1.6f, d-obj: %1.6f%n",
        i, w.avgEta(), dAccuracy, dLoss/iTried, dNorm, dPrim, dDual);
        
    return  Math.abs(dDual + dPrim) / dPrim;
  }
}
