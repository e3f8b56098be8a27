/*
 * Runs up to iPercepIt passes of online margin-based training over a reshuffled copy of the
 * training derivations, tagging the dev set with the averaged tagger after each pass. For each
 * example the tagger's two best derivations are compared with gold. The weights change only when
 * gold is not the clear winner. The best dev score and the pass that reached it are tracked and
 * returned as a pair, and the averaged tagger from the last pass is written to sModelOut and
 * sModelOut.obj.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/***
 * Trains a tagger with passive-aggressive style updates.
 * 
 */
public class PassAggressTrainer {
   
  
  public static Pair<Integer, Double> train(DPTagger tagger, List<Derivation> lTrain, List<Derivation> lDev, int iPercepIt, IEvaluator eval,
      String sModelOut){
    IWeightVector weights = tagger.weights();
    // The fixed seed 0 makes the sequence of shuffles the same on every run.
    Random rnd = new Random(0);

    // The best score starts at 0.0, so a dev score that is never above 0 leaves iBestIt at -1 in
    // the returned pair.
    double dMaxScore = 0.0;
    int iBestIt = -1;
    DPTagger dptAvg = tagger.getAverage();
    for(int i = 0; i < iPercepIt && (i - iBestIt) <= iPercepIt ; i++){
      
      // Shuffling a copy leaves the caller's lTrain in its original order, and each pass shuffles
      // afresh from that order.
      List<Derivation> lTrainShuf = new ArrayList<Derivation>(lTrain); 
      Collections.shuffle(lTrainShuf,rnd);
      
      long start = System.currentTimeMillis();
      int iNumExamples = 0;
      int iNumErrors = 0;
      
      double dTotalLoss = 0.0;
      
      //iterate over training examples
      for(Derivation dGold : lTrainShuf){
          //build the two best derivations from the lattice      	  
        List<Pair<Derivation,Double>> lpdd = tagger.nbestTag(dGold.input(), 2);  
        // The first entry of the two-best list is taken as the tagger's answer, so nbestTag must
        // return at least one derivation.
        Derivation dResp = lpdd.get(0).fst;
        
        boolean bOneBestMatch = (dGold.equals(dResp)); 
        
        // Only ticks when gold is first and leads the runner-up by at least 1.0, or has no
        // runner-up; e.g. scores 5.2 and 4.0 give a margin of 1.2 and no update, while 5.2 and 4.5
        // give 0.7 and an update.
        if(bOneBestMatch && (lpdd.size() == 1 || lpdd.get(0).snd - lpdd.get(1).snd >= 1.0)){
          weights.tick();        
        }else{
          // When gold is first but the margin is too small, the runner-up becomes the competitor
          // to push away from.
          if(bOneBestMatch )
            dResp = lpdd.get(1).fst;
          IFeatureVector fvGold = tagger.extractFeatures(dGold);
          IFeatureVector fvResp = tagger.extractFeatures(dResp);
          // Hinge-style loss of 1 plus the score of the response features minus the gold features;
          // e.g. response scoring 3.0 against gold 2.5 adds 1.5.
          dTotalLoss += (1.0 + weights.score(fvResp.sub(fvGold)));
          weights.update(fvGold,fvResp);
          iNumErrors++;
        }
        iNumExamples++;
        if(iNumExamples % 1000 == 0)
          System.err.printf("%s ",iNumExamples / 1000);
      }
      long end = System.currentTimeMillis();
      // Prints the pass's update count, its time in seconds and the objective that weights.obj
      // computes from correct count, total count and summed loss.
      System.err.printf(": %s updates in %1.1f (%1.2f objective) : ",iNumErrors,
          ((double)(end - start) / 1000.0),weights.obj(iNumExamples - iNumErrors,iNumExamples,dTotalLoss));
      
      //eval the model on the dev set
      eval.reset();
      // The averaged tagger is rebuilt after every pass, and the final save uses whichever was
      // built last.
      dptAvg = tagger.getAverage();
      
      for(Derivation dGold : lDev){
        Derivation dResp = dptAvg.tag(dGold.input());
        eval.eval(dGold,dResp);
      }
      System.err.format("iteration %s: %s%n",i, eval.reportStr());
      // A strict comparison means a tie keeps the earlier pass as best.
      if(eval.score() > dMaxScore){
        dMaxScore = eval.score();
        iBestIt = i;
      }
    }     
    // Saves the averaged model from the final iteration, not the best one; with iPercepIt 0 that
    // is the untrained tagger.
    dptAvg.weights().saveToFile(sModelOut);
    dptAvg.save(sModelOut+".obj");
    return Pair.of(iBestIt,dMaxScore);
  }
}
