/*
 * Converts binary examples into two-item bundles, trains a weight vector on them with a bundle SVM
 * solver, then prints dev accuracy and the training time and saves the model. train calls toFlex,
 * which calls fv for each example to build both bundle items. The largest bundle cost is passed to
 * BundleCoster. evaluate only reads the weights and counts dev examples whose score sign matches
 * the label.
 */
package ca.selmetor.iit.cherryc.Common.BinaryClass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BinaryDaleTrainer {

  public static PrimalDualWeightVector train(
      PrimalDualWeightVector w,
      IExSampler<BinaryInstance> train,
      IExSampler<BinaryInstance> dev,
      boolean bVerbose,
      String sModelOut)
  {
    List<FlexMultiBundle> bTrain = toFlex(train);
    
    // Starts at negative infinity so any finite cost replaces it; with no training examples it is
    // still negative infinity when passed to BundleCoster.
    double dMaxCost = Double.NEGATIVE_INFINITY;
    for (FlexMultiBundle bundle : bTrain) {
      if (dMaxCost < bundle.cost()) {
        dMaxCost = bundle.cost();
      }
    }
    ICostFunc<FlexMultiBundle> cost = new BundleCoster(dMaxCost);
    // The verbosity argument is 1 when bVerbose is set and 0 otherwise.
    FlexMultiSVM trainer = new FlexMultiSVM(w.c(), 1e-3, bVerbose ? 1 : 0, cost);
    
    long start = System.currentTimeMillis();
    // The shuffling sampler has a fixed seed of 1, so examples are visited in the same order on
    // every run.
    trainer.train(w, new ShuffleListExSampler<FlexMultiBundle>(bTrain, new Random(1)));
    
    // Only the message half of the pair is printed; evaluate's second element is always 0.0.
    System.err.println(evaluate(0, w, dev).fst);
    
    long end = System.currentTimeMillis();
    // Elapsed time is printed in seconds, for example 2500 ms prints 2.5, and it includes the dev
    // evaluation above.
    System.err.println("Training took " + ((end - start) / 1e3));

    w.saveToFile(sModelOut);
    return w;
  }


  private static List<FlexMultiBundle> toFlex(IExSampler<BinaryInstance> list) {
    List<FlexMultiBundle> bList = new ArrayList<FlexMultiBundle>();
    for (BinaryInstance inst : list) {
      // Item 0 always carries the example's own label sign and item 1 the flipped sign; for a
      // negative example, item 0 is fv scaled by -0.5 and item 1 by +0.5.
      FlexMultiBundle bundle = new FlexMultiBundle(inst.index(), inst.cost());
      bundle.addItem(fv(inst.fv(), inst.y()), 0);
      bundle.addItem(fv(inst.fv(), !inst.y()), 1);
      bList.add(bundle);
    }
    return bList;
  }

  private static ArrayRealFV fv(IFeatureVector fv, boolean y) {
    // With assertions off, a different vector type fails with ClassCastException on the next line
    // instead.
    assert (fv instanceof ArrayRealFV);
    ArrayRealFV arfv = (ArrayRealFV)fv;
    double dy = 1;
    if (!y) dy = -1;
    // Scaling by ±0.5 makes the two items of one example differ by exactly fv, since 0.5·fv minus
    // -0.5·fv is fv.
    return arfv.scale(0.5 * dy);
  }

  public static Pair<String, Double> evaluate(int i, PrimalDualWeightVector w, IExSampler<BinaryInstance> dev) {

    int iTried = 0, iRight = 0;

    // argmax_y score(x,y) == y
    for (BinaryInstance inst : dev) {
      double dScore = w.dotProduct((ArrayRealFV)inst.fv());
      double dMult = inst.y() ? 1 : -1;

      if (dScore * dMult > 0.0)   // score and label sign agree
        iRight += 1;

      iTried += 1;
    }

    double dNorm = w.squaredNorm();
    // An empty dev set gives 0.0/0 here, so the accuracy prints as NaN.
    double dAccuracy = (double)iRight / iTried;
    String sErr = String.format("Iteration %s: accuracy: %1.4f, norm: %1.4f",
        i, dAccuracy, dNorm);
    return Pair.of(sErr, 0.0);
  }
}
