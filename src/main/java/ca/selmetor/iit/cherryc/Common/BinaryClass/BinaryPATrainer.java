/*
 * Trains an IWeightVector with perceptron-style updates, scoring the averaged weights on the dev
 * set after each pass and saving them whenever accuracy improves. An example counts as correct
 * when its signed score reaches its cost, and then only tick() is called. Otherwise a positive
 * example calls update(fv, fvEmpty) and a negative one calls update(fvEmpty, fv). The best
 * iteration and its accuracy are returned.
 */
package ca.selmetor.iit.cherryc.Common.BinaryClass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

public class BinaryPATrainer {

  public static Pair<Integer, Double> train(
      IWeightVector w, 
      IFeatureVector fvEmpty,
      IExSampler<BinaryInstance> train, 
      IExSampler<BinaryInstance> dev, 
      int iPercepIt,
      String sModelOut) 
  {
    double dMaxAccuracy = 0.0;
    int iBestIt = -1;

    // A baseline report at iteration -1; its accuracy is not used.
    evaluate(-1, w, dev);

    // stop early once 10 iterations pass without improvement
    for (int i = 0; i < iPercepIt && i - iBestIt < 10; i++) {

      for (BinaryInstance inst : train) {

        double dScore = w.score(inst.fv());
        double dMult = inst.y() ? 1 : -1;
        // A signed score exactly equal to the cost needs no update.
        if (dScore * dMult >= inst.cost()) {
          w.tick();
        } else {
          if (inst.y()) {
            w.update(inst.fv(), fvEmpty);
          } else {
            w.update(fvEmpty, inst.fv());
          }
        }
      }
      double dAccuracy = evaluate(i, w.average(), dev);
      // Keeps the best dev accuracy so far; a strictly higher one is needed to save again.
      if (dAccuracy > dMaxAccuracy) {
        // If accuracy never rises above 0.0, nothing is saved and the pair returns -1 as the
        // iteration.
        w.average().saveToFile(sModelOut);
        dMaxAccuracy = dAccuracy;
        iBestIt = i;
      }
    }

    System.err.printf("Best score (%1.4f) found on iteration %d%n", dMaxAccuracy, iBestIt);
    return Pair.of(iBestIt, dMaxAccuracy);
  }
  
  public static double evaluate(int i, IWeightVector w, IExSampler<BinaryInstance> dev) {
    int iTried = 0, iRight = 0;
    double dLoss = 0.0;

    // argmax_y score(x,y) == y, and compute the loss, average
    for (BinaryInstance inst : dev) {
      double dScore = w.score(inst.fv());
      double dMult = inst.y() ? 1 : -1;

      if (dScore * dMult > 0.0)   // score and label sign agree
        iRight += 1;

      // The loss uses the example's cost as the margin, unlike the fixed margin of 1 in the EG
      // trainer.
      dLoss += Math.max(0, inst.cost() - dScore * dMult);

      iTried += 1;
    }

    double dNorm = w.squaredNorm();
    double dAccuracy =  (double)iRight / iTried;

    double dObj = w.obj(iRight,iTried,dLoss);
    
    System.err.format("Iteration %s: accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, obj: %1.6f%n",
        i, dAccuracy, dLoss/iTried, dNorm, dObj);
    
    return  dAccuracy;
  }
}
