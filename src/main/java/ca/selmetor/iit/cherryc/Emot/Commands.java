/*
 * Static command routines for a multi-label sentence task: they count label statistics, build
 * cross-validation folds, train and test three kinds of model, and score concept files against
 * gold. The three models are one binary SVM per label, one joint SVM that ranks whole label sets,
 * and a latent segment tagger. Every fold-based routine loads notes with EmotNote.GetNotes,
 * shuffles them with the fixed seed RSEED and takes fold i of 10 from MakeFolds.make, so all
 * commands see the same split. Each routine writes one concept file per test note, named after the
 * note's gold file. EvalOutput pairs those files with the gold directory by sorted name.
 */
package ca.selmetor.iit.cherryc.Emot;

import static ca.selmetor.iit.cherryc.Clinical.SemiMarkovConceptBridge.ConceptsFromDeriv;
import static ca.selmetor.iit.cherryc.Clinical.SemiMarkovConceptBridge.LabelSetFromDeriv;

import ca.selmetor.iit.cherryc.Clinical.AnotOTagDict;
import ca.selmetor.iit.cherryc.Clinical.Concept;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryInstance;
import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.IndexCost;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds.Instance;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;
import ca.selmetor.iit.cherryc.Emot.EmotNote.EmotSent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static members, so each command is self-contained and shares nothing at run time
 * except the two constants below.
 */
public class Commands {

	/**
	 * Fixed seed for both the note shuffle before folding and the example samplers, so fold
	 * membership and training order repeat across runs and across commands; changing it reshuffles
	 * every fold.
	 */
	static final int RSEED=1;
	/**
	 * Tag for tokens outside any label, given to every AnotOTagDict and used for unlabelled tokens
	 * in the initial derivations; LatentTest filters concepts by the literal prefix "O_", which
	 * must stay equal to this value.
	 */
	static final String OUTSIDE="O_";
	
	/**
	 * Groups the labels in each .con file by sentence index, then prints a histogram of how many
	 * distinct labels a sentence carries and a count for each exact label set.
	 */
	public static void CountOverlap(String sConDir)
	{
		Counter<Integer> conCountHistogram=new Counter<Integer>();
		Counter<Set<String>> conSetHistogram=new Counter<Set<String>>();
		FilenameFilter conFilter=new FilenameFilter()
		{
			public boolean accept(File dir,String name)
			{
				return name.endsWith(".con");
			}
		};
		// sConDir must be an existing directory, because File.list returns null otherwise and the
		// loop below would fail.
		String[] conFiles=new File(sConDir).list(conFilter);
		for (String sFile : conFiles)
		{
			String sFullFile=new File(sConDir,sFile).getAbsolutePath();

			List<Set<String>> lConSets=new ArrayList<Set<String>>();
			for (String sLine : new FileEnum(sFullFile))
			{
				Concept c=new Concept(sLine);
				// Grows the list until index c.lSent exists, so sentences between concept-bearing
				// ones get empty sets; e.g. a first concept on sentence 3 creates slots 0 to 3.
				while (lConSets.size()<=c.lSent)
					lConSets.add(new TreeSet<String>());
				lConSets.get(c.lSent).add(c.label);
			}
			int iMaxSent=lConSets.size();
			// Slot 0 is skipped, and the list only reaches the highest index that carries a
			// concept, so sentences after that index are not counted at all.
			for (int iSent=1;iSent<iMaxSent;++iSent)
			{
				conCountHistogram.increment(lConSets.get(iSent).size());
				// The key is a TreeSet compared by content, so sentences with the same labels add
				// to one entry whatever order the labels were read in.
				conSetHistogram.increment(lConSets.get(iSent));
 			}
		}
		System.out.println(conCountHistogram.prettyPrint());
		System.out.println();
		for (Set<String> key : conSetHistogram.keySet())
			System.out.println(conSetHistogram.count(key)+"\t"+key);
	}
	
	/**
	 * Prints how often each exact label set occurs over all sentences of all notes.
	 */
	public static void LabelStats(String sSentDir,String sConDir)
	{
		Counter<Set<String>> labels=new Counter<Set<String>>();
		for (EmotNote n : EmotNote.GetNotes(sSentDir,sConDir))
			for (EmotSent s : n.sentences())
				labels.increment(s.labels());
		System.out.println(labels.prettyPrint());
	}
	
	/**
	 * Same scoring as EvalOutput, but it also keeps one PrecRec per label, accumulated across all
	 * file pairs, and prints a row for each label before the overall total.
	 */
	public static void PerLabelAnalysis(String sGoldDir, String sOutDir)
	{
		File fGold=new File(sGoldDir);
		File fResp=new File(sOutDir);
		PrecRec pr=new PrecRec();
		Map<String,PrecRec> prMap=new TreeMap<String,PrecRec>();
		
		List<String> lsGold=Arrays.asList(fGold.list(EmotNote.GetConFilter()));
		List<String> lsResp=Arrays.asList(fResp.list(EmotNote.GetConFilter()));
		Collections.sort(lsGold);
		Collections.sort(lsResp);
		
		// Files are paired by position after sorting, so a partial output directory would misalign
		// every pair; a count mismatch therefore stops with "Not finished".
		if (lsGold.size()!=lsResp.size())
		{
			System.out.println(sOutDir+"\t"+"Not finished");
			return;
		}
		
		for (Pair<String, String> pss : PairEnum.of(lsGold,lsResp))
		{
			// The assert is only checked when assertions are enabled; otherwise pairing relies
			// solely on both sorted lists holding the same names.
			assert pss.fst.equals(pss.snd);
			Set<Concept> sGold=new HashSet<Concept>();
			Map<String,Set<Concept>> goldMap=new HashMap<String,Set<Concept>>();
			Map<String,Set<Concept>> respMap=new HashMap<String,Set<Concept>>();
			
			for (String sLine : new FileEnum(new File(sGoldDir,pss.fst).getAbsolutePath()))
			{
				Concept conGold=new Concept(sLine);
				// Gold and response concepts are both reduced with boundaryLessVersion before
				// being added, so matching compares only what that reduced form keeps.
				sGold.add(conGold.boundaryLessVersion());
				
				// When a label first appears in gold, an empty response set is created for it as
				// well, and the response loop does the mirror image at 160. Both maps therefore
				// end with the same keys: a label seen only in the response scores against an
				// empty gold set, and a label seen only in gold scores against an empty response
				// set.
				Set<Concept> labelSpecSet=goldMap.get(conGold.label);
				if (labelSpecSet==null)
				{
					labelSpecSet=new HashSet<Concept>();
					goldMap.put(conGold.label, labelSpecSet);
					respMap.put(conGold.label,new HashSet<Concept>());
				}
				labelSpecSet.add(conGold.boundaryLessVersion());
			}

			Set<Concept> sResp=new HashSet<Concept>();
			for (String sLine : new FileEnum(new File(sOutDir,pss.snd).getAbsolutePath()))
			{
				Concept conResp=new Concept(sLine);
				sResp.add(conResp.boundaryLessVersion());
				
				Set<Concept> labelSpecSet=respMap.get(conResp.label);
				if (labelSpecSet==null)
				{
					labelSpecSet=new HashSet<Concept>();
					respMap.put(conResp.label, labelSpecSet);
					goldMap.put(conResp.label,new HashSet<Concept>());
				}
				labelSpecSet.add(conResp.boundaryLessVersion());
			}

			for (String sLabel : goldMap.keySet())
			{
				PrecRec prSpec=prMap.get(sLabel);
				if (prSpec==null)
				{
					prSpec=new PrecRec();
					prMap.put(sLabel,prSpec);
				}
				// Both maps share their key set, so neither get returns null here.
				prSpec.addSet(goldMap.get(sLabel),respMap.get(sLabel));
			}
			
			// The total uses the sets of every label together, so it is not the sum of the
			// per-label rows.
			pr.addSet(sGold, sResp);
		}

		for (String sLabel : new TreeSet<String>(prMap.keySet()))
		{
			PrecRec prSpec=prMap.get(sLabel);
			System.out.println(sOutDir+"\t"+sLabel+"\t"+prSpec.microRecord()+"\t"+prSpec.microScore());
		}
		System.out.println(sOutDir+"\t"+"total"+"\t"+pr.microRecord()+"\t"+pr.microScore());
	}

	/**
	 * Runs all 10 folds into one output directory and then scores it. EvalOutput prints "Not
	 * finished" unless that directory holds as many .con files as sConDir.
	 */
	public static void CrossValOneCPC(String sSentDir,String sConDir,String sResConfig,double c,String sOutDir,String sOutModel)
	{
		for (int i=0;i<10;++i)
		{
			System.err.println(i);
			OneClassifierPerConcept(sSentDir,sConDir,sResConfig,i,c,sOutDir,sOutModel);
		}
		System.out.println("===");
		EvalOutput(sConDir,sOutDir);
	}
	
	/**
	 * Same as CrossValOneCPC for the joint model; each fold writes its own model file,
	 * sOutModel.i.model.
	 */
	public static void CrossValJoint(String sSentDir,String sConDir,String sResConfig,double c,double dEps,int iPruneSets,String sOutDir,String sOutModel)
	{
		for (int i=0;i<10;++i)
		{
			System.err.println(i);
			JointClassifier(sSentDir,sConDir,sResConfig,i,c,dEps,iPruneSets,sOutDir,sOutModel+"."+i+".model");
		}
		System.out.println("===");
		EvalOutput(sConDir,sOutDir);
	}
	
	/**
	 * Joint model that treats every kept label set as one class. Each training sentence becomes a
	 * bundle holding one feature vector per candidate set, and each vector carries its loss
	 * against the gold set. At test time the set with the highest score is predicted, so only sets
	 * that were seen often enough in training can ever be output.
	 */
	public static void JointClassifier(String sSentDir,String sConDir,String sResConfig,int iFold,double c,double dEps, int iPruneSets,String sOutDir,String sOutModel)
	{
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		Vocabulary<Feature> fvoc=new Vocabulary<Feature>();
		FeatureFactory ff=new FeatureFactory();

		// folding process
		List<EmotNote> lAllNote=EmotNote.GetNotes(sSentDir,sConDir);
		Random rand=new Random(RSEED);
		Collections.shuffle(lAllNote,rand);
		// Takes train and test notes for fold iFold out of 10 from the seeded shuffle, so the same
		// iFold gives the same split as the other commands.
		Instance<EmotNote> folds=MakeFolds.make(lAllNote,iFold,10,0);

		// The model file's parent directory is created up front so ItWriter can write the model
		// after training.
		File fModelDir=new File(sOutModel).getAbsoluteFile().getParentFile();
		if (!fModelDir.exists())
			fModelDir.mkdirs();
		File fOutDir=new File(sOutDir);
		if (!fOutDir.exists())
			fOutDir.mkdirs();

		List<EmotSent> lsTrainSents=new ArrayList<EmotSent>();
		for (EmotNote note : folds.lTrain)
			lsTrainSents.addAll(note.sentences());
		
		Counter<Set<String>> setCounter=new Counter<Set<String>>();
		Counter<String> labelCounter=new Counter<String>();
		for (EmotSent sent : lsTrainSents)
		{
			setCounter.increment(sent.labels());
			for (String sLabel : sent.labels())
				labelCounter.increment(sLabel);
		}
		// Label sets below the iPruneSets frequency threshold are dropped. They are never
		// candidates, and any sentence whose gold set was dropped is skipped at 259.
		setCounter.pruneByFreq(iPruneSets);
		Set<Set<String>> allSets=setCounter.keySet();
		System.err.println("Training with "+allSets.size()+" label sets");
		Set<String> allLabels=labelCounter.keySet();
		// Guards the cost formula at 274, whose denominator would be zero for a label present in
		// every training sentence.
		for (String sLabel : allLabels)
			assert labelCounter.count(sLabel)<lsTrainSents.size();
		
		// build training fvs
		List<FlexMultiBundle> lsTrain=new ArrayList<FlexMultiBundle>();
		int iIndex=0;
		List<Double> costs=new ArrayList<Double>();
		// The body runs only for sentences with a kept gold set, so iIndex, lsTrain and costs grow
		// in step and a bundle's index equals its position in costs, which IndexCost receives.
		for (EmotSent sent : lsTrainSents)
		{
			Set<String> gold=sent.labels();
			if (!allSets.contains(gold)) continue; // we don't know how to handle this one
			
			FlexMultiBundle bundle=new FlexMultiBundle(iIndex++);
			HashRealFV fv=sent.bowFeats(ff,res);
			// The gold item goes in first with loss calcLoss(gold,gold), which is 0 because no
			// label is missing or extra.
			bundle.addItem(
					jointFeats(fv,res,gold,allLabels,ff,fvoc),
					calcLoss(gold,gold,labelCounter));
			// Every other kept set becomes a competing item whose loss reflects how far it is from
			// the gold set.
			for (Set<String> set : allSets)
				if (!gold.equals(set))
					bundle.addItem(jointFeats(fv,res,set,allLabels,ff,fvoc),calcLoss(gold,set,labelCounter));
			lsTrain.add(bundle);

			// Per-sentence weight sums the inverse frequency of the gold state of every label.
			// With 100 sentences, label A in 10 and label B in 90, gold {A} gives 1/10 +
			// 1/(100-90) = 0.2, while gold {} gives 1/90 + 1/10 ≈ 0.111, so sentences with rare
			// labels weigh more.
			double dCost=0;
			for (String lab : allLabels)
				if (gold.contains(lab)) dCost+=1/(double)labelCounter.count(lab);
				else dCost+=1/(double)(lsTrainSents.size()-labelCounter.count(lab));
			costs.add(dCost);
			
		}
		
		System.err.println("Built "+lsTrain.size()+" training points with "+fvoc.size()+" feats");
		
		// learn
		FlexMultiSVM trainer;
		// nobalance replaces the per-sentence costs with a constant cost of one for every bundle.
		if (!res.nobalance())
			trainer=new FlexMultiSVM(c,dEps,1,new IndexCost(costs));
		else
			trainer=new FlexMultiSVM(c,dEps,1,new AlwaysOneCost());
		// Sized from the vocabulary only after every training vector has been built, so this must
		// come after the bundle loop.
		PrimalDualWeightVector wv=PrimalDualWeightVector.SVM(c,fvoc.size());
		trainer.train(wv,new ShuffleListExSampler<FlexMultiBundle>(lsTrain,rand));
		
		// print model
		List<String> modelPrint=new ArrayList<String>();
		// Only weights not almost equal to zero are written, one "feature weight" line each, with
		// the feature looked up by its index.
		for (int i=0;i<wv.size();++i)
			if (!MathUtils.almostEqual(wv.weight(i), 0))
				modelPrint.add(fvoc.lookup(i)+" "+wv.weight(i));
		ItWriter.write(modelPrint,sOutModel);
		
		// testing
		PrecRec pr=new PrecRec();
		for (EmotNote note : folds.lTest)
		{
			List<String> toPrint=new ArrayList<String>();
			for (EmotSent sent : note.sentences())
			{
				HashRealFV fvBase=sent.bowFeats(ff,res);
				Set<String> resp=new TreeSet<String>();
				// Starts below every score so the first candidate always wins the first
				// comparison; ties keep the earlier set in allSets order, and if allSets is empty
				// the response stays empty.
				double dBest=Double.NEGATIVE_INFINITY;
				for (Set<String> set : allSets)
				{
					ArrayRealFV fvSet=jointFeats(fvBase,res,set,allLabels,ff,fvoc);
					double dScore=wv.score(fvSet);
					if (dScore>dBest)
					{
						resp=set;
						dBest=dScore;
					}
				}
				// One concept line per predicted label, built by the sentence itself from the
				// bagOfFeats setting.
				for (String sLabelResp : resp)
					toPrint.add(sent.printConcept(sLabelResp,res.bagOfFeats()));
				pr.addSet(sent.labels(),resp);
			}
			// The output file takes the name of the note's gold concept file so that EvalOutput
			// can pair them.
			ItWriter.write(toPrint,new File(sOutDir,new File(note.output()).getName()).getAbsolutePath());
		}
		System.err.println();
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());
	}
	
	/**
	 * Builds the feature vector for scoring one candidate label set. Base features are conjoined
	 * with labels, label-pair indicators are added, the result is optionally normalized, and it is
	 * converted to indexed form through fvoc.
	 */
	private static ArrayRealFV jointFeats(HashRealFV fvBase, EmotResourceManager res, Set<String> set, Set<String> allLabels,FeatureFactory ff,Vocabulary<Feature> fvoc)
	{
		HashRealFV fvSet=new HashRealFV();
		// In bigJoint mode every known label contributes, scaled +0.5 if it is in the set and -0.5
		// if not. For labels {a,b,c} and set {a}, a gets +0.5 and b and c get -0.5, and the pairs
		// become (a,b) TF, (a,c) TF and (b,c) FF.
		if (res.bigJoint())
		{
			for (String sLabel : allLabels)
			{
				double dScale=0.5;
				if (!set.contains(sLabel)) dScale=-0.5;
				fvSet.append(fvBase.appendToAll(sLabel,ff).scale(dScale));
			}
			// Sorting fixes lab1 before lab2, so each unordered pair always builds the same
			// feature name.
			List<String> lLabels=new ArrayList<String>(allLabels);
			Collections.sort(lLabels);
			for (int i=0;i<lLabels.size();++i)
				for (int j=i+1;j<lLabels.size();++j)
				{
					String lab1=lLabels.get(i);
					String lab2=lLabels.get(j);
					if (set.contains(lab1)&&set.contains(lab2))
						fvSet.append(ff.build(new String[]{"LBLPAIR~TT",lab1,lab2}));
					else
					if (set.contains(lab1)&&!set.contains(lab2))
						fvSet.append(ff.build(new String[]{"LBLPAIR~TF",lab1,lab2}));
					else
					if (!set.contains(lab1)&&set.contains(lab2))
						fvSet.append(ff.build(new String[]{"LBLPAIR~FT",lab1,lab2}));
					else
						fvSet.append(ff.build(new String[]{"LBLPAIR~FF",lab1,lab2}));
				}
				
		}
		else
		{
			// Otherwise only labels in the set are conjoined, and pair features are added only for
			// labels that occur together.
			for (String sLabel : set)
				fvSet.append(fvBase.appendToAll(sLabel,ff));
			List<String> lLabels=new ArrayList<String>(set);
			Collections.sort(lLabels);
			for (int i=0;i<lLabels.size();++i)
				for (int j=i+1;j<lLabels.size();++j)
				{
					String lab1=lLabels.get(i);
					String lab2=lLabels.get(j);
					fvSet.append(ff.build(new String[]{"LBLPAIR",lab1,lab2}));
				}
			// For the empty set nothing has been appended yet, so the base features conjoined with
			// "EMPTY" give the empty set its own weights instead of a zero vector that always
			// scores 0.
			if (fvSet.size()==0)
				fvSet.append(fvBase.appendToAll("EMPTY",ff));
		}
		// Normalization happens after every part has been appended, so the scaled and pair
		// features are normalized together.
		if (res.normalize())
			fvSet.normalize();
		return new ArrayRealFV(fvSet,fvoc);
	}

	/**
	 * Asymmetric set loss: each gold label missing from the response costs 5 and each extra
	 * response label costs 1.
	 */
	private static double calcLoss(Set<String> sGold, Set<String> sResp,Counter<String> cLabels)
	{
		double dLoss=0;
		for (String s : sGold)
		{
			if (!sResp.contains(s)) dLoss+=5;
		}
		for (String s : sResp)
			if (!sGold.contains(s)) dLoss+=1;
		
		// The sum is divided by the number of label types; with 8 types, gold {a,b} and response
		// {b,c} give (5+1)/8 = 0.75.
		return dLoss/cLabels.numTypes();
	}
	
	/**
	 * Trains one binary SVM per label seen in the training fold and predicts every label whose
	 * classifier scores above zero. Each model is saved as sOutModel.iFold.label with feature
	 * names, and per-label accuracy plus overall precision and recall go to stderr.
	 */
	public static void OneClassifierPerConcept(String sSentDir,String sConDir,String sResConfig,int iFold,double c,String sOutDir,String sOutModel)
	{
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		Vocabulary<Feature> fvoc=new Vocabulary<Feature>();
		FeatureFactory ff=new FeatureFactory();

		// folding process
		List<EmotNote> lAllNote=EmotNote.GetNotes(sSentDir,sConDir);
		Random rand=new Random(RSEED);
		Collections.shuffle(lAllNote,rand);
		Instance<EmotNote> folds;
		// A negative fold index asks for the one-fold split (0 of 1) instead of fold iFold of 10,
		// and the fold number in model file names stays negative.
		if (iFold>=0)
			folds=MakeFolds.make(lAllNote,iFold,10,0);
		else
			folds=MakeFolds.make(lAllNote,0,1,0);
			
		File fModelDir=new File(sOutModel).getAbsoluteFile().getParentFile();
		if (!fModelDir.exists())
			fModelDir.mkdirs();
		File fOutDir=new File(sOutDir);
		if (!fOutDir.exists())
			fOutDir.mkdirs();
		
		List<EmotSent> lsTrainSents=new ArrayList<EmotSent>();
		for (EmotNote note : folds.lTrain)
			lsTrainSents.addAll(note.sentences());
		
		Set<String> allConcepts=new TreeSet<String>();
		for (EmotSent sent : lsTrainSents)
			for (String con : sent.labels())
				allConcepts.add(con);
		Map<String,IWeightVector> classifierBank=new TreeMap<String,IWeightVector>();
		for (String con : allConcepts)
		{
			System.err.println("Training '"+con+"' classifier... ");
			
			int iTrue=0;
			int iFalse=0;
			for (EmotSent sent : lsTrainSents)
				if (sent.labels().contains(con))
					++iTrue;
				else
					++iFalse;
			// Each class gets a total weight of 10 split evenly across its examples; with 20
			// positives and 180 negatives, each positive weighs 0.5 and each negative about 0.056.
			double dTrueCost=10/(double)iTrue;
			double dFalseCost=10/(double)iFalse;
			// nobalance gives every example 20/(total), keeping the same overall weight of 20
			// without favouring either class; the printf below belongs to the else, so it only
			// prints in balanced mode.
			if (res.nobalance())
			{
				dTrueCost=20/(double)(iTrue+iFalse);
				dFalseCost=20/(double)(iTrue+iFalse);
			}
			else
			System.err.printf("Positive weight: 1/%s, negative weight, 1/%s%n",iTrue,iFalse);
			
			
			// The last argument is the current list size, so instance ids run 0, 1, 2 in list
			// order.
			List<BinaryInstance> lTrain=new ArrayList<BinaryInstance>();
			for (EmotSent sent : lsTrainSents)
				if (sent.labels().contains(con))
					lTrain.add(new BinaryInstance(sent.bowFeats(ff,fvoc,res),true,dTrueCost,lTrain.size()));
				else
					lTrain.add(new BinaryInstance(sent.bowFeats(ff,fvoc,res),false,dFalseCost,lTrain.size()));
			ShuffleListExSampler<BinaryInstance> trainSamp=new ShuffleListExSampler<BinaryInstance>(lTrain,rand);
			// The vector is sized after this label's instances are built; fvoc is shared and only
			// grows, so later labels see a larger vocabulary.
			PrimalDualWeightVector wv=PrimalDualWeightVector.SVM(c, fvoc.size());
			// OneCPCTest recovers the label as the text after the last dot of this name, so labels
			// must not contain dots to round-trip.
			String sModelFile=sOutModel+"."+iFold+"."+con;
			// The trainer writes the model file with numeric feature codes; the loop below reads
			// it back as "code weight" lines.
			BinaryDaleTrainer.train(wv,trainSamp,trainSamp,false,sModelFile);
			List<String> lsOut=new ArrayList<String>();
			for (String sLine : new FileEnum(sModelFile))
			{
				String[] rgsToks=sLine.split("\\s+");
				int iFtCode=Integer.parseInt(rgsToks[0]);
				double dWt=Double.parseDouble(rgsToks[1]);
				lsOut.add(String.format("%s %1.6f",fvoc.lookup(iFtCode),dWt));
			}
			// Overwrites the same file with feature names and six-decimal weights, the form the
			// test commands read.
			ItWriter.write(lsOut,sModelFile);
			// Testing uses the trained in-memory vector; the rewritten file is used only by the
			// other commands.
			classifierBank.put(con,wv);
		}

		// Counts correct decisions per label, both true positives and true negatives.
		Counter<String> conAccuracyCounter=new Counter<String>();
		PrecRec pr=new PrecRec();
		int iTestCnt=0;
		for (EmotNote note : folds.lTest)
		{
			List<String> toPrint=new ArrayList<String>();
			for (EmotSent sent : note.sentences())
			{
				IFeatureVector fv=sent.bowFeats(ff,fvoc,res);
				Set<String> resp=new TreeSet<String>();
				for (String con : allConcepts)
				{
					IWeightVector wv=classifierBank.get(con);
					// A score above zero means the label is predicted; a score of exactly zero
					// counts as negative.
					if (wv.score(fv)>0)
					{
						if (sent.labels().contains(con))
							conAccuracyCounter.increment(con);
						resp.add(con);
						toPrint.add(sent.printConcept(con, res.bagOfFeats()));
					}
					else
					{
						if (!sent.labels().contains(con))
							conAccuracyCounter.increment(con);
					}
				}
				// Counts test sentences, giving the denominator of the per-label accuracy; with
				// 200 sentences and 190 correct decisions the label prints 95.0.
				++iTestCnt;
				pr.addSet(sent.labels(),resp);
			}
			ItWriter.write(toPrint,new File(sOutDir,new File(note.output()).getName()).getAbsolutePath());
		}
		
		// Label names are cut to at most five characters to keep the stderr line short.
		for (String con : allConcepts)
			System.err.printf("%s:%1.1f ",con.substring(0,Math.min(5,con.length())),100*conAccuracyCounter.count(con)/(double)iTestCnt);
		System.err.println();
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());

	}
	
	/**
	 * Loads every per-label model in the prefix's directory and tags unlabelled notes. Files made
	 * by OneClassifierPerConcept are named prefix.fold.label, so passing prefix.fold selects the
	 * models of one fold.
	 */
	public static void OneCPCTest(String sModelPrefix, String sResConfig, String sSentDir,String sOutDir)
	{
		File fOutDir=new File(sOutDir);
		if (!fOutDir.exists())
			fOutDir.mkdirs();
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		// The directory to scan is the parent of the prefix path, and only files whose names start
		// with the prefix's final name component are loaded.
		String sInDir=new File(sModelPrefix).getAbsoluteFile().getParentFile().getAbsolutePath();
		final String sPrefix=new File(sModelPrefix).getName();
		System.err.printf("Reading models from %s with prefix %s%n",sInDir,sPrefix);
		
		FilenameFilter modelFilter=new FilenameFilter()
		{
			public boolean accept(File dir,String name)
			{
				return name.startsWith(sPrefix);
			}
		};

		Vocabulary<Feature> fvoc=new Vocabulary<Feature>();
		FeatureFactory ff=new FeatureFactory();
		
		Set<String> allConcepts=new TreeSet<String>();
		Map<String,IWeightVector> classifierBank=new TreeMap<String,IWeightVector>();
		for (String sFile : new File(sInDir).list(modelFilter))
		{
			// The label is the last dot-separated part of the file name.
			String[] rgsParts=sFile.split("[.]");
			String sCon=rgsParts[rgsParts.length-1];
			allConcepts.add(sCon);
			System.err.printf("Loading %s model... ",sCon);
			// All models share one FeatureFactory and Vocabulary, so the feature indices agree
			// with the vectors built at 548.
			ArraySimpleWV wv=new ArraySimpleWV(new File(sInDir,sFile).getAbsolutePath(),ff,fvoc);
			classifierBank.put(sCon,wv);
		}
		
		// Notes are read from sentences only, with no gold concepts.
		List<EmotNote> lTest=EmotNote.GetNotes(sSentDir);
		for (EmotNote note : lTest)
		{
			List<String> toPrint=new ArrayList<String>();
			for (EmotSent sent : note.sentences())
			{
				IFeatureVector fv=sent.bowFeats(ff,fvoc,res);
				for (String con : allConcepts)
				{
					IWeightVector wv=classifierBank.get(con);
					if (wv.score(fv)>0)
					{
						toPrint.add(sent.printConcept(con, res.bagOfFeats()));
					}
				}
			}
			// Output is named after the input file with its extension changed to con.
			ItWriter.write(toPrint,new File(sOutDir,WordUtils.changeExtension(new File(note.input()).getName(),"con")).getAbsolutePath());
		}
	}

	/**
	 * Writes each sentence's bag-of-words feature vector as one text line, in a file per note
	 * named like its input.
	 */
	public static void PrintFeatures(String sSentDir,String sResConfig,String sOutDir)
	{
		File fOutDir=new File(sOutDir);
		if (!fOutDir.exists())
			fOutDir.mkdirs();
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		FeatureFactory ff=new FeatureFactory();
		List<EmotNote> lTest=EmotNote.GetNotes(sSentDir);
		for (EmotNote note : lTest)
		{
			List<String> toPrint=new ArrayList<String>();
			for (EmotSent sent : note.sentences())
			{
				HashRealFV feats=sent.bowFeats(ff, res);
				toPrint.add(feats.toString());
			}
			String sOut=new File(sOutDir,new File(note.input()).getName()).getAbsolutePath();
			ItWriter.write(toPrint,sOut);
		}
	}
	
	/**
	 * Materializes the same 10 folds that the training commands build in memory. Each fold.i
	 * directory gets train/ and test/ subdirectories, each with sents/ and cons/, filled by
	 * copying the note's input and gold output with the external cp command.
	 */
	public static void MakeFolds(String sSentDir,String sConDir,String sOutDir)
	{
		List<EmotNote> lAllNote=EmotNote.GetNotes(sSentDir,sConDir);
		Random rand=new Random(RSEED);
		Collections.shuffle(lAllNote,rand);
		// Because the seed and shuffle match the other commands, each fold.i directory holds
		// exactly the split that fold index i uses elsewhere.
		for (int iFold=0;iFold<10;++iFold)
		{
			System.err.println("Making fold "+iFold);
			Instance<EmotNote> folds=MakeFolds.make(lAllNote,iFold,10,0);
			File fDir=new File(sOutDir,"fold."+iFold);
			if (!fDir.exists())
				fDir.mkdirs();
			
			File fTrainDir=new File(fDir,"train");
			File fTrainSentDir=new File(fTrainDir,"sents");
			if (!fTrainSentDir.exists())
				fTrainSentDir.mkdirs();
			File fTrainConDir=new File(fTrainDir,"cons");
			if (!fTrainConDir.exists())
				fTrainConDir.mkdirs();
			
			for (EmotNote note : folds.lTrain)
			{
				// Declared outside the try so the finally block can close its streams.
				Process process=null;
				try
				{
					ProcessBuilder pb = new ProcessBuilder("cp",note.input(),new File(fTrainSentDir,new File(note.input()).getName()).getPath());
					process = pb.start();
					// Each cp is waited for, so the copies are complete before the files are used.
					process.waitFor();
					// Echoes whatever cp wrote on standard output to this program's standard
					// output.
					BufferedReader brOut=new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line=brOut.readLine())!=null)
						System.out.println(line);
					process = new ProcessBuilder("cp",note.output(),new File(fTrainConDir,new File(note.output()).getName()).getPath()).start();
					process.waitFor();
					brOut=new BufferedReader(new InputStreamReader(process.getInputStream()));
					while ((line=brOut.readLine())!=null)
						System.out.println(line);
				}
				catch (Exception e)
				{e.printStackTrace();}
				finally
				{
					// Stream closing is wrapped separately so that destroy still runs if a close
					// throws.
					try
					{
						process.getOutputStream().close();
						// only do close of inputstream and errorstream after
						// reading them.
						process.getInputStream().close();
						process.getErrorStream().close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					process.destroy();
				}
			}
			
			File fTestDir=new File(fDir,"test");
			File fTestSentDir=new File(fTestDir,"sents");
			if (!fTestSentDir.exists())
				fTestSentDir.mkdirs();
			File fTestConDir=new File(fTestDir,"cons");
			if (!fTestConDir.exists())
				fTestConDir.mkdirs();
			
			// Same copying for test notes, without the stream cleanup done for training notes.
			for (EmotNote note : folds.lTest)
			{
				try
				{
					Process process = new ProcessBuilder("cp",note.input(),new File(fTestSentDir,new File(note.input()).getName()).getPath()).start();
					process.waitFor();
					BufferedReader brOut=new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line=brOut.readLine())!=null)
						System.out.println(line);
					process = new ProcessBuilder("cp",note.output(),new File(fTestConDir,new File(note.output()).getName()).getPath()).start();
					process.waitFor();
					brOut=new BufferedReader(new InputStreamReader(process.getInputStream()));
					while ((line=brOut.readLine())!=null)
						System.out.println(line);
				}
				catch (Exception e)
				{e.printStackTrace();}
				
			}
		}
	}

	/**
	 * Merges per-label binary models into one weight vector for the latent tagger. Labels are
	 * gathered from all notes, not from one fold. Each "feature weight" line of sModelPrefix.label
	 * becomes the feature conjoined with that label, with its weight divided by 100.
	 */
	public static void OCPCtoLatent(String sSentDir,String sConDir,String sModelPrefix,String sModelOut)
	{
		Set<String> allConcepts=new TreeSet<String>();
		for (EmotNote note : EmotNote.GetNotes(sSentDir,sConDir))
			for (EmotSent sent : note.sentences())
				for (String con : sent.labels())
					allConcepts.add(con);
		
		FeatureFactory ff=new FeatureFactory();
		SimpleWV wvInit=new SimpleWV();
		// Every label found needs a file sModelPrefix.label; for files written by
		// OneClassifierPerConcept, sModelPrefix must include the fold number.
		for (String sLabel : allConcepts)
			for (String sLine : new FileEnum(sModelPrefix+"."+sLabel))
			{
				String[] rgsToks=sLine.split("\\s+");
				String sFeat=rgsToks[0];
				// Weight example: a line "f 2.5" in the file for label L adds the feature built
				// from f and L with weight 0.025.
				double dVal=Double.parseDouble(rgsToks[1])/100;
				wvInit.add(ff.build(sFeat,sLabel),dVal);
			}
		wvInit.saveToFile(sModelOut);
	}

	/**
	 * Runs LatentTagger on all 10 folds, then scores the shared output subdirectory it writes.
	 */
	public static void CrossValLatent(String sSentDir,String sConDir,String sResConfig,double lambda,String sOutDir,String sInModel)
	{
		for (int i=0;i<10;++i)
		{
			System.err.println("Fold "+i);
			// "ALT" is passed through unchanged to request in-fold initialization; any other value
			// names a per-fold initial model sInModel.i.model.
			LatentTagger(sSentDir,sConDir,sResConfig,i,lambda,sOutDir,sInModel.equals("ALT")?sInModel:sInModel+"."+i+".model");
		}
		System.out.println("===");
		EvalOutput(sConDir,new File(sOutDir,"output").getPath());
	}
	
	/**
	 * Latent SVM tagger whose segmentation is hidden and only label sets are known. The model is
	 * first initialized, either by training on sentences with at most one label ("ALT") or by
	 * loading sInModel. Then, for every training sentence, the best derivation that matches its
	 * gold label set is found and used as the target. Each iteration trains Pegasos on those
	 * targets, recomputes them under the new weights, reports the hinge objective and tags the
	 * test notes.
	 */
	public static void LatentTagger(String sSentDir,String sConDir,String sResConfig,int iFold,double lambda,String sOutDir,String sInModel)
	{	
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		final String sModelDir=new File(sOutDir,"models").getPath();
		final String sDebugDir=new File(sOutDir,"debug").getPath();
		final String sConOutDir=new File(sOutDir,"output").getPath();
		File fModelDir=new File(sModelDir);
		if (!fModelDir.exists())
			fModelDir.mkdirs();
		File fConsDir=new File(sConOutDir);
		if (!fConsDir.exists())
			fConsDir.mkdirs();
		File fOutDirGold=new File(sDebugDir,"gold");
		if (!fOutDirGold.exists())
			fOutDirGold.mkdirs();
		File fOutDirResp=new File(sDebugDir,"resp");
		if (!fOutDirResp.exists())
			fOutDirResp.mkdirs();

		List<EmotNote> lAllNote=EmotNote.GetNotes(sSentDir,sConDir);
		Random rand=new Random(RSEED);
		Collections.shuffle(lAllNote,rand);
		Instance<EmotNote> folds=MakeFolds.make(lAllNote,iFold,10,0);
		
		List<EmotSent> lsTrainSents=new ArrayList<EmotSent>();
		for (EmotNote note : folds.lTrain)
			lsTrainSents.addAll(note.sentences());
	
		List<EmotSent> lsTestSents=new ArrayList<EmotSent>();
		for (EmotNote note : folds.lTest)
			lsTestSents.addAll(note.sentences());
		
		System.err.printf("Training on %s, testing on %s%n",lsTrainSents.size(),lsTestSents.size());
		Set<String> allConcepts=new TreeSet<String>();
		for (EmotSent sent : lsTrainSents)
			for (String con : sent.labels())
				allConcepts.add(con);
		// Loop settings: with iMaxIt=1 the main loop runs once; initTime=0 means every iteration
		// starts a fresh PegasosWV rather than warm-starting from wvTag.
		int iMaxIt=1;
		int iInitIt=20;
		int iInternalIt=50;
		int iBeam=100000;
		int iMaxPhrase=30;
		int iOrder=0;
		double dLambda=lambda;
		double dRecFactor=5;
		boolean bScale=false;
		int initTime=0;
		FeatureFactory ff=new FeatureFactory();
		// The extractor is shared, mutable state: setGoldDerivation changes how later tag calls
		// score, so the order of set and reset calls below matters.
		EmotTagFeatureExtractor tfex=new EmotTagFeatureExtractor(ff,iOrder,res,5.0,1.0,allConcepts.size(),bScale);
		// The full tag dictionary: every training label plus OUTSIDE.
		AnotOTagDict dictAll=new AnotOTagDict(allConcepts,OUTSIDE);
		List<Derivation> lTrain=new ArrayList<Derivation>();
		SimpleWV wvTag=null,wvInit=null;

		// INITIALIZATION
		if (sInModel.equals("ALT"))
		{
			// train on sentences with at most one label
			List<Derivation> lInitTrain=new ArrayList<Derivation>();
			// Multi-label sentences are skipped; the rest become fully specified derivations.
			for (EmotSent sent : lsTrainSents)
				if (sent.labels().size()>1)
					continue;
				else
				{
					List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence()));
					Input in=new Input(lsInput);
					Derivation dInit=new Derivation(in);
					// With no label every token is tagged OUTSIDE; with exactly one label the
					// whole trimmed sentence becomes a single operation carrying that label.
					if (sent.labels().size()!=1)
					{
						for (String s : in.inSeq())
							dInit.add(new Operation(s,OUTSIDE));
					}
					else
						dInit.add(new Operation(sent.sentence().trim(),sent.labels().toArray(new String[0])[0]));
					// Each initial derivation is closed with the extractor's end-of-sentence
					// operation and then finished.
					dInit.add(new Operation(tfex.eos()));
					dInit.finish();
					lInitTrain.add(dInit);
				}

			// Initial training iterations
			IWeightVector wvLearn=new PegasosWV(dLambda);
			IExSampler<Derivation> lTrainShuf=new ShuffleListExSampler<Derivation>(lInitTrain,rand);
			DPTagger tagger=new DPTagger(wvLearn,tfex,dictAll,iBeam,iMaxPhrase);
			File f;
			try
			{
				// The temporary file only carries the trained weights into a SimpleWV and is
				// deleted afterwards; on an IOException wvTag and wvInit stay null.
				f=File.createTempFile("init", "model");
				TrainSetMatchingSVM.train(tagger,tfex,lTrainShuf,iInitIt,f.getAbsolutePath());
				wvTag=wvInit=new SimpleWV(f.getAbsolutePath(),ff);
				f.delete();
			}
			catch (IOException e)
			{e.printStackTrace();}
		}
		else
		{
			// Both variables refer to the same loaded vector until the main loop replaces wvTag.
			wvTag=wvInit=new SimpleWV(sInModel,ff);
		}
				
		// calculate max-loss derivations
		int iNumPunt=0;
		double dTotalLoss=0;
		PrecRec pr=new PrecRec();
		for (EmotSent sent : lsTrainSents)
		{	
			List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence()));
			Input in=new Input(lsInput);
			// This tagger may use only the sentence's gold labels plus OUTSIDE, and the matcher
			// built from those labels limits the search to derivations that yield that label set.
			DPTagger tagger=new DPTagger(wvInit,tfex,new AnotOTagDict(sent.labels(),OUTSIDE),iBeam,iMaxPhrase);
			// Clears any gold derivation left from the previous sentence before the oracle search.
			tfex.setGoldDerivation(null);
			Pair<Derivation,Double> pdd=tagger.bestMatchingDerivation(in,new LabelSetDerivMatcher(sent.labels()));
			Derivation dOracle=pdd.fst;
			double dGoldScore=pdd.snd;
			// With no matching derivation the sentence adds nothing to lTrain or to the loss, but
			// it is still tagged for precision and recall.
			if (dOracle!=null)
			{
				lTrain.add(dOracle);
				// From here the extractor scores against this oracle, so the next tag call gives
				// the derivation treated as maximum-loss.
				tfex.setGoldDerivation(dOracle);
				// Counts oracles whose loss against themselves is not zero.
				if (!MathUtils.almostEqual(tfex.calcLoss(dOracle), 0.0))
					++iNumPunt;
				tagger=new DPTagger(wvInit,tfex,dictAll,iBeam,iMaxPhrase);
				Derivation dMaxLoss=tagger.tag(in);
				double dMaxLossScore=wvInit.score(tagger.extractFeatures(dMaxLoss));
				// Hinge term: loss 2, max-loss score 3.5 and gold score 4 add 1.5; if the max-loss
				// derivation trails the gold one by more than its loss, nothing is added.
				dTotalLoss+=Math.max(0.0,tfex.calcLoss(dMaxLoss)+dMaxLossScore-dGoldScore);
			}
			
			// When no oracle was found, tagger is still the one restricted to the gold labels, so
			// this response can use only those labels.
			tfex.setGoldDerivation(null);
			Derivation dResp=tagger.tag(in);
			Set<String> sRespLabels=LabelSetFromDeriv(dResp);
			pr.addSet(sent.labels(),sRespLabels);
		}
		// Objective = mean hinge over sentences that had an oracle + λ/2·‖w‖², which shows
		// progress in the latent SVM.
		double dObj=dTotalLoss/lTrain.size()+dLambda/2*wvInit.squaredNorm();
		System.err.println("Detected "+iNumPunt+" non-zero-loss sentences");
		System.err.printf("SVM objetive after iteration -1 is %1.4f, loss=%1.2f, norm=%1.2f%n",dObj,dTotalLoss/lTrain.size(),wvInit.squaredNorm());
		
		System.err.println(pr.microScore());
				
		// MAIN LATENT TRAINING LOOP
		String sOutModel=new File(sModelDir,"latent."+iFold+".model").getPath();
		// Each iteration retrains on the current oracles, then recomputes them under the new
		// weights, which lets the hidden segmentation change between iterations.
		for (int it=0;it<iMaxIt;++it)
		{
			//train on derivation latent model
			IWeightVector wvLearn=new PegasosWV(dLambda);
			// Warm-starting from wvTag happens only when initTime is positive.
			if (initTime>0)
				wvLearn=new PegasosWV(dLambda,wvTag,initTime);
			IExSampler<Derivation> lTrainShuf=new ShuffleListExSampler<Derivation>(lTrain,rand);
			DPTagger tagger=new DPTagger(wvLearn,tfex,dictAll,iBeam,iMaxPhrase);
			// Writes the model to models/latent.iFold.model and reloads it as wvTag, so every
			// later step in the iteration uses the new weights.
			TrainSetMatchingSVM.train(tagger,tfex,lTrainShuf,iInternalIt,sOutModel);
			wvTag=new SimpleWV(sOutModel,ff);
			// Clearing is safe because the loop below rebuilds lTrain from new oracles for the
			// next iteration.
			lTrain.clear();
			double dIterLoss=0;
			int iIterPunt=0;
			PrecRec prIter=new PrecRec();
			// Same oracle, hinge and training-score pass as before the loop, now under wvTag.
			for (EmotSent sent : lsTrainSents)
			{	
				List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence()));
				Input in=new Input(lsInput);
				DPTagger taggerTrain=new DPTagger(wvTag,tfex,new AnotOTagDict(sent.labels(),OUTSIDE),iBeam,iMaxPhrase);
				tfex.setGoldDerivation(null);
				Pair<Derivation,Double> pdd=taggerTrain.bestMatchingDerivation(in,new LabelSetDerivMatcher(sent.labels()));
				Derivation dOracle=pdd.fst;
				double dGoldScore=pdd.snd;
				if (dOracle!=null)
				{
					lTrain.add(dOracle);
					tfex.setGoldDerivation(dOracle);
					if (!MathUtils.almostEqual(tfex.calcLoss(dOracle),0.0))
						++iIterPunt;
					taggerTrain=new DPTagger(wvTag,tfex,dictAll,iBeam,iMaxPhrase);
					Derivation dMaxLoss=taggerTrain.tag(in);
					double dMaxLossScore=wvTag.score(taggerTrain.extractFeatures(dMaxLoss));
					dIterLoss+=Math.max(0.0,tfex.calcLoss(dMaxLoss)+dMaxLossScore-dGoldScore);
				}
				tfex.setGoldDerivation(null);
				Derivation dResp=taggerTrain.tag(in);
				Set<String> sRespLabels=LabelSetFromDeriv(dResp);
				prIter.addSet(sent.labels(),sRespLabels);
			}

			System.err.println("Detected "+iIterPunt+" non-zero-loss sentences");
			System.err.printf("SVM objetive after iteration %s is %1.4f, loss=%1.2f, norm=%1.2f%n",it,dIterLoss/lTrain.size()+dLambda/2*wvTag.squaredNorm(),dIterLoss/lTrain.size(),wvTag.squaredNorm());
			System.err.println(prIter.microScore());
			System.err.println();
			
			//test on new model
			prIter=new PrecRec();
			// One full-dictionary tagger is built per iteration and reused for every test
			// sentence.
			DPTagger taggerIter=new DPTagger(wvTag,tfex,dictAll,iBeam,iMaxPhrase);
			for (EmotNote note : folds.lTest)
			{
				List<String> toPrint=new ArrayList<String>();
				List<String> toDebugResp=new ArrayList<String>();
				List<String> toDebugGold=new ArrayList<String>();
				for (EmotSent sent : note.sentences())
				{
					List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence()));
					Input in=new Input(lsInput);
					
					// The predicted label set, written one concept line per label, goes to output/
					// for EvalOutput; the concepts located in the derivation go to debug/resp.
					Derivation dResp=taggerIter.tag(in);
					Set<String> resp=LabelSetFromDeriv(dResp);
					for (String label : resp)
						toPrint.add(sent.printConcept(label,false));
					for (Concept con : ConceptsFromDeriv(dResp, sent.index()))
						toDebugResp.add(con.toString());
					
					// debug/gold holds the best derivation under the current model that yields the
					// true label set.
					DPTagger tspec=new DPTagger(wvTag,tfex,new AnotOTagDict(sent.labels(),OUTSIDE),iBeam,iMaxPhrase); 
					Derivation dGold=tspec.bestMatchingDerivation(in,new LabelSetDerivMatcher(sent.labels())).fst;
					// When no such derivation exists the response stands in, so every sentence
					// still has debug lines.
					if (dGold==null)
						dGold=dResp;
					for (Concept con : ConceptsFromDeriv(dGold, sent.index()))
						toDebugGold.add(con.toString());
					
					prIter.addSet(sent.labels(),resp);
				}
				// All three files take the gold concept file's name, which keeps the output and
				// debug directories aligned with the gold directory.
				String sConName=new File(note.output()).getName();
				ItWriter.write(toPrint,new File(sConOutDir,sConName).getAbsolutePath());
				ItWriter.write(toDebugResp,new File(fOutDirResp,sConName).getAbsolutePath());
				ItWriter.write(toDebugGold,new File(fOutDirGold,sConName).getAbsolutePath());
			}
			
			System.err.println(prIter.microScore());
			System.err.println(prIter.microRecord());
			
		}
	}
	
	/**
	 * Tags unlabelled notes with a saved latent model, taking the label inventory from the model's
	 * own feature names.
	 */
	public static void LatentTest(String sModelFile,String sResConfig,String sSentDir, String sOutDir)
	{
		File fOutDir=new File(sOutDir);
		if (!fOutDir.exists())
			fOutDir.mkdirs();
		EmotResourceManager res=new EmotResourceManager(sResConfig);
		FeatureFactory ff=new FeatureFactory();
		SimpleWV wv=new SimpleWV(sModelFile,ff);
		Set<String> allConcepts=new TreeSet<String>();
		// Takes the first token of each line, splits it on '~' and keeps the last part as a label
		// unless it starts with "O_"; e.g. "p~q~L 0.3" yields L.
		for (String sLine : new FileEnum(sModelFile))
		{
			String[] rgsToks=sLine.split("\\s+")[0].split("[~]");
			String sConcept=rgsToks[rgsToks.length-1];
			if (!sConcept.startsWith("O_"))
				allConcepts.add(sConcept);
		}
		System.err.printf("Found %s concepts: %s%n",allConcepts.size(),allConcepts);
		// A narrower beam than in training (1000 vs 100000).
		int iBeam=1000;
		int iMaxPhrase=30;
		int iOrder=0;
		EmotTagFeatureExtractor tfex=new EmotTagFeatureExtractor(ff,iOrder,res,0.0,0.0,allConcepts.size(),false);
		AnotOTagDict dictAll=new AnotOTagDict(allConcepts,OUTSIDE);
		DPTagger tagger=new DPTagger(wv,tfex,dictAll,iBeam,iMaxPhrase);
		List<EmotNote> lTest=EmotNote.GetNotes(sSentDir);
		for (EmotNote note : lTest)
		{
			List<String> toPrint=new ArrayList<String>();
			for (EmotSent sent : note.sentences())
			{
				List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence()));
				Input in=new Input(lsInput);
				Derivation dResp=tagger.tag(in);
				Set<String> resp=LabelSetFromDeriv(dResp);
				for (String con : resp)
					toPrint.add(sent.printConcept(con,false));
			}
			ItWriter.write(toPrint,new File(sOutDir,WordUtils.changeExtension(new File(note.input()).getName(),"con")).getAbsolutePath());
		}
	}

	/**
	 * Scores a response directory against a gold directory and prints micro precision and recall
	 * over concepts reduced with boundaryLessVersion, pooled across all file pairs.
	 */
	public static void EvalOutput(String sGoldDir, String sOutDir)
	{
		File fGold=new File(sGoldDir);
		File fResp=new File(sOutDir);
		PrecRec pr=new PrecRec();
		
		List<String> lsGold=Arrays.asList(fGold.list(EmotNote.GetConFilter()));
		List<String> lsResp=Arrays.asList(fResp.list(EmotNote.GetConFilter()));
		Collections.sort(lsGold);
		Collections.sort(lsResp);
		
		// Pairing is positional after sorting, so unequal file counts would misalign every pair;
		// the command stops with "Not finished" instead.
		if (lsGold.size()!=lsResp.size())
		{
			System.out.println(sOutDir+"\t"+"Not finished");
			return;
		}
		
		// Each response file is matched to the gold file at the same sorted position; assert
		// checks that the names agree only when assertions are enabled.
		for (Pair<String, String> pss : PairEnum.of(lsGold,lsResp))
		{
			assert pss.fst.equals(pss.snd);
			Set<Concept> sGold=new HashSet<Concept>();
			for (String sLine : new FileEnum(new File(sGoldDir,pss.fst).getAbsolutePath()))
			{
				Concept conGold=new Concept(sLine);
				sGold.add(conGold.boundaryLessVersion());
			}
			Set<Concept> sResp=new HashSet<Concept>();
			
			for (String sLine : new FileEnum(new File(sOutDir,pss.snd).getAbsolutePath()))
			{
				sResp.add(new Concept(sLine).boundaryLessVersion());
			}
			// Concepts are compared as whole objects, so a response scores only if its reduced
			// form equals a gold one.
			pr.addSet(sGold, sResp);
		}
		System.out.println(sOutDir+"\t"+pr.microRecord()+"\t"+pr.microScore());
	}
	
	/**
	 * Prints an HTML fragment for each note: a heading with its input file name, then for each
	 * sentence the gold and response concepts compared by Concept.compareConceptSets, with rule
	 * lines separating sentences and notes.
	 */
	public static void AnalyzeErrors(String sSentDir,String sGoldConDir,String sRespConDir)
	{
		List<EmotNote> lGoldNote=EmotNote.GetNotes(sSentDir,sGoldConDir);
		List<EmotNote> lRespNote=EmotNote.GetNotes(sSentDir,sRespConDir);
		
		// Both note lists are read from the same sentence directory, so positional pairing relies
		// on GetNotes returning notes and sentences in the same order each time.
		for (Pair<EmotNote,EmotNote> pnn : PairEnum.of(lGoldNote,lRespNote))
		{
			System.out.printf("<H2>%s</H2>%n", new File(pnn.fst.m_sInputFile).getName());
			for (Pair<EmotSent,EmotSent> pss : PairEnum.of(pnn.fst.sentences(),pnn.snd.sentences()))
			{
				assert pss.fst.sentence().equals(pss.snd.sentence());
				List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(pss.fst.sentence()));
				Set<Concept> goldSet=pss.fst.boundarylessConcepts();
				Set<Concept> respSet=pss.snd.boundarylessConcepts();
				System.out.println(Concept.compareConceptSets(lsInput,goldSet,respSet));
				System.out.println("<HR>"); // separate sentences
			}
			System.out.println("<HR>");
			System.out.println("<HR>");
		}
	}

	/**
	 * Same report as AnalyzeErrors, but it compares full concepts instead of their reduced forms,
	 * so boundary differences show up.
	 */
	public static void DebugErrors(String sSentDir,String sGoldConDir,String sRespConDir)
	{
		List<EmotNote> lGoldNote=EmotNote.GetNotes(sSentDir,sGoldConDir);
		List<EmotNote> lRespNote=EmotNote.GetNotes(sSentDir,sRespConDir);
		
		for (Pair<EmotNote,EmotNote> pnn : PairEnum.of(lGoldNote,lRespNote))
		{
			System.out.printf("<H2>%s</H2>%n", new File(pnn.fst.m_sInputFile).getName());
			for (Pair<EmotSent,EmotSent> pss : PairEnum.of(pnn.fst.sentences(),pnn.snd.sentences()))
			{
				assert pss.fst.sentence().equals(pss.snd.sentence());
				List<String> lsInput=Arrays.asList(TokUtils.whiteSpaceTokenize(pss.fst.sentence()));
				// Full concepts from the two notes are compared rather than boundaryless ones.
				Set<Concept> goldSet=pss.fst.concepts();
				Set<Concept> respSet=pss.snd.concepts();
				System.out.println(Concept.compareConceptSets(lsInput,goldSet,respSet));
				System.out.println("<HR>"); // separate sentences
			}
			System.out.println("<HR>");
			System.out.println("<HR>");
		}
	}
	
	/**
	 * Compares every training note with every test note and prints the pairs whose token sequences
	 * are nearly the same.
	 */
	public static void CheckForDupes(String sTrainSents,String sTestSents)
	{
		List<EmotNote> lTrain=EmotNote.GetNotes(sTrainSents);
		List<EmotNote> lTest=EmotNote.GetNotes(sTestSents);
		for (EmotNote nTrain : lTrain)
		{
			String sTrainDoc=nTrain.doc();
			List<String> sTrainDocSeq=Arrays.asList(TokUtils.whiteSpaceTokenize(sTrainDoc));
			for (EmotNote nTest : lTest)
			{
				String sTestDoc=nTest.doc();
				List<String> sTestDocSeq=Arrays.asList(TokUtils.whiteSpaceTokenize(sTestDoc));
				// Cheap filter before the costly edit distance: lengths must differ by less than
				// half the longer length. For 100 and 80 tokens, 20 < 50, so the pair passes.
				if (Math.abs(sTrainDocSeq.size()-sTestDocSeq.size())<0.5*Math.max(sTrainDocSeq.size(), sTestDocSeq.size()))
				{
					int iEdits=ArrayUtils.editDistance(sTrainDocSeq,sTestDocSeq);
					// Reported when the token edit distance is below half the longer length; for
					// 100 and 80 tokens, a distance of 40 is reported and 50 is not.
					if (iEdits<0.5*Math.max(sTrainDocSeq.size(),sTestDocSeq.size()))
					{
						System.err.printf("Suspicious pair: %s and %s%n", nTrain.m_sInputFile,nTest.m_sInputFile);
						System.err.println("------");
						System.err.println(sTrainDoc);
						System.err.println("------");
						System.err.println(sTestDoc);
						System.err.println("======");
					}
				}
			}
		}
	}
}
