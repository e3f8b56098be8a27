/*
 * Static command entry points for a dependency-link filtering pipeline. Each command reads text
 * files (per-token feature vectors, dependency tree lines, example or label files, weight files)
 * and writes results to stdout, stderr or model files. The commands fall into three groups:
 * training and testing a latent multi-filter PieceDecoder, training and testing per-filter binary
 * classifiers, and converting or inspecting model, label and log files. Tokens carry global ids:
 * each sentence's tokens are numbered after all earlier sentences' tokens through a running
 * offset, so tree, feature and label files must list tokens in the same order. The static tag sets
 * are shared by ruleFilter, FullTest and the label generators. Combined models hold one block per
 * filter, with each block sized to the feature count plus one and its bias at slot 0.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryEGTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryInstance;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryPATrainer;
import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.EGWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.CostingExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ReplacementExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.WeightAccumulator;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no instance state; the only shared data are the static tag sets below, which are read but
 * never modified.
 */
public class Commands 
{
	// given a feature file, token file, and a model in LSVM format, test the model
	public static void TestLSVM( String sTokFeatFile, String sTestFile, String sModelFile )
	{
		// Tracks the largest token id named by any test example; it is only reported, not used to
		// size anything.
		int iMaxToks = 0;
		List<PieceExample> lTest = new ArrayList<PieceExample>();;
		// Each example's x() supplies the candidate head and modifier token ids, and y() is true
		// when the link should be filtered.
		for( PieceExample p : PieceExample.ReadFromFile( sTestFile ) )
		{
			if( p.x().head() > iMaxToks ) {iMaxToks = p.x().head();}
			if( p.x().mod() > iMaxToks ) {iMaxToks = p.x().mod();}
			lTest.add( p );
		}
		System.err.printf( "Loaded %s examples, with max tokID = %s.%n", lTest.size(), iMaxToks );

		int iMaxFeat = 0;
		List<ArrayRealFV> lTokFeats = new ArrayList<ArrayRealFV>();
		// Line n of the feature file becomes the vector of global token n, so list position equals
		// token id; the first space-separated field (the instance id) is skipped.
		for( String sLine : new FileEnum(sTokFeatFile) )
		{
			String[] rgsToks = sLine.split(" ");
			int iCnt = rgsToks.length;
			int[] rgiFeats = new int[iCnt];
			double[] rgdVals = new double[iCnt];
			
			// slot 0 holds the bias
			rgiFeats[0] = 0;
			// Slot 0, which would hold the skipped id field, is reused for a constant bias of 1.
			// For example, "7 3:0.5 9:1" becomes ids [0,3,9] with values [1,0.5,1].
			rgdVals[0] = 1d;
			for( int i = 1 ; i < iCnt ; ++i )
			{
				String sTok = rgsToks[i];
				String[] rgsSubTok = sTok.split(":");
				rgiFeats[i] = Integer.parseInt(rgsSubTok[0]);
				// Feature id 0 is reserved for the bias; this check only runs when assertions are
				// enabled.
				assert( rgiFeats[i] != 0 );
				rgdVals[i] = Double.parseDouble(rgsSubTok[1]);
				
				if( rgiFeats[i] > iMaxFeat ) {iMaxFeat = rgiFeats[i];}
			}
			lTokFeats.add( new ArrayRealFV( rgiFeats, rgdVals, iCnt ) );
		}

		System.err.printf( "Loaded %s tokens, with max featID = %s.%n", lTokFeats.size(), iMaxFeat );
		
		// The decoder gets one latent choice per PieceFilt value except one.
		int iNumLat = PieceFilt.values().length - 1;
		ArraySimpleWV wv = new ArraySimpleWV( sModelFile );
		// The block size is iMaxFeat+1, so ids 0..iMaxFeat fit in each filter's block. The seeded
		// Random makes decoding repeatable from run to run.
		PieceDecoder dec = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wv, new Random(0l) );
		int iTried = 0;
		int iRight = 0;
		int iFilt = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		for( PieceExample dGold : lTest )
		{
			// Only x() is passed, so the decoder predicts both the filter decision and its latent
			// filter without seeing the gold label.
			PieceExample dResp = dec.classifyStructExample( dGold.x() );
			
			if( dGold.y() == dResp.y() ) {
				++iRight;
				if( dGold.y() ) {++iCorrectFilt;}
				else {++iCorrectKeep;}
			}
			if( dGold.y() ) {++iFilt;}
			else {++iKeep;}
			++iTried;
		}
		// Filt is the share of gold-filtered examples predicted as filtered, and Rec is the share
		// of gold-kept examples predicted as kept. Either ratio prints NaN when its class is
		// empty, because 0.0/0 in double arithmetic gives NaN.
		System.err.printf( "Acc: %1.4f, Filt: %1.4f, Rec: %1.4f%n",
							(double)iRight / iTried, 
							(double)iCorrectFilt / iFilt,
							(double)iCorrectKeep / iKeep );
	}
	
	// train an LSVM
	// dLambda : lambda param passed to the Pegasos weight vector
	// dNegFactor : relative prob of selecting negatives
	// sTokFeatFile : file containing InstID feat1:val1 feat2:val2 ...
	// sTrainFile : file containing training examples
	// sFeatList : list of feature names
	// sModelIn : model file used for initialization
	// sModelOut : file to write out model
	public static void LatentSvmTrain( double dLambda, double dFalseNegCost, double dNegFactor,
									   String sTokFeatFile, String sTrainFile, 
									   String sFeatList, String sModelIn, String sModelOut )
	{
		// Fixing the seed makes the cost sampling and any random latent initialisation repeatable.
		Random rand = new Random(1l);
		// iMaxLatIt sets how many rounds alternate weight training with latent re-inference.
		// iInnerLoops sets the number of trainSVM passes per round, and iNumCombos sets how many
		// independently resampled runs are averaged.
		int iMaxLatIt = 4;
		int iInnerLoops = 10;
		int iNumCombos = 10;
		int iNumDevSamples = 500000;

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		// iMaxFeat is the number of lines in the feature-name list, not the largest id in the
		// token file. With 1000 names, each filter block has 1001 slots, slot 0 being the bias.
		for( String sLine : new FileEnum(sFeatList) ) {++iMaxFeat;}

		int iNumLat = PieceFilt.values().length - 1;
		// The weight vector is laid out as iNumLat consecutive blocks, one per latent filter.
		int iNumFeats = iNumLat * (iMaxFeat+1);

		// If the initial model is all zeros, positives get random latent filters below instead of
		// inferred ones.
		ArraySimpleWV wvInit = new ArraySimpleWV( sModelIn );

		WeightAccumulator accum = new WeightAccumulator();
		
		// The cost function drives CostingExSampler's resampling of the training file in every
		// run.
		ICostFunc<PieceExample> costs = new PieceCost(1d,dNegFactor);

		// This capped, unresampled read is used for precision and recall tracking; it is read once
		// and shared by all runs.
		IExSampler<PieceExample> unSampDev = new ListExSampler<PieceExample>( PieceExample.ReadFromFile( sTrainFile, iNumDevSamples ) );
		System.err.printf( "Collected %s examples (unsampled) for filter and recall tracking%n", unSampDev.size() );

		for( int iRun = 0 ; iRun < iNumCombos ; ++iRun )
		{
			System.err.println(iRun);
			// The training file is re-read and resampled with the shared Random in every run, so
			// each run trains on a different sample.
			IExSampler<PieceExample> train = new CostingExSampler<PieceExample>( 
					PieceExample.ReadFromFile( sTrainFile ), costs, rand ); 
			// The objective sample for this run is built from the resampled training stream,
			// capped at iNumDevSamples.
			IExSampler<PieceExample> dev = new ListExSampler<PieceExample>( train, iNumDevSamples );

			// Each run's Pegasos vector starts from the same initial model, so runs differ only
			// through their samples and the shared Random.
			ArrayPegasosWV wv = new ArrayPegasosWV( iNumFeats, dLambda, wvInit );
			PieceDecoder dec = new PieceDecoder( iNumLat, iMaxFeat+1, dFalseNegCost, lTokFeats, wv, rand );

			// Only positive (filtered) examples carry a latent filter choice, so only they are
			// collected for latent assignment and re-inference.
			List<PieceExample> allPos = new ArrayList<PieceExample>();
			for( PieceExample p : unSampDev )
			{
				if( p.y() ) {allPos.add(p);}
			}
			for( PieceExample p : train )
			{
				if( p.y() ) {allPos.add(p);}
			}

			Counter<PieceFilt> counter = new Counter<PieceFilt>();

			// The norm test is done on wv, which was seeded from wvInit. A near-zero norm means
			// the model cannot rank latent filters yet, so initLatent is used instead.
			boolean bRandInit = MathUtils.almostEqual( wv.squaredNorm(), 0d );
			for( PieceExample ex : allPos )
			{
				if( bRandInit ) {
					ex.setLatent( dec.initLatent( ex ) );
				} else {
					ex.setLatent( dec.inferLatent( ex ) );
				}
				
				// The tally is printed as a percentage per filter to show how positives are spread
				// across latent explanations.
				counter.increment( ex.z().filt );
			}
			for( PieceFilt p : PieceFilt.values() )
			{
				System.err.printf( "%s : %1.1f  ", p, 100d * counter.count(p) / counter.total());
			}
			System.err.println();
			
		    // The label -1 marks the scores taken before any training in this run.
		    System.err.printf( "%s: %s, %s%n", -1, lsvmObj(dev,dec), 
					  							   lsvmPrecRec(unSampDev,dec) );
			
			// Each round first trains the weights with the latent filters held fixed, then
			// re-infers every positive's filter under the new weights.
			for( int i = 0 ; i < iMaxLatIt ; ++i )
			{
				trainSVM( train, dev, dec, iInnerLoops );
				
				counter = new Counter<PieceFilt>();
				int iChanged = 0;
				for( PieceExample ex : allPos )
				{
					PieceLatent z = dec.inferLatent( ex );
					
					// iChanged counts positives whose chosen filter moved, and the printed
					// fraction shows whether the latent assignment is settling.
					if( z.filt != ex.z().filt ) {++iChanged;}
					counter.increment( z.filt );
					ex.setLatent( z );
				}

				System.err.printf( "Changed %1.4f  ", (double)iChanged / counter.total() );
				for( PieceFilt p : PieceFilt.values() )
				{
					System.err.printf( "%s: %1.1f  ", p, 100d * counter.count(p) / counter.total());
				}
				System.err.println();

			    System.err.printf( "%s: %s, %s%n", i, lsvmObj(dev,dec), 
								  			   		  lsvmPrecRec(unSampDev,dec) );
			}
			
			// Each run's model is saved under its own suffix. The running average of all runs so
			// far then overwrites sModelOut, so an interrupted job still leaves the average of the
			// completed runs.
			dec.weights().saveToFile( sModelOut + "." + iRun );
			accum.accumulate(dec.weights());
			accum.average().saveToFile( sModelOut );
		}
	}

	// train the latent model with EG on cost-sampled data, averaging the runs
	public static void SubSampleTrainEG( double dEta, double dC, double dPosFactor,
									   String sTokFeatFile, String sTrainFile,
									   String sFeatList, String sModelIn, String sModelOut )
	{
		// The fixed seed makes sampling, shuffling and random latent initialisation repeatable.
		Random rand = new Random(1l);
		int iMaxLatIt = 2;
		int iNumCombos = 10;

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for( String sLine : new FileEnum(sFeatList) ) {++iMaxFeat;}

		int iNumLat = PieceFilt.values().length - 1;
		int iNumFeats = iNumLat * (iMaxFeat+1);

		// all holds the full unsampled training set and is used only to evaluate the averaged
		// model after each run.
		IExSampler<PieceExample> all = new ListExSampler<PieceExample>( PieceExample.ReadFromFile( sTrainFile ) );
		ArraySimpleWV wvInit = new ArraySimpleWV( sModelIn );
		// dec starts on the initial model but is reassigned inside the loop. From the second run
		// on, latent inference at the start of a run uses the last decoder of the previous run.
		PieceDecoder decInit = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wvInit, rand );
		PieceDecoder dec = decInit;

		WeightAccumulator accum = new WeightAccumulator();
		
		// These costs drive the resampling and the final evaluation, while training itself uses
		// evenCost.
		ICostFunc<PieceExample> costs = new PieceCost(dPosFactor,1d);

		for( int iRun = 0 ; iRun < iNumCombos ; ++iRun )
		{
			System.err.println(iRun);
			IExSampler<PieceExample> train = new CostingExSampler<PieceExample>( 
					PieceExample.ReadFromFile( sTrainFile ), costs, rand ); 
			int iIndex = 0;
			// Positions 0..size-1 are assigned in sampler order, which matches the train.size()
			// slots the EGWeightVector is created with.
			for( PieceExample ex : train ) {ex.setIndex( iIndex++ );}

			List<PieceExample> allPos = new ArrayList<PieceExample>();
			for( PieceExample p : train )
			{
				if( p.y() ) {allPos.add(p);}
			}

			Counter<PieceFilt> counter = new Counter<PieceFilt>();

			// The random-init decision always looks at the initial model, not at the weights
			// learned in earlier runs.
			boolean bRandInit = MathUtils.almostEqual( wvInit.squaredNorm(), 0d );
			for( PieceExample ex : allPos )
			{
				if( bRandInit ) {
					ex.setLatent( dec.initLatent( ex ) );
				} else {
					ex.setLatent( dec.inferLatent( ex ) );
				}
				
				counter.increment( ex.z().filt );
			}
			for( PieceFilt p : PieceFilt.values() )
			{
				System.err.printf( "%s : %1.1f  ", p, 100d * counter.count(p) / counter.total());
			}
			System.err.println();

			EGWeightVector wv = null;
			PieceEG eg = null;
			// Training uses uniform costs; any per-class weighting in this command comes through
			// the resampling done with costs.
			ICostFunc<PieceExample> evenCost = new PieceCost(1d,1d);
			// The tolerance is halved after each round, so the rounds run at 0.05 and then 0.025.
			double dEps = 0.05;
			double dFracChanged = 1d;
			for( int i = 0 ; i < iMaxLatIt ; ++i )
			{
				// The first round starts fresh, and later rounds copy-construct from the previous
				// vector to warm-start.
				if( wv == null ) {
					wv = new EGWeightVector( dC, dEta, iNumFeats, train.size() );
				} else {
					wv = new EGWeightVector( wv );
				}
				if( eg == null ) {
					eg = new PieceEG();
				} else {
					// The second constructor argument is true when more than 1% of positives
					// changed filter in the previous round.
					eg = new PieceEG( eg, dFracChanged > 0.01 );
				}
				// A new decoder is bound to the current vector so inference after training uses
				// the new weights.
				dec = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wv, rand );
				eg.train( train, evenCost, wv, dec, dEps, sModelOut );
				dEps /= 2d;

				counter = new Counter<PieceFilt>();
				int iChanged = 0;
				for( PieceExample ex : allPos )
				{
					PieceLatent z = dec.inferLatent( ex );
					
					if( z.filt != ex.z().filt ) {++iChanged;}
					counter.increment( z.filt );
					ex.setLatent( z );
				}

				dFracChanged = (double)iChanged / counter.total();
				System.err.printf( "Changed %1.4f  ", dFracChanged );
				for( PieceFilt p : PieceFilt.values() )
				{
					System.err.printf( "%s: %1.1f  ", p, 100d * counter.count(p) / counter.total());
				}
				System.err.println();
			}

			// Only the run's final vector is accumulated. The average is saved after every run,
			// and latents for all examples are re-inferred under it before evaluateLight runs.
			accum.accumulate( wv );
			IWeightVector wvAvg = accum.average();
			wvAvg.saveToFile( sModelOut );
			PieceDecoder decSum = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wvAvg, rand );
			for( PieceExample ex : all )
			{
				ex.setLatent( decSum.inferLatent( ex ) );
			}
			PieceEG.evaluateLight( wvAvg, dC, decSum, all, costs );
		}
	}

	// train a latent SVM whose example costs are reassigned after each latent iteration
	public static void DynWeightSVM( double dC, double dPosCost, String sTokFeatFile, String sTrainFile,
									 String sFeatList, String sModelIn, int iSeed, String sModelOut )
	{
		// The seed comes from the caller, so different seeds give different shuffles for the same
		// data.
		Random rand = new Random(iSeed);
		int iMaxLatIt = 4;
		double dEps = 0.05;

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for( String sLine : new FileEnum(sFeatList) ) {++iMaxFeat;}

		int iNumLat = PieceFilt.values().length - 1;
		// This layout has iNumLat+1 blocks, one more than LatentSvmTrain and SubSampleTrainEG use,
		// so models from those commands do not line up with this one.
		int iNumFeats = (iNumLat+1) * (iMaxFeat+1);

		ArraySimpleWV wvInit = new ArraySimpleWV( sModelIn );
		PieceDecoder decInit = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wvInit, rand );

		List<PieceExample> lTrain = new ArrayList<PieceExample>();
		// assignCosts reads the examples, writes the training list into lTrain and returns
		// per-example costs. Its flag tells it whether the initial model is all zeros.
		PieceIndexCost indexCost = decInit.assignCosts( PieceExample.ReadFromFile( sTrainFile ),
				MathUtils.almostEqual( wvInit.squaredNorm(), 0d ), lTokFeats.size(), iNumLat, dPosCost, lTrain );
		IExSampler<PieceExample> train = new ShuffleListExSampler<PieceExample>( lTrain, rand );

		PrimalDualWeightVector wv = null;
		for( int i = 0 ; i < iMaxLatIt ; ++i )
		{
			// Every round starts a fresh SVM vector with no warm start; only the latent
			// assignments and costs carry over between rounds.
			wv = PrimalDualWeightVector.SVM( dC, iNumFeats );
			PieceDale trainer = new PieceDale();
			PieceDecoder dec = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wv, rand );
			trainer.train( train, indexCost, wv, dec, dEps, rand, sModelOut );
			dEps /= 2d;
			// Costs are recomputed with the decoder just trained, and the flag is false because a
			// trained model now exists.
			indexCost = dec.assignCosts( PieceExample.ReadFromFile( sTrainFile ), false, lTokFeats.size(), iNumLat,
					dPosCost, lTrain );
		}
		// Only the final round's weights are saved.
		wv.saveToFile( sModelOut );
	}

	// train a latent SVM with exponentiated gradient (step size dEta) on the dual
	public static void LatentSvmTrainEG( double dEta, double dC, double dPosCost, String sTokFeatFile,
										 String sTrainFile, String sFeatList, String sModelIn, int iSeed,
										 String sModelOut )
	{
		Random rand = new Random(iSeed);
		int iMaxLatIt = 4;
		double dEps = 0.05;

		// The data is read once and shuffled with the seeded Random; all rounds train on the same
		// examples.
		IExSampler<PieceExample> train = new ShuffleListExSampler<PieceExample>( 
				PieceExample.ReadFromFile( sTrainFile ), rand );
		// Positive examples are weighted by dPosCost and negatives by 1.
		PieceCost cost = new PieceCost( dPosCost, 1d );

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for( String sLine : new FileEnum(sFeatList) ) {++iMaxFeat;}

		int iNumLat = PieceFilt.values().length - 1;
		int iNumFeats = (iNumLat+1) * (iMaxFeat+1);

		ArraySimpleWV wvInit = new ArraySimpleWV( sModelIn );
		PieceDecoder decInit = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wvInit, rand );

		Counter<PieceFilt> counter = new Counter<PieceFilt>();
		boolean bRandInit = MathUtils.almostEqual( wvInit.squaredNorm(), 0d );
		// Unlike the other latent trainers, every example gets a latent assignment here, not only
		// positives.
		for( PieceExample ex : train )
		{
			if( bRandInit ) {
				ex.setLatent( decInit.initLatent( ex ) );
			} else {
				ex.setLatent( decInit.inferLatent( ex ) );
			}
			
			counter.increment( ex.z().filt );
		}
		for( PieceFilt p : PieceFilt.values() )
		{
			System.err.printf( "%s : %1.1f  ", p, 100d * counter.count(p) / counter.total());
		}
		System.err.println();

		EGWeightVector wv = null;
		double dFracChanged = 1d;
		for( int i = 0 ; i < iMaxLatIt ; ++i )
		{
			// A fresh EG vector is built each round with one dual slot per training example.
			wv = new EGWeightVector( dC, dEta, iNumFeats, train.size() );
			PieceEG eg = new PieceEG();
			PieceDecoder dec = new PieceDecoder( iNumLat, iMaxFeat+1, 1d, lTokFeats, wv, rand );
			eg.train( train, cost, wv, dec, dEps, sModelOut );
			dEps /= 2d;

			counter = new Counter<PieceFilt>();
			int iChanged = 0;
			for( PieceExample ex : train )
			{
				PieceLatent z = dec.inferLatent( ex );
				
				if( z.filt != ex.z().filt ) {++iChanged;}
				counter.increment( z.filt );
				ex.setLatent( z );
			}

			// The changed fraction is only printed here; nothing else in this command reads it.
			dFracChanged = (double)iChanged / counter.total();
			System.err.printf( "Changed %1.4f  ", dFracChanged );
			for( PieceFilt p : PieceFilt.values() )
			{
				System.err.printf( "%s: %1.1f  ", p, 100d * counter.count(p) / counter.total());
			}
			System.err.println();
		}
		wv.saveToFile( sModelOut );
	}

	// given an object and some examples, calculate the svm score
	private static String lsvmObj( IExSampler<PieceExample> dev, PieceDecoder dec )
	{
		double dLoss = 0d;
		double dNegLoss = 0d;
		int iTried = 0;
		int iRight = 0;
		int iTriedNeg = 0;

		for( PieceExample dGold : dev )
		{
			// getLossSum returns the gold and the predicted structure, each with a score and a
			// feature vector, for the current weights.
			PieceDecLossSum sum = dec.getLossSum( dGold );
			
			// Ties count as errors because the test is strict.
			if( sum.gold.score > sum.resp.score ) {++iRight;}
			// Hinge loss: max(0, loss(gold label, predicted label) + predicted score − gold
			// score). With loss 1, predicted score 0.3 and gold score 0.8, this example adds 0.5.
			double dThisLoss = Math.max( 0, dec.loss( dGold.y(), sum.resp.ex.y() ) 
											+ sum.resp.score - sum.gold.score );			
			
			dLoss += dThisLoss; 
			if( !dGold.y() ) {
				dNegLoss += dThisLoss;
				++iTriedNeg;
			}
			++iTried;
		}
		
		// The weight vector computes the objective from the error count, the example count and the
		// summed loss. NegLoss prints NaN when the sample has no negatives.
		return String.format( "Obj: %1.6f, NegLoss: %1.6f, AvgLoss: %1.6f, SqrdNorm: %1.4f", 
							  dec.weights().obj( iRight, iTried, dLoss ),
							  dNegLoss / iTriedNeg,
							  dLoss / iTried,
							  dec.weights().squaredNorm() );
	}

	// given some examples, report the precision and recall
	private static String lsvmPrecRec( Iterable<PieceExample> dev, PieceDecoder dec )
	{
		int iTried = 0;
		int iRight = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		for( PieceExample dGold : dev )
		{
			PieceExample dResp = dec.classifyStructExample( dGold.x() );
			
			if( dGold.y() == dResp.y() ) {
				++iRight;
			}
			// iCorrectFilt counts examples that are filtered in both gold and prediction. The
			// printed Filt ratio divides it by all examples tried, not by the gold-filtered count
			// as TestLSVM does.
			if( dGold.y() && dResp.y() ) {
				++iCorrectFilt;
			}
			if( (!dGold.y()) && (!dResp.y()) ) {
				++iCorrectKeep;
			}
			// Rec divides correctly kept links by all gold-kept links.
			if( !dGold.y() ) {
				++iKeep;
			}
			++iTried;
		}
		return String.format( "Acc: %1.4f, Filt: %s / %s = %1.4f, Rec: %s / %s = %1.4f", 
						(double)iRight / iTried,
						iCorrectFilt, iTried, (double)iCorrectFilt / iTried,
						iCorrectKeep, iKeep, (double)iCorrectKeep / iKeep );
	}

	// given an object and training examples, train the SVM
	private static void trainSVM( IExSampler<PieceExample> train, IExSampler<PieceExample> dev, 
			PieceDecoder dec, int iNumIt )
	{
		for( int i = 0 ; i < iNumIt ; ++i )
		{
			int iNumExamples = 0;
			int iNumErrors = 0;
			int iNumNegErrors = 0;
			int iNumPosErrors = 0;
			double dTotalLoss = 0d;
			
			for( PieceExample dGold : train )
			{
				PieceDecLossSum sum = dec.getLossSum( dGold );
				
				// An update happens whenever the margin is violated, i.e. the gold score does not
				// beat the predicted score plus the loss. Gold 1.0, predicted 0.5 and loss 1
				// violates by 0.5 and triggers an update.
				if( sum.gold.score < sum.resp.score + dec.loss( dGold.y(), sum.resp.ex.y() ) )
				{
					dTotalLoss += dec.loss( dGold.y(), sum.resp.ex.y() ) 
					    + sum.resp.score - sum.gold.score;
					// The update receives the gold and predicted feature vectors and moves the
					// weights toward gold and away from the prediction.
					dec.weights().update( sum.gold.fv, sum.resp.fv );
					++iNumErrors;
					if( dGold.y() ) {++iNumPosErrors;}
					else {++iNumNegErrors;}
				} else {
					// tick is called instead of update, so the weight vector still registers an
					// example that caused no change.
					dec.weights().tick();
				}
				
				++iNumExamples;
				// A progress mark is printed every 500000 examples.
				if( iNumExamples % 500000 == 0 ) {System.err.printf("%s ", iNumExamples / 500000);}
			}
			System.err.printf( "%s (%s/%s) updates for %1.2f avg loss.%n", 
							iNumErrors, iNumPosErrors, iNumNegErrors, dTotalLoss / iNumExamples );
		}
	}

	/**
	 * POS tags whose token may not head a real token. The set holds both raw tags such as "#" and
	 * ":" and their rewritten forms "|" and ";". ruleFilter looks up only rewritten tags, while
	 * FullTest, RootLabels and NAHLabels look up raw tags.
	 */
	static Set<String> notAHead = new HashSet<String>(
		    Arrays.asList( "''", ",", ".", ";", "CC", "PRP$", "PRP", "``", "RRB", "LRB", "EX",
		    				"|", "#", ":" ) );

	/**
	 * Modifier tags for which ruleFilter cuts any link whose head lies to the left, including
	 * ROOT.
	 */
	static Set<String> noHeadToLeft = new HashSet<String>(
		    Arrays.asList( "LS", "PRP$" ) );
	
	/**
	 * Modifier tags for which ruleFilter cuts any link whose head lies to the right.
	 */
	static Set<String> noHeadToRight = new HashSet<String>(
		    Arrays.asList( ".", "RP" ) );

	static Set<String> possibleRoot = DepTreeFacts.possibleRoot;
	
	/**
	 * Head and modifier tag pairs that ruleFilter always cuts. Each entry is built like
	 * ruleFilter's key: tags in sentence order joined by "<", each prefixed with h for head or m
	 * for modifier, with ROOT always the leftmost h.
	 */
	static Set<String> noSortedPair = new HashSet<String>(
		    Arrays.asList( "mVBP<hRP", "mVBZ<hWRB", "mVBD<hWP", "hMD<m$", "mMD<h$", "hROOT<mEX",
		    		"mVB<hWP", "mVBD<hWRB", "mVBP<hJJR", "hRP<mVB", "hWP<mPRP", "mWRB<hTO", "mVB<hWRB",
		    		"hWP<mCC", "mPRP$<hMD", "mVBG<hJJR", "mWP<hVBN", "hWDT<mVBG", "mWDT<hVBG",
		    		"mRRB<hCD", "hCD<mLRB", "hRBS<mNN", "mVBD<hRBR", "mVBZ<hWP", "m''<hTO",
		    		"mVBD<hNNPS", "hMD<mPOS", "m``<hDT", "hPOS<mMD", "hPOS<mVBP", "mNNPS<hTO",
		    		"hNNPS<mVB", "mWP<hTO", "mEX<hJJ", "hCD<mNNPS", "mPRP<hRP", "hJJ<mLRB",
		    		"hPOS<m$", "hNNPS<mCC", "mPRP<h$", "mRRB<hJJ", "mEX<hNNP", "hTO<mRP",
		    		"mTO<hRP", "hPOS<mPOS", "hRBR<mNNS", "mVBZ<hRP", "hJJS<mCD", "mVBN<hWDT",
		    		"hWRB<mPRP", "hPOS<mPRP", "mTO<hWDT", "mRRB<hDT", "hROOT<mLRB", "hROOT<mRRB",
		    		"mVBD<h$", "mEX<hDT", "mCD<hWDT", "mNNS<hWRB", "mVB<hJJR", "hDT<mLRB",
		    		"mCD<hRBR", "mEX<hIN", "mVB<hWDT", "hRBR<mDT", "mRBR<hDT", "mDT<hWDT",
		    		"hDT<mJJS", "hJJS<mNNS", "hNNP<mRBR", "hNNPS<mNNS", "hROOT<mPRP", "hTO<m.",
		    		"m``<hTO", "mMD<hTO", "mNNP<hDT", "mNNP<hRBR", "mPOS<hDT", "mPOS<hIN",
		    		"mTO<hPOS", "mWDT<hTO", "hCD<mNNP", "hCD<mNNS", "hCD<mPOS", "hCD<mPRP",
		    		"hDT<m.", "hDT<m$", "hDT<mDT", "hDT<mNN", "hDT<mNNP", "hDT<mNNPS",
		    		"hDT<mNNS", "hDT<mPOS", "hDT<mPRP", "hDT<mVB", "hDT<mWRB", "hJJ<mDT",
		    		"hJJ<mNNPS", "hJJ<mPOS", "hJJR<mDT", "hJJS<m.", "hJJS<mDT", "hJJS<mNNP",
		    		"hMD<mTO", "h$<mTO", "hNN<mJJS", "hNNP<m$", "hNNP<mDT", "hNNP<mJJR",
		    		"hNNP<mRP", "hNNPS<mDT", "hNNPS<mJJ", "hPOS<mCD", "hPOS<mDT", "hPOS<mNNS",
		    		"hPOS<mVBZ", "hROOT<m``", "hROOT<m;", "hROOT<m.", "hROOT<m''", "hROOT<mDT",
		    		"hROOT<mJJS", "hROOT<mTO", "hRP<mDT", "hWDT<mCD", "hWDT<mDT", "hWDT<mNNP",
		    		"hWDT<mTO", "mDT<hTO", "mDT<hWP", "mDT<hWRB", "m$<hTO", "mIN<hDT",
		    		"mIN<hRBR", "mIN<hRP", "mIN<hTO", "mIN<hWDT", "mJJ<hDT", "mJJ<hWDT",
		    		"mJJR<hDT", "mJJS<hDT", "mMD<hDT", "mMD<hJJ", "mNN<hDT", "mNN<hTO",
		    		"mNNP<hIN", "mNNP<hRP", "mNNP<hTO", "mNNP<hWDT", "mNNS<hTO", "mNNS<hWDT",
		    		"mPOS<hTO", "mPRP$<hDT", "mPRP$<hIN", "mPRP$<hRB", "mPRP$<hTO", "mPRP$<hVB",
		    		"mTO<hDT", "mTO<hTO", "mTO<hVBN", "mVBD<hCD", "mVBD<hDT", "mVBD<hJJR",
		    		"mVBD<hNNP", "mVBD<hRB", "mVBD<hTO", "mVBG<hDT", "mVBG<hIN", "mVBG<hTO",
		    		"mVB<h$", "mVB<hCD", "mVB<hDT", "mVB<hIN", "mVB<hJJ", "mVB<hVBN",
		    		"mVBN<hDT", "mVBN<hIN", "mVBN<hTO", "mVBP<hDT", "mVBP<hTO", "mVBZ<hDT",
		    		"mVBZ<hTO", "mWDT<hJJ", "mWDT<hNNP", "mWDT<hRB", "mWDT<hVB", "mWDT<hVBN",
		    		"mWP<hDT", "mWP<hJJ", "mWRB<hDT", "mWRB<hNNP", "hROOT<m," ) );
	
	// return true if a rule removes the link from head j to modifier i, false otherwise
	private static boolean ruleFilter( int i, int j, Sentence sent )
	{
		// The same rewriting is applied to both tags so they match the set entries, which use "|"
		// and ";".
		String sMod = sent.tag(i).replace( '#', '|' ).replace( ':', ';' );
		String sHead = "ROOT";
		// A head index of -1 stands for ROOT, and the key uses ROOT as the head tag.
		if( j != -1 ) {sHead = sent.tag(j).replace( '#', '|' ).replace( ':' , ';' );}
		// The head comes first when it precedes the modifier or is ROOT. A DT head at 2 with an NN
		// modifier at 5 gives "hDT<mNN".
		String sPair = String.format("h%s<m%s",sHead,sMod);
		// The modifier comes first when it precedes the head. A TO modifier at 1 with a VB head at
		// 4 gives "mTO<hVB".
		if( i < j ) {sPair = String.format("m%s<h%s",sMod,sHead);}
		
		// Because && binds tighter than ||, any one of four conditions cuts the link. A head index
		// of -1 counts as left of every modifier.
		if( ((j != -1) && notAHead.contains(sHead) ) ||
			(j < i) && noHeadToLeft.contains( sMod ) ||
			(j > i) && noHeadToRight.contains( sMod ) ||
			noSortedPair.contains(sPair) )
		{
			return true;
		}
		return false;
	}

	// return the list of filters that we know apply to token i
	private static List<PieceFilt> canFilter( 
			int i, int j, DepTree dt, boolean[] isAHead, int iRoot, List<Integer> liRoots ) 
	{
		// Filters are judged against the gold tree: each one added is true for this candidate
		// link, so a non-empty result means the link can be explained as filtered.
		List<PieceFilt> toRet = new ArrayList<PieceFilt>();
		
		// NAH applies when the candidate head never heads any token in the gold tree; ROOT is
		// never tested.
		if( (j != -1) && !isAHead[j] )
		{
			toRet.add( PieceFilt.NAH );
		}
		
		// tj is the gold head, -1 for ROOT, so a gold ROOT head counts as lying to the left.
		int tj = dt.head(i);

		if( (j > i) && (tj < i) )
		{
			toRet.add( PieceFilt.HTOL );
		}

		if( (j < i) && (tj > i) )
		{
			toRet.add( PieceFilt.HTOR );
		}

		// HTOL1 applies when the gold head is immediately left and the candidate is some other
		// head. For i=0, i-1 is -1, so a gold ROOT head counts as adjacent.
		if( (j != i-1) && (tj == i-1) )
		{
			toRet.add( PieceFilt.HTOL1 );
		}

		if( (j != i+1) && (tj == i+1) )
		{
			toRet.add( PieceFilt.HTOR1 );
		}

		// HTOL5 applies when the gold head lies within five tokens to the left and the candidate
		// lies outside that window. For i=10, tj=7 and j=3, 10-3=7 exceeds 5, so HTOL5 is added.
		// ROOT as a candidate sits at distance i+1.
		if( ((j > i) || (i-j > 5)) && 
			(i-tj <= 5) && (tj < i) )
		{
			toRet.add( PieceFilt.HTOL5 );
		}

		// HTOR5 mirrors HTOL5 to the right; a ROOT candidate always satisfies j<i.
		if( ((j < i) || (j-i > 5)) &&
			(tj-i <= 5) && (tj > i) )
		{
			toRet.add( PieceFilt.HTOR5 );
		}
		
		// ROOT applies when the sentence's gold root, passed as a global token id, is among the
		// possible roots listed for this link.
		if( !liRoots.isEmpty() )
		{
			if( liRoots.contains( iRoot ) )
			{
				toRet.add( PieceFilt.ROOT );
			}
		}
		return toRet;
	}

	// given a input file of InstID feat1:val1 feat2:val2 ..., read in the features
	private static Pair<Integer, List<ArrayRealFV>> getFeatures( String sTokFeatFile )
	{
		int iMaxFeat = 0;
		List<ArrayRealFV> lTokFeats = new ArrayList<ArrayRealFV>();
		// The two buffers are reused for every line, so a line with more than 99999 feature fields
		// throws ArrayIndexOutOfBoundsException.
		int[] rgiFeats = new int[100000];
		double[] rgdVals = new double[100000];

		for( String sLine : new FileEnum(sTokFeatFile) )
		{
			String[] rgsToks = sLine.split(" ");
			int iCnt = rgsToks.length;
			
			// Slot 0 is the bias with value 1, and the line's leading instance id is skipped, as
			// in TestLSVM.
			rgiFeats[0] = 0;
			rgdVals[0] = 1d;
			for( int i = 1 ; i < iCnt ; ++i )
			{
				String sTok = rgsToks[i];
				String[] rgsSubTok = sTok.split(":");
				rgiFeats[i] = Integer.parseInt(rgsSubTok[0]);
				assert( rgiFeats[i] != 0 );
				rgdVals[i] = Double.parseDouble(rgsSubTok[1]);
				
				if( rgiFeats[i] > iMaxFeat ) {iMaxFeat = rgiFeats[i];}
			}
			lTokFeats.add( new ArrayRealFV( rgiFeats, rgdVals, iCnt ) );
		}

		System.err.printf( "Loaded %s tokens, with max featID = %s.%n", lTokFeats.size(), iMaxFeat );
		// fst is the largest feature id seen across the file, and snd holds the vectors in file
		// order, indexed by global token id.
		return Pair.of( iMaxFeat, lTokFeats );
	}

	public static void FastLinTest( String sTreeFile, String sNARLabels, String sTokLabelIndex )
	{
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iOffset = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;
		
		// One list of predicted labels per PieceFilt, indexed by global token id and filled from
		// .blabel files.
		List<List<Boolean>> filts = new ArrayList<List<Boolean>>();
		for( PieceFilt f : PieceFilt.values() )
		{
			filts.add( new ArrayList<Boolean>() );
		}
		// Each index line is "FILTER<TAB>path"; the path's extension is changed to blabel before
		// reading.
		for( String sLine : new FileEnum(sTokLabelIndex) )
		{
			String[] rgsToks = sLine.split("\t");
			PieceFilt f = PieceFilt.valueOf(rgsToks[0]);
			List<Boolean> labels = filts.get(f.ordinal());
			String sFile = WordUtils.changeExtension( rgsToks[1], "blabel" );
			for( String sBin : new FileEnum(sFile) )
			{
				String[] rgsParts = sBin.split("\t");
				Integer index = Integer.parseInt(rgsParts[0]);
				boolean label = rgsParts[1].equals( "1" );
				
				// Tokens missing from a label file default to false, so they never trigger that
				// filter.
				while( labels.size() <= index ) {labels.add( false );}
				labels.set( index, label );
			}
			// After each file, 10000 extra false entries are appended so lookups a little past the
			// last labelled token read false instead of throwing.
			for( int i = 0 ; i < 10000 ; ++i )
			{
				labels.add( false );
			}
		}
		
		// NAR labels per global token, where "1" means the token is not a possible root.
		List<Boolean> nars = new ArrayList<Boolean>();
		for( String sBin : new FileEnum(sNARLabels) )
		{
			String[] rgsParts = sBin.split("\t");
			Integer index = Integer.parseInt(rgsParts[0]);
			boolean label = rgsParts[1].equals( "1" );
			
			while( nars.size() <= index ) {nars.add( false );}
			nars.set( index, label );
		}

		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree( sLine );
			dt.stripRoot();
			boolean[] rgbPosRoots = new boolean[dt.length()];
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				if( i+iOffset < nars.size() ) {
					// Tokens beyond the NAR list keep Java's default false and are never possible
					// roots.
					rgbPosRoots[i] = ! nars.get( i+iOffset ).booleanValue();
				}
			}
			
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				for( int j = -1 ; j < dt.length() ; ++j )
				{
					if( i == j ) {continue;}
					int toki = i + iOffset;
					int tokj = j + iOffset;
					if( j == -1 ) {
						// tokj stays -1 for ROOT, while j+iOffset passed separately places ROOT
						// just before the sentence for distance tests.
						tokj = -1;
					}
					boolean bTrueLink = (j == dt.head(i));
					
					// check if rules remove the link
					boolean bFilt = ruleFilter( i, j, dt.sentence() );
					
					if( !bFilt )
					{
						List<Integer> posRoots = PieceDecoder.possibleRoots( i, j, iOffset, rgbPosRoots );
						// Hand rules run first; only links they keep are checked against the
						// predicted filter labels.
						bFilt = fastLinFilt( toki, tokj, j+iOffset, filts, posRoots );
					}
					// Links are counted in four ways: gold links, predicted kept, correctly cut
					// non-links and correctly kept gold links.
					if( bTrueLink ) {++iKeep;}
					if( !bFilt ) {++iGuessedKeep;}
					else {++iFiltered;}
					if( bFilt && !bTrueLink ) {++iCorrectFilt;}
					if( !bFilt && bTrueLink ) {++iCorrectKeep;}
					++iTried;
				}
			}
			iOffset += dt.length();
		}
		// Precision is correctly kept links over predicted kept links, and recall is correctly
		// kept links over gold links, both in percent.
		double dPrec = 100d * iCorrectKeep / iGuessedKeep;
		double dRec = 100d * iCorrectKeep / iKeep;
		double dX = 25d;
		// F-beta with beta 25 weights recall far above precision: (1+β²)PR/(β²P+R). For P=10 and
		// R=99 this gives 626·990/(6250+99), about 97.6.
		double df25 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		dX = 50d;
		double df50 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		System.err.printf( "CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried );
		// A is accuracy over all candidate pairs, and Filt is the percentage of pairs cut.
		System.err.printf( "%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f%n", 
				WordUtils.padRight( sTokLabelIndex, 20 ),
				100d * (iCorrectFilt + iCorrectKeep) / iTried, dPrec, dRec, 100d * iFiltered / iTried, df25, df50 );
	}

	private static boolean fastLinFilt( int iMod, int iHead, int iHeadPos, List<List<Boolean>> filts, List<Integer> posRoots )
	{	
		// All indices are global token ids; iHeadPos is iHead with ROOT placed just before the
		// sentence, for distances. The direction conditions mirror canFilter, but they are
		// applied to predicted labels.
		if((iHead != -1) && filts.get(PieceFilt.NAH.ordinal()).get(iHead)) {return true;}
		// ROOT has iHead -1, so it always counts as left and never triggers HTOL here.
		if((iHead > iMod) && filts.get(PieceFilt.HTOL.ordinal()).get(iMod)) {return true;}
		if((iHead < iMod) && filts.get(PieceFilt.HTOR.ordinal()).get(iMod)) {return true;}
		// HTOL1 compares against iHeadPos so ROOT, placed just before the sentence, is adjacent to
		// the first token. With offset 20 and iMod 20, ROOT's position 19 equals iMod-1, so the
		// link is not cut.
		if((iHeadPos != iMod-1) && filts.get(PieceFilt.HTOL1.ordinal()).get(iMod)) {return true;}
		if((iHead != iMod+1) && filts.get(PieceFilt.HTOR1.ordinal()).get(iMod)) {return true;}
		
		// The head is outside the five-token left window when it lies right of the modifier or
		// more than five positions to its left.
		if((iHead > iMod) || (iMod-iHeadPos > 5)) {
			if(filts.get(PieceFilt.HTOL5.ordinal()).get(iMod)) {return true;}
		}
		if((iHead < iMod) || (iHead-iMod > 5)) {
			if(filts.get(PieceFilt.HTOR5.ordinal()).get(iMod)) {return true;}
		}
		
		// Any possible root whose ROOT label is set cuts the link; with an empty list this test
		// never cuts.
		List<Boolean> root = filts.get(PieceFilt.ROOT.ordinal());
		for( int i : posRoots )
		{
			if( root.get(i) ) {return true;}
		}
		return false;
	}
	
	public static void AugmentTokFeatsWithSentLen( String sTreeFile, String sTokFeatFile, String sFeatList )
	{
		List<Integer> lens = new ArrayList<Integer>();
		// lens gets one entry per token, each being its sentence's length after stripRoot, in
		// tree-file order.
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				lens.add( dt.length() );
			}
		}
		System.err.println( "Read for " + lens.size() + " tokens" );
		
		int iMaxFeat = 0;
		for( String sLine : new FileEnum(sFeatList) ) {++iMaxFeat;}
		int i = 0;
		for( String sLine : new FileEnum(sTokFeatFile) )
		{
			// The new feature id is the feature list's line count plus one, one past the last
			// listed feature (ids start at 1). Its value is the log of sentence length, e.g.
			// 2.9957 for a 20-token sentence. The feature file must list tokens in the same order
			// as the tree file.
			System.out.printf( "%s %s:%1.4f%n", sLine, iMaxFeat+1, Math.log(lens.get( i )) );
			// A feature file with more lines than the tree file has tokens makes lens.get throw
			// IndexOutOfBoundsException.
			++i;
		}
		System.err.println( "Printed " + i + " tokens" );
	}

	public static void CalcRedCov( String sTreeFile, String sFiltFile )
	{		
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;
		
		// Tree lines and filter lines are read in step, so line n of the filter file describes
		// sentence n.
		for( Pair<String,String> pss : PairEnum.of( new FileEnum(sTreeFile), new FileEnum(sFiltFile) ) )
		{
			DepTree dt = new DepTree(pss.fst);
			dt.stripRoot();
			List<List<Integer>> lliHeads = new ArrayList<List<Integer>>();
			
			// Each tab field lists allowed heads for one token, either as "k:h1,h2" with 1-based
			// token k or as plain "h1,h2" for the next token. Heads are 1-based, so subtracting 1
			// maps 0 to -1, the ROOT index: "3:0,2" gives token 2 the heads {-1,1}.
			for( String sTab : pss.snd.split("\t") )
			{
				List<Integer> liHeads = new ArrayList<Integer>();
				
				if( sTab.contains(":") )
				{
					int iIndex = Integer.parseInt(sTab.split(":")[0]) - 1;
					// Lists skipped before index k are padded with empty lists, so those tokens
					// keep no head at all.
					while( lliHeads.size() < iIndex ) {lliHeads.add(new ArrayList<Integer>());}
					
					lliHeads.add( liHeads );
					for( String sComma : sTab.split(":")[1].split(",") )
					{
						liHeads.add(Integer.parseInt(sComma)-1);
					}
				} else {
					// A plain field always appends, and an empty field means the token keeps no
					// heads.
					lliHeads.add( liHeads );
					if( !sTab.isEmpty() )
					{
						for( String sComma : sTab.split(",") )
						{
							liHeads.add(Integer.parseInt(sComma)-1);
						}
					}
				}
			}
			
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				for( int j = -1 ; j < dt.length() ; ++j )
				{
					if( i == j ) {continue;}
					boolean bTrueLink = (j == dt.head(i));
					
					// check if any filters remove the link
					boolean bFilt = i >= lliHeads.size() || ! lliHeads.get(i).contains(j);
					if( bTrueLink ) {++iKeep;}
					if( !bFilt ) {++iGuessedKeep;}
					else {++iFiltered;}
					if( bFilt && !bTrueLink ) {++iCorrectFilt;}
					if( !bFilt && bTrueLink ) {++iCorrectKeep;}
					++iTried;
				}
			}
		}
		double dPrec = 100d * iCorrectKeep / iGuessedKeep;
		double dRec = 100d * iCorrectKeep / iKeep;
		double dX = 25d;
		double df25 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		dX = 50d;
		double df50 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		System.err.printf( "CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried );
		System.err.printf( "%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f (%s/%s)%n", 
				WordUtils.padLeft( sFiltFile, 32 ),
				100d * (iCorrectFilt + iCorrectKeep) / iTried, dPrec, dRec, 100d * iFiltered / iTried, df25, df50,
				(iTried-iFiltered), iTried );
	}
	
	public static void FullTest( 
			String sTreeFile, String sTokFeatFile, String sFeatList, String sModelFile, String sNAR_Model, boolean bRules )
	{
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iOffset = 0;
		int iTotalRoots = 0;
		int iCountedRoots = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;

		// BIAS takes the first vocabulary entry so voc.size() equals names+1, the block size the
		// latent trainers use.
		Vocabulary<String> voc = new Vocabulary<String>();
		voc.lookupIndex( "BIAS" );
		for( String sLine : new FileEnum(sFeatList) )
		{
			voc.lookupIndex( sLine );
		}

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;

		int iNumLat = PieceFilt.values().length - 1;
		ArraySimpleWV wv = new ArraySimpleWV( sModelFile );
		PieceDecoder dec = new PieceDecoder( iNumLat, voc.size(), 1d, lTokFeats, wv, new Random(0l) );

		// Separate binary model scoring tokens on their own; a positive score marks a token as not
		// a possible root.
		ArraySimpleWV narFilt = new ArraySimpleWV( sNAR_Model );
		Counter<PieceFilt> errorCount = new Counter<PieceFilt>();

		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree( sLine );
			dt.stripRoot();
			boolean[] rgbPosRoots = new boolean[dt.length()];
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				int toki = i + iOffset;
				ArrayRealFV feats = lTokFeats.get( toki );
				// With rules on, a token is barred as root if its raw tag is in notAHead or the
				// NAR model scores it positive. With rules off, only tags in possibleRoot may be
				// roots.
				if( bRules && (notAHead.contains( dt.sentence().tag(i) ) 
							   || narFilt.score(feats) > 0d )) 
				{
					rgbPosRoots[i] = false;
				}
				else if( !bRules && !possibleRoot.contains( dt.sentence().tag(i) ) ) 
				{
					rgbPosRoots[i] = false;
				}
				else 
				{
					rgbPosRoots[i] = true;
				}
			}
			
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				for( int j = -1 ; j < dt.length() ; ++j )
				{
					if( i == j ) {continue;}

					int toki = i + iOffset;
					int tokj = j + iOffset;
					if( j == -1 ) {
						tokj = -1;
					}
					boolean bTrueLink = (j == dt.head(i));
					
					// check if rules remove the link
					boolean bFilt = bRules && ruleFilter( i, j, dt.sentence() );
					
					if( !bFilt )
					{
						// The number of possible roots per decoded pair is summed to report the
						// average below.
						List<Integer> posRoots = PieceDecoder.possibleRoots( i, j, iOffset, rgbPosRoots );
						iTotalRoots += posRoots.size();
						++iCountedRoots;
						
						// The gold label is true when the link is not in the gold tree. The latent
						// filter NONE is only a starting value, since classification infers the
						// filter.
						PieceExample dGold = new PieceExample( 
								new PiecePattern( toki, tokj, posRoots ), !bTrueLink, 
								new PieceLatent( PieceFilt.NONE ), 
								new DepTreeFacts( dt, iOffset ) );
						
						PieceExample dResp = dec.classifyStructExample( dGold.x(), 0d );
						bFilt = dResp.y();
						
						// When a gold link is wrongly cut, the latent filter the decoder chose is
						// charged with the error.
						if( bTrueLink && dResp.y() ) {
							errorCount.increment( dResp.z().filt );
						}
					}
					if( bTrueLink ) {++iKeep;}
					if( !bFilt ) {++iGuessedKeep;}
					else {++iFiltered;}
					if( bFilt && !bTrueLink ) {++iCorrectFilt;}
					if( !bFilt && bTrueLink ) {++iCorrectKeep;}
					++iTried;
				}
			}
			iOffset += dt.length();
		}
		for( PieceFilt f : PieceFilt.values() )
		{
			// NONE is skipped because it is not a filter that can cut a link.
			if( f != PieceFilt.NONE ) {
			System.err.print( 
				WordUtils.padRight( String.format( "%s:%s", f, errorCount.count(f) ), 8 ) + "  " );
			}
		}
		System.err.println();
		System.err.printf( "Considered on average %1.4f roots %n", 
				(double)iTotalRoots / iCountedRoots );
		double dPrec = 100d * iCorrectKeep / iGuessedKeep;
		double dRec = 100d * iCorrectKeep / iKeep;
		double dX = 25d;
		double df25 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		dX = 50d;
		double df50 = (1d + dX * dX) * (dPrec * dRec) / ( (dX*dX) * dPrec + dRec );
		System.err.printf( "CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried );
		System.err.printf( "%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f (%s/%s)%n", 
				WordUtils.padLeft( sModelFile, 32 ),
				100d * (iCorrectFilt + iCorrectKeep) / iTried, dPrec, dRec, 100d * iFiltered / iTried, df25, df50,
				(iTried-iFiltered), iTried );
	}
	
	public static void TreeToPairs( String sTreeFile, String sNARFile, final int iMax )
	{
		List<String> toPrint = new ArrayList<String>();
		
		int iOffSet = 0;
		int iTrueLinks = 0;
		int iNumExamples = 0;
		int iNumPairs = 0;
		int iNumFilterable= 0;
		int iNumNegs = 0;
		int iNumChoices = 0;
		int iNumRoots = 0;
		int iNumPrinted = 0;
		Counter<PieceFilt> numFiltered = new Counter<PieceFilt>();
		List<Boolean> nar = new ArrayList<Boolean>();
		// Labels are read as "tokenId<TAB>label", where label 1 means not a possible root. Gaps
		// are padded with true, and ids must ascend, since each label is appended at the current
		// end of the list.
		for( String sLine : new FileEnum(sNARFile) )
		{
			String[] rgsToks = sLine.split("\t");
			int iTokId = Integer.parseInt( rgsToks[0] );
			int iLabel = Integer.parseInt( rgsToks[1] );
			while( nar.size() < iTokId ) {nar.add( true );}
			nar.add( iLabel == 1 );
		}
		
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			
			boolean[] isAHead = new boolean[dt.length()];
			Arrays.fill( isAHead, false );
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				if( dt.head(i) != -1 )
				{
					// isAHead marks every token that heads some token in the gold tree and feeds
					// the NAH test in canFilter.
					isAHead[dt.head(i)] = true;
				}
			}
			boolean[] rgbPosRoots = new boolean[dt.length()];
			int iRoot = -1;
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				int toki = i+iOffSet;
				// An empty NAR file makes every token a possible root. Otherwise a token is
				// excluded when labelled 1 or absent from the list.
				if( nar.size() != 0 && ( toki >= nar.size() || nar.get( toki ) ) )
				{
					rgbPosRoots[i] = false;
				} else {
					rgbPosRoots[i] = true;
				}
				// iRoot is the global id of the token whose gold head is ROOT; it stays -1 if
				// there is none, and the last one wins if there are several.
				if( dt.head(i) == -1 ) {
					iRoot = toki;
				}
			}
			
			// The tree line is printed before its pairs, as long as fewer than iMax examples have
			// been counted.
			if( iNumExamples < iMax ) {toPrint.add( sLine );}
			// The iMax check is made once per modifier, so the last sentence can add up to one
			// modifier's full row of pairs past iMax.
			for( int i = 0 ; i < dt.length() && iNumExamples < iMax; ++i )
			{
				for( int j = -1 ; j < dt.length() ; ++j )
				{
					if( i == j ) {continue;}
					
					List<Integer> liRoots = PieceDecoder.possibleRoots( i, j, iOffSet, rgbPosRoots );
					// A pair counts as filterable when any gold-based filter or hand rule would
					// cut it, which gives the oracle reduction printed at the end.
					if( !canFilter(i,j,dt,isAHead,iRoot,liRoots).isEmpty() 
							|| ruleFilter( i, j, dt.sentence() )) {++iNumFilterable;}
					boolean bTrueLink = (j == dt.head(i));
					List<PieceFilt> lFilts = canFilter(i,j,dt,isAHead,iRoot,liRoots);
					// A gold link with no applicable filter gets NONE so it still carries one
					// latent choice.
					if( lFilts.isEmpty() && bTrueLink ) {lFilts.add( PieceFilt.NONE );}
					for( PieceFilt p : lFilts )
					{
						numFiltered.increment(p);
					}
					if( j == dt.head(i) || !bTrueLink )
					{
						// The pair line format is "mod head label filters roots goldRoot", where
						// label -1 marks a gold link and 1 a link to cut. A ROOT head is printed
						// as -1 rather than shifted by the offset.
						if( j != -1 ) {
							toPrint.add( String.format( "%s %s %s %s %s %s", 
									i+iOffSet, j+iOffSet, bTrueLink ? -1 : 1, 
									TokUtils.appendTokens(lFilts, ","), 
									TokUtils.appendTokens(liRoots,","),
									iRoot ) );
						} else {
							toPrint.add( String.format( "%s %s %s %s %s %s", 
									i+iOffSet, j, bTrueLink ? -1 : 1, 
									TokUtils.appendTokens(lFilts, ","), 
									TokUtils.appendTokens(liRoots,","),
									iRoot ) );
						}
						++iNumPrinted;
					}
					if (j == dt.head(i)) ++iTrueLinks;
					// Despite its name, iNumNegs counts gold links, which carry label -1.
					if (bTrueLink) ++iNumNegs;
					iNumRoots += liRoots.size();
					++iNumExamples;
					iNumChoices += lFilts.size();
					++iNumPairs;
				}
			}
			iOffSet += dt.length();
		}
		for( PieceFilt p : PieceFilt.values() )
		{
			System.err.printf( "%s : %1.1f%n", p, 100d * numFiltered.count(p) / iNumExamples);
		}
		System.err.printf( "Employed on average %1.4f roots per example%n",
							(double)iNumRoots / iNumExamples );
		System.err.printf( "Caught %s true links%n", iTrueLinks );
		System.err.printf( "Negatives account for %1.4f%n", (double)iNumNegs / iNumExamples );
		System.err.printf( "Average number of latent filters: %1.4f%n", 
				(double)iNumChoices / iNumExamples );
		// The largest possible reduction is reached when every pair except the gold links is cut.
		System.err.printf( "Max reduction: %1.4f%n", 
				(double)(iNumPairs - iTrueLinks) / iNumPairs );
		System.err.printf( "Lin orcale reduction: %1.4f%n", 
				(double)iNumFilterable / iNumPairs );
		// The first line printed is the number of pair lines; tree lines are not included in that
		// count.
		System.out.println( iNumPrinted );
		for( String sLine : toPrint ) {System.out.println( sLine );}
	}
	
	public static void TestGeo()
	{
		int iSum = 0;
		int iNum = 100000;
		final double p = .01;
		Random r = new Random(1);
		for( int i = 0 ; i < iNum ; ++i )
		{
			// Draws 100000 geometric samples, shifted by one; the mean k and its reciprocal are
			// printed, the latter as the estimate of p.
			int k = MathUtils.sample_geometric(p,r) + 1;
			iSum += k;
		}
		System.err.println( "Avg k: " + (double)iSum / iNum );
		System.err.println( "Estimated p: " + (double)iNum / iSum );
	}
	
	public static void RootLabels( String sTreeFile, boolean bNotARoot, boolean bRule )
	{
		int iOffset = 0;
		int iPos = 0;
		int iNeg = 0;
		
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
		
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				// With rules on, tokens whose tag is in notAHead are neither counted nor printed.
				if( bRule && notAHead.contains( dt.sentence().tag(i) ) ) {continue;}
				// With bNotARoot, gold roots get -1 and other tokens get 1. Otherwise the signs
				// are flipped, so roots get 1.
				int iClass = -1;
				if( bNotARoot ) {iClass = 1;}
				if( dt.head(i) == -1 ) {iClass *= -1;}
				
				if( iClass == 1) {++iPos;}
				else {++iNeg;}
				// Without rules, tokens whose tag is not in possibleRoot are counted above but not
				// printed.
				if( !bRule && !possibleRoot.contains( dt.sentence().tag(i) ) ) {continue;}
				System.out.printf( "%s\t%s%n", i+iOffset, iClass );
			}
			iOffset += dt.length();
		}
		System.err.printf( "Found %s positives and %s negatives%n", iPos, iNeg );
	}
	
	public static void NAHLabels( String sTreeFile, boolean bRule )
	{		
		int iOffset = 0;
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			boolean[] nah = new boolean[dt.length()];
			// Every token starts out as not-a-head and is cleared once it is found heading some
			// token.
			Arrays.fill( nah, true );
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				if( dt.head(i) != -1 )
				{
					nah[dt.head(i)] = false;
				}
			}
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				// With rules on, notAHead tokens are not printed but are counted as proposed by
				// the rule, which gives the rule's precision and recall.
				if( bRule && notAHead.contains( dt.sentence().tag(i) ) ) 
				{
					++iProposedFilt;
				} else {
					System.out.printf( "%s\t%s\t%s%n", i+iOffset, nah[i] ? 1 : -1, 
										   dt.sentence().tag(i) );
				}
				if( nah[i] ) {
					++iFilt;
					if( bRule && notAHead.contains( dt.sentence().tag(i) ) ) {++iCorrectFilt;}
				}
			}
			iOffset += dt.length();
		}
		// Without rules nothing is proposed, so precision prints NaN from 0.0/0.
		System.err.printf( "Prec %1.4f, Rec %1.4f%n", 
									(double)iCorrectFilt / iProposedFilt, 
									(double)iCorrectFilt / iFilt );
	}
	
	public static void HtolLabels( String sTreeFile, final int iDist, boolean bRule ) 
	{
		int iOffset = 0;
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				if( bRule && noHeadToRight.contains( dt.sentence().tag(i) ) ) {continue;}
				// Label 1 means the gold head lies to the left within iDist tokens. ROOT, as -1,
				// counts as left at distance i+1. With i=4 and iDist=5, a head at 2 gives 1 and a
				// head at 7 gives -1.
				System.out.printf( "%s\t%s%n", i + iOffset, 
						! ((dt.head(i) < i) && (i - dt.head(i) <= iDist )) ? -1 : 1 );				
			}
			iOffset += dt.length();
		}
	}

	public static void HtorLabels( String sTreeFile, final int iDist, boolean bRule )
	{
		int iOffset = 0;
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				if( bRule && noHeadToLeft.contains( dt.sentence().tag(i) ) ) {continue;}
				// Label 1 means the gold head lies to the right within iDist tokens; a ROOT head
				// (-1) always gives -1.
				System.out.printf( "%s\t%s%n", i + iOffset, 
						! ((dt.head(i) > i) && (dt.head(i)-i <= iDist )) ? -1 : 1 );
			}
			iOffset += dt.length();
		}
	}
	
	public static void TrainBinary( String sTokFeatFile, String sExampleFile, 
			int iPercepIt, double dLambda, double dNegFactor, double dNegCost, double dPosCost, String sModelOut )
	{
		// lAll holds the positive list first and the negative list second, matching the sampler
		// weights {1, dNegFactor}.
		List<BinaryInstance> lPos, lNeg;
		List<List<BinaryInstance>> lAll;
		lPos = new ArrayList<BinaryInstance>();
		lNeg = new ArrayList<BinaryInstance>();
		lAll = new ArrayList<List<BinaryInstance>>();
		lAll.add( lPos );
		lAll.add( lNeg );
		List<BinaryInstance> lDev = new ArrayList<BinaryInstance>();
		Random r = new Random(0l);
		
		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		int iMaxFeat = pil.fst;
		List<ArrayRealFV> lTokFeats = pil.snd;

		for( String sLine : new FileEnum(sExampleFile) )
		{
			String[] rgsToks = sLine.split("\t");
			assert( rgsToks.length >= 2 );
			int iTok = Integer.parseInt( rgsToks[0] );
			int iLabel = Integer.parseInt( rgsToks[1] );
			boolean bLabel = (iLabel == 1);
			double dCost = 1d;
			// Each instance's cost depends only on its class.
			if( bLabel ) {dCost = dPosCost;} else {dCost = dNegCost;}
			BinaryInstance inst = new BinaryInstance( lTokFeats.get(iTok), bLabel, dCost, lNeg.size() );
			if( bLabel ) {lPos.add( inst );} else {lNeg.add( inst );}
		}
		
		IExSampler<BinaryInstance> train = new ReplacementExSampler<BinaryInstance>( 
				lAll, r, new double[] {1d, dNegFactor} );
		
		// The dev set is the first tenth of sampler draws, plus one. With 1000 instances iDevTotal
		// is 100, and the loop stops after adding the 101st draw.
		int iDevTotal = (lPos.size() + lNeg.size()) / 10;
		int iDev = 0;
		for( BinaryInstance b : train )
		{
			lDev.add( b );
			if( ++iDev > iDevTotal ) {break;}
		}
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>( lDev );

		// The vector length is the largest feature id in the token file plus one, unlike the
		// latent trainers, which size blocks from the feature-name list.
		IWeightVector wv = new ArrayPegasosWV( iMaxFeat+1, dLambda );
		Pair<Integer,Double> pid =
				BinaryPATrainer.train( wv, ArrayRealFV.makeEmpty(), train, dev, iPercepIt, sModelOut );
		// The trainer returns an iteration number and an objective value, both printed.
		System.err.printf( "i=%s, obj=%1.6f%n", pid.fst, pid.snd );
	}

	public static void TrainEGBinary( String sTokFeatFile, String sExampleFile, 
			int iNumIt, double dEta, double dC, double dPosCost, String sModelOut )
	{
		Random r = new Random(0l);

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		int iMaxFeat = pil.fst;
		List<ArrayRealFV> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		int iNumExamples = 0;
		for( String sLine : new FileEnum(sExampleFile) )
		{
			String[] rgsToks = sLine.split("\t");
			assert( rgsToks.length >= 2 );
			
			int iTok = Integer.parseInt( rgsToks[0] );
			int iLabel = Integer.parseInt( rgsToks[1] );
			boolean bLabel = (iLabel == 1);
			double dCost = 1d;
			// Negatives keep cost 1; only positives are reweighted.
			if( bLabel ) {dCost = dPosCost;}
			// Instances are numbered 0..n-1 in file order, matching the train.size() dual slots of
			// the EG vector.
			BinaryInstance inst = new BinaryInstance( lTokFeats.get(iTok), bLabel, dCost, iNumExamples++ );
			lAll.add( inst );
		}
		
		IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>( lAll, r );		
		// Evaluation runs on the whole set in file order, so it includes the training data.
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>( lAll );

		EGWeightVector wv = new EGWeightVector( dC, dEta, iMaxFeat+1, train.size() );
		BinaryEGTrainer.train( wv, train, dev, iNumIt, sModelOut );
	}

	public static void TrainDaleBinary( String sTokFeatFile, String sExampleFile, 
			double dC, double dPosCost, String sModelOut )
	{
		Random r = new Random(0l);

		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		int iMaxFeat = pil.fst;
		List<ArrayRealFV> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		int iNumExamples = 0;
		for( String sLine : new FileEnum(sExampleFile) )
		{
			String[] rgsToks = sLine.split("\t");
			assert( rgsToks.length >= 2 );
			
			int iTok = Integer.parseInt( rgsToks[0] );
			int iLabel = Integer.parseInt( rgsToks[1] );
			boolean bLabel = (iLabel == 1);
			double dCost = 1d;
			if( bLabel ) {dCost = dPosCost;}
			// Numbering and costs follow TrainEGBinary so the Dale trainer sees the same instance
			// indexing.
			BinaryInstance inst = new BinaryInstance( lTokFeats.get(iTok), bLabel, dCost, iNumExamples++ );
			lAll.add( inst );
		}
		
		IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>( lAll, r );		
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>( lAll );

		PrimalDualWeightVector wv = PrimalDualWeightVector.SVM( dC, iMaxFeat+1 );
		BinaryDaleTrainer.train( wv, train, dev, true, sModelOut );
	}
	
	public static void CrossfoldTrainBinary( String sTokFeatFile, String sExampleFile, 
			int iPercepIt, double dLambda, double dNegFactor, String sModelOut )
	{
		Random r = new Random(0l);
		double dCost = 1d;
		int iNumFolds = 10;
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		int iRight = 0;
		int iTried = 0;
		
		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		int iMaxFeat = pil.fst;
		List<ArrayRealFV> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		// lTokIds runs parallel to lAll and maps each instance back to its global token id.
		List<Integer> lTokIds = new ArrayList<Integer>();
		
		for( String sLine : new FileEnum(sExampleFile) )
		{
			String[] rgsToks = sLine.split("\t");
			assert( rgsToks.length >= 2 );
			
			int iTok = Integer.parseInt( rgsToks[0] );
			int iLabel = Integer.parseInt( rgsToks[1] );
			boolean bLabel = (iLabel == 1);
			
			BinaryInstance inst = new BinaryInstance( lTokFeats.get(iTok), bLabel, dCost, lAll.size() );
			lAll.add( inst );
			lTokIds.add( iTok );
		}
		
		// iTok advances once per test instance across all folds. Printed ids line up with
		// predictions only when the folds' test lists, taken in turn, follow lAll's order.
		int iTok = 0;
		for( int iFold = 0; iFold < iNumFolds ; ++iFold )
		{
			MakeFolds.Instance<BinaryInstance> fold = 
					MakeFolds.make( lAll, iFold, iNumFolds, 0 );

			List<BinaryInstance> lPos = new ArrayList<BinaryInstance>();
			List<BinaryInstance> lNeg = new ArrayList<BinaryInstance>();
			
			List<List<BinaryInstance>> lBoth = new ArrayList<List<BinaryInstance>>();
			lBoth.add( lPos );
			lBoth.add( lNeg );
			
			for( BinaryInstance bi : fold.lTrain )
			{
				if( bi.y() ) {
					lPos.add( bi );
				} else {
					lNeg.add( bi );
				}
			}
			
			IExSampler<BinaryInstance> train = new ReplacementExSampler<BinaryInstance>( 
					lBoth, r, new double[] {1d, dNegFactor} );
			List<BinaryInstance> lDev = new ArrayList<BinaryInstance>();
			// As in TrainBinary, the dev set holds one tenth of this fold's training size plus one
			// sampled draws.
			int iDevTotal = (lPos.size() + lNeg.size()) / 10;
			int iDev = 0;
			for( BinaryInstance b : train )
			{
				lDev.add( b );
				if( ++iDev > iDevTotal ) {break;}
			}
			IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>( lDev );
			
			IWeightVector wv;
			String sModelOutFold = sModelOut + "." + iFold;
			wv = new ArrayPegasosWV( iMaxFeat+1, dLambda );
			Pair<Integer,Double> pid =
					BinaryPATrainer.train( wv, ArrayRealFV.makeEmpty(), train, dev, iPercepIt, sModelOutFold );
			System.err.printf( "fold=%s, i=%s, obj=%1.6f%n", iFold, pid.fst, pid.snd );
			// The fold's model is reloaded from the file the trainer wrote, and test scoring uses
			// that saved model.
			wv = new ArraySimpleWV( sModelOutFold );
			
			for( BinaryInstance inst : fold.lTest )
			{
				int iLabel = 1;
				if( !inst.y() ) {iLabel = -1;}
				double dScore = wv.score( inst.fv() );
				
				System.out.println( lTokIds.get(iTok++) + "\t" + (dScore > 0d ? 1 : -1 ) );
				
				// A score of exactly 0 counts as wrong, and a positive score means the filter is
				// proposed.
				if( (dScore * iLabel) > 0d ) {++iRight;}
				if( (dScore > 0d ) && (iLabel > 0) ) {++iCorrectFilt;}
				if( dScore > 0d ) {++iProposedFilt;}
				if( iLabel > 0 ) {++iFilt;}
				++iTried;
			}
		}
		
		System.err.printf( "Accuracy: %1.4f, Precision: %1.4f, Recall: %1.4f%n",
						(double)iRight / iTried, 
						(double)iCorrectFilt / iProposedFilt, 
						(double)iCorrectFilt / iFilt );
	}
	
	public static void TestBinary( String sTokFeatFile, String sExampleFile, 
			String sModel, String sBlockingModel, double dThresh, String sResultsOut )
	{
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		int iRight = 0;
		int iTried = 0;
		int iBlocked = 0;
		int iShouldBlock = 0;
		
		Pair<Integer,List<ArrayRealFV>> pil = getFeatures( sTokFeatFile );
		List<ArrayRealFV> lTokFeats = pil.snd;
		ArraySimpleWV wv = new ArraySimpleWV( sModel );
		ArraySimpleWV blocker = new ArraySimpleWV( sBlockingModel );
		PrintWriter pw = null;
		
		try {
			pw = new PrintWriter( new FileWriter( sResultsOut ) );
			for( String sLine : new FileEnum(sExampleFile) )
			{
				String[] rgsToks = sLine.split("\t");
				assert( rgsToks.length >= 2 );
				
				int iTok = Integer.parseInt( rgsToks[0] );
				int iLabel = Integer.parseInt( rgsToks[1] );
				boolean bLabel = (iLabel == 1);
				
				// Cost and index do not matter here because the instance is only scored.
				BinaryInstance inst = new BinaryInstance( lTokFeats.get(iTok), bLabel, 1d, 0 );
				double dScore = wv.score( inst.fv() );
				double dBlock = blocker.score( inst.fv() );
				
				// The written prediction uses a threshold of 0, while the statistics below use
				// dThresh and the blocker.
				pw.println( iTok + "\t" + (dScore > 0d ? 1 : -1 ) );
				
				if( (dScore * iLabel) > 0d ) {++iRight;}
				// A filter is proposed only when the blocker score is not positive and the main
				// score exceeds dThresh.
				if( (dBlock <= 0d) && (dScore > dThresh) && (iLabel > 0) ) {++iCorrectFilt;}
				if( (dBlock <= 0d) && (dScore > dThresh) ) {++iProposedFilt;}
				// Blocker recall is the share of negatives (labels not positive) that the blocker
				// scores above 0.
				if( (dBlock > 0d) && (iLabel <= 0)) {++iBlocked;}
				if( (iLabel > 0) ) {++iFilt;}
				else {++iShouldBlock;}
				++iTried;
			}
		} catch( IOException e ) {
			// If the results file cannot be opened, the stack trace is printed and the summary
			// line is still written.
			e.printStackTrace();
		} finally {
			if( pw != null ) {pw.close();}
		}
		System.err.printf( "%s Accuracy: %1.4f Precision: %1.4f Recall: %1.4f Blocker Recall: %1.4f %n",
				WordUtils.padLeft( sModel, 32 ),
				(double)iRight / iTried, 
				(double)iCorrectFilt / iProposedFilt, 
				(double)iCorrectFilt / iFilt, 
				(double)iBlocked / iShouldBlock );
	}
	
	// place one filter's binary weights at that filter's offset in the combined model
	public static void BinWgtToMyWgt( String sFile, String sFilt, String sFeatList )
	{
		// iNumLines is the block size: one bias slot plus one slot per feature name.
		int iNumLines = 1; // bias
		for( String sLine : new FileEnum(sFeatList) ) {++iNumLines;}
		System.err.printf( "Using %s features%n", iNumLines );
		
		// init the maps
		Map<PieceFilt, List<Double> > classifiers = new HashMap<PieceFilt, List<Double> >();
		
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				classifiers.put( p, new ArrayList<Double>() );
			}
		}
		
		PieceFilt p = PieceFilt.valueOf( sFilt );
		List<Double> lWeights = classifiers.get( p );

		for( String sLine : new FileEnum(sFile) )
		{	
			String[] rgsToks = sLine.split("\t");
			int iIndex = Integer.parseInt( rgsToks[0] );
			double dWeight = Double.parseDouble( rgsToks[1] );
			
			// Input lines must ascend by index; gaps are padded with 0, and each weight is
			// appended at the current end of the list.
			while( lWeights.size() < iIndex ) {lWeights.add( 0d );}
			lWeights.add( dWeight );
		}

		// print out the hashmap in a ready format
		for( PieceFilt filt : PieceFilt.values() ) {
			if( !filt.equals( PieceFilt.NONE ) ) {
				List<Double> lVals = classifiers.get( filt );
				if( !lVals.isEmpty() ) {
					// Only the filter named by sFilt has weights, so the other lists stay empty
					// and are skipped.
					System.err.println( (filt.ordinal()-1) + " : " + lVals.size() );
					for( int k = 0; k < lVals.size() ; ++k )
					{
						// Indices are shifted into the filter's block. With a block size of 1001,
						// a filter at ordinal 3 places its weight k at 2002+k.
						System.out.printf( "%s\t%1.4f%n", k + iNumLines*(filt.ordinal()-1), lVals.get(k) );
					}
				}
			}
		}
	}

	// merge the binary classifiers of several filters into one model
	// reads a list of filter<TAB>weight file
	public static void MultiBinWgtToMyWgt( String sWgtFile, String sFeatList )
	{
		int iNumLines = 1; // bias
		for( String sLine : new FileEnum(sFeatList) ) {++iNumLines;}
		System.err.printf( "Using %s features%n", iNumLines );
		
		// init the maps
		Map<PieceFilt, List<Double> > classifiers = new HashMap<PieceFilt, List<Double> >();
		
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				classifiers.put( p, new ArrayList<Double>() );
			}
		}

		// Each line of sWgtFile is "FILTER<TAB>weightFile". A filter named twice has both files
		// appended to the same list.
		for( String sWgtLine : new FileEnum(sWgtFile) )
		{
			String[] rgsWgt = sWgtLine.split("\t");
			PieceFilt p = PieceFilt.valueOf( rgsWgt[0] );
			String sFile = rgsWgt[1];
			
			List<Double> lWeights = classifiers.get( p );
	
			for( String sLine : new FileEnum(sFile) )
			{	
				String[] rgsToks = sLine.split("\t");
				// The input indices already use the combined layout, so the block offset is
				// removed here and added back when printing.
				int iIndex = Integer.parseInt( rgsToks[0] ) - iNumLines*(p.ordinal()-1);
				double dWeight = Double.parseDouble( rgsToks[1] );
				
				while( lWeights.size() < iIndex ) {lWeights.add( 0d );}
				lWeights.add( dWeight );
			}
		}
		
		// print out the hashmap in a big model
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				List<Double> lVals = classifiers.get( p );
				if( !lVals.isEmpty() ) {
					System.err.println( (p.ordinal()-1) + " : " + lVals.size() );
					for( int k = 0; k < lVals.size() ; ++k )
					{
						System.out.printf( "%s\t%1.4f%n", k + iNumLines*(p.ordinal()-1), lVals.get(k) );
					}
				}
			}
		}
	}
	
	// change the eight-column weight format to my weight file
	// columns after the index: NAH ROOT HTOR HTOL1 HTOL5 HTOL HTOR1 HTOR5
	public static void ShaneWgtToMyWgt( String sFile ) 
	{
		// init the maps
		Map<PieceFilt, List<Double> > classifiers = new HashMap<PieceFilt, List<Double> >();
		
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				classifiers.put( p, new ArrayList<Double>() );
			}
		}
		
		for( String sLine : new FileEnum(sFile) )
		{
			String[] rgsToks = sLine.split("\t");
			
			double[] rgdVals = new double[8];
			// Columns 1 to 8 hold the eight filters' weights. Column 0 is not read, so each
			// weight's position comes from its row order.
			for( int i = 1 ; i < 9 ; ++i ) {
				rgdVals[i-1] = Double.parseDouble( rgsToks[i] );
			}
			
			classifiers.get( PieceFilt.NAH ).add( rgdVals[0] );
			
			classifiers.get( PieceFilt.HTOL ).add( rgdVals[5] );
			classifiers.get( PieceFilt.HTOL1 ).add( rgdVals[3] );
			classifiers.get( PieceFilt.HTOL5 ).add( rgdVals[4] );
			
			classifiers.get( PieceFilt.HTOR ).add( rgdVals[2] );
			classifiers.get( PieceFilt.HTOR1 ).add( rgdVals[6] );
			classifiers.get( PieceFilt.HTOR5 ).add( rgdVals[7] );
			
			classifiers.get( PieceFilt.ROOT ).add( rgdVals[1] );
		}
		
		// print out the hashmap in a ready format
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				List<Double> lVals = classifiers.get( p );
				System.err.println( (p.ordinal()-1) + " : " + lVals.size() );
				for( int k = 0; k < lVals.size() ; ++k )
				{
					// The block size here is the number of rows, not a feature-list count, so
					// every block holds exactly that many weights.
					System.out.printf( "%s\t%1.4f%n", k + lVals.size()*(p.ordinal()-1), lVals.get(k) );
				}
			}
		}
	}
	
	// change the eight-column weight format to my weight file
	// only outputs one filter
	// columns after the index: NAH ROOT HTOR HTOL1 HTOL5 HTOL HTOR1 HTOR5
	public static void ShaneWgtToSingle( String sFile, String sFilt )
	{
		// init the maps
		Map<PieceFilt, List<Double> > classifiers = new HashMap<PieceFilt, List<Double> >();
		
		for( PieceFilt p : PieceFilt.values() ) {
			if( !p.equals( PieceFilt.NONE ) ) {
				classifiers.put( p, new ArrayList<Double>() );
			}
		}
		
		for( String sLine : new FileEnum(sFile) )
		{
			String[] rgsToks = sLine.split("\t");
			
			double[] rgdVals = new double[8];
			for( int i = 1 ; i < 9 ; ++i ) {
				rgdVals[i-1] = Double.parseDouble( rgsToks[i] );
			}
			
			classifiers.get( PieceFilt.NAH ).add( rgdVals[0] );
			
			classifiers.get( PieceFilt.HTOL ).add( rgdVals[5] );
			classifiers.get( PieceFilt.HTOL1 ).add( rgdVals[3] );
			classifiers.get( PieceFilt.HTOL5 ).add( rgdVals[4] );
			
			classifiers.get( PieceFilt.HTOR ).add( rgdVals[2] );
			classifiers.get( PieceFilt.HTOR1 ).add( rgdVals[6] );
			classifiers.get( PieceFilt.HTOR5 ).add( rgdVals[7] );
			
			classifiers.get( PieceFilt.ROOT ).add( rgdVals[1] );
		}

		PieceFilt p = PieceFilt.valueOf( sFilt );
		List<Double> lVals = classifiers.get( p );
		System.err.println( (p.ordinal()-1) + " : " + lVals.size() );
		for( int k = 0; k < lVals.size() ; ++k )
		{
			// Indices are printed without any block offset, giving a stand-alone single-filter
			// model.
			System.out.printf( "%s\t%1.4f%n", k, lVals.get(k) );
		}
	}
	
	public static void MyBinaryToLiblinear( String sFeats, String sBinary ) {
		// Binary labels keyed by global token id, which equals the feature file's line number.
		Map<Integer, Integer> labels = new HashMap<Integer, Integer>();
		for( String sLine : new FileEnum(sBinary) )
		{
			String [] rgsToks = sLine.split("\t");
			labels.put( Integer.parseInt( rgsToks[0] ), Integer.parseInt( rgsToks[1] ) );
		}
		
		int iLine = 0;
		for( String sLine : new FileEnum(sFeats) ) {
			Integer iLabel = labels.get( iLine );
			if( iLabel != null ) {
				System.out.print( iLabel );
				// The label replaces only the line's first character. For "0 3:0.5" with label -1
				// the output is "-1 3:0.5".
				System.out.println( sLine.substring(1) );
			}
			++iLine;
		}
	}
	
	public static void MakeLLWeights( String sBinary, double dNegWeight ) {
		for( String sLine : new FileEnum(sBinary) )
		{
			Integer iVal = Integer.parseInt( sLine.split("\t")[1] );
			// Prints one instance weight per label line: dNegWeight for label -1 and 1.0 for
			// anything else.
			if( iVal == -1 ) {System.out.println( dNegWeight );}
			else {System.out.println( 1.0 );}
		}
	}

	public static void LiblinearToMyModel( String sLiblinear )
	{
		int iLine = 0;
		int iNumFeats = 0;
		Map<Integer,Double> feats = new TreeMap<Integer,Double>();
		double adj = 1.0;
		for( String sLine : new FileEnum(sLiblinear) ) {
			// Liblinear model text: line 2 lists the labels, and if the second is 1 (the first is -1)
			// the weights are negated so positive scores mean label 1. Line 3 gives nr_feature.
			if( iLine == 2 && sLine.split(" ")[2].equals("1") ) {adj = -1.0;}
			if( iLine == 3 ) {iNumFeats = Integer.parseInt( sLine.split(" ")[1] );}
			if( iLine > 5 )
			{
				int iFeat = iLine - 5;
				double dVal = adj*Double.parseDouble( sLine );
				// The weight one past nr_feature is the bias and is moved to slot 0.
				if( iFeat == iNumFeats+1 ) {
					feats.put( 0, dVal );
					System.err.println( "Bias found " + dVal );
				} else {
					feats.put( iFeat, dVal );
				}
			}
			++iLine;
		}
		
		// The TreeMap prints weights sorted by feature id, bias first.
		for( Integer iFeat : feats.keySet() )
		{
			System.out.println( iFeat + "\t" + feats.get( iFeat ) );
		}
	}
	
	// assume features are in same format as model
	public static void PrintNorms( String sModel, String sFeatList )
	{
		int iNumLines = 1; // bias
		for( String sLine : new FileEnum(sFeatList) ) {++iNumLines;}
		// Each filter's block has names+1 slots, bias included.
		final int iSubModelSize = iNumLines;
		System.out.printf( "Found %s lines, using submodel size of %s%n", iNumLines, iSubModelSize );

		double dSqrdNorm = 0d;
		double dTotalNorm = 0d;
		int iNextModel = iSubModelSize;
		int iModel = 0;
		boolean getBias = true;
		double dBias = 0d;
		for( String sLine : new FileEnum(sModel) )
		{
			String[] rgsToks = sLine.split("\t");
			int iLine = Integer.parseInt( rgsToks[0] );
			double dWeight = Double.parseDouble( rgsToks[1] );
	
			// Model lines must ascend by index. Crossing a block boundary prints the finished
			// block's squared norm and bias. With block size 1001, index 1500 first closes block 0
			// and then falls into block 1.
			while( iLine >= iNextModel )
			{
				System.out.printf( "%s : %1.4f : %1.4f%n", PieceFilt.getValue(iModel),
									dSqrdNorm, dBias );
				dSqrdNorm = 0d;
				++iModel;
				iNextModel = iSubModelSize*(iModel+1);
				getBias = true;
			}

			// The bias taken is the first weight seen in the block, which is slot 0 only when that
			// line is present in the file.
			if( getBias ) {
				dBias = dWeight;
				getBias = false;
			}
			
			dSqrdNorm += dWeight * dWeight;
			dTotalNorm += dWeight * dWeight;
		}

		System.out.printf( "%s : %1.4f : %1.4f%n", PieceFilt.getValue(iModel),
				dSqrdNorm, dBias );
		System.out.printf( "Total norm is %1.4f%n", dTotalNorm );
	}
	
	// assume features are in same format as model
	public static void SeparateModels( String sModel, String sFeatList, String sPrefix )
	{
		int iSubModelSize = 1; // bias
		for( String sLine : new FileEnum(sFeatList) ) {++iSubModelSize;}
		System.out.printf( "Using submodel size of %s%n", iSubModelSize );
		
		int iNextModel = iSubModelSize;
		int iModel = 0;
		List<Double> lsWeights = new ArrayList<Double>();
		
		for( String sLine : new FileEnum(sModel) )
		{
			String[] rgsToks = sLine.split("\t");
			int iLine = Integer.parseInt( rgsToks[0] );
			// When an index passes the current block, the weights gathered so far are written to
			// prefix.FILTER.model and a new list is started.
			while( iLine >= iNextModel )
			{
				printModel( lsWeights, sPrefix + "." + PieceFilt.getValue(iModel) + ".model" );
				lsWeights = new ArrayList<Double>();

				++iModel;
				iNextModel = iSubModelSize*(iModel+1);
			}
			double dWeight = Double.parseDouble( rgsToks[1] );
			// The list is padded up to the global index, which is more than needed; the padding
			// stays 0 and is not printed.
			while( lsWeights.size() <= iLine ) {lsWeights.add( 0d );}
			// The global index minus the start of the current block gives the local slot:
			// iNextModel-iSubModelSize equals iModel*iSubModelSize.
			lsWeights.set( iLine - iNextModel + iSubModelSize, dWeight );
		}
		printModel( lsWeights, sPrefix + "." + PieceFilt.getValue(iModel) + ".model" );
	}
	
	private static void printModel( List<Double> lsWeights, String sFile )
	{
		PrintWriter pw = null;
		try {
			pw = new PrintWriter( new FileWriter( sFile ) );
			int iLine = 0;
			for( Double w : lsWeights )
			{
				// Only weights that are not almost zero are written, each with its position in the
				// list as index.
				if( !MathUtils.almostEqual( w, 0d ) ) {
					pw.println( iLine + "\t" + w );
				}
				++iLine;
			}
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			if( pw != null ) {pw.close();}
		}
	}
	
	public static void PrintPairVoc( String sFileOut )
	{
		// Saves the decoder's pair vocabulary so AnnotatePairWeights can map weight indices back
		// to feature strings.
		Vocabulary<String> voc = PieceDecoder.getVoc();
		voc.saveToFile( sFileOut );
	}
	
	public static void AnnotatePairWeights( String sPairWeights, String sPairVoc )
	{
		Vocabulary<String> voc = new Vocabulary<String>();
		for( String sLine : new FileEnum(sPairVoc) )
		{
			// The vocabulary is rebuilt by looking up each saved entry in file order.
			voc.lookupIndex( sLine );
		}
		for( String sLine : new FileEnum(sPairWeights) )
		{
			String[] rgsToks = sLine.split("\t");
			String sFeat = voc.lookup( Integer.parseInt( rgsToks[0] ) );
			
			System.out.printf( "%s\t%1.8f%n", WordUtils.padRight( sFeat, 10 ), 
					Double.parseDouble( rgsToks[1] ) );
		}
	}
	
	// make sure the example file and binary file are consistent for a filt
	public static void CheckExamples( String sExampleFile, String sBinFile, String sFilt )
	{
		PieceFilt filter = PieceFilt.valueOf( sFilt );
		
		List<Integer> tokValsFromExamlples = new ArrayList<Integer>();
		
		for( PieceExample p : PieceExample.ReadFromFile( sExampleFile ) ) // build a list
		{
			
			int iTok = -1;
			int iVal = 0;
			// A token is labelled positive for a filter as follows: the head for NAH, the gold
			// root for ROOT and the modifier for every other filter.
			if( filter == PieceFilt.NAH && p.containsFilter(filter) ) {
				iTok = p.x().head();
				iVal = 1;
			}
			else if( filter == PieceFilt.ROOT && p.containsFilter(filter) ) {
				iTok = p.goldRoot();
				iVal = 1;
			}
			else if( p.containsFilter(filter) ) {
				iTok = p.x().mod();
				iVal = 1;
			}
			
			else if( !p.y() ) // the link is not filtered, so the filter must not apply
			{
				// -1 for NAH, when there is a head
				if( filter == PieceFilt.NAH && p.x().head() != -1 ) {
					iTok = p.x().head();
				}
				// -1 for HTOL, when mod is to the left of head
				else if( filter == PieceFilt.HTOL && p.x().head() > p.x().mod() ) {
					iTok = p.x().mod();
				}
				// -1 for HTOR, when mod is to the right of head
				else if( filter == PieceFilt.HTOR && p.x().head() < p.x().mod() ) {
					iTok = p.x().mod();
				}
				// -1 for HTOL1/HTOL5 (HTOR1/HTOR5), when the head is not that near on the left (right)
				else if( (filter == PieceFilt.HTOL1 || filter == PieceFilt.HTOL5) && !(p.x().head() < p.x().mod()
						&& p.x().dist() <= (filter == PieceFilt.HTOL1 ? 1 : 5)) ) {
					iTok = p.x().mod();
				}
				else if( (filter == PieceFilt.HTOR1 || filter == PieceFilt.HTOR5) && !(p.x().head() > p.x().mod()
						&& p.x().dist() <= (filter == PieceFilt.HTOR1 ? 1 : 5)) ) {
					iTok = p.x().mod();
				}
				iVal = -1;
			}

			// Conflicting labels for one token are reported, and the later one replaces the
			// earlier.
			if( iTok > -1 ) {
				while( tokValsFromExamlples.size() <= iTok ) {tokValsFromExamlples.add( 0 );}
				if( tokValsFromExamlples.get( iTok ) != 0 
					&& tokValsFromExamlples.get( iTok ) != iVal )
				{
					System.out.printf( "Contradiction for %s, replacing %s with %s%n", iTok, 
							tokValsFromExamlples.get( iTok ),
							iVal );
				}
				tokValsFromExamlples.set( iTok, iVal );
			}
		}
		
		System.err.println( "Loaded example level token assignments for " + filter );
		
		for( String sLine : new FileEnum(sBinFile) ) // check against the list
		{
			String[] rgsToks = sLine.split("\t");
			int iTok = Integer.parseInt( rgsToks[0] );
			int iVal = Integer.parseInt( rgsToks[1] );
			int iExVal = 0;
			
			// Tokens absent from the examples count as 0, so any label the binary file gives them
			// is reported as a mismatch.
			if( iTok < tokValsFromExamlples.size() )
			{
				iExVal = tokValsFromExamlples.get( iTok );
			}
			if( iVal != iExVal )
			{
				System.out.printf( "Mismatch at token %s, examples say %s, bin says %s %n",
						iTok, iExVal, iVal );
			}
		}
	}
	
	public static void CollectMaxes( String sFinal, String sScore, int iNum )
	{	
		for( PieceFilt f : PieceFilt.values() ) {
			// Each filter except NONE and PAIR has its own log, named "FILTER.sFinal".
			if( f != PieceFilt.NONE && f != PieceFilt.PAIR ) {
				System.out.println( PrintMax( f+"."+sFinal, sScore, iNum, true ) );
			}
		}
	}
	
	public static String PrintMax( String sLogFile, String sScore, int iNum, boolean bSilent )
	{	
		List<Pair<String,Double>> lpsd = new ArrayList<Pair<String,Double>>();
		
		for( String sLine : new FileEnum( sLogFile ) )
		{
			if( sLine.contains( sScore ) )
			{
				// The log line's first field is a file name, and the score is the field right
				// after the one equal to sScore. A line ending in sScore throws
				// ArrayIndexOutOfBoundsException.
				String[] rgsToks = sLine.trim().split(" "); // split by space
				String sFile = rgsToks[0];
				for( int i = 1 ; i < rgsToks.length ; ++i ) {
					if( rgsToks[i].equals( sScore ) )
					{
						double dScore = Double.parseDouble( rgsToks[i+1] );
						lpsd.add( Pair.of( sFile, dScore ) );
					}
				}
			}
		}
		// An ascending sort by score followed by a reverse leaves the highest scores first.
		Collections.sort( lpsd, new PairSndComparer<String,Double>() );
		Collections.reverse( lpsd );

		StringBuilder sb = new StringBuilder();
		// Asking for more entries than were found throws IndexOutOfBoundsException.
		for( int i = 0 ; i < iNum ; ++i )
		{
			if( i != 0 ) {sb.append( String.format( "%n" ) );}
			String sFile = lpsd.get(i).fst;
			Double dScore = lpsd.get(i).snd;
			sb.append(
					sFile.split("/")[0] + "\t" +
					sFile + "\t" +
					dScore );
		}
		if( !bSilent ) {System.out.println( sb );}
		return sb.toString();
	}
	
	// read in sOptions of filter, path to model 
	// write out all combinations of the models (prefixed with sPrefix)
	public static void MakeAllCombos( String sOptions, String sPrefix )
	{
		List<List<String>> source = new ArrayList<List<String>>();
		
		String sCurFilt = null;
		List<String> lCur = null;
		// Consecutive lines with the same filter form one group; a filter that reappears after
		// another starts a new group.
		for( String sLine : new FileEnum(sOptions) )
		{
			String sFilt = sLine.split("\t")[0];
			if( lCur == null || !sFilt.equals( sCurFilt ) ) {
				sCurFilt = sFilt;
				lCur = new ArrayList<String>();
				source.add( lCur );
			}
			lCur.add( sLine );
		}
		for( List<String> ls : source ) {Collections.reverse( ls );} // reversed so the stack pops them in file order
		// now enumerate everything
		int iNumCombos = 0;
		// Depth-first enumeration of one line from each group. Every complete choice is written to
		// prefix.N, so groups of sizes 2 and 3 produce 6 files. An empty options file produces a
		// single empty prefix.0.
		Stack<List<String>> stack = new Stack<List<String>>();
		stack.push( new ArrayList<String>() );
		
		while( !stack.empty() ) {
			List<String> cur = stack.pop();
			if( cur.size() >= source.size() ) {
				PrintWriter pw = null;
				String sFileOut = sPrefix + "." + iNumCombos;
				try {
					pw = new PrintWriter( new FileWriter( sFileOut ) );
					for( String s : cur ) {pw.println( s );}
				} catch( IOException e ) {
					e.printStackTrace();
				} finally {
					if( pw != null ) {pw.close();}
				}
				++iNumCombos;
				continue;
			}
			// The next group to choose from is the one at index cur.size().
			for( String s : source.get( cur.size() ) )
			{
				List<String> next = new ArrayList<String>(cur);
				next.add( s );
				stack.push( next );
			}
		}
	}
	
	// for a list of filt\tfile: build a blabel file
	public static void BuildBLabels( String sList )
	{
		for( String sLine : new FileEnum(sList) )
		{
			String[] rgsToks = sLine.split("\t");
			String sFilt = rgsToks[0];
			String sFile = rgsToks[1];
			
			String sbm = WordUtils.changeExtension( sFile, "bm" );
			String sblabel = WordUtils.changeExtension( sFile, "blabel" );
			
			// The feature file, example file and blocker model are fixed relative paths, and the
			// threshold is 0. The results go to the blabel file that FastLinTest reads for that
			// filter.
			TestBinary( "data/dev.lin.fvs", sFilt + "/dev.bin.txt", sbm, "empty.model", 0.0, sblabel );
		}
	}
	
	public static void BuildAverage( String sPref, int iMax, String sOut )
	{
		WeightAccumulator wa = null;
		for( int i = 0 ; i < iMax ; ++i )
		{
			ArraySimpleWV wv = new ArraySimpleWV( sPref + "." + i );
			// With iMax of 0 or less no model is read, wa stays null and the call below throws
			// NullPointerException.
			if( wa == null ) {wa = new WeightAccumulator();}
			wa.accumulate( wv );
		}
		wa.average().saveToFile( sOut );
	}
	
	public static void AdjustComponentModelSize( String sModel, int iOldSize, int iNewSize )
	{
		for( String sLine : new FileEnum(sModel) )
		{
			int iLine = Integer.parseInt( sLine.split("\t")[0] );
			double dVal = Double.parseDouble( sLine.split("\t")[1] );
			
			// iMult is the block number under the old size. With old size 1001 and new size 1002,
			// index 2005 is block 2, local slot 3, and becomes 2*1002+3 = 2007.
			int iMult = iLine / iOldSize;
			int iNewLine = iLine - (iMult*iOldSize) + (iMult*iNewSize);
			System.out.println( iNewLine + "\t" + dVal );
		}
	}
	
	public static void PlotGrid( String sFile, String sTgt )
	{
		for( String sLine : new FileEnum(sFile) )
		{
			String sAx1 = null;
			String sAx2 = null;
			String sResp = null;
			
			String[] rgsToks = sLine.trim().split(" ");
			// The first two dot-separated parts of the file name that start with a digit become
			// the axes. "c.10.eta.5.log" gives 10 and 5. An empty part, as in "..", makes charAt
			// throw.
			for( String s : rgsToks[0].split( "[" + "." + "]" ) ) // split on literal dots
			{
				if( Character.isDigit( s.charAt(0) ) ) {
					if( sAx1 == null ) {
						sAx1 = s;
					} else if( sAx2 == null ) {
						sAx2 = s;
					}
				}
			}
			
			for( int i = 1; i < rgsToks.length ; ++i )
			{
				String s = rgsToks[i];
				// The printed value is the field after the one equal to sTgt; it stays null when
				// sTgt is absent.
				if( s.equals( sTgt ) ) {
					sResp = rgsToks[i+1];
					break;
				}
			}
			System.out.printf( "%1.8f %1.8f %s%n",
			        Double.parseDouble(sAx1), Double.parseDouble(sAx2), sResp );
		}
	}
	
	public static void CollectPos( String sFmtFile )
	{
		Set<String> posTags = new TreeSet<String>();
		for( String sLine : new FileEnum(sFmtFile) )
		{
			DepTree dt = new DepTree( sLine );
			
			for( String sPos : dt.sentence().tags() )
			{
				posTags.add( sPos );
			}
		}
		System.out.println( posTags );
	}
	
	public static void MergeModels( String sModel1, String sModel2 )
	{
		ArraySimpleWV wv1 = new ArraySimpleWV( sModel1 );
		int i = 0;
		// Indices below model 1's size come from model 1, and the rest come from model 2. Model
		// 2's weights below that size are ignored.
		for( ; i < wv1.size() ; ++i )
		{
			if( !MathUtils.almostEqual( wv1.weight(i), 0d ) ) {
				System.out.printf( "%s\t%1.4f%n", i, wv1.weight(i) );			
			}
		}
		ArraySimpleWV wv2 = new ArraySimpleWV( sModel2 );
		for( ; i < wv2.size() ; ++i )
		{
			if( !MathUtils.almostEqual( wv2.weight(i), 0d ) ) {
				System.out.printf( "%s\t%1.4f%n", i, wv2.weight(i) );
			}
		}
	}
	
	public static void CountRoots( String sFile )
	{
		Counter<String> counter = new Counter<String>();
		for( String sLine : new FileEnum(sFile) )
		{
			DepTree dt = new DepTree( sLine );
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				// Unlike most readers here, no stripRoot is called, so this counts tags of tokens
				// whose head index is 0 in the unstripped tree.
				if( dt.head(i) == 0 )
				{
					counter.increment( dt.sentence().tag(i) );
				}
			}
		}
		for( String sTag : counter.keySet() )
		{
			System.out.println( WordUtils.padRight( sTag, 20 ) + counter.count( sTag ) );
		}
	}
	
	public static void SimpleNARTag( String sTreeFile )
	{
		int iTok = 0;
		for( String sLine : new FileEnum(sTreeFile) )
		{
			DepTree dt = new DepTree( sLine );
			dt.stripRoot();
			for( int i = 0 ; i < dt.length() ; ++i )
			{
				int iNAR = 1;
				// A tag in possibleRoot gets -1 (may be a root) and any other gets 1, the NAR
				// label convention that FastLinTest and TreeToPairs read.
				if( possibleRoot.contains( dt.sentence().tag(i) ) ) {iNAR = -1;}
				System.out.println( iTok + "\t" + iNAR );
				++iTok;
			}
		}
	}
	
	public static void CalcNorm( String sModel )
	{
		FeatureFactory ff = new FeatureFactory();
		SimpleWV wv = new SimpleWV( sModel, ff );
		System.out.println( wv.squaredNorm() );
	}
	
	public static void CutEmptyEvents( String sExampleFile )
	{
		for( String sLine : new FileEnum(sExampleFile) )
		{
			// Lines starting with ROOT or with no space pass through unchanged. Other lines need
			// at least four space-separated fields, or the lookup below throws.
			if( sLine.startsWith( "ROOT" ) || !sLine.contains( " " ) ) {
				System.out.println( sLine );
			} else {
				String[] rgsToks = sLine.split(" ");
				// The fourth field is the filter list in TreeToPairs' pair format, so pairs with
				// no applicable filter are dropped.
				if( !rgsToks[3].isEmpty() ) {System.out.println( sLine );}
			}
		}
	}
	
	public static void DupData( String sTrainFile, int iDupNeg )
	{
		for( String sLine : new FileEnum(sTrainFile) )
		{
			// Lines starting with "1" are printed once, and every other line is printed iDupNeg
			// times.
			if( sLine.startsWith("1") ) {
				System.out.println( sLine );
			} else {
				for( int i=0 ; i < iDupNeg ; ++i ) {
					System.out.println( sLine );
				}
			}
		}
	}
}
