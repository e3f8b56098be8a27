package ca.selmetor.iit.cherryc.DocCoder;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.IEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands {

	final static int iOrder = 10;	// This is the order
	/**
	 * Effectively unbounded beam for testing; training uses a beam of 500.
	 */
	final static int iBeam = 1000000000;
	final static int iPhrase = 1;
	final static int iPercepIt = 5;
	final static double dLambda = 0.1;
	/**
	 * Train a coding model on a training set and report the accuracy on a testing set.
	 * @param sTrainFeats	The file that describes the training set
	 * @param sTrainLabels	The file that describes the training labels
	 * @param iFold	Which fold is the test set
	 * @param iNumFolds	How many folds to use
	 * @param sModelOut	Where to store the model.
	 */
	public static void TrainCoder(String sTrainFeats, String sTrainLabels, 
			int iFold, int iNumFolds, String sModelOut) {
		// Load the documents into memory.
		FeatureFactory ff = new FeatureFactory();
		List<List<HashRealFV>> featList = new ArrayList<List<HashRealFV>>();
		ITagFeatureExtractor fex = 
			new IndexFeatureExtractor(featList, iOrder, ff);
		Vocabulary<Integer> docIdVoc = new Vocabulary<Integer>();
		List<Derivation> lAll = new ArrayList<Derivation>();
		getFeaturesAndSequences(
				sTrainFeats, ff, featList, fex, docIdVoc, lAll);
		List<List<String>> llsGoldTags = 
			getGoldTags(sTrainLabels, docIdVoc);
		// Create the folds
		Random rand = new Random(0);
		List<Integer> liDoc = new ArrayList<Integer>();
		// Documents are numbered 0..size-1 in first-seen order by docIdVoc.
		for (int i = 0; i < docIdVoc.size(); ++i) {
			liDoc.add(i);
		}
		// Fixed seed keeps fold membership identical between runs with the same iFold and
		// iNumFolds.
		Collections.shuffle(liDoc, rand);
		MakeFolds.Instance<Integer> folds = 
			MakeFolds.make(liDoc, iFold, iNumFolds, 0);
		// Train the model using tagging reference paths on the
		// subset of docs that in folds.lTrain.
		List<Derivation> lTrain = new ArrayList<Derivation>();
		for (int iDoc : folds.lTrain) {
			// Ids seen in the feature file have a derivation only if their document was built, so
			// indices past lAll are skipped.
			if (iDoc < lAll.size()) {
				lTrain.add(lAll.get(iDoc));
			}
		}
		System.err.printf("Training on %s examples out of %s possible%n", 
				lTrain.size(), folds.lTrain.size());
		int iCandidates = 0;
		for (Derivation d : lTrain) {
			iCandidates += d.input().length();
		}
		System.err.printf(
				"Found on average %1.3f candidates per training document.%n", 
				((double)iCandidates)/folds.lTrain.size());
		IWeightVector wv = new PegasosWV(dLambda);
		ITagDict dict = new RepeatOrDeleteDict();
		IEvaluator eval = new AccEvaluator();
		DPTagger tagger = 
			new DPTagger(wv, fex, dict, 500, iPhrase);
		// The training list is passed as both training and held-out set.
		PassAggressTrainer.train(
				tagger, lTrain, lTrain, iPercepIt, eval, sModelOut);
		// Evaluate the model on the folds.lTest subset of the
		// documents.
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		// Reload the saved model from disk so testing uses exactly what was written.
		DPTagger testTagger = new DPTagger(
				new SimpleWV(sModelOut, ff),
				fex, dict, iBeam, iPhrase);
		for (int index : folds.lTest) {
			// Documents without a derivation are scored with an empty response, counting their
			// gold codes as misses.
			Set<String> resp = empty;
			// getGoldTags only pads up to the largest id it reads, so later test indices get an
			// empty gold set.
			Set<String> gold = new HashSet<String>(
					index < llsGoldTags.size() ? llsGoldTags.get(index) : empty);
			if (index < lAll.size()) {
				Derivation d = 
					testTagger.tag(lAll.get(index).input());
				resp = new HashSet<String>();
				List<String> lsOut = d.output();
				// Aux list 0 holds the code of each candidate, so a non-empty output at i selects
				// code i.
				List<String> lsCodes = d.input().getAuxTags().get(0);
				for (int i = 0; i < lsOut.size(); ++i) {
					if (lsOut.get(i).isEmpty() == false) {
						resp.add(lsCodes.get(i));
					}
				}
			}
			pr.addSet(gold, resp);
			// Print the gold and response codes.
			System.out.println(TokUtils.appendTokens(gold, " ") + "\t" +
					TokUtils.appendTokens(resp, " "));
		}
		System.err.println(pr.microScore());
	}

	private static void addSympStream(Input in, List<HashRealFV> curFeatList) {
		// Add the sympton/document stream
		List<String> lsSymps = new ArrayList<String>();
		for (HashRealFV fv : curFeatList)
		{
			// A candidate is marked S if any of its features is exactly SYMPTOM, otherwise D.
			if (fv.keys().contains(new Feature("SYMPTOM"))) {
				lsSymps.add("S");
			} else {
				lsSymps.add("D");
			}
		}

		// Becomes aux list 1, after the codes list, which IndexFeatureExtractor reads by position.
		in.addAuxList(lsSymps);
	}

	private static void getFeaturesAndSequences(String sTrainFeats,
			FeatureFactory ff, List<List<HashRealFV>> featList,
			ITagFeatureExtractor fex, Vocabulary<Integer> docIdVoc,
			List<Derivation> lAll) {
		// Lines must be grouped by document: a document id seen again after another started is
		// appended to the current document instead.
		List<String> curSrc = null;
		List<String> curAlt = null;
		List<String> curTgt = null;
		List<HashRealFV> curFeatList = null;
		// Build the source and target lists for both the common
		// features and the document specific ones.
		for (String sLine : new FileEnum(sTrainFeats)) {
			// Line format: present flag, then docId:code, then space-separated features,
			// tab-separated.
			String[] rgsToks = sLine.split("\t");
			boolean bPresent = (rgsToks[0].equals("1"));
			int iDocId = Integer.parseInt(rgsToks[1].split(":")[0]);
			String sCode = rgsToks[1].split(":")[1];
			String sFeats = rgsToks[2];
			int iDoc = docIdVoc.lookupIndex(iDocId);
			// A new index equals featList.size() only the first time an id is seen.
			if (iDoc >= featList.size()) {
				// Starting a new document. Finish up the
				// existing one.
				if (curSrc != null && curTgt != null) {
					Input in = new Input(curSrc, lAll.size());
					in.addAuxList(curAlt);
					addSympStream(in, curFeatList);
					lAll.add(new Derivation(in, curTgt, fex.eos()));
				}
				// Create a new document.
				curAlt = new ArrayList<String>();
				curSrc = new ArrayList<String>();
				curTgt = new ArrayList<String>();
				curFeatList = new ArrayList<HashRealFV>();
				featList.add(curFeatList);
			}
			int iTok = curFeatList.size();
			HashRealFV fv = new HashRealFV();
			curFeatList.add(fv);
			for (String sFeat : sFeats.split(" ")) {
				fv.append(ff.build(sFeat));
			}
			curAlt.add(sCode);
			// Source tokens are just the positions "0","1",... within the document.
			curSrc.add(Integer.toString(curSrc.size()));
			if (bPresent) {
				// Gold target is the candidate's own position when present, empty string when
				// absent.
				curTgt.add(Integer.toString(iTok));
			} else {
				curTgt.add("");
			}
		}
		// Flush the last document, which no following line closes.
		if (curSrc != null && curTgt != null) {
			Input in = new Input(curSrc, lAll.size());
			in.addAuxList(curAlt);
			addSympStream(in, curFeatList);
			lAll.add(new Derivation(in, curTgt, fex.eos()));
		}
		System.err.printf("Extracted %s trainable examples%n", docIdVoc.size());
	}

	private static List<List<String>> 
	getGoldTags(String sTrainLabels, 
			Vocabulary<Integer> docIdVoc) {
		// Load the list of labels
		List<List<String>> llsGoldTags = new ArrayList<List<String>>();
		for (String sLine : new FileEnum(sTrainLabels)) {
			String[] rgsToks = sLine.split("\t");
			int iDocId = Integer.parseInt(rgsToks[0]);
			int iDoc = docIdVoc.lookupIndex(iDocId);
			// Pad so documents with no label line get an empty gold list.
			while (llsGoldTags.size() <= iDoc) {
				llsGoldTags.add(new ArrayList<String>());
			}
			List<String> lsTags = llsGoldTags.get(iDoc);
			// Each document id should have one label line; a repeat would add its tags to the same
			// list.
			assert lsTags.isEmpty();
			for (String sTag : rgsToks[1].split(" ")) {
				lsTags.add(sTag);
			}
		}
		System.err.printf("Extracted %s total examples%n", docIdVoc.size());
		return llsGoldTags;
	}

	/**
	 * Tag features with a previously built model.
	 */
	public static void TestCoder(String sFeats, String sLabels, String sModel) {
		// Load the documents into memory.
		FeatureFactory ff = new FeatureFactory();
		List<List<HashRealFV>> featList = new ArrayList<List<HashRealFV>>();
		ITagFeatureExtractor fex = 
			new IndexFeatureExtractor(featList, iOrder, ff);
		Vocabulary<Integer> docIdVoc = new Vocabulary<Integer>();
		List<Derivation> lAll = new ArrayList<Derivation>();
		getFeaturesAndSequences(sFeats, ff, featList, fex, docIdVoc, lAll);
		List<List<String>> llsGoldTags = 
			getGoldTags(sLabels, docIdVoc);
		// Evaluate the model on all of the documents.
		PrecRec pr = new PrecRec();
		ITagDict dict = new RepeatOrDeleteDict();
		DPTagger testTagger = new DPTagger(
				new SimpleWV(sModel, ff),
				fex, dict, iBeam, iPhrase);
		// Iterates over labelled documents; ones with no features get an empty response.
		for (int index = 0; index < llsGoldTags.size(); ++index) {
			Set<String> gold = new HashSet<String>(llsGoldTags.get(index));
			Set<String> resp = new HashSet<String>();
			if (index < lAll.size()) {
				Derivation d = 
					testTagger.tag(lAll.get(index).input());
				List<String> lsOut = d.output();
				List<String> lsCodes = d.input().getAuxTags().get(0);
				for (int i = 0; i < lsOut.size(); ++i) {
					if (lsOut.get(i).isEmpty() == false) {
						resp.add(lsCodes.get(i));
					}
				}
				pr.addSet(gold, resp);
			}
			else {
				pr.addSet(gold, resp);
			}
			
			System.out.printf("%s\t%s%n",
					TokUtils.appendTokens(gold, " "),
					TokUtils.appendTokens(resp, " "));
		}
		System.err.println(pr.microScore());
	}

	/**
	 * Take the output of a test and score it.
	 */
	public static void ScoreOutput(String sOutFile) {
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		for (String sLine : new FileEnum(sOutFile)) {
			String[] rgsToks = sLine.split("\t", -1);
			Set<String> gold = new HashSet<String>(
					Arrays.asList(rgsToks[0].split(" ")));
			// A line with no tab has no response, so only its gold codes count.
			Set<String> resp = empty;
			if (rgsToks.length > 1) {
				resp = new HashSet<String>(
						Arrays.asList(rgsToks[1].split(" ")));
			}
			gold.remove("");
			resp.remove("");
			pr.addSet(gold, resp);
		}
		System.err.println(pr.microScore());
	}

	/**
	 * Take the output of a test and score it for a particular code
	 */
	public static void ScoreOutputCode(String sOutFile, String sCode) {
			PrecRec pr = new PrecRec();
			Set<String> empty = new HashSet<String>();
			Set<String> code = new HashSet<String>(
					Arrays.asList(sCode));
			for (String sLine : new FileEnum(sOutFile)) {
				String[] rgsToks = sLine.split("\t", -1);
				Set<String> gold = new HashSet<String>(
						Arrays.asList(rgsToks[0].split(" ")));
				Set<String> resp = empty;
				if (rgsToks.length > 1) {
					resp = new HashSet<String>(
							Arrays.asList(rgsToks[1].split(" ")));
				}
				// Restrict both sides to the single code so only its hits and misses count.
				gold.retainAll(code);
				resp.retainAll(code);
				pr.addSet(gold, resp);
			}
			System.err.println(pr.microRecord());
			System.err.println(pr.microScore());
	}
	
	/**
	 * Take the output of a test and score it for a set of low frequency codes
	 */
	public static void ScoreOutputLowCodes(String sOutFile, String sLowCodeFile) {
			PrecRec pr = new PrecRec();
			Set<String> empty = new HashSet<String>();
			Set<String> codes = new HashSet<String>();
			for (String sLine : new FileEnum(sLowCodeFile)) {
				codes.add(sLine);
			}
			for (String sLine : new FileEnum(sOutFile)) {
				String[] rgsToks = sLine.split("\t", -1);
				Set<String> gold = new HashSet<String>(
						Arrays.asList(rgsToks[0].split(" ")));
				Set<String> resp = empty;
				if (rgsToks.length > 1) {
					resp = new HashSet<String>(
							Arrays.asList(rgsToks[1].split(" ")));
				}
				gold.retainAll(codes);
				resp.retainAll(codes);
				pr.addSet(gold, resp);
			}
			System.err.println(pr.microRecord());
			System.err.println(pr.microScore());
	}
	
	/**
	 * Make sure that the tags in the gold file and the tags 
	 * in the output file match.
	 */
	public static void ConfirmGoldTags(String sGoldFile, String sOutFile) {
		for (Pair<String,String> pss : 
			PairEnum.of(new FileEnum(sGoldFile), new FileEnum(sOutFile))) {
			String sGold = pss.fst;
			String sResp = pss.snd;
			// Gold files carry codes in column 1, output files in column 0; both are compared as
			// sets, since the output prints them in set order.
			if (new HashSet<String>(Arrays.asList(sGold.split("\t")[1].trim().split(" "))).equals(
					new HashSet<String>(Arrays.asList(sResp.split("\t")[0].trim().split(" ")))) == false) {
				System.out.println(sGold + "|||" + sResp);
			}
		}
	}
	
	/**
	 * Identify the low frequency codes.
	 */
	public static void GetLowFreqCodes(String sGoldFile) {
		Counter<String> counts = new Counter<String>();
		for (String sLine : new FileEnum(sGoldFile)) {
			for (String sCode : sLine.split("\t")[1].split(" ")) {
				counts.increment(sCode);
			}
		}
		for (String sKey : counts.keySet()) {
			// Codes seen fewer than 10 times are printed, one per line.
			if (counts.count(sKey) < 10) {
				System.out.println(sKey);
			}
		}
	}
}
