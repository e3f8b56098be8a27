/*
 * Trains a tagger with plain perceptron updates and writes a frequency baseline model. The
 * list-based train wraps the lists in example samplers and delegates to the sampler-based train.
 * That version tags each training example with the current weights, updates on any mismatch with
 * gold, and after each pass scores the averaged tagger on the dev examples. It saves that averaged
 * model whenever the dev score improves. buildBaseline writes a weight vector holding, for each
 * source, a feature for its top target.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/****
 * Trains a discriminative tagger using perceptron-style algorithm 
 *
 */
public class PerceptronTrainer {

  public static Pair<Integer,Double> train(DPTagger tagger, 
      List<Derivation> lTrain, List<Derivation> lDev,
      int iPercepIt, IEvaluator eval, String sModelOut){
    Random r = new Random(0);
    // Training examples go through a ShuffleListExSampler seeded with 0, while dev examples are
    // read in list order.
    IExSampler<Derivation> train = new ShuffleListExSampler<Derivation>(lTrain,r);
    IExSampler<Derivation> dev = new ListExSampler<Derivation>(lDev);
    return PerceptronTrainer.train(tagger, train, dev, iPercepIt, eval, sModelOut);
  }

  public static Pair<Integer,Double> train(DPTagger tagger, 
      IExSampler<Derivation> lTrain,
      IExSampler<Derivation> lDev,
      int iPercepIt, IEvaluator eval, String sModelOut){
    double dMaxScore = 0.0;
    int iBestIt = -1;
    // Stops early once a pass is more than 6 past the best; e.g. best at pass 2 lets passes 3 to 8
    // run and stops before 9, and with no improvement at all only passes 0 to 5 run.
    for(int i = 0; i < iPercepIt && (i - iBestIt) <= 6; i++){
      long start = System.currentTimeMillis();
      int iNumExamples = 0;
      int iNumErrors = 0;
      for(Derivation dGold : lTrain){
        Derivation dResp = tagger.tag(dGold.input());
        // Any difference from gold counts as an error and triggers an update from the gold and
        // response feature vectors.
        if(!dGold.equals(dResp)){
          IFeatureVector fvGold = tagger.extractFeatures(dGold);
          IFeatureVector fvResp = tagger.extractFeatures(dResp);
          tagger.weights().update(fvGold,fvResp);
          iNumErrors++;
        }else{
          // Correct examples leave the weights unchanged apart from tick.
          tagger.weights().tick();
        }
        iNumExamples++;
        if(iNumExamples % 1000 == 0)
          System.err.printf("%s ",iNumExamples / 1000);
      }
      long end = System.currentTimeMillis();
      System.err.printf(": %s updates in %1.1f : ",iNumErrors,
          ((double)(end - start) / 1000.0));
      eval.reset();
      // A fresh averaged tagger is taken after every pass and used only for dev scoring and
      // saving.
      DPTagger dptAvg = tagger.getAverage();
      for(Derivation dGold : lDev){
        Derivation dResp = dptAvg.tag(dGold.input());
        eval.eval(dGold,dResp);
      }
      System.err.format("iteration %s: %s%n",i, eval.reportStr());
      // Files are written only on a strict improvement, so the saved model is the best pass's
      // average; if no pass scores above 0.0, nothing is written.
      if(eval.score() > dMaxScore){
        dptAvg.weights().saveToFile(sModelOut);
        dptAvg.save(sModelOut + ".obj");
        dMaxScore = eval.score();
        iBestIt = i;
      }
    }
    return Pair.of(iBestIt,dMaxScore);
  }

  /**
   * Counts, for each source string, how often each target appears in non-no-op operations across
   * all training derivations.
   */
  public static void buildBaseline(List<Derivation> lTrain, FeatureFactory ff, String sModelOut){
    HashMap<String,Counter<String>> opMap = new HashMap<String,Counter<String>>();

    for(Derivation dGold : lTrain)
      for(Operation op : dGold.ops()){
        if(!op.isNoOp()){
          Counter<String> opCounter = opMap.get(op.src());
          if(opCounter == null){
            opCounter = new Counter<String>();
            opMap.put(op.src(),opCounter);
          }
          opCounter.increment(op.tgt());
        }
      }
    SimpleWV swv = new SimpleWV();
    for(Map.Entry<String, Counter<String>> esc : opMap.entrySet()){
      Counter<String> opCounter = esc.getValue();
      // Keeps only the top target for each source.
      opCounter.pruneToTopK(1);
      // Each kept pair becomes a feature of weight 1.0; e.g. source dog most often tagged NN gives
      // feature Wi~dog~NN.
      for(String sTgt : opCounter.keySet())
        swv.add(ff.build(String.format("Wi~%s~%s", esc.getKey(), sTgt)), 1.0);
    }  
    swv.saveToFile(sModelOut);
  }
}
