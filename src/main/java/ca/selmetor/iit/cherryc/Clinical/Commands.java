/*
 * Static commands for clinical concept extraction. They convert concept annotator and concept-file
 * output into tagged line formats, build IOB data in MST form, train and test sequence taggers and
 * multiclass classifiers, score outputs with precision and recall, and run small dictionary,
 * cluster and text utilities. Most commands read line-oriented input through FileEnum, write
 * results to standard output and report progress or scores on standard error. The tagger commands
 * follow one order: build Derivations from sentences, train a DPTagger whose trainer writes
 * weights to a model file, reload that file into a SimpleWV-backed tagger, then compare tagged
 * output with gold concepts through PrecRec. The commands share no state, so each can be run
 * alone.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.HashTrie;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairBothComparer;
import ca.selmetor.iit.cherryc.Common.Collections.PhrasalMatcher;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.NbestMiraWV;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.SortedWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.TradFF;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Multiclass.AnnotatedMultiInstance;
import ca.selmetor.iit.cherryc.Common.Multiclass.ArrayMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.BaseMultiInstance;
import ca.selmetor.iit.cherryc.Common.Multiclass.HashMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.IMultiDecoder;
import ca.selmetor.iit.cherryc.Common.Multiclass.MultiPATrainer;
import ca.selmetor.iit.cherryc.Common.Multiclass.MultiPercepTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.CRF_Trainer;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.IEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.NbestMiraTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PerceptronTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PosTagExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.SparseDataTagDict;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Commands {

	/**
	 * Split labels used by ClassifyAst to route each record. A record whose document has no entry
	 * in the split file gets null from the map and falls into the test branch.
	 */
	enum TDT {train, dev, test};
	
	/**
	 * @param sUml concept annotator output, fields separated by <code>||</code>
	 */
	public static void umlToCon(String sUml) {
    	// Each line is split on the literal two-character separator "||". The first field is kept
    	// as the concept and the last field as its type. Example: `c="x" 1:2 1:3||a||foo` prints
    	// `c="x" 1:2 1:3||t="foo"`.
    	for(String sLine : new FileEnum(sUml)) {
    		// The separator is written as two character classes because a bare | in a regex means
    		// alternation.
    		String[] rgsToks = sLine.split("[|][|]");
    		String sFirst = rgsToks[0];
    		String sLast = rgsToks[rgsToks.length-1];
    		
    		// Lines typed NONE are dropped, and so are lines whose lowercased first field contains
    		// "discharge" or begins with c="right" or c="bid".
    		if(sLast.equals("NONE")) continue;
    		
    		if(sFirst.toLowerCase().contains("discharge")) continue;
    		if(sFirst.toLowerCase().startsWith("c=\"right\"")) continue;
    		if(sFirst.toLowerCase().startsWith("c=\"bid\"")) continue;
    		
    		System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
    	}
	}
	
	/**
	 * @param sUml concept annotator output with semantic type features
	 */
	public static void umlToConSem(String sUml) {
    	for(String sLine : new FileEnum(sUml)) {
    		String[] rgsToks = sLine.split("[|][|]");
    		String sFirst = rgsToks[0];
    		// Takes the second-to-last field rather than the last. A line with only one field
    		// throws ArrayIndexOutOfBoundsException here.
    		String sLast = rgsToks[rgsToks.length-2];
    		
    		System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
    	}
	}
	
	/**
	 * See {@link #umlToConSem(String)}
	 * @param sUml
	 * @param sFileSelect
	 */
	public static void umlToConSemSelect(String sUml, String sFileSelect) {
		// Only the first tab-separated column of each select line is read, as an allowed semantic
		// type.
		Set<String> sValidSem = new HashSet<String>();
		for(String sLine : new FileEnum(sFileSelect)) {
			sValidSem.add(sLine.split("\t")[0]);
		}
		
    	for(String sLine : new FileEnum(sUml)) {
    		String[] rgsToks = sLine.split("[|][|]");
    		String sFirst = rgsToks[0];
    		String sLast = rgsToks[rgsToks.length-2];
    		
    		// See if this has a valid sem type
    		boolean bValid = false;
    		// The type field may list several comma-separated types. The line is kept if any one
    		// of them is selected, and it is printed with its full list.
    		for(String sSem : sLast.split(",")) {
    			if(sValidSem.contains(sSem)) bValid = true;
    		}
    		
    		if(bValid)
    			System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
    	}
	}

	public static void ctakesToCon(String sCtakes) {
    	for(String sLine : new FileEnum(sCtakes)) {
    		// Only lines naming the chunker type package are printed, with that package prefix
    		// removed so the short type name remains.
    		if(sLine.contains("edu.mayo.bmi.uima.chunker.type.")) {
    			System.out.println(sLine.replace("edu.mayo.bmi.uima.chunker.type.", ""));
    		}
    	}
	}

	/**
	 * Print the features of each word covered by a concept line
	 * @param sUml
	 * @param sType
	 */
	public static void umlsToWordFeatures(String sUml, String sType) {
		// The concept field must end with two "sentence:token" positions. The groups are start
		// sentence, start token, end sentence and end token. Example: `c="chest pain" 3:4 3:5`
		// gives sentence 3, tokens 4 to 5. A position with no digits makes the later parseInt
		// throw.
		String sMatch = "^c=[\\\"].*[\\\"] (\\d*):(\\d*) (\\d*):(\\d*)$";
		Pattern conceptPattern = Pattern.compile(sMatch);
		
		Map<Pair<Integer, Integer>, Set<String>> indexToFeat = new HashMap<Pair<Integer, Integer>, Set<String>>();
		for(String sLine : new FileEnum(sUml)) {
    		String[] rgsToks = sLine.split("[|][|]");
    		String sFirst = rgsToks[0];
    		
    		Matcher m = conceptPattern.matcher(sFirst);
    		
    		// Find the left and right index - should only be one match
    		int left = -1, right = 0, lSent = -1, rSent = 0;
    		// groupCount is fixed at 4 by the pattern, so this check rests on find(). A line that
    		// does not match is reported on standard error and skipped.
    		if(!(m.find() && (m.groupCount() == 4))) {
    			System.err.printf("Error in `%s` on line `%s`%n", sUml, sLine);
    			continue;
    		}
    		lSent = Integer.parseInt(m.group(1));
    		left = Integer.parseInt(m.group(2));
    		rSent = Integer.parseInt(m.group(3));
    		right = Integer.parseInt(m.group(4));
    		
    		// The assert only runs with assertions enabled. Only the start sentence is used after
    		// it, so a concept spanning sentences is filed under its first sentence.
    		assert(lSent == rSent);
    		int iSent = lSent;
    		    		
    		// iterate over features
    		Set<String> featSet = new HashSet<String>();
        	// Features come from the fields after the concept. Field 1 is treated differently for
        	// each sType, and for MM field 2 is too.
        	for(int i=1; i < rgsToks.length; i++) {
        		String sFeat = rgsToks[i];
        		if(i == 1) {
        			if(sType.equals("MM")) {
        				
        			}
        			else if(sType.equals("MC")){
        				// For MC, field 1 is split on dots and the last piece, minus its final
        				// character, becomes the feature. Example: "a.b.cd" gives "MC_c". Spaces
        				// become underscores.
        				String[] rgsSubToks = sFeat.split("[.]");
        				int iLast = rgsSubToks.length - 1;
        				featSet.add(
        					String.format("%s_%s", sType, rgsSubToks[iLast].substring(0, rgsSubToks[iLast].length()-1))
        					.replace(" ", "_"));
        			}
        			else if(sType.equals("MN")){
        				// no additional features here
        			}
        		}
        		else {
        			// For MM, field 2 yields three features: the full value and the value with its
        			// last one and last two characters removed. Example: "abc" gives MM_abc, MM_ab
        			// and MM_a. A value shorter than two characters makes substring throw.
        			if(sType.equals("MM") && i == 2){
        				featSet.add(String.format("%s_%s", sType, sFeat).replace(" ", "_"));
            			featSet.add(String.format("%s_%s", sType, sFeat.substring(0, sFeat.length()-1)).replace(" ", "_"));
            			featSet.add(String.format("%s_%s", sType, sFeat.substring(0, sFeat.length()-2)).replace(" ", "_"));
        			}
        			else {
	    				// Empty fields are skipped so that no bare "sType_" feature is added.
	    				if(sFeat.isEmpty()) continue;
	        			featSet.add(String.format("%s_%s", sType, sFeat).replace(" ", "_"));
        			}
        		}
        	}
        	
    		// Get all the Pairs for this and append to the sets
        	for(int i=left; i<= right; i++) {
        		Pair<Integer, Integer> pIndex = new Pair<Integer, Integer>(iSent, i);
        		Set<String> globalFeats =  indexToFeat.get(pIndex);
        		if(globalFeats == null) {
        			globalFeats = new LinkedHashSet<String>();
        			indexToFeat.put(pIndex, globalFeats);
        		}
        		globalFeats.addAll(featSet);
        	}
		}
		
		// Keys are sorted with PairBothComparer before printing. Each output line is
		// "sentence:token" followed by that token's tab-separated features.
		List<Pair<Integer, Integer>> lpIndexes = new ArrayList<Pair<Integer, Integer>>(indexToFeat.keySet());
		Collections.sort(lpIndexes, new PairBothComparer<Integer, Integer>());
		
		// print out the features of each word
		for(Pair<Integer, Integer> pii : lpIndexes) {
			System.out.printf("%s:%s\t%s%n", 
					pii.fst, pii.snd, 
					TokUtils.appendTokens(indexToFeat.get(pii),"\t")
			);
		}
	}
	
	/**
	 * 
	 * @param sConceptDir
	 * @param sTextDir
	 * @param iNumDev
	 * @param iNumTest
	 * @param sPrefix
	 */
	public static void ConvertConceptsToIOB(String sConceptDir, String sTextDir, int iNumDev, int iNumTest, String sPrefix) {
		// The extractor is used only for its eos() marker, which every Derivation is built with.
		ITagFeatureExtractor tfex = new PosTagExtractor(0, new TradFF());
		
		List<Derivation> lTrain = new ArrayList<Derivation>();
		List<Derivation> lDev = new ArrayList<Derivation>();
		List<Derivation> lTest = new ArrayList<Derivation>();
		
        // Documents are built by pairing .txt.ann concept files with .txt text files.
        List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromDirPair(sConceptDir, ".txt.ann", sTextDir, ".txt");
        
        int iFileNum = 0, iFileCount = lDocs.size();
        for(ClinicalDoc cd : lDocs) {

        	for(ClinicalSentence plc : cd.getSentences(100, null)) {
        		
        		Collection<Concept> conSet = null;
        		// Only concepts whose label ends in "P", or equals "SBAR", are projected. A
        		// sentence with no gold concepts leaves conSet null, and that null is passed to
        		// project.
        		if(plc.goldConcepts != null) {
        			conSet = new HashSet<Concept>();
        			for(Concept c : plc.goldConcepts) {
        				if((!c.label.endsWith("P")) && (!c.label.equals("SBAR"))) continue;
        				conSet.add(c);
        			}
        		}
        	
        		List<String> lsTags = Concept.project(conSet, plc.txt);
                Derivation d = new Derivation(plc.txt, lsTags, tfex.eos());
                
                // The split is by document position, not by sentence. The last iNumTest documents
                // go to test, the iNumDev documents before them go to dev, and the rest go to
                // train. Example: with 10 documents, 2 dev and 3 test, documents 0-4 are train,
                // 5-6 dev and 7-9 test.
                if(iFileNum < (iFileCount - iNumDev - iNumTest))
                	lTrain.add(d);
                else if(iFileNum < (iFileCount - iNumTest))
                	lDev.add(d);
                else
                	lTest.add(d);
                
                
        		// check if annotation worked
        		List<String> lsToks = d.input().inSeq();
        		if(conSet == null || conSet.isEmpty()) 
        			System.out.println(TokUtils.appendTokens(lsToks, " "));
        		else
        			System.out.println(Concept.visualizeConceptSet(
        				d.input().inSeq(), // words
        				new HashSet<Concept>(conSet) //annotation
        			));
        		
        		if(conSet == null || conSet.isEmpty())
        			System.out.println("<br>");
        	}
        	System.out.println("<hr>");	// separator
        	
            iFileNum++;
        }
        
        int iSum = lTrain.size() + lDev.size() + lTest.size();
        System.err.format("Loaded %s train, %s dev and %s test (%s total) %n", 
        		lTrain.size(), lDev.size(), lTest.size(), iSum);
        
        // Write out in MST format
        PrintWriter pw = null;
        // Each split is written to prefix.trn, .dev or .tst, with one MST block per derivation
        // followed by a blank line. An IOException on one file is printed, and the other files are
        // still written.
        try {
        	pw = new PrintWriter(new FileWriter(String.format("%s.trn", sPrefix)));
        	for(Derivation dt : lTrain) {
        		pw.println(dt.printMST());
        		pw.println();
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	if(pw != null) pw.close();
        }
        
        pw = null;
        try {
        	pw = new PrintWriter(new FileWriter(String.format("%s.dev", sPrefix)));
        	for(Derivation dt : lDev) {
        		pw.println(dt.printMST());
        		pw.println();
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	if(pw != null) pw.close();
        }
        
        pw = null;
        try {
        	pw = new PrintWriter(new FileWriter(String.format("%s.tst", sPrefix)));
        	for(Derivation dt : lTest) {
        		pw.println(dt.printMST());
        		pw.println();
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	if(pw != null) pw.close();
        }
        
	}
	
	/**
	 * Convert the <code>*.con</code> files into IOB files in MST format
	 * 
	 * @param sConceptDir
	 * @param sTextDir
	 * @param sOutDir
	 */
	public static void ConToIOB_1FilePerDoc(String sConceptDir, String sTextDir, String sOutDir) {
		ITagFeatureExtractor tfex = new PosTagExtractor(0, new TradFF());
		
        // Writes one .iob file per .con document into sOutDir, named by changing the extension.
        // Unlike ConvertConceptsToIOB, every gold concept is projected without label filtering,
        // and all documents go to one output each rather than to train, dev and test.
        List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromDirPair(sConceptDir, ".con", sTextDir, ".txt");
        
        for(ClinicalDoc cd : lDocs) {
        	PrintWriter pw = null;
        	try {
        		String sFileOut = new File(sOutDir, WordUtils.changeExtension(cd.conFile().getName(), "iob")).getPath();
        		System.err.println(sFileOut);
        		pw = new PrintWriter(new FileWriter(sFileOut));
        		
        		for(ClinicalSentence plc : cd.getSentences(100, null)) {
        		
	        		List<String> lsTags = Concept.project(plc.goldConcepts, plc.txt);
	                Derivation d = new Derivation(plc.txt, lsTags, tfex.eos());
	                
	                pw.println(d.printMST());
	                pw.println();
        		}
        	} catch (IOException e) {
				e.printStackTrace();
			}
	        finally {
	        	if(pw != null) pw.close();
	        }
        }
	}
	

	public static void TrainTestDerivationTagger(String sTrain, String sDev, String sTest, int iOrder, String sModelOut) {
        // One perceptron pass, a beam of 50, and a minimum frequency of 100 for the sparse tag
        // dictionary.
        final int iPercepIt = 1;
        final int iBeam = 50;
        final int iMinFreq = 100;
        
        FeatureFactory ff = new FeatureFactory();
        ITagFeatureExtractor tfex = new BIOFeatureExtractor(iOrder, ff);
        
        List<Derivation> lTrain = new ArrayList<Derivation>();
        List<Derivation> lDev = new ArrayList<Derivation>();
        List<Derivation> lTest = new ArrayList<Derivation>();

        for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrain), tfex.eos()))
        	{lTrain.add(d); }
        for(Derivation d : Derivation.ReadFromMST(new FileEnum(sDev), tfex.eos()))
        	{lDev.add(d); }
        for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTest), tfex.eos()))
    		{lTest.add(d); }
        
        
        // The tag dictionary is built from training derivations only, so dev and test data do not
        // shape it.
        ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
        
        DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
       
        // The trainer scores dev accuracy with AccEvaluator and writes the model to sModelOut. It
        // returns the best iteration and that iteration's accuracy.
        Pair<Integer, Double> pid = PerceptronTrainer.train(
        	tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
        
        System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
        // Tagging uses a fresh tagger that loads the saved weights through SimpleWV with the same
        // FeatureFactory the extractor uses.
        DPTagger trained = new DPTagger(new SimpleWV(sModelOut, ff), tfex, td, iBeam, 1);
        
        PrecRec pr = new PrecRec();
        int iRight = 0, iTried = 0;
        // iSent never changes, so every extracted concept carries sentence 1. Gold and response
        // sets are still compared one sentence at a time.
        int iSent = 1;
        	
        for(Derivation dGold : lTest) {
        	Derivation dResp = trained.tag(dGold.input());
        	// The returned point is used as matched and total token counts, summed below into
        	// token accuracy.
        	Point rsp = dGold.countMatching(dResp);
        	
        	Set<Concept> goldSet = Concept.extract(iSent, dGold.input().inSeq(), dGold.output());
        	Set<Concept> respSet = Concept.extract(iSent, dResp.input().inSeq(), dResp.output());
        	pr.addSet(goldSet, respSet);
        	
    		if(goldSet.isEmpty() && respSet.isEmpty()) {
    			System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
    			System.out.println("<br>");
    		}
    		else {
    			// The display rows are the words followed by each aux array, so the annotated view
    			// shows the aux columns under the words.
    			List<List<String>> llsInput = new ArrayList<List<String>>();
    			llsInput.add(dResp.input().inSeq());
    			for(int i=0; i<dResp.input().numAux(); i++) {
    				llsInput.add(Arrays.asList(dResp.input().getAuxArray(i)));
    			}
    			System.out.println(Concept.compareConceptSetsAnot(llsInput, goldSet, respSet, new ArrayList<List<SpanLabel<String>>>()));
    		}
        	
        	iRight += rsp.fst; iTried += rsp.snd;
        }
        
        // If the test set has no tokens, 0/0 yields NaN in the printed accuracy.
        System.err.format("Accuracy of test is %1.4f%n", (double)iRight/iTried);
        System.err.println(pr.microScore());
	}
	
	/**
	 * Hold out each document in turn as the test set
	 * 
	 * @param sDataDir
	 * @param iOrder
	 * @param sModelOut
	 */
	public static void LeaveOneDocOutTrain(String sDataDir, int iOrder, String sModelOut) {
        // Ten passes per split. Each split retrains from nothing and overwrites the same
        // sModelOut.
        final int iPercepIt = 10;
        final int iBeam = 50;
        final int iMinFreq = 100;
        
        FeatureFactory ff = new FeatureFactory();
        ITagFeatureExtractor tfex = new BIOFeatureExtractor(iOrder, ff);
        
        List<List<Derivation>> llAll = new ArrayList<List<Derivation>>();
        
        File fDataDir = new File(sDataDir);
        FilenameFilter iobFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".iob");
			}
		};
		// Load them all up
		for(String sFile : fDataDir.list(iobFilter)) {
			File fFile = new File(sDataDir, sFile);
			
			ArrayList<Derivation> lDerivs = new ArrayList<Derivation>();
			for(Derivation d : Derivation.ReadFromMST(new FileEnum(fFile.getPath()), tfex.eos()))
				{lDerivs.add(d);}
			llAll.add(lDerivs);
		}
		
		// The scores and token counts are never reset, so each split's printed figures are
		// cumulative over all documents held out so far.
		PrecRec pr = new PrecRec();
		int iRight = 0, iTried = 0;
		// Loop (hold out) over all docs
		for(int iDocNum = 0; iDocNum < llAll.size(); iDocNum++) {

			System.out.println("<h2>Doc " + iDocNum + "</h2>");
			
			List<Derivation> lTrain = new ArrayList<Derivation>();
	        List<Derivation> lDev = new ArrayList<Derivation>();
	        List<Derivation> lTest = new ArrayList<Derivation>();
	        
	        // Loop over 4 for dev
	        Set<Integer> devjs = new TreeSet<Integer>();
	        // Dev is the four documents just before the held-out one, wrapping around the end.
	        // Example: with 10 documents and iDocNum 1, j runs from -3 to 0, giving 7, 8, 9 and 0.
	        for(int j = iDocNum - 4; j < iDocNum; j++) 
        		if(j < 0)
        			devjs.add(llAll.size() + j);
        		else
        			devjs.add(j);
	        
	        for(int j = 0; j < llAll.size(); j++) {
	        	// The test check comes first, so the held-out document never lands in dev even
	        	// when a wrapped index equals it.
	        	if(j == iDocNum)
	        		lTest.addAll(llAll.get(j));
	        	else if(devjs.contains(j))	// in the dev set
	        		lDev.addAll(llAll.get(j));
	        	else
	        		lTrain.addAll(llAll.get(j));
	        }
	        int iSum = lTrain.size() + lDev.size() + lTest.size();
	        System.err.format("Split %s: %s train, %s dev and %s test (%s total) %n", 
	        		iDocNum, lTrain.size(), lDev.size(), lTest.size(), iSum);
	        
	        ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
	        
	        DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
	       
	        Pair<Integer, Double> pid = PerceptronTrainer.train(
	        	tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
	        
	        System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	        int iSent = 1;
	        DPTagger trained = new DPTagger(new SimpleWV(sModelOut, ff), tfex, td, iBeam, 1);

	        for(Derivation dGold : lTest) {
	        	Derivation dResp = trained.tag(dGold.input());
	        	Point rsp = dGold.countMatching(dResp);
	        	
	        	Set<Concept> goldSet = Concept.extract(iSent, dGold.input().inSeq(), dGold.output());
	        	Set<Concept> respSet = Concept.extract(iSent, dResp.input().inSeq(), dResp.output());
	        	pr.addSet(goldSet, respSet);
	        	
	    		if(goldSet.isEmpty() && respSet.isEmpty()) {
	    			System.out.println(TokUtils.appendTokens(dGold.input().inSeq(), " "));
	    			System.out.println("<br>");
	    		}
	    		else {
	    			System.out.println(Concept.compareConceptSets(dResp.input().inSeq(), goldSet, respSet));
	    		}
	        	
	        	iRight += rsp.fst; iTried += rsp.snd;
	        }
	        
	        System.out.println("<hr>");
	        System.err.format("Accuracy of test is %s / %s = %1.4f%n", iRight, iTried, (double)iRight/iTried);
	        System.err.println(pr.microScore());
	        System.err.println();
		}
	}
	
	/**
	 * Test how well the patterns do
	 * @param sTrainFile
	 */
	public static void TestPatternTagger(String sTrainFile) {
		FeatureFactory ff = new FeatureFactory();
        ITagFeatureExtractor tfex = new BIOFeatureExtractor(2, ff);
        
       	// The patterns are compiled once and then applied to every sentence, rebuilt as a
       	// space-joined token string.
       	TextPatterns tp = new TextPatterns('.');
        
        tp.compileTextPatterns();
        // Matches tags such as <pDATE> and </pDATE>. Group 1 holds the slashes and is empty for an
        // opening tag, and group 2 holds the uppercase name.
        Pattern pAnnot = Pattern.compile("<([//]*)p([A-Z]+)>");
        
        for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
        	
        	// created string with tokens separated
        	String sInput = TokUtils.appendTokens(d.input().inSeq(), " ");
        	// apply patterns
        	String sOutput = tp.applyTextPatternsToPlainText(sInput);
        	
        	// Find concepts in pattern-annotated
            int iTok = 0;
        	// An opening tag pushes the current token index, and a closing tag pops the most
        	// recent one, so nested tags pair correctly. A closing tag with nothing open throws
        	// EmptyStackException.
        	Stack<Integer> inProgress = new Stack<Integer>();
        	Set<Concept> annot = new HashSet<Concept>();
        	// Token indexes are counted by splitting the annotated output on single spaces, so
        	// spans line up with gold tokens only if the patterns keep the word count.
        	for(String sWord : sOutput.split(" ")) {
        		Matcher m = pAnnot.matcher(sWord);
        		while(m.find()) {
        			if(m.group(1).isEmpty()) // begin tag
        				inProgress.push(iTok);
        			else {
        				// open and close
        				int iStart = inProgress.pop();
        				String sName = m.group(2);
        				// Only DATE and MEASUR spans become concepts. Each is built from the name
        				// and the start and current token indexes, with sentence -1 to match the
        				// gold extraction below.
        				if(sName.equals("DATE") || sName.equals("MEASUR"))
        					annot.add(new Concept("", sName, -1, iStart, iTok));
        			}
        		}
        		iTok++;
        	}
        	
        	// find concept in truth
    		Set<Concept> concepts = Concept.extract(-1, d.input().inSeq(), d.output());
    		
			// Test if concepts overlap
    		boolean bPrint = false; 
    		// Each gold concept is compared with each pattern span by an overlap test in both
    		// orderings. A sentence is printed when at least one pair overlaps.
    		for(Concept c : concepts) {
    			for(Concept a : annot) {
    				if(c.compareTo(a) < 0) { 				// a before c
    					if(a.left <= c.right)
    						bPrint = true;
    				}
    				else {
    					if(c.left <= a.right)
    						bPrint = true;
    				}
    			}
    		}
    		if(bPrint) 
    			System.out.println(Concept.compareConceptSets(d.input().inSeq(), annot, concepts));
        }
	}
	
	public static void CountCommonWordsDeriv(String sTrainFile) {
		FeatureFactory ff = new FeatureFactory();
        ITagFeatureExtractor tfex = new BIOFeatureExtractor(2, ff);
        
        Counter<String> counter = new Counter<String>();
        // Counts every token of every derivation's word sequence and prints each word with its
        // count, in the counter's sorted key order.
        for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
        	for(String sWord : d.input().inSeq())
        		counter.increment(sWord);
        }	
        
		for(String sWord : counter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", 
				sWord,
				counter.count(sWord)
			);
		}
	}
	
	/**
	 * @param sTrainFile
	 */
	public static void CountCommonWords(String sTrainFile) {
        Counter<String> counter = new Counter<String>();
        // Words are split on runs of spaces. A line with a leading space yields an empty first
        // token, which the assert rejects when assertions are enabled.
        for(String sLine : new FileEnum(sTrainFile))
        	for(String sWord : sLine.split("[ ]+")) {
        		assert(!sWord.isEmpty());
        		counter.increment(sWord);
        	}	
        
		for(String sWord : counter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", 
				sWord,
				counter.count(sWord)
			);
		}
	}
	
	/**
	 * 
	 * @param sModel
	 * @param sDerivations
	 */
	public static void AugmentWithPOS(String sModel, String sDerivations) {
		// The tagging model is loaded whole, with its extractor, whose eos() marker is then used
		// to read the derivations.
		DPTagger tagger = DPTagger.load(sModel);
		System.err.printf("Loaded tagger, Order = %s, Beam = %s%n", tagger.order(), tagger.beam());
		
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sDerivations), tagger.tfex().eos())) {
			List<String> lsWords = new ArrayList<String>();
			
			// fix quotes and entities
			boolean bLeftQuote = true;
			for(String sWord : d.input().inSeq()) {
				// Entities are turned back into plain characters before tagging. Alternating
				// &quot; tokens become opening `` and closing '' quotes, starting with opening in
				// each sentence.
				String sFixedWord = sWord.replaceAll("&apos;", "'").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
				if(sFixedWord.equals("&quot;")) {
					if(bLeftQuote) { sFixedWord = "``"; bLeftQuote = false; }
					else { sFixedWord = "''"; bLeftQuote = true; }
				}
				lsWords.add(sFixedWord);
			}
			Input in = new Input(lsWords); 
			
			// Tagging runs on the entity-fixed words, but the output derivation keeps the original
			// words and gold tags. The predicted tag sequence is added as the single aux column.
			Derivation dResp = tagger.tag(in);
			
			// create an aux-feature set
			List<List<String>> llsAuxTags = new ArrayList<List<String>>();
			llsAuxTags.add(dResp.output());
			
			Derivation dOut = new Derivation(d.input().inSeq(), d.output(), llsAuxTags, tagger.tfex().eos());
			System.out.println(dOut.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Add the output tags of the second derivation file as an aux list of the first
	 * @param sPrimeDeriv
	 * @param sAugDeriv
	 */
	public static void AugmentWithDerivation(String sPrimeDeriv, String sAugDeriv) {
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(0, new FeatureFactory());
		
		// PairEnum walks the two files in step, so both must list the same sentences in the same
		// order.
		for(Pair<Derivation, Derivation> pdd : PairEnum.of(
			Derivation.ReadFromMST(new FileEnum(sPrimeDeriv), tfex.eos()),
			Derivation.ReadFromMST(new FileEnum(sAugDeriv), tfex.eos())
		)) {
			Derivation dPrime = pdd.fst;
			Derivation dAug = pdd.snd;
			
			// addAuxList changes dPrime's input before printing, so the printed block carries the
			// second file's output tags as an extra column.
			dPrime.input().addAuxList(dAug.output());
			System.out.println(dPrime.printMST());
			System.out.println();
		}
	}
	
	public static void NBestTestPhrasalTagger(String sFileList, String sModel, int iNbest, String sOutDir) {
		DPTagger trained = DPTagger.load(sModel);
		// The cast needs the model's extractor to be a SemiMarkovFeatureExtractor; any other kind
		// throws ClassCastException.
		SemiMarkovFeatureExtractor tfex = (SemiMarkovFeatureExtractor)trained.tfex();
        System.err.printf("Loaded tagger with order %s and feat code %s and %s feats%n", 
        		trained.order(), tfex.m_iConMask, trained.weights().size()
        );
        
        ClinicalFileList cfl = new ClinicalFileList(sFileList);
        PrecRec precRecOracle = new PrecRec();
        PrecRec precRec1Best = new PrecRec();
        
        int iTested = 0;
        long start = System.currentTimeMillis();
        
		for(ClinicalFileList.Hospital h : cfl.hospitals()) {
            List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
            for(ClinicalDoc cd : lDocs) {
            	PrintWriter pw = null;
            	try {
            		// Each document's n-best output goes to a file in sOutDir named like its
            		// concept file.
            		pw = new PrintWriter(new FileWriter(new File(sOutDir, cd.conFile.getName())));
            		
	                int iSent = 1;
	                for(ClinicalSentence cs : cd.getSentences(trained.maxPhrase(), null)) {
	                	Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
	                	// The first entry of the n-best list is scored as the 1-best answer below.
	                	List<Pair<Derivation, Double>> lpdd = trained.nbestTag(dGold.input(), iNbest);
	                	Set<Concept> conGold = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, iSent);
	                	
	                	// print out N-Best list
	                    printNBest(pw, lpdd, iSent);
	                	
	                	// Find the best
	                	double dBestAcc = 0.0;
	                	int iBestInd = 0;
	                	for(int i=0; i<lpdd.size(); i++) {
	                		Derivation dResp = lpdd.get(i).fst;
		                	Point pAcc = dGold.countMatching(dResp);
		                	double dAcc = (double)pAcc.fst / pAcc.snd;
		                	if(dAcc > dBestAcc) {
		                		dBestAcc = dAcc;
		                		iBestInd = i;
		                	}
	                	}
	                	
	                	// score oracle
	                	precRecOracle.addSet(conGold, SemiMarkovConceptBridge.ConceptsFromDeriv(lpdd.get(iBestInd).fst, iSent));
	                	// The oracle and the 1-best are scored against the same gold set, so the
	                	// gap between the two reports shows what reranking could gain.
	                	precRec1Best.addSet(conGold, SemiMarkovConceptBridge.ConceptsFromDeriv(lpdd.get(0).fst, iSent));
	                	
	                	iSent++;

	                	iTested++;
	                	// A progress count in thousands is printed every 1000 sentences.
	                	if(iTested % 1000 == 0) System.err.printf("%s ", iTested/1000);
	                }
            	}
	            catch(IOException e) {
	            	e.printStackTrace();
	            }
	            finally {
	            	if(pw != null) pw.close();
	            }
            }
		}
		long end = System.currentTimeMillis();
		System.err.printf("%nTested %s sentences in %1.1f seconds%n", iTested, (double)(end-start)/1000);
		System.err.println("Oracle");
		System.err.println(precRecOracle.microRecord());
		System.err.println(precRecOracle.microScore());
		System.err.println("1-Best");
		System.err.println(precRec1Best.microRecord());
		System.err.println(precRec1Best.microScore());
		
	}
	
	private static void printNBest(PrintWriter pw, List<Pair<Derivation, Double>> lpdd,	int iSent) {
		// Each sentence block starts with a "###S" line giving sentence number and candidate
		// count. Each candidate then has a "###O" line with sentence, rank, concept count and
		// score to six decimals, followed by its concepts one per line.
		pw.printf("###S\t%s\t%s%n", iSent, lpdd.size());
    	for(int i=0; i<lpdd.size(); i++) {
    		Derivation dResp = lpdd.get(i).fst;
        	Set<Concept> conResp = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);
        	pw.printf("###O\t%s\t%s\t%s\t%1.6f%n", iSent, i, conResp.size(), lpdd.get(i).snd);
            for(Concept c : conResp)
            	pw.println(c);
    	}
	}
	
	/**
	 * Tag every sentence of the listed documents and write the concepts found
	 * 
	 * @param sFileList
	 * @param sModel
	 * @param sOutDir
	 */
	public static void TestPhrasalTagger(String sFileList, String sModel, String sOutDir) {
        DPTagger trained = DPTagger.load(sModel);
        // The same cast is used here, so the model must carry a SemiMarkovFeatureExtractor.
        SemiMarkovFeatureExtractor tfex = (SemiMarkovFeatureExtractor)trained.tfex();
        System.err.printf("Loaded tagger with order %s and feat code %s and %s feats%n", 
        		trained.order(), tfex.m_iConMask, trained.weights().size()
        );
        
        ClinicalFileList cfl = new ClinicalFileList(sFileList);
        
        int iTested = 0;
        long start = System.currentTimeMillis();
        
		for(ClinicalFileList.Hospital h : cfl.hospitals()) {
            List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
            for(ClinicalDoc cd : lDocs) {
            	// HTML formatted
            	System.out.format("<h2>%s</h2>", cd.txtFile());
            	
            	PrintWriter pw = null;
            	try {
            		// Predicted concepts for each document go to a file named like its concept
            		// file. Standard output receives an HTML view with one heading per document.
            		pw = new PrintWriter(new FileWriter(new File(sOutDir, cd.conFile.getName())));
	                int iSent = 1;
	                for(ClinicalSentence cs : cd.getSentences(trained.maxPhrase(), null)) {
	                	Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
	                	Derivation dResp = trained.tag(dGold.input());
	                	
	                	Set<Concept> conResp = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);
	                	for(Concept c : conResp)
	                		pw.println(c);
	                	iSent++;
	                	
	                	iTested++;
	                	if(iTested % 1000 == 0) System.err.printf("%s ", iTested/1000);
	                	
	                	if(conResp.isEmpty()) {
                			System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
                			System.out.println("<br>");
	                	}
	                	else {
	                		
	                		List<List<String>> llsInput = new ArrayList<List<String>>();
	                        llsInput.add(dResp.input().inSeq());
	                        for(List<String> lsAux : dResp.input().getAuxTags())
	                            llsInput.add(lsAux);
	                		
	                		// The gold set passed is empty because this command only shows
	                		// predictions. Aux tag columns and aux spans are drawn under the
	                		// words.
	                		System.out.println(Concept.compareConceptSetsAnot(llsInput, new HashSet<Concept>(), conResp, dResp.input().getAuxSpans()));
	                    }
	                }
            	}
	            catch(IOException e) {
	            	e.printStackTrace();
	            }
	            finally {
	            	if(pw != null) pw.close();
	            }
            }
            // The timing line sits inside the hospital loop, so it is printed after each hospital
            // with totals counted since the start.
            long end = System.currentTimeMillis();
            System.err.printf("%nTested %s sentences in %1.1f seconds%n", iTested, (double)(end-start)/1000);
		}
	}
	
	/**
	 * 
	 * @param sGoldDir
	 * @param sOutDir
	 */
	public static void EvalOutput(String sGoldDir, String sOutDir) {
        File fGold = new File(sGoldDir);
    	File fResp = new File(sOutDir);
    	
    	PrecRec pr = new PrecRec();
    	
    	// Files are paired by position in the two sorted listings.
    	String[] rgsGold = fGold.list(), rgsResp = fResp.list();
    	// Both directory listings are sorted and paired by position, and every entry is read as a
    	// concept file, so both directories must hold matching files only. A path that is not a
    	// directory gives a null listing and Arrays.sort throws NullPointerException.
    	Arrays.sort(rgsGold);
    	Arrays.sort(rgsResp);
    	for(Pair<String, String> pss : PairEnum.of(Arrays.asList(rgsGold), Arrays.asList(rgsResp))) {
    		Set<Concept> sGold = new HashSet<Concept>();
        	for(String sLine : new FileEnum(new File(sGoldDir, pss.fst).getAbsolutePath()))
        		{sGold.add(new Concept(sLine)); }
        
        	Set<Concept> sResp = new HashSet<Concept>();
        	for(String sLine : new FileEnum( new File(sOutDir, pss.snd).getAbsolutePath()))
        		{sResp.add(new Concept(sLine));	}
        	
        	pr.addSet(sGold, sResp);
    	}
    	System.err.println(pr.microRecord());
    	System.err.println(pr.microScore());
	}
	
	public static void TestFolds(String sFileList, int iNumFolds) {
		
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		for(ClinicalFileList.Hospital h : cfl.hospitals()) {
            List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
            
            List<Integer> lTestSizes = new ArrayList<Integer>();
            int iTotal = 0;
            for(int i=0; i<iNumFolds; i++) {
            	// The fold split is taken for each hospital separately. The printed test sizes and
            	// their total show how documents are spread over folds.
            	MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, i, iNumFolds, 5);
            	lTestSizes.add(fold.lTest.size());
            	iTotal += fold.lTest.size();
            }
            System.out.println(lTestSizes + " = " + iTotal);
		}
	}
	
	/**
	 * 
	 * @param sFileList
	 * @param sOutDir
	 * @param iNumFolds
	 */
	public static void EvalCrossFold(String sFileList, String sOutDir, int iNumFolds) {
        ClinicalFileList cfl = new ClinicalFileList(sFileList);
        
        PrecRec outerPR = new PrecRec();
        int iOuterTried = 0;
        int iOuterRight = 0;
        
        for(int iFold = 0; iFold < iNumFolds; ++iFold) {
	        int iTried = 0;
	        int iRight = 0;
	        PrecRec precRec = new PrecRec();
			// Every hospital's documents are re-read for each fold, and only that fold's test
			// documents are scored.
			for(ClinicalFileList.Hospital h : cfl.hospitals()) {
	            List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
	            
	            MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 5);

	            for(ClinicalDoc cd : fold.lTest) {
	        		Set<Concept> conGold = new HashSet<Concept>();
	        		for(String sLine : new FileEnum(cd.conFile.getAbsolutePath()))
	        			{conGold.add(new Concept(sLine)); }
	        	
	        		Set<Concept> conResp = new HashSet<Concept>();
	        		// The response for a document is the file of the same name in sOutDir.
	        		// Concept-level scores go both to this fold and to the pooled total.
	        		for(String sLine : new FileEnum(new File(sOutDir, cd.conFile.getName()).getAbsolutePath()))
	        			{conResp.add(new Concept(sLine));	}
	        		
	            	precRec.addSet(conGold, conResp);
	            	outerPR.addSet(conGold, conResp);
	            	
	            	// token accuracy per sentence
	            	int iSent = 1;
	                for(ClinicalSentence cs : cd.getSentences(30, null)) {
	                	// A fresh order-0 extractor is built per sentence; it is used only to turn
	                	// concepts into tag sequences.
	                	ITagFeatureExtractor tfex = new SemiMarkovFeatureExtractor(0, new FeatureFactory());
	                	Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
	                	Derivation dResp = new Derivation(dGold.input());
	                	
	                	// Response concepts are filtered by sentence number, counting from 1 as
	                	// the sentences are walked. They are projected onto an untagged copy of
	                	// the gold input, so token accuracy compares like with like.
	                	Set<Concept> conRespSent = new HashSet<Concept>();
	                	for(Concept c : conResp)
	                		if(c.lSent == iSent)
	                			conRespSent.add(c);
	                	
	                	SemiMarkovConceptBridge.ProjectConceptsOntoDeriv(conRespSent, dResp, tfex);
	                	
	                	Point pAcc = dGold.countMatching(dResp);
	                	iRight += pAcc.fst; iTried += pAcc.snd;
	                	iOuterRight += pAcc.fst; iOuterTried += pAcc.snd;
	                	
	                	iSent++;
	                }
	            }
			}
			// One line per fold: the fold index, the micro score and the token accuracy as a
			// percentage.
			System.out.format("%s\t%s\tA %2.2f%n", iFold, precRec.microScore(), (100.0*iRight/iTried));
        }
        
		// The pooled concept score and token accuracy over all folds.
		System.out.format("%n%s\tA %2.2f%n", outerPR.microScore(), (100.0*iOuterRight/iOuterTried));
	}
	
	/**
	 * 
	 * @param sFileList
	 * @param iFold
	 * @param iNumFolds
	 * @param sType TRAIN/DEV/TEST
	 */
	public static void MakeFold(String sFileList, int iFold, int iNumFolds, String sType) {
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
	
		for(ClinicalFileList.Hospital h : cfl.hospitals()) {
	        List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
	        
	        // Prints the concept-file paths of one split of the fold. "DEV" and "TEST" choose
	        // those lists, and any other sType prints the training list.
	        MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 0);
	        
	        List<ClinicalDoc> lToPrint = fold.lTrain;
	        if(sType.equals("DEV")) lToPrint = fold.lDev;
	        if(sType.equals("TEST")) lToPrint = fold.lTest;
	        for(ClinicalDoc cd : lToPrint) {
	        	System.out.println(cd.conFile.getAbsolutePath());
	        }
		}
	}
	
	/**
	 * 
	 * @param iFold
	 * @param iNumFolds
	 */
	public static void TrainTestPhrasalTagger(String sFileList,  
			int iFold, int iNumFolds, 
			String sModelOut, String sConsOut,	// MODEL and OUTPUT 
			int iOrder, int iPercepIt, int iConMask, String sOp, double dReg, int iMiraK, int iOutK
	) {
		// Beam width and longest phrase used for both training and testing.
		final int iBeam = 5000;
		final int iPhraseMax = 30;

		FeatureFactory ff = new FeatureFactory();
        SemiMarkovFeatureExtractor tfex = new SemiMarkovFeatureExtractor(iOrder, 0, iConMask, ff);
        System.err.println("Selected feature set " + iConMask 
        		+ " with order " + iOrder + " and " + sOp + " training.");
        
        ClinicalFileList cfl = new ClinicalFileList(sFileList);
        
        List<ClinicalDoc> lTrainDocs = new ArrayList<ClinicalDoc>();
        List<ClinicalDoc> lDevDocs = new ArrayList<ClinicalDoc>();
        List<ClinicalDoc> lTestDocs = new ArrayList<ClinicalDoc>();
		for(ClinicalFileList.Hospital h : cfl.hospitals()) {
            List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
            
            // Each hospital is split into folds separately and the results are merged, so every
            // fold draws documents from every hospital.
            MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 5);
            
            lTrainDocs.addAll(fold.lTrain);
            lDevDocs.addAll(fold.lDev);
            lTestDocs.addAll(fold.lTest);
		}
        
        List<Derivation> lTrain = new ArrayList<Derivation>();
        List<Derivation> lDev = new ArrayList<Derivation>();

        int iTestSnt = 0;
        
        for(ClinicalDoc cd : lTrainDocs)
            for(ClinicalSentence cs : cd.getSentences(1000, null))
            	lTrain.add(SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex));

        for(ClinicalDoc cd : lDevDocs){
            for(ClinicalSentence cs : cd.getSentences(1000, null)) {
            	Derivation d = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
            	lDev.add(d);
            	
            	// dev sentences are also trained on, except with PA-dev
            	if(!sOp.equals("PA-dev")) lTrain.add(d);
            }
        }

        // Test sentences are only counted here. Their derivations are built later, during tagging.
        for(ClinicalDoc cd : lTestDocs) {
        	for(@SuppressWarnings("unused") ClinicalSentence cs : cd.getSentences(1000, null))
        		iTestSnt++;
        }
        
        int iSum = lTrain.size() + lDev.size() + iTestSnt;
        System.err.format("Loaded %s train, %s dev and %s test (%s total) %n", 
        		lTrain.size(), lDev.size(), iTestSnt, iSum);
        
    	// The tag dictionary lists the three concept labels and the common words supplied by the
    	// bridge.
    	ITagDict td = new AnotOTagDict(
			Arrays.asList("test", "treatment", "problem"),
			SemiMarkovConceptBridge.commonWords()
    	);
        
        // The weight vector must match the trainer chosen below. "PA" and "PA-dev" share one,
        // and unknown names fall back to perceptron for both.
        IWeightVector wv; 
        if(sOp.equals("CRF")) 
        	wv = new SortedWeightVector();
        else if(sOp.equals("PA") || sOp.equals("PA-dev"))
        	wv = new PassAggressWV();
        else if(sOp.equals("MIRA")) 
        	wv = new NbestMiraWV(1000.0, 1e-8);
        else if (sOp.equals("Pegasos") )
        	wv = new PegasosWV(dReg); 
        else
        	wv = new PerceptronWV();
        
        DPTagger tagger = new DPTagger(wv, tfex, td, iBeam, iPhraseMax);
       
        IEvaluator eval = new AccEvaluator(); 
        
        if(sOp.equals("CRF")) {
        	System.err.printf("CRF training with reg=%s%n", dReg);
        	CRF_Trainer.train(tagger, lTrain, dReg, sModelOut);
        }
        else if(sOp.equals("PA") || sOp.equals("PA-dev")) {
        	System.err.printf("PA training with %s iterations%n", iPercepIt);
        	Pair<Integer, Double> pid = PassAggressTrainer.train(
                	tagger, lTrain, lDev, iPercepIt, eval, sModelOut);
        	System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
        }
        else if(sOp.equals("MIRA")) {
        	System.err.printf("MIRA training with k=%s and %s iterations%n", iMiraK, iPercepIt);
        	Pair<Integer, Double> pid = NbestMiraTrainer.train(
                	tagger, lTrain, lDev, iPercepIt, iMiraK, eval, sModelOut);
        	System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
        }
        else if(sOp.equals("Pegasos")) {
        	System.err.printf("Pegasos training with lambda=%s and %s iterations%n", dReg, iPercepIt);
        	// The Pegasos branch uses PassAggressTrainer with the PegasosWV built above.
        	Pair<Integer, Double> pid = PassAggressTrainer.train(
                	tagger, lTrain, lDev, iPercepIt, eval, sModelOut);
        	System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
        }
        else {
        	System.err.printf("Percep training with %s iterations%n", iPercepIt);
        	Pair<Integer, Double> pid = PerceptronTrainer.train(
                	tagger, lTrain, lDev, iPercepIt, eval, sModelOut);
        	System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
        }
        
        // Testing reloads the saved weights through SimpleWV, whatever weight vector was used
        // during training.
        DPTagger trained = new DPTagger(new SimpleWV(sModelOut, ff), tfex, td, iBeam, iPhraseMax);
        PrecRec pr = new PrecRec();
        
        List<String> lsCons = Arrays.asList("test", "treatment", "problem");
        Map<String, PrecRec> precByCon = new HashMap<String, PrecRec>();
        for(String sCon : lsCons) { precByCon.put(sCon, new PrecRec()); }
        
        int iRight = 0, iTried = 0, iEvaled = 0;
        
        for(ClinicalDoc cd : lTestDocs) {
        	PrintWriter pw = null;
        	try {
        		// Each test document's output goes to a file in sConsOut named like its concept
        		// file.
        		pw = new PrintWriter(new FileWriter(new File(sConsOut, cd.conFile.getName())));
	        
	        int iSent = 1;
            System.out.format("<h2>%s</h2>", cd.txtFile());
            
	        for(ClinicalSentence cs : cd.getSentences(1000, null)) {
	        	Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
	        	
	        	// The top iOutK candidates are kept; the first is scored as the response and all
	        	// of them may be written.
	        	List<Pair<Derivation, Double>> lpdd = trained.nbestTag(dGold.input(), iOutK);
	        	Derivation dResp = lpdd.get(0).fst;
	        	Point rsp = dGold.countMatching(dResp);
            	Set<Concept> goldSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, iSent);
            	Set<Concept> respSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);            	
            	pr.addSet(goldSet, respSet);
            		
            	// Per-label scores are kept by filtering both sets to one label at a time.
            	// Concepts with other labels count in the overall score only.
            	for(String sCon : lsCons) {
            		Set<Concept> conGold = new HashSet<Concept>();
            		Set<Concept> conResp = new HashSet<Concept>();
            	
	            	for(Concept c : goldSet) 
	            		if(c.label.equals(sCon)) conGold.add(c);
	            	for(Concept c : respSet) 
	            		if(c.label.equals(sCon)) conResp.add(c);
	            	precByCon.get(sCon).addSet(conGold, conResp);
            	}
	        	
	            if(goldSet.isEmpty() && respSet.isEmpty()) {
	            	
        			System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
        			System.out.println("<br>");
	            }
	            else {
	            	
            		List<List<String>> llsInput = new ArrayList<List<String>>();
                    llsInput.add(dResp.input().inSeq());
                    for(List<String> lsAux : dResp.input().getAuxTags())
                        llsInput.add(lsAux);
                    
	            	String sOut = Concept.compareConceptSetsAnot(llsInput, goldSet, respSet, dResp.input().getAuxSpans());
	            	System.out.println(sOut);
	            }
            	
        		// With iOutK of 1 the file gets plain concept lines. Otherwise it gets the n-best
        		// block format written by printNBest.
        		if(iOutK == 1) {
            		for(Concept c : respSet)
	                	pw.println(c);
        		}
        		else {
        			printNBest(pw, lpdd, iSent);
        		}
            	
            	iRight += rsp.fst; iTried += rsp.snd;
            	iEvaled++;
            	iSent++;
	        }
        	} catch(IOException e) {
            	e.printStackTrace();
            } finally {
            	if(pw != null) pw.close();
            }
        }
        System.err.println("Evaluated on " + iEvaled);
        System.err.format("Accuracy of test is %1.4f%n", (double)iRight/iTried);
        System.err.println("Final\t" + iConMask + "\t" + pr.microScore());
        System.err.println(pr.microRecord());
        
        for(String sCon : lsCons) {
        	System.err.println(
        		WordUtils.padRight(sCon, 12) + precByCon.get(sCon).microScore()
        	);
        }
	}
	
	/**
	 * 
	 * @param sTxt
	 * @param sCon1
	 * @param sCon2
	 */
	public static void CompareConcepts(String sTxt, String sCon1, String sCon2) {
		// The two concept directories share one text directory. Documents and then sentences are
		// paired in order, so both readings must yield the same document list.
		List<ClinicalDoc> lDocs1 = ClinicalDoc.ReadFromDirPair(sCon1, ".con", sTxt, ".txt");
        List<ClinicalDoc> lDocs2 = ClinicalDoc.ReadFromDirPair(sCon2, ".con", sTxt, ".txt");

        for(Pair<ClinicalDoc, ClinicalDoc> pdd : PairEnum.of(lDocs1, lDocs2))
        	for(Pair<ClinicalSentence, ClinicalSentence> pss : 
        		PairEnum.of(pdd.fst.getSentences(30, null), pdd.snd.getSentences(30, null))) {

        		List<List<String>> llsInput = new ArrayList<List<String>>();
        		llsInput.add(pss.fst.txt);
        		
        		Set<Concept> conFirst = new HashSet<Concept>();
        		// A sentence with no concepts has null goldConcepts, so it is shown as an empty
        		// set.
        		if(pss.fst.goldConcepts != null)
        			conFirst.addAll(pss.fst.goldConcepts);
        		Set<Concept> conSecond = new HashSet<Concept>();
        		if(pss.snd.goldConcepts != null)
        			conSecond.addAll(pss.snd.goldConcepts);
        		
        		System.out.println(
    				Concept.compareConceptSetsAnot(llsInput, conFirst, conSecond, new ArrayList<List<SpanLabel<String>>>())
				);
        	}
	}
	
	/**
	 * Classify the records of a key file with a saved model
	 * 
	 * @param sTrainKey
	 * @param sTrainFeats
	 * @param sModel
	 */
	public static void TestAst(String sTrainKey, String sTrainFeats, String sModel) {
		List<BaseMultiInstance> lTest = new ArrayList<BaseMultiInstance>();
		List<String> lsTestRecs = new ArrayList<String>();
		Map<String, HashRealFV> tokMap = new HashMap<String, HashRealFV>();
		FeatureFactory ff = new FeatureFactory();
		
		HashRealFV fv = null;
		// Key lines are tab-split with blank fields dropped, leaving id, marker and label. A
		// marker starting with "#" opens a new record with a BIAS feature. Every line's id then
		// maps to the current record's vector, so features for later ids join that record.
		for(String sLine : new FileEnum(sTrainKey)) {
			List<String> lsToks = new ArrayList<String>();
			for(String sTok : sLine.split("\t")) {
				if(!sTok.trim().isEmpty())
					lsToks.add(sTok.trim());
			}
			assert(lsToks.size() == 3);
			assert(fv != null || lsToks.get(1).startsWith("#")) : "Bad line: '" + lsToks.get(2) + "'";
			
			// a line marked with # starts a new record
			if(lsToks.get(1).startsWith("#")) {
				fv = new HashRealFV();
				fv.append(ff.build("BIAS"));
				BaseMultiInstance cur = new BaseMultiInstance(lsToks.get(2), fv);
				lTest.add(cur);
				lsTestRecs.add(lsToks.get(0));
			}
			tokMap.put(lsToks.get(0), fv);
		}
		
		// Feature lines hold an id in the second field and space-separated features in the third.
		// These are appended to whichever record vector that id maps to; an unknown id throws
		// NullPointerException.
		for(String sLine : new FileEnum(sTrainFeats)) {
			String[] rgsTabTok = sLine.split("\t");
			HashRealFV fv1 = new HashRealFV();
			for(String sFeat : rgsTabTok[2].split(" "))
				fv1.append(ff.build(sFeat));
			tokMap.get(rgsTabTok[1]).append(fv1);
		}
		System.err.println("Finished loading data.");
		
		IMultiDecoder multiDec;
		try {
			multiDec = ArrayMultiDecoder.load(sModel);
		} catch(ClassCastException e) {
			// The Percep and PA branches of ClassifyAst save a HashMultiDecoder
			multiDec = HashMultiDecoder.load(sModel);
		}
		System.err.println("Loaded model with " + multiDec.weights().size() + " featurs.");
		// Array decoders need instances indexed by their label and feature vocabularies before
		// ranking; hash decoders use the instances as built.
		if(multiDec instanceof ArrayMultiDecoder)
			for(BaseMultiInstance bmi : lTest)
				bmi.arrayify(((ArrayMultiDecoder)multiDec).labelVoc(), ((ArrayMultiDecoder)multiDec).featVoc(), false);
		
		int iRec = 0;
		for(BaseMultiInstance inst : lTest) {
			// The ranked list's first entry is the prediction. Every label's score is also
			// collected.
			List<Pair<AnnotatedMultiInstance, Double>> lpad = multiDec.rank(inst);
			AnnotatedMultiInstance dResp = lpad.get(0).fst;
			
			// The TreeMap puts the scores in label order. Each output line is the record id, gold
			// label, predicted label and the label:score pairs.
			Map<String, Double> classScores = new TreeMap<String, Double>();
			for(Pair<AnnotatedMultiInstance, Double> pad : lpad)
				classScores.put(pad.fst.label(), pad.snd);
			
			StringBuilder sbScores = new StringBuilder();
			for(String key : classScores.keySet()) {
				if(sbScores.length() > 0) sbScores.append(" ");
				sbScores.append(String.format("%s:%1.6f", key, classScores.get(key)));
			}
			
			System.out.println(lsTestRecs.get(iRec) + "\t" + inst.label() + "\t" 
					+ dResp.label() + "\t" + sbScores.toString());
			iRec++;
			if(iRec % 1000 == 0) System.err.printf("%s ", iRec/1000);
		}
		System.err.println();
		System.err.println("Done classifying " + iRec + " instances.");
	}
	
	/**
	 * Replace the file path in the ids of a feature file with the one from an older feature file
	 * 
	 * @param sFeatFile
	 * @param sOldFeatFile
	 */
	public static void FixNewBerry(String sFeatFile, String sOldFeatFile) {
		Map<String, String> fixes = new HashMap<String, String>();
		for(String sLine : new FileEnum(sOldFeatFile)) {
			// The old file's second field holds a path before the first colon. Its third
			// slash-separated piece is the key. Example: "a/b/doc.txt:3:4" gives the key "doc.txt"
			// for the path "a/b/doc.txt".
			String sFile = sLine.split("\t")[1].split("[:]")[0];
			String sName = sFile.split("/")[2];
			fixes.put(sName, sFile);
		}
		
		for(String sLine : new FileEnum(sFeatFile)) {
			String[] rgsToks = sLine.split("\t");
			String sId = rgsToks[1];
			String[] rgsColonToks = sId.split(":");
			// The id keeps its second and third colon fields with the old path put in front. A
			// name missing from the old file prints as "null".
			String sName = rgsColonToks[0].split("/")[2];
			System.out.println(rgsToks[0] + "\t" + fixes.get(sName) + ":" + rgsColonToks[1] 
					+ ":" + rgsColonToks[2] + "\t" + rgsToks[2]);
		}
	}
	
	/**
	 * 
	 * @param iDevFold
	 * @param iTestFold
	 * @param sTrainKey
	 * @param sTrainFeats
	 * @param sTrainTestSplit
	 * @param sOpt Percep, PA or anything else for Pegasos
	 * @param iPercepIt
	 * @param sModelOut
	 */
	public static void ClassifyAst(int iDevFold, int iTestFold, String sTrainKey, String sTrainFeats, 
			String sTrainTestSplit, String sOpt, int iPercepIt, String sModelOut) {
		Vocabulary<Feature> fvoc = new Vocabulary<Feature>();
		Vocabulary<String> lvoc = new Vocabulary<String>();
		
		int iTrain = 0, iTest = 0, iDev = 0;
		String sDev = "fold" + iDevFold;
		String sTst = "fold" + iTestFold;
		
		// which documents are train, dev or test
		Map<String, TDT> tdtMap = new HashMap<String, TDT>();
		// Only split lines with exactly two non-blank fields count: a fold name and a document
		// name. The dev fold gives dev, the test fold gives test, and every other fold gives
		// train.
		for(String sLine : new FileEnum(sTrainTestSplit)) {
			List<String> lsToks = new ArrayList<String>();
			for(String sTok : sLine.split("\t")) {
				if(!sTok.trim().isEmpty())
					lsToks.add(sTok.trim());
			}
			if(lsToks.size() != 2) continue;
			
			TDT tdt;
			if(lsToks.get(0).equals(sDev)) {
				tdt = TDT.dev;
				iDev++;
			}
			else if(lsToks.get(0).equals(sTst)) {
				tdt = TDT.test;
				iTest++;
			}
			else {
				tdt = TDT.train;
				iTrain++;
			}
			// Document names are keyed without their extension. Example: "doc12.txt" becomes
			// "doc12", which matches the file part of "doc12:..." ids read below.
			tdtMap.put(lsToks.get(1).split("[.]")[0], tdt);
		}
		System.err.format("Using %s train docs, %s dev and %s test docs%n", iTrain, iDev, iTest);
		
		List<BaseMultiInstance> lTrain = new ArrayList<BaseMultiInstance>();
		List<BaseMultiInstance> lDev = new ArrayList<BaseMultiInstance>();
		List<BaseMultiInstance> lTest = new ArrayList<BaseMultiInstance>();
		List<String> lsTestRecs = new ArrayList<String>();
		Set<String> labels = new HashSet<String>();
		FeatureFactory ff = new FeatureFactory();
		Map<String, HashRealFV> tokMap = new HashMap<String, HashRealFV>();
		
		HashRealFV fv = null;
		BaseMultiInstance cur = null;
		for(String sLine : new FileEnum(sTrainKey)) {
			List<String> lsToks = new ArrayList<String>();
			for(String sTok : sLine.split("\t")) {
				if(!sTok.trim().isEmpty())
					lsToks.add(sTok.trim());
			}
			// Unlike TestAst, key lines without exactly three fields are skipped.
			if(lsToks.size() != 3) continue;
			
			assert(fv != null || lsToks.get(1).startsWith("#")) : "Bad line: '" + lsToks.get(2) + "'";
			
			// a line marked with # starts a new record
			if(lsToks.get(1).startsWith("#")) {
				fv = new HashRealFV();
				fv.append(ff.build("BIAS"));
				cur = new BaseMultiInstance(lsToks.get(2), fv);
				labels.add(lsToks.get(2));
				
				// A record's document is the part of its id before the first colon. Dev records
				// are also added to training. A document absent from the split file gets null and
				// is tested.
				String sFileName = lsToks.get(0).split(":")[0];
				TDT tdt = tdtMap.get(sFileName);
				if(tdt == TDT.train)
					lTrain.add(cur);
				else if(tdt == TDT.dev) {
					lDev.add(cur);
					lTrain.add(cur);
				}
				else {
					lTest.add(cur);
					lsTestRecs.add(lsToks.get(0));
				}
			}
			tokMap.put(lsToks.get(0), fv);
		}
		System.err.format("%s train, %s dev, %s test %n", lTrain.size(), lDev.size(), lTest.size());
		
		for(String sLine : new FileEnum(sTrainFeats)) {
			String[] rgsTabTok = sLine.split("\t");
			HashRealFV fv1 = new HashRealFV();
			for(String sFeat : rgsTabTok[2].split(" "))
				fv1.append(ff.build(sFeat));
			tokMap.get(rgsTabTok[1]).append(fv1);
		}
		
		Pair<Integer, Double> pItAcc;
		// "Percep" and "PA" train hash decoders over the label set. Any other value takes the
		// Pegasos path with array decoders.
		if(sOpt.equals("Percep")) {
			IMultiDecoder multiDec = new HashMultiDecoder(labels, new PerceptronWV(), ff);
			pItAcc = MultiPercepTrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
		}
		else if(sOpt.equals("PA")) {
			IMultiDecoder multiDec = new HashMultiDecoder(labels, new PassAggressWV(), ff);
			pItAcc = MultiPATrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
		}
		else {
			// All three splits are indexed before growth stops, so test labels and features also
			// get vocabulary slots.
			for(BaseMultiInstance bmi : lTrain) bmi.arrayify(lvoc, fvoc);
			for(BaseMultiInstance bmi : lDev) bmi.arrayify(lvoc, fvoc);
			for(BaseMultiInstance bmi : lTest) bmi.arrayify(lvoc, fvoc);
			// Growth is frozen after all splits are indexed, so the vocabulary sizes used below
			// stay fixed.
			fvoc.stopGrowth();
			lvoc.stopGrowth();
			
			// One weight per feature and label pair. Example: 1000 features and 3 labels give 3000
			// weights.
			IMultiDecoder multiDec = new ArrayMultiDecoder(
					new ArrayPegasosWV(fvoc.size() * lvoc.size(), 0.01), fvoc, lvoc);
			pItAcc = MultiPATrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
		}
		System.err.format("Best dev accuracy is %1.4f @ %s%n", pItAcc.snd, pItAcc.fst);
		
		int iRight = 0, iTried = 0;
		IMultiDecoder decFinal;
		// The final decoder reloads the weights saved in sModelOut. The "Percep" and "PA" branches
		// build it the same way.
		if(sOpt.equals("Percep"))
			decFinal = new HashMultiDecoder(labels, new SimpleWV(sModelOut, ff), ff);
		else if(sOpt.equals("PA"))
			decFinal = new HashMultiDecoder(labels, new SimpleWV(sModelOut, ff), ff);
		else
			decFinal = new ArrayMultiDecoder(new ArraySimpleWV(sModelOut), fvoc, lvoc);
		
		int iRec = 0;
		for(BaseMultiInstance inst : lTest) {
			List<Pair<AnnotatedMultiInstance, Double>> lpad = decFinal.rank(inst);
			AnnotatedMultiInstance dResp = lpad.get(0).fst;
			
			Map<String, Double> classScores = new TreeMap<String, Double>();
			for(Pair<AnnotatedMultiInstance, Double> pad : lpad)
				classScores.put(pad.fst.label(), pad.snd);
			
			StringBuilder sbScores = new StringBuilder();
			for(String key : classScores.keySet()) {
				if(sbScores.length() > 0) sbScores.append(" ");
				sbScores.append(String.format("%s:%1.6f", key, classScores.get(key)));
			}
			
			// Accuracy counts test records whose top label equals the gold label.
			if(dResp.labelEquals(inst)) iRight++;
			iTried++;
			
			System.out.println(lsTestRecs.get(iRec) + "\t" + inst.label() + "\t" 
					+ dResp.label() + "\t" + sbScores.toString());
			iRec++;
		}
		
		double dAccuracy = (double)iRight / iTried;
		System.err.format("Final accuracy %1.4f", dAccuracy);
		// The final decoder is saved next to the model as sModelOut.obj. The format string has no
		// newline, so the println that follows ends the line.
		decFinal.save(sModelOut + ".obj");
		System.err.println();
	}

	/**
	 * @param sOutput
	 */
	public static void EvalAst(String sOutput) {
		int iTried = 0, iRight = 0;
		for(String sLine : new FileEnum(sOutput)) {
			String[] rgsToks = sLine.split("\t");
			// Compares the second and third tab fields, gold and predicted, of each output line,
			// and prints their agreement as a fraction.
			if(rgsToks[1].equals(rgsToks[2])) iRight++;
			iTried++;
		}
		System.out.printf("%1.4f%n",((double)iRight/iTried));
	}
	
	/**
	 * 
	 * @param sKey
	 * @param sResponse
	 */
	public static void EvalBlankAst(String sKey, String sResponse) {
		
		Map<String, String> gold = new HashMap<String, String>();
		for(String sLine : new FileEnum(sKey)) {
			String[] rgsToks = sLine.split("\t");
			assert(rgsToks.length == 3);
			
			// Gold labels come only from record-opening lines, whose marker starts with "#", keyed
			// by id.
			if(rgsToks[1].startsWith("#"))
				gold.put(rgsToks[0], rgsToks[2]);
		}
		
		int iTried = 0, iRight = 0;
		for(String sLine : new FileEnum(sResponse)) {
			String[] rgsToks = sLine.split("\t");
			assert(rgsToks.length == 4);
			
			// The response's third field is compared with the gold label for its id. An id with no
			// gold entry counts as wrong.
			if(rgsToks[2].equals(gold.get(rgsToks[0])))
				iRight++;
			
			iTried++;
		}
		
		System.err.printf("Scored %s / %s = %1.4f%n", 
			iRight, iTried, 100.0*iRight/iTried
		);
	}
	
	public static void CleanFile(String sFile) {
		for(String sLine : new FileEnum(sFile)) {
			// Collapses runs of spaces and trims leading and trailing spaces. Tabs are left
			// untouched.
			System.out.println(
				sLine.replaceAll("[ ]+", " ").replaceAll("[ ]+$", "").replaceAll("^[ ]+","")
			);
		}
	}

	/**
	 * Given a file name, annotate with Brown Clusters
	 * 
	 * @param sFile
	 * @param sBrownFile
	 * @param iPrefLen
	 */
	public static void BrownAnnotate(String sFile, String sBrownFile, int iPrefLen) {
		Vocabulary<String> clusterVoc = new Vocabulary<String>();
		Map<String,Integer> wordMap = new HashMap<String, Integer>();
		
    	for(String sLine : new FileEnum(sBrownFile)) {
    		String[] rgsToks = sLine.split("\t");
    		// The first column is the cluster bit string, cut to at most iPrefLen characters, and
    		// the second column is the word. Each distinct prefix gets a vocabulary index, which
    		// replaces the word.
    		String sCluster = rgsToks[0].substring(0, Math.min(rgsToks[0].length(), iPrefLen));
    		
    		wordMap.put(rgsToks[1], clusterVoc.lookupIndex(sCluster));
    	}
    	
    	System.err.println("Loaded " + clusterVoc.size());
    	
    	for(String sLine : new FileEnum(sFile)) {
    		StringBuilder sb = new StringBuilder();
    		// Every token is printed as its cluster index, and a word absent from the map prints
    		// "null". Empty tokens from doubled spaces are reported on standard error and skipped.
    		for(String sTok : sLine.split(" ")) {
    			if(!sTok.isEmpty()) {
    				if(sb.length() != 0) {
    					sb.append(" ");
    				}
    				sb.append(wordMap.get(sTok));
    			}
    			else {
    				System.err.printf("Empty token in %s, line %s%n", sFile, sLine);
    			}
    		}
    		System.out.println(sb.toString());
    	}
	}
	
	/**
	 * 
	 * @param sBrownFile
	 * @param iPrefLen
	 */
	public static void BuildClusterMap(String sBrownFile, int iPrefLen) {
		Vocabulary<String> clusterVoc = new Vocabulary<String>();
		Map<String,Integer> wordMap = new HashMap<String, Integer>();
		
		// Example: iPrefLen 3 runs the loop four times, giving 16 slots.
		int iNumClusters = 1;
		// The list holds 2^(iPrefLen+1) slots, enough for every bit prefix of length up to
		// iPrefLen, since shorter bit strings are kept whole. Printed numbers are vocabulary
		// indexes in first-seen order, not the prefix bits.
		for(int i=0; i<=iPrefLen; i++) iNumClusters *= 2;
		// Index lookup relies on the vocabulary handing out indexes from 0 upward.
		List<Set<String>> clusters = new ArrayList<Set<String>>(iNumClusters);
		for(int i=0; i<iNumClusters; i++) clusters.add(new TreeSet<String>());
		
    	for(String sLine : new FileEnum(sBrownFile)) {
    		String[] rgsToks = sLine.split("\t");
    		String sCluster = rgsToks[0].substring(0, Math.min(rgsToks[0].length(), iPrefLen));
    		int iClusterIndex = clusterVoc.lookupIndex(sCluster);
    		wordMap.put(rgsToks[1], iClusterIndex);
    		
    		// Words are grouped by prefix index. TreeSet keeps each group alphabetical, and groups
    		// print in index order.
    		clusters.get(iClusterIndex).add(rgsToks[1]);
    	}
    	
    	System.err.println("Loaded " + clusterVoc.size());
	    	
    	for(int i=0; i<iNumClusters; i++) {
    		Set<String> cluster = clusters.get(i);
    		
    		if(cluster.isEmpty()) continue;
    		
    		for(String sWord : cluster) {
    			System.out.printf("%s\t%s%n",
    				i,
    				sWord
    			);
    		}
    	}
    	
	}
	
	public static void TestXor() {
		String ss = "Hello";
		String ss1 = "walrus";
		// Prints the xor of the two strings, then that result xored again with the second string.
		String sXor1 = WordUtils.xor(ss, ss1);
		String sXor2 = WordUtils.xor(sXor1, ss1);
		
		System.out.println(sXor1 + " : " + sXor2);
	}
	
	/**
	 * 
	 * @param sConceptFile
	 */
	public static void ConceptLengthHistogram(String sConceptFile) {
		Counter<Pair<String, Integer>> lengthCounter = new Counter<Pair<String, Integer>>();
    	for(String sLine : new FileEnum(sConceptFile)) {
            Concept c = new Concept(sLine);
            // Counts concepts by their label and size pair, then prints each pair with its count
            // in PairBothComparer order.
            lengthCounter.increment(Pair.of(c.label, c.size()));
    	}
    	
    	List<Pair<String, Integer>> counts = new ArrayList<Pair<String, Integer>>(lengthCounter.keySet());
    	
    	Collections.sort(counts, new PairBothComparer<String, Integer>());
    	for(Pair<String, Integer> pLabelLen : counts)
    		System.out.printf("%s\t%s%n", pLabelLen,
    			lengthCounter.count(pLabelLen)
    		);
	}
	
	/**
	 * 
	 * @param sConceptFile
	 */
	public static void CountDupWords(String sConceptFile) {
		for(String sLine : new FileEnum(sConceptFile)) {
            // Each concept line gets its own counter over the words of its text. The words left
            // after pruneByFreq(2) are printed.
            Counter<String> dupCounter = new Counter<String>();
            Concept c = new Concept(sLine);
            for(String w : c.str.split(" ")) {
            	dupCounter.increment(w);
            }
            	
            dupCounter.pruneByFreq(2);
            for(String w : dupCounter.sortedKeySet()) {
            	System.out.println(w);
            }
    	}
	}
	
	/**
	 * Take a bitmask, then enumerate the powers whose sum is the
	 * true mask
	 * 
	 * @param iMask
	 */
	public static void PrintFeats(int iMask) {
		// Tests each power of two up to the mask. Example: 13 prints "1 4 8" because 13 & 1, 13 &
		// 4 and 13 & 8 are non-zero while 13 & 2 is zero.
		int i = 1;
		while(i <= iMask) {
			if((iMask & i) > 0) System.out.print(i + " ");
			i *= 2;
		}
		System.out.println();
	}
	
	/**
	 * 
	 * @param sFeats
	 */
	public static void PrintMask(String sFeats) {
		// ORs the space-separated numbers into one mask, the reverse of PrintFeats. Example: "1 4
		// 8" prints 13.
		int iMask = 0;
		for(String sTok : sFeats.split(" "))
			iMask |= Integer.parseInt(sTok);
		
		System.out.println(iMask);
	}
	

	/**
	 * Test the prefix tree
	 */
	public static void TestTrie() {
		List<String> toAdd = Arrays.asList(
				"cheese", "chad", "chair", "camp", "ball", "bascket", "break", "breaking"
		);
		List<String> toCheck = Arrays.asList(
				"camp", "car", "br", "break"
		);
		
		HashTrie<Character> dict = new HashTrie<Character>();
	
		// Each word is inserted as its character list. The probes print what find returns for a
		// full word, an absent word and a prefix.
		for(String s : toAdd) {
			List<Character> l = new ArrayList<Character>();
			for(Character c : s.toCharArray()) 
				l.add(c);
			dict.insert(l);
		}
		System.out.printf("Added %s words into %s nodes%n", toAdd.size(), dict.size());
	
		for(String s : toCheck) {
			List<Character> l = new ArrayList<Character>();
			for(Character c : s.toCharArray()) 
				l.add(c);
			System.out.printf("%s : %s%n", s, dict.find(l));
		}
		
	}
	
	/**
	 * 
	 * @param sDictFile
	 */
	public static void TestTrieFile(String sDictFile) {
		HashTrie<String> dict = new HashTrie<String>();
		
		Map<Integer, String> values = new HashMap<Integer, String>();
		int iAdded = 0;
		
    	for(String sLine : new FileEnum(sDictFile)) {
    		String[] rgsToks = sLine.split("\t");
    		
    		// The first column's phrase, split on spaces, is inserted, and the node id that insert
    		// returns is mapped to the third column's value. The final lookup prints that value,
    		// or null if the phrase was not found.
    		int iNode = dict.insert(Arrays.asList(
    			rgsToks[0].split(" ")
    		));
    		
    		values.put(iNode, rgsToks[2]);
			++iAdded;
    	}
		System.out.printf("Inserted %s strings into %s nodes%n", iAdded, dict.size());

		System.out.println(values.get(dict.find(Arrays.asList("no sign of".split(" ")))));
		
	}
	

	/**
	 * 
	 * @param sDict
	 * @param sTxt
	 * @param sType NEGEX, UMLS or a label for every phrase
	 */
	public static void DictionaryTagFile(String sDict, String sTxt, String sType) {
		long start = System.currentTimeMillis();
		PhrasalMatcher<String> pm = new PhrasalMatcher<String>();

		// NEGEX dictionaries take their label from the third column, UMLS from the second. Any
		// other sType treats each whole line as a phrase labelled with sType. Phrases are
		// lowercased, like the text below.
		if(sType.equals("NEGEX")) {
	    	for(String sLine : new FileEnum(sDict)) {
	    		String[] rgsToks = sLine.split("\t");
	    		pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[2]);
	    	}
		}	
		else if(sType.equals("UMLS")) { 
	    	for(String sLine : new FileEnum(sDict)) {
	    		String[] rgsToks = sLine.split("\t");
	    		pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[1]);
	    	}
		}
		else
	    	for(String sLine : new FileEnum(sDict))
	    		pm.addPhraseToMatcher(sLine.toLowerCase(), sType);
		
		
		long end = System.currentTimeMillis();
        System.err.println("Loaded dictionary in " + (end-start) + " milliseconds.");
        
		int iSent = 1;
        start = System.currentTimeMillis();
		for(String sLine : new FileEnum(sTxt)) {
			List<String> lsToks = Arrays.asList(
				sLine.toLowerCase().split(" ")
			);
			int i = 0;
			// Matching is greedy from left to right. After a match, scanning resumes just past its
			// right end, so printed matches never overlap. Example: a match over tokens 2-4 moves
			// i to 5.
			while(i < lsToks.size()) {
				SpanLabel<String> sl = pm.longestMatch(i, lsToks);
				if(sl != null) {
					i = sl.right() + 1;
					System.out.println(iSent + " : " + sl);
				}
				else ++i;
			}
			++iSent;
		}
        end = System.currentTimeMillis();
        System.err.printf("Processed %s lines in %d milliseconds%n", iSent-1, (end-start));
	}
	
	/**
	 * 
	 * @param sDict
	 * @param sTxt
	 */
	public static void DictionaryTagUMLS(String sDict, String sTxt) {
		long start = System.currentTimeMillis();
		PhrasalMatcher<String> pm = new PhrasalMatcher<String>();

    	// Same loading and matching as the UMLS branch of DictionaryTagFile.
    	for(String sLine : new FileEnum(sDict)) {
    		String[] rgsToks = sLine.split("\t");
    		pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[1]);
    	}
		
		long end = System.currentTimeMillis();
        System.err.println("Loaded dictionary in " + (end-start) + " milliseconds.");
        
		int iSent = 1;
        start = System.currentTimeMillis();
		for(String sLine : new FileEnum(sTxt)) {
			List<String> lsToks = Arrays.asList(
				sLine.toLowerCase().split(" ")
			);
			int i = 0;
			while(i < lsToks.size()) {
				SpanLabel<String> sl = pm.longestMatch(i, lsToks);
				if(sl != null) {
					i = sl.right() + 1;
					System.out.println(iSent + " : " + sl);
				}
				else ++i;
			}
			++iSent;
		}
        end = System.currentTimeMillis();
        System.err.printf("Processed %s lines in %d milliseconds%n", iSent-1, (end-start));
	}
	
	/**
	 * Strip trailing numbers and "mg" tokens from each line
	 * 
	 * @param sDrugFile
	 */
	public static void CleanDrugs(String sDrugFile) {
		
		for(String sLine : new FileEnum(sDrugFile)) {
			String[] rgsToks = sLine.split(" ");
			
			int iLast = rgsToks.length - 1;
			// Walks back from the last token while tokens are all digits or "mg" in any case,
			// stopping at the first other token. Example: "aspirin 81 mg" prints "aspirin". A line
			// made only of such tokens prints empty.
			while(iLast >= 0) {
				if(!rgsToks[iLast].matches("[0-9]+")
					&& !rgsToks[iLast].toLowerCase().equals("mg")
				) break;
				iLast--;
			}
			
			System.out.println(TokUtils.appendTokens(
				Arrays.asList(rgsToks).subList(0, iLast+1)	,	" "
			));
		}
	}
	
	/**
	 * 
	 * @param sFile
	 */
	public static void CheckForWeirdness(String sFile) {
		int iLine = 1;
		for(String sLine : new FileEnum(sFile)) {
			for(Character c : sLine.toCharArray()) {
				Integer i = new Integer((int)c);
				// Any character with a code above 127 is reported, once per such character, with
				// line numbers counted from 1.
				if(i.intValue() > 127)
					System.out.printf(
						"Weird character '%s' in line %s of %s: '%s'%n",
						c, iLine, sFile, sLine
					);
			}
			++iLine;
		}
	}
	
	/**
	 * 
	 * @param iNum
	 * @param iMax
	 */
	public static void RandomSelect(int iNum, int iMax) {
		Random r = new Random();
		HashSet<Integer> seen = new HashSet<Integer>();
		// Zero is marked as seen so it is never drawn, leaving values from 1 to iMax without
		// repeats. iNum must not exceed iMax, or the retry loop never ends.
		seen.add(0);
		for(int i=0; i < iNum; i++) {
			int iNew = r.nextInt(iMax+1);
			while(seen.contains(iNew))
				iNew = r.nextInt(iMax+1);
			seen.add(iNew);
			System.out.println(iNew);
		}
	}
	
	/**
	 * 
	 * @param sFile
	 */
	public static void CountXML(String sFile) {
		Counter<String> counter = new Counter<String>();
		for(String sLine : new FileEnum(sFile))
			for(String sWord : sLine.split(" ")) {
				// Counts space-separated tokens that start with & and end with ;, then prints them
				// in the counter's key order.
				if(sWord.startsWith("&") && sWord.endsWith(";"))
					counter.increment(sWord);
			}	
		
		for(String sWord : counter.keySet()) {
			System.out.printf("%s\t%s%n", 
				sWord,
				counter.count(sWord)
			);
		}
	}
	
	/**
	 * 
	 * @param sGoldConDir
	 * @param sKBestConDir
	 */
	public static void OracleScore(String sGoldConDir, String sKBestConDir) {
		// An alpha of 0.5 weights recall and precision equally when choosing the oracle option.
		double dAlpha = .5;

		PrecRec pr = new PrecRec();
		FilenameFilter fnf = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".con");
			}
		};
		// Only .con files are listed, sorted and paired by position. The assert checks that paired
		// names agree when assertions are enabled.
		List<String> lGold = Arrays.asList(new File(sGoldConDir).list(fnf));
		Collections.sort(lGold);
		List<String> lKbest = Arrays.asList(new File(sKBestConDir).list(fnf));
		Collections.sort(lKbest);
		
		for(Pair<String,String> pgk : PairEnum.of(lGold, lKbest)) {
			assert(pgk.fst.equals(pgk.snd));
			
			String sGoldFile = new File(sGoldConDir, pgk.fst).getAbsolutePath();
			String sKbestFile = new File(sKBestConDir, pgk.snd).getAbsolutePath();
			  
			// Read gold in
			List<Set<Concept>> consBySent = new ArrayList<Set<Concept>>();
			for(String sLine : new FileEnum(sGoldFile)) {
				Concept c = new Concept(sLine);
				
				// Gold concepts are grouped by sentence index, and the list grows until index
				// lSent exists.
				while(consBySent.size() <= c.lSent)
					consBySent.add(new HashSet<Concept>());
				
				consBySent.get(c.lSent).add(c);
			}
			
			// Iterate through K-best
			for(KBestConsForSent kbest 
				: KBestConsForSent.IterateFile(sKbestFile, "")
			) {
				// A k-best sentence past the last gold sentence is scored against an empty gold
				// set.
				Set<Concept> goldSet = Collections.emptySet();
				if(kbest.index() < consBySent.size()) {
					goldSet = consBySent.get(kbest.index());
				}
				
				// best precision/recall (oracle select)
				Set<Concept> conSet = null;
				double dBestPrecRecAvg = 0.0;
				// The first option is always taken, then replaced only by a strictly higher
				// weighted average, so ties keep the earlier option. Example: scores 0.75 and 0.8
				// select the second. With no options, null is passed as the response set.
				for(KBestConsForSent.ConOpt option : kbest.options()) {
					PrecRec.Score s = PrecRec.score(goldSet, option.concepts());
					double dPrecRecAvg = (dAlpha)*s.rec + ((1-dAlpha))*s.prec;
					if(conSet == null || dPrecRecAvg > dBestPrecRecAvg) {
						dBestPrecRecAvg = dPrecRecAvg;
						conSet = option.concepts();
					}
				}
				
				pr.addSet(goldSet, conSet);
			} // End K-Best
		}
		
		System.out.println(pr.microScore());
	}
	
}
