/*
 * Runs standalone experiment commands on MST-format dependency data and on string-edit graphs. The
 * commands build, train, load and score a POS tagger, compare forward-backward feature
 * expectations with approximations, and print string-edit alignments and moments. The methods are
 * static and share no fields. GenObjFile saves an untrained tagger that TestForBack and
 * TestPosTagger read back with DPTagger.load. In those two, a model path of "null" keeps the
 * loaded weights, and any other path replaces them from a SimpleWV file.
 */
package ca.selmetor.iit.cherryc.ConvexEM;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.SortedWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.TradFF;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;
import ca.selmetor.iit.cherryc.Common.StrEdit.DPInterface;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditAligner;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditAlignment;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditEI;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditInstance;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditScorer;
import ca.selmetor.iit.cherryc.Common.StrEdit.StringPair;
import ca.selmetor.iit.cherryc.Common.Tagger.CRF_Trainer;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.PosTagExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.SparseDataTagDict;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Commands {
   
   /**
    * Counts and prints the training sentences of at most ten tokens whose space-joined atags
    * contain "CC". This is a substring test, so any tag with CC inside it also matches.
    */
   public static void ToyTask(String sTrainFile) {
      
      int iTried = 0;
      int iPos = 0;
      for (DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
         Sentence s = dt.sentence();
         // The root is stripped before the length check, so the ten-token limit applies to the
         // sentence left by stripRoot.
         s.stripRoot();
         String sSeq = TokUtils.appendTokens(s.atags(), " ");
         if (s.length() <= 10 && sSeq.contains("CC")) {
            iTried+=1;
            System.out.println(TokUtils.appendTokens(s.words(), " "));
         } 
      }
      
      // If no sentence matches, iTried is 0 and the double division prints NaN instead of
      // throwing.
      System.out.printf("%s / %s = %1.4f%n", iPos, iTried, ((double) iPos)/iTried);
   }
   
   /**
    * For the first test sentence only, compares four feature vectors: Viterbi features, trained
    * expectations, uniform-weight expectations, and a first-order approximation of the trained
    * expectations built from the uniform ones.
    */
   public static void TestForBack(String sObjFile, String sModelFile, String sTest) {
      
      DPTagger tagger = DPTagger.load(sObjFile);
      System.err.printf("Loaded tagger, Order = %s, Beam = %s%n", tagger.order(), tagger.beam());
      
      // The literal string "null" is the sentinel for keeping the weights stored in the object
      // file.
      if (!sModelFile.equals("null")) {
         System.err.println("Loading replacement weights");
         SimpleWV wv = new SimpleWV(sModelFile, new FeatureFactory());
         tagger.replaceWeights(wv);
      }
      
      for (DepTree tGold : DepTree.ReadFromMST(sTest)) {
         Sentence sentGold = tGold.sentence();
         sentGold.stripRoot();
         Input input = new Input(Arrays.asList(sentGold.words()));
         ForBackSummary fbsUniExp = tagger.getUniform().forwardBackward(input, Ring.Exp);
         ForBackSummary fbsWSum = tagger.forwardBackward(input, Ring.Sum);         
         Derivation d = tagger.tag(input);

         IFeatureVector fvWMax = tagger.extractFeatures(d);
         // The copy keeps the in-place scalarAdd and exp from altering fbsWSum. Expectations are
         // held as logs, so subtracting the log total mass and exponentiating normalizes them; for
         // example, a log value of 2.0 with a total mass of 3.0 gives exp(-1) ≈ 0.368.
         IFeatureVector fvExp = fbsWSum.expectedFeatures().copy();
         fvExp.scalarAdd(-1*fbsWSum.totalMass());
         fvExp.exp();
         
         System.out.printf("Uniform Forward-backward found total mass = %s%n", fbsUniExp.totalMass());
         System.out.printf("Trained Forward-backward found total mass = %s%n", fbsWSum.totalMass());
         System.out.println();

         FeatureMatrix fmJac = new FeatureMatrix();
         for (Pair<FeatureMatrix.FPair, Double> pfd : fbsUniExp.coocurrence().vals()) {
            // The joint probability minus the product of the two marginals (exp(a+b-2Z) =
            // exp(a-Z)·exp(b-Z)) gives the covariance entry; for example, marginals 0.5 and 0.4
            // with a joint of 0.3 give 0.3 - 0.2 = 0.1.
            double pTrueCooc = Math.exp(pfd.snd - fbsUniExp.totalMass());
            double pIndCooc = Math.exp(
                  fbsUniExp.expectedFeatures().val(pfd.fst.fst) +
                  fbsUniExp.expectedFeatures().val(pfd.fst.snd) - 2*fbsUniExp.totalMass());
            fmJac.append(pfd.fst.fst, pfd.fst.snd, pTrueCooc - pIndCooc);
         }
         
         // Normalized feature expectations under the uniform weights, which serve as the base
         // point of the approximation.
         HashRealFV fvU0 = new HashRealFV();
         for (Pair<Feature, Double> pfd : fbsUniExp.expectedFeatures().vals()) {
            fvU0.append(pfd.fst, Math.exp(pfd.snd - fbsUniExp.totalMass()));
         }
         
         HashRealFV fvApprox = new HashRealFV(fvU0);
         // The approximation is the uniform expectations plus the covariance matrix times the
         // trained weights. Only feature pairs present in the co-occurrence table contribute.
         fvApprox.append(fmJac.multiply(tagger.weights()));
         
         // One shared vocabulary, filled from all four vectors and then locked, fixes a single
         // feature-to-index mapping so the four arrays line up for the cosine comparisons.
         Vocabulary<Feature> fVoc = new Vocabulary<Feature>();
         for (IFeatureVector fv : Arrays.asList(fvExp, fvApprox, fvU0, fvWMax))
            fv.arrayify(fVoc);
         fVoc.stopGrowth();
         // The arrays are sized only after the vocabulary is locked, so every index handed out
         // above fits.
         double[] rgdExp = new double[fVoc.size()];
         double[] rgdApr = new double[fVoc.size()];
         double[] rgdZero = new double[fVoc.size()];
         double[] rgdVit = new double[fVoc.size()];
         fvExp.appendToArray(rgdExp, fVoc);
         fvApprox.appendToArray(rgdApr, fVoc);
         fvU0.appendToArray(rgdZero, fVoc);
         fvWMax.appendToArray(rgdVit, fVoc);
         
         System.err.printf("Cosine of approximation is %1.4f%n", MathUtils.cosineSim(rgdExp, rgdApr));
         System.err.printf("Cosine of uniform expectation is %1.4f%n", MathUtils.cosineSim(rgdExp, rgdZero));
         System.err.printf("Cosine of expectation as an approximation of Viterbi is %1.4f%n", MathUtils.cosineSim(rgdVit, rgdExp));
         
         // Rows come from the trained expectations, and fvExp is a copy of them that was already
         // arrayified, so each lookup finds an index in the locked vocabulary.
         for (Pair<Feature, Double> pdf : fbsWSum.expectedFeatures().vals()) {
            int iIndex = fVoc.lookupIndex(pdf.fst);
            // Columns, after the feature name padded to 30 characters: Viterbi, trained
            // expectation, uniform expectation, approximation.
            System.out.printf("%s%1.4f\t%1.4f\t%1.4f\t%1.4f%n", 
                  WordUtils.padRight(pdf.fst.toString(), 30), rgdVit[iIndex], rgdExp[iIndex], rgdZero[iIndex], rgdApr[iIndex]);
         }
         
         // only the first sentence is examined
         break;
      }
   }
   
   /**
    * Trains a CRF tagger on MST-format data with regularization dReg and writes the model to
    * sModelOut; iBeam is not used, the literal below takes its place.
    */
   public static void TestCRF(String sTrainFile, String sModelOut, int iOrder, double dReg) {
      int iBeam = Integer.MAX_VALUE;
      // Frequency threshold passed to SparseDataTagDict.
      int  iMinFreq = 5;
      
      ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
      
      ArrayList<Derivation> lTrain = new ArrayList<Derivation>();

      for (DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
         Sentence s = dt.sentence();
         s.stripRoot();
         // Each gold sentence becomes a fully tagged training derivation, ended by the extractor's
         // eos marker.
         lTrain.add(new Derivation(Arrays.asList(s.words()),
               Arrays.asList(s.tags()), tfex.eos()));
      }
      
      ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
      
      // note: we never final this tagger
      DPTagger tagger = new DPTagger(new SortedWeightVector(), tfex, td, Integer.MAX_VALUE, 1);
      
      // The trainer receives the output path and writes the model itself.
      CRF_Trainer.train(tagger, lTrain, dReg, sModelOut);
      
   }
   
   /**
    * Builds the same extractor, tag dictionary and empty-weight tagger as TestCRF, but saves it to
    * sObj without training. The object file is what the test commands load, so this setup must
    * stay in step with training.
    */
   public static void GenObjFile(String sTrainFile, int iOrder, String sObj) {
      int iBeam = Integer.MAX_VALUE;
      int  iMinFreq = 5;
      
      ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
      
      ArrayList<Derivation> lTrain = new ArrayList<Derivation>();

      for (DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
         Sentence s = dt.sentence();
         s.stripRoot();
         lTrain.add(new Derivation(Arrays.asList(s.words()),
               Arrays.asList(s.tags()), tfex.eos()));
      }
      
      ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
      
      // note: we never final this tagger
      DPTagger tagger = new DPTagger(new SortedWeightVector(), tfex, td, Integer.MAX_VALUE, 1);
      tagger.save(sObj);
   }
   
   /**
    * Tags each test sentence and reports token accuracy (gold length minus Hamming loss) and
    * whole-sentence accuracy.
    */
   public static void TestPosTagger(String sObjFile, String sModelFile, String sTestFile) {
      
      DPTagger tagger = DPTagger.load(sObjFile);
      
      if (!sModelFile.equals("null")) {
         System.err.println("Loading replacement weights");
         SimpleWV wv = new SimpleWV(sModelFile, new FeatureFactory());
         tagger.replaceWeights(wv);
      }
      
      int iTried = 0;
      int iRight = 0;
      int iDone = 0;
      int iAllRight = 0;
      int iAllTried = 0;
      for (DepTree dt : DepTree.ReadFromMST(sTestFile)) {
         Sentence s = dt.sentence();
         s.stripRoot();
         Input input = new Input(Arrays.asList(s.words()));
         List<String> gold = Arrays.asList(s.tags());
         Derivation d = tagger.tag(input);
         List<String> resp = d.output();
         // This check runs only when the JVM has assertions enabled.
         assert(gold.size() == resp.size());
         
         iTried += gold.size();
         int iLoss = ArrayUtils.hammingLoss(gold, resp);
         // For example, 12 gold tags with 2 mismatches add 10 to iRight.
         iRight += gold.size() - iLoss;
         
         iAllTried+=1;
         if (iLoss == 0) iAllRight += 1;
         
         iDone+=1;
         // Prints a progress dot to stderr every 100 sentences.
         if (iDone % 100 == 0) System.err.print(".");
      }
      System.err.println();
      
      // An empty test file makes both ratios 0/0, which prints NaN.
      System.err.printf("%s / %s = %1.4f tag accuracy%n", iRight, iTried, ((double) iRight)/iTried);
      System.err.printf("%s / %s = %1.4f sentence accuracy%n", iAllRight, iAllTried, ((double) iAllRight)/iAllTried);
   }
   
   public static void TestStrEdit() {
      Vocabulary<String> opVoc = new Vocabulary<String>();
      // Looking up each name registers the operation names in the vocabulary before the aligner is
      // built.
      for (String s : new String[]{"start", "sub", "ins", "del"})
         opVoc.lookupIndex(s);
      
      FeatureFactory ff = new FeatureFactory();
      SimpleWV wv = new SimpleWV();
      // Only these three features of class "t" get a weight, each -1, so every insertion, deletion
      // or replacement lowers a path score by 1, and all other features score 0.
      wv.add(ff.build("NOP", "ins", "t"), -1);
      wv.add(ff.build("NOP", "del", "t"), -1);
      wv.add(ff.build("NOP", "rplc", "t"), -1);
      
      StrEditAligner strAligner = new StrEditAligner(new StrEditScorer(ff, wv, true), opVoc, false);
      
      String sSrc = "stress";
      String sTgt = "sutoressu";
      List<String> lsSrc = new ArrayList<String>();
      List<String> lsTgt = new ArrayList<String>();
      // Both strings are split into single-character tokens, so the alignment works per character.
      for (char c : sSrc.toCharArray())
         lsSrc.add(Character.toString(c));
      for (char c : sTgt.toCharArray())
         lsTgt.add(Character.toString(c));
      String sClass = "t";
      
      StrEditInstance si = strAligner.getIntance(lsSrc, lsTgt, sClass);
      
      // Path counts are kept in log space; exp, rounded (exp gives 5004.99... for 5005), recovers
      // the count, which saturates for very large graphs.
      System.out.println("Num paths: "+Math.round(Math.exp(si.hypherGraph().logPathCount())));
      HyperGraph<StrEditEI> pruned = si.hypherGraph().prune(4);
      System.out.println("After pruning: "+Math.round(Math.exp(pruned.logPathCount())));
      
      System.out.println();
      System.out.println("Viterbi alignment");
      StrEditAlignment alignment = si.align();
      System.out.println(alignment);
      
      System.out.println();
      System.out.println("5-best alignment");
      // Each entry pairs an alignment with its score; the score is printed first.
      List<Pair<StrEditAlignment, Double>> lpad = si.kBestAlign(5);
      for (Pair<StrEditAlignment, Double> pad : lpad) {
         System.out.println(pad.snd);
         System.out.println(pad.fst);
      }
      
      System.out.println();
      System.out.println("Inside-outside");
      ForBackSummary count = si.forwardBackward(Ring.Exp);
      
      System.out.println(count.totalMass());
      System.out.println(count.expectedFeatures());
      System.out.println(count.secondFeats());
      System.out.println(count.coocurrence());
      
      System.out.println();
      IFeatureVector fvExp = count.expectedFeatures().copy();
      // The same log-space normalization as in TestForBack turns raw expectations into per-feature
      // probabilities.
      fvExp.scalarAdd(-count.totalMass());
      fvExp.exp();
      // The total mass is converted back from log space.
      System.out.format("%1.2f%n", Math.exp(count.totalMass()));
      System.out.println(fvExp);
      
      System.out.println();
      // This is the share of total mass held by the Viterbi alignment; for example, a score of -3
      // with a log mass of -1 gives exp(-2) ≈ 0.135.
      System.out.format("Mass assigned to one-best: %1.6f%n", Math.exp(alignment.score() - count.totalMass()));
   }
   
   /**
    * Builds a DPInterface over three string pairs and two classes. With weights of -2 on the edit
    * features of each class, it prints, for every pair and class, the total mass, feature means
    * and covariance matrices next to their class-independent values.
    */
   public static void TestInterface() {
      StringPair[] train = new StringPair[] {new StringPair("sor", "sut"), 
                                             new StringPair("tut", "str"),
                                             new StringPair("sus","sat")};
      // two classes: 0 and 1
      final int[] cats = new int[] {0,1};
      
      DPInterface dpi = new DPInterface(train, cats, false);
      
      double[] w = new double[dpi.numFeats()];

      String[] names = dpi.featureNames();
      
      // true weights that penalize edit operations in both classes
      double[] wTrue = new double[dpi.numFeats()];
      {
         // These names must match featureNames exactly; features whose names do not match keep
         // weight 0.
         Set<String> lowFeats0 = new HashSet<String>(Arrays.asList(new String[] {
               "NOP~ins~0", "NOP~rplc~0", "NOP~del~0",
         }));
         for (int i=0; i< dpi.numFeats(); i++)
            if (lowFeats0.contains(names[i]))
               wTrue[i] = -2;
   
         Set<String> lowFeats1 = new HashSet<String>(Arrays.asList(new String[] {
               "NOP~ins~1", "NOP~rplc~1", "NOP~del~1",
         }));
         for (int i=0; i< dpi.numFeats(); i++)
            if (lowFeats1.contains(names[i]))
               wTrue[i] = -2;
      }
      
      // After this line w and wTrue are the same array, so Atrue is the dot product of the weights
      // with the class mean computed from those same weights.
      w = wTrue;
      
      // Compute moments
      for (StringPair x : train) {
         // The class-independent mean and covariance are computed once per pair and printed beside
         // each class's values.
         double[] phi_x = dpi.phi_mean_x(w, x);
         double[][] phiphi_x = dpi.phi_Cov_x(w, x);
         
         for (int y : cats) {
            double[] phiTrue = dpi.phi_mean_xy(wTrue, x, y);
            
            double A = dpi.A_xy(w, x, y);
            double Atrue = MathUtils.dotProd(w, phiTrue);
            
            // Prints A, Atrue and exp(Atrue - ln A); for example, A = 4 and Atrue = 1 give e/4 ≈
            // 0.68.
            System.out.format("Total mass: %s\t%s\t%s%n", A, Atrue, Math.exp(Atrue - Math.log(A)));
            System.out.println();
            
            double[] phi = dpi.phi_mean_xy(w, x, y);
            for (int k=0; k<dpi.numFeats(); k++)
               System.out.format("%s\t%2.2f\t%2.2f%n", WordUtils.padRight(names[k], 20), phi[k], phi_x[k]);
            
            System.out.println();
            
            double[][] phiphi = dpi.phi_Cov_xy(w, x, y);
            for (int k=0; k < dpi.numFeats(); k++) {
               for (int j=0; j < dpi.numFeats(); j++) {
                  // Each cell shows the class covariance, with the pair-level value in brackets.
                  System.out.format("%2.2f [%2.2f] ", phiphi[k][j], phiphi_x[k][j]);
               }
               System.out.println();
            }
            
            System.out.println();
         }
      }
      
   }
}
