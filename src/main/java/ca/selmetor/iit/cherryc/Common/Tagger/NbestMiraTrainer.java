/*
 * Trains a DPTagger's n-best MIRA weights over shuffled epochs. For each gold derivation, the gold
 * feature score is compared with the tagger's n-best outputs, and up to iKbest wrong outputs that
 * break a margin of 1 are passed with unit losses to the weight update. After each epoch the
 * averaged tagger tags the dev set and the evaluator scores it, tracking the best iteration and
 * score. The last averaged model is saved at the end.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.NbestMiraWV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class NbestMiraTrainer {

  public static Pair<Integer, Double> train(DPTagger tagger, List<Derivation> lTrain,
      List<Derivation> lDev, int iPercepIt, int iKbest, IEvaluator eval, String sModelOut) {
    NbestMiraWV weights = (NbestMiraWV) tagger.weights();
    // A fixed seed makes the shuffle order the same on every run.
    Random rnd = new Random(0);
    double dMaxScore = 0.0;
    int iBestIt = -1;
    DPTagger dptAvg = null;
    
    for (int i = 0; i < iPercepIt && i - iBestIt <= iPercepIt; ++i) {
      List<Derivation> lTrainShuf = new ArrayList<Derivation>(lTrain);
      Collections.shuffle(lTrainShuf, rnd);
      long start = System.currentTimeMillis();
      int iNumExamples = 0;
      int iNumErrors = 0;
      double dTotalLoss = 0.0;
      
      for (Derivation dGold : lTrainShuf) {
        IFeatureVector fvGold = tagger.extractFeatures(dGold);
        double dGoldScore = weights.score(fvGold);
        // One extra candidate is requested because the gold derivation itself may appear in the
        // list and is skipped.
        List<Pair<Derivation, Double>> lpdd = tagger.nbestTag(dGold.input(), iKbest + 1);
        List<IFeatureVector> kbestFeats = new ArrayList<IFeatureVector>();
        List<Double> kbestLosses = new ArrayList<Double>();
        
        for (Pair<Derivation, Double> pdd : lpdd) {
          Derivation dResp = pdd.fst;
          double dScore = pdd.snd;

          if (dGold.equals(dResp))
            continue; // TODO: better control logic
          // Stops at the first response that scores at least 1 below gold, or once iKbest
          // violators are collected. For example, with gold 5.0 a response of 4.5 is added because
          // 5.0 < 5.5, while a response of 3.9 stops the loop.
          if (dGoldScore >= dScore + 1.0 - 1e-12 || kbestFeats.size() >= iKbest) {
            // margin satisfied
            break;
          }

          kbestFeats.add(tagger.extractFeatures(dResp));
          kbestLosses.add(1.0);
        }
        
        if (kbestFeats.isEmpty())
          weights.tick(); // no errors, just tick the stopwatch forward one
                          // period
        else {
          // The hinge loss of the first violator is 1 + w·(f_resp − f_gold); with gold 5.0 and
          // violator 4.5 the loss is 0.5.
          dTotalLoss += 1.0 + weights.score(kbestFeats.get(0).sub(fvGold));
          weights.update(fvGold, kbestFeats, kbestLosses);

          iNumErrors++;
        }
        iNumExamples++;
        
        if (iNumExamples % 1000 == 0)
          System.err.printf("%s ", iNumExamples / 1000);

      } // end of an epoch

      long end = System.currentTimeMillis();
      System.err.printf(": %s updates in %1.1f (%1.2f avg loss) : ", iNumErrors, (end - start)
          / 1000.0, dTotalLoss / iNumExamples);

      eval.reset();
      dptAvg = tagger.getAverage();
      for (Derivation dGold : lDev) {
        Derivation dResp = dptAvg.tag(dGold.input());
        eval.eval(dGold, dResp);
      }

      System.err.format("iteration %s: %s%n", i, eval.reportStr());

      // The test is strict, so ties keep the earlier iteration, and if no dev score rises above 0,
      // iBestIt stays at -1.
      if (eval.score() > dMaxScore) {
        dMaxScore = eval.score();
        iBestIt = i;
      }
    } // end of X iterations

    // Saves the averaged tagger from the last epoch, which need not be iBestIt. If iPercepIt is 0
    // or less, dptAvg is null here.
    dptAvg.weights().saveToFile(sModelOut);
    dptAvg.save(sModelOut + ".obj");
    
    return Pair.of(iBestIt, dMaxScore);
  }
}
