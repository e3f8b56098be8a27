/*
 * Command-line utilities for sharded tagger training: duplicating a command per shard, splitting
 * MST data into shards, merging per-shard weight files, running one training step or a full
 * training run, scoring a tagger with substitute weights, and packaging weights into a saved
 * tagger object. Shard files are named prefix.shard.i for i from 0 to iShards minus 1. DupCommand,
 * ShardMST, OverlapShardMST and both combine commands use this same pattern, so their files line
 * up. The literal "empty" given in place of a path skips loading that file.
 */
package ca.selmetor.iit.cherryc.ParaUtil;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.FeatHashFF;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.TradFF;
import ca.selmetor.iit.cherryc.Common.Learn.WeightVectors;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PerceptronTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PosTagExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.SparseDataTagDict;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Commands {
	/**
	 * Prints iShards copies of sCmd, adding .shard.i to each token that starts with sOutPref. For
	 * example, "train -o out" with prefix "out" and 2 shards prints "train -o out.shard.0" and
	 * "train -o out.shard.1". The command is split again on each pass so that suffixes do not pile
	 * up from one copy to the next.
	 */
	public static void DupCommand(String sCmd, String sOutPref, int iShards) {
		for (int i = 0; i < iShards; i++) {
			String[] rgsToks = sCmd.split("\\s+");
			for (int j = 0; j < rgsToks.length; j++) {
				if (rgsToks[j].startsWith(sOutPref)) {					
					rgsToks[j] += ".shard." + i;				
				}
			}
			System.out.println(TokUtils.appendTokens(rgsToks, " "));
		}
	}
	
	/**
	 * Reads sPref.shard.0 through sPref.shard.(iShards-1), merges them with
	 * WeightVectors.combineModels and writes the result to sModelOut.
	 */
	public static void CombineModels(String sPref, int iShards, String sModelOut) {
		List<String> toCombine = new ArrayList<String>();
		for(int i=0; i<iShards; i++) {
			toCombine.add(sPref+".shard."+i);
		}
		IWeightVector wv = WeightVectors.combineModels(toCombine);
		wv.saveToFile(sModelOut);
	}
	
	/**
	 * Same as CombineModels, except that the merged vector's average() is what gets saved.
	 */
	public static void CombineAndAverageModels(String sPref, int iShards, String sModelOut) {
		List<String> toCombine = new ArrayList<String>();
		for(int i=0; i<iShards; i++) {
			toCombine.add(sPref+".shard."+i);
		}
		IWeightVector wv = WeightVectors.combineModels(toCombine);
		wv.average().saveToFile(sModelOut);
	}

	/**
	 * Deals sentences round-robin: sentence i goes to shard i mod iShards, so 5 sentences over 2
	 * shards give shard 0 sentences 0, 2 and 4, and shard 1 sentences 1 and 3. The empty string
	 * added after each sentence writes the blank line between sentences, and every shard file is
	 * written even if it received nothing.
	 */
	public static void ShardMST(String sMst, int iShards, String sOutPref) {
		List<List<String>> llToPrint = new ArrayList<List<String>>();
		for (int i=0; i<iShards;i++) {
			llToPrint.add(new ArrayList<String>());
		}
		int i=0;
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sMst), "%EOS%")){
			llToPrint.get(i % iShards).add(d.printMST());
			llToPrint.get(i % iShards).add("");
			i++;
		}		
		for(int shard=0; shard<iShards; shard++) {
			ItWriter.write(llToPrint.get(shard), sOutPref + ".shard." + shard);
		}
		
	}
	
	/**
	 * Each shard keeps each sentence independently with chance 1/iSize, so a sentence can land in
	 * several shards or in none, and each shard holds about N/iSize of N sentences. The unseeded
	 * Random makes the split differ between runs.
	 */
	public static void OverlapShardMST(String sMst, int iShards, int iSize, String sOutPref) {
		Random r = new Random();
		List<List<String>> llToPrint = new ArrayList<List<String>>();
		for (int i=0; i<iShards;i++) {
			llToPrint.add(new ArrayList<String>());
		}	
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sMst), "%EOS%")){
			for(int i=0; i<iShards; i++) {
				if(r.nextInt(iSize)==0) {
					llToPrint.get(i).add(d.printMST());
					llToPrint.get(i).add("");
				}
			}
		}		
		for(int i=0; i<iShards; i++) {
			ItWriter.write(llToPrint.get(i), sOutPref + ".shard." + i);
		}
		
	}
	

	
	/**
	 * Scores a saved tagger on MST data by token accuracy, optionally with its weights replaced by
	 * those in sModel. Each sentence adds its length to iTried and its length minus the Hamming
	 * loss against the gold tags to iRight.
	 */
	public static void TagOverrideModel(String sTagObj, String sModel, String sInput){
		DPTagger tagger = DPTagger.load(sTagObj);
		System.out.printf("Loaded tagger, Order = %s, Beam = %s, TFex = %s%n", tagger.order(), tagger.beam(), tagger.tfex());
		if(!sModel.equals("empty")) {
			IWeightVector wv = WeightVectors.load(sModel);
			tagger.replaceWeights(wv);
		} 
		int iTried = 0;
		int iRight = 0;
		for (Derivation dGold : Derivation.ReadFromMST(new FileEnum(sInput), tagger.tfex().eos())){
			Derivation dResp = tagger.tag(dGold.input());
			int iLen = dGold.output().size();
			iTried += iLen;
			int iWrong = ArrayUtils.hammingLoss(dGold.output(), dResp.output());
			iRight += (iLen-iWrong);
		}
		// With no input tokens iTried is 0, so the double division prints NaN.
		System.out.printf("%s / %s = %1.4f%n", iRight, iTried, ((double)iRight)/iTried);
	}
	
	/**
	 * Reads sMST and prints each tree back in MST form, followed by a blank line.
	 */
	public static void DupMST(String sMST){
		for(DepTree dt : DepTree.ReadFromMST(sMST)){
			System.out.println(dt.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Runs one shuffled perceptron pass over the training file, seeded by iSeed. It starts from
	 * the weights in sModelIn, or from tagger.weights().getEmpty() when sModelIn is "empty".
	 */
	public static void TrainStep(String sTrainFile, String sObjIn, String sModelIn, String sModelOut, int iSeed){		
		DPTagger tagger = DPTagger.load(sObjIn);
		IWeightVector wv;
		if(sModelIn.equals("empty")){
			wv = tagger.weights().getEmpty();
		} else {
			wv = WeightVectors.load(sModelIn);
		}
		tagger.replaceWeights(wv);
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tagger.tfex().eos())) {
			lAll.add(d);
		}
		Random r = new Random(iSeed);
		// The same sampler is passed for both training and evaluation.
		ShuffleListExSampler<Derivation> train = new ShuffleListExSampler<Derivation>(lAll, r);		
		PerceptronTrainer.train(tagger, train, train, 1, new AccEvaluator(), sModelOut);
		// Writes wv to sModelOut once training returns, replacing any file the trainer left at
		// that path.
		wv.saveToFile(sModelOut);
	
	}
	
	/**
	 * Learner names starting with "A" hash features into iNumFeats = 2,097,152 slots, the same
	 * size given to ArrayPerceptronWV. "PA" selects passive-aggressive training, and any other
	 * name selects plain perceptron. When sObjIn is given, only its tag dictionary is kept;
	 * otherwise a dictionary is built from the training data with a minimum frequency of 5.
	 */
	public static void TrainTagger(String sTrainFile, String sObjIn, String sModelOut,int iOrder, int iPercepIt, String sLearner) {
		int iBeam = 50;
		int iMinFreq = 5;
		int iNumFeats = 2*1024*1024;
		DPTagger tagger = null;
		ITagFeatureExtractor tfex;
		if(sLearner.startsWith("A")) {
			tfex = new PosTagExtractor(iOrder,new FeatHashFF(iNumFeats));
		} else {
			tfex = new PosTagExtractor(iOrder,new TradFF());
		}
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			lAll.add(d);
		}
		if(!sObjIn.equals("empty")) {
			tagger = DPTagger.load(sObjIn);
		}
		ITagDict td;
		if(tagger == null) {
			td = new SparseDataTagDict(lAll, iMinFreq);
		} else {
			td = tagger.dictionary();
		}
		Pair<Integer,Double> pid;
		
		if(sLearner.equals("PA")) {
			tagger = new DPTagger(new PassAggressWV(), tfex, td, iBeam, 1);
			pid = PassAggressTrainer.train(tagger, lAll, lAll, iPercepIt, new AccEvaluator(), sModelOut);
		} else if(sLearner.equals("APercep")) {
			tagger = new DPTagger(new ArrayPerceptronWV(iNumFeats), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(tagger, lAll, lAll, iPercepIt, new AccEvaluator(), sModelOut);
		} else {
			tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(tagger, lAll, lAll, iPercepIt, new AccEvaluator(), sModelOut);
		}
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		
	
	}
	
	/**
	 * Loads a tagger object, swaps in the weights from sModel and saves the result as sObjOut.
	 */
	public static void MakeFinalObject(String sObjIn, String sModel, String sObjOut) {
		DPTagger tagger = DPTagger.load(sObjIn);
		IWeightVector wv = WeightVectors.load(sModel);
		tagger.replaceWeights(wv);	
		tagger.save(sObjOut);
	}

}
