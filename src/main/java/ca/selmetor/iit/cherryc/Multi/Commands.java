/*
 * Trains and evaluates a multiclass linear classifier on a file with one example per line: a label
 * followed by feature:value tokens. TrainTest loads and shuffles every example, optionally maps
 * features and labels to integer ids, and holds out one fold for testing. It trains a decoder
 * whose weight vector and trainer are chosen by the Update value, then rebuilds the decoder from
 * the saved model file and reports accuracy on the held-out fold. Training and reloading share the
 * same model path, so the trainer must have written that file before the final decoder is built.
 */
package ca.selmetor.iit.cherryc.Multi;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Multiclass.AnnotatedMultiInstance;
import ca.selmetor.iit.cherryc.Common.Multiclass.ArrayMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.BaseMultiInstance;
import ca.selmetor.iit.cherryc.Common.Multiclass.HashMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.IMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.MultiPATrainer;
import ca.selmetor.iit.cherryc.Common.Multiclass.MultiPercepTrainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands {
  /**
   * Only APegasos uses id-indexed arrays and only Percep uses the perceptron trainer, so PA,
   * Pegasos and APegasos all go through MultiPATrainer.
   */
  public enum Update {
    PA,
    Percep,
    Pegasos,
    APegasos;

    public boolean isArray() {
      if (this == APegasos) return true;
      return false;
    }

    /**
     * Whether training goes through the perceptron trainer rather than
     * the passive-aggressive one.
     */
    public boolean isMaxModel() {
      if (this == Percep) return true;
      return false;
    }
  }

     /**
      * iFold picks which of iNumFolds folds is held out, and iPercepIt is passed to either trainer
      * as its iteration count. sModelOut receives the trained weights, and the final decoder is
      * saved beside it as sModelOut plus ".obj".
      */
     public static void TrainTest(String sData, Update upd, double dReg,
                                  int iPercepIt, int iFold, int iNumFolds,
                                  String sModelOut) {
         FeatureFactory ff = new FeatureFactory();
         Set<String> labels = new HashSet<String>();
         Vocabulary<Feature> fvoc = new Vocabulary<Feature>();
         Vocabulary<String> lvoc = new Vocabulary<String>();
         // A fixed seed makes the shuffle, and with it the fold split, the same on every run over
         // the same file.
         Random rand = new Random(1);
         List<BaseMultiInstance> lAll = new ArrayList<BaseMultiInstance>();
         // Each line becomes one instance, and its label is also collected into the label set used
         // by the hash decoder.
         for (String sLine : new FileEnum(sData)) {
            String[] rgsToks = sLine.split(" ");
             String sLabel = rgsToks[0];
             labels.add(sLabel);
             HashRealFV fv = new HashRealFV();
             for (String sTok : Arrays.asList(rgsToks).subList(1,
                     rgsToks.length)) {
                 String[] rgsLR = sTok.split(":");
                 // With assertions off, a token lacking a colon throws on rgsLR[1]; an empty token
                 // produced by two adjacent spaces counts as one.
                 assert rgsLR.length == 2;
                 fv.append(ff.build(rgsLR[0]), Double.parseDouble(rgsLR[1]));
             }
             lAll.add(new BaseMultiInstance(sLabel, fv));
         }
         Collections.shuffle(lAll, rand);


         System.err.printf("Loaded %s examples.%n", lAll.size());
         // Ids are assigned over every example before the fold split, so the vocabulary sizes also
         // cover features and labels that occur only in the test fold.
         if (upd.isArray()) {
             for (BaseMultiInstance inst : lAll) {
                 inst.arrayify(lvoc, fvoc);
             }
             fvoc.stopGrowth();
             lvoc.stopGrowth();
         }
         MakeFolds.Instance<BaseMultiInstance> folds = MakeFolds.make(lAll,
                 iFold,
                 iNumFolds, 0);

         List<BaseMultiInstance> lTrain = folds.lTrain;
         List<BaseMultiInstance> lDev = folds.lTrain;
         List<BaseMultiInstance> lTest = folds.lTest;

         System.err.printf("Split into %s train and %s test%n", lTrain.size(),
                 lTest.size());
        //set up the trainer
         IWeightVector wv = null;
         IMultiDecoder dec = null;
         switch (upd) {
             case PA:
                 wv = new PassAggressWV();
                 break;
             case Percep:
                 wv = new PerceptronWV();
                 break;
             case Pegasos:
                 wv = new PegasosWV(dReg);
                 break;
             case APegasos:
                 // One weight per feature-label pair: for example, 1000 features and 5 labels give
                 // 5000 entries.
                 wv = new ArrayPegasosWV(fvoc.size() * lvoc.size(), dReg);
                 break;
         }
         if (upd.isArray()) {
             dec = new ArrayMultiDecoder(wv, fvoc, lvoc);
         } else {
             dec = new HashMultiDecoder(labels, wv, ff);
         }
         if (upd.isMaxModel()) {
            MultiPercepTrainer.train(dec, lTrain, lDev, iPercepIt, sModelOut);
         } else {
            MultiPATrainer.train(dec, lTrain, lDev, iPercepIt, sModelOut);
         }
         // The test decoder is rebuilt from the file the trainer wrote, not from the in-memory
         // vector, so evaluation uses exactly what was saved.
         IMultiDecoder decFinal = null;
         if (upd.isArray()) {
             decFinal = new ArrayMultiDecoder(new ArraySimpleWV(sModelOut),
                     fvoc,
                     lvoc);
         } else {
             decFinal = new HashMultiDecoder(labels, new SimpleWV
                     (sModelOut, ff), ff);
         }


         int iRight = 0;
         int iTried = 0;
         for (BaseMultiInstance inst : lTest) {
             AnnotatedMultiInstance dResp = decFinal.decode(inst);
             if (dResp.labelEquals(inst)) {
                 iRight++;
             }
             iTried++;
         }
         // With an empty test fold iTried is 0 and the double division yields NaN rather than
         // throwing; 45 right out of 50 gives 0.9000.
         double dAccuracy = ((double)iRight) / iTried;
         System.err.format("Final accuracy %1.4f", dAccuracy);
         decFinal.save(sModelOut +".obj");
         System.err.println();
     }

}
