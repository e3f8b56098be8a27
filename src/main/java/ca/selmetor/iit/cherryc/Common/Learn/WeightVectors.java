package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 *  This class exists only to wrap static convenience functions for saving/loading 
 *  weight vectors and other common operations
 */
public class WeightVectors {
	
	private enum VecType {
		ArraySimpleWV, SimpleWV, ArrayPerceptronWV, PerceptronWV
	}
	
	private WeightVectors() {
		throw new AssertionError();
	}
		
	/**
	 * Two tokens on the first line mean a simple vector, a numeric key meaning the array form. One
	 * token means a perceptron file, judged by the last line read, which must have three tokens.
	 */
	private static VecType getVecTypeFromFile(String sModelFile){
		String sLine = FileEnum.firstLine(sModelFile);
		String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
		
		if(rgsToks.length == 2){
			if(rgsToks[0].matches("[0-9]+")){
				return VecType.ArraySimpleWV; 
			}
			return VecType.SimpleWV;
		}
		else if(rgsToks.length == 1){
			// Keeps only the final line yielded by the enumeration.
			for(String sLineBar : new FileEnum(sModelFile,"ASCII",3)){
				sLine = sLineBar;
			}
			rgsToks = TokUtils.whiteSpaceTokenize(sLine);
			if(rgsToks.length == 3){
				if(rgsToks[0].matches("[0-9]+")){
					return VecType.ArrayPerceptronWV; 
				}
				return VecType.PerceptronWV;
			}
			else {
				throw new IllegalArgumentException("Unrecognized weight file format, File:"+sModelFile+", Line: "+sLine);
			}
		}
		else {
			throw new IllegalArgumentException("Unrecognized weight file format, File:"+sModelFile+", Line: "+sLine);
		}
	}
	
	/* ************************************************************************
	 * Load weights from a file, guessing the appropriate VecType by examining
	 * the first line.
	 */
	public static IWeightVector load(String sModel) {
		switch(getVecTypeFromFile(sModel)) {
			case ArraySimpleWV:
				return new ArraySimpleWV(sModel);
			case SimpleWV:
				return new SimpleWV(sModel, new FeatureFactory());
			case ArrayPerceptronWV:
				return new ArrayPerceptronWV(sModel);
			case PerceptronWV:
				return new PerceptronWV(sModel, new FeatureFactory());
			default:
				throw new IllegalArgumentException("Unrecognized weight file format");
		}
	}
	
	/* ************************************************************************
	 * Combine multiple weight vectors without loading them all into memory
	 * simultaneously by accepting a list of filenames.
	 * 
	 */
	public static IWeightVector combineModels(List<String> toCombine) {
		// The type is judged from the first file alone, so every listed file must share that
		// format; an empty list throws.
		IWVCombiner combo = null;
		switch(getVecTypeFromFile(toCombine.get(0))) {
			case ArraySimpleWV:
				combo = new ArraySimpleWV.Combiner();
				break;
			case SimpleWV:
				combo = new SimpleWV.Combiner(new FeatureFactory());
				break;
			case ArrayPerceptronWV:
				combo = new ArrayPerceptronWV.Combiner();
				break;
			case PerceptronWV:
				combo = new PerceptronWV.Combiner(new FeatureFactory());
				break;
			default:
				throw new IllegalArgumentException("Unrecognized weight file format");
		}
		
		for(String sFile : toCombine) {
			// Each model gets equal weight 1/n, so for three files each contributes a third,
			// giving a plain mean.
			combo.foldInSavedModel(sFile, 1.0/toCombine.size());
		}
		
		return combo.doneFolding();
	}
	
	/* ************************************************************************
	 * Provide utility for writing 'flat' weight file.
	 * 
	 */
	public static void saveFlatWeights(IWeightVector wv, Vocabulary<Feature> voc, String sOutFile) {
		List<String> toWrite = new ArrayList<String>();
		// Writes one "feature weight" line per vocabulary index, so wv must cover every index in
		// voc.
		for(int i = 0; i < voc.size(); ++i) {
			Feature f = voc.lookup(i);
			toWrite.add(f+" "+wv.weight(i));
		}
		ItWriter.write(toWrite, sOutFile);
	}

	/**
	 * Writes one "index<TAB>weight" line per non-zero weight, in index order (the ArraySimpleWV
	 * form), or with a vocabulary "feature<TAB>weight" lines (the SimpleWV form).
	 */
	public static void saveNonZero(IWeightVector wv, Vocabulary<Feature> voc, String sFileName) {
		PrintWriter pw = ItWriter.getStream(sFileName);
		for (int i = 0; i < wv.size(); ++i) {
			double dVal = wv.weight(i);
			if (!MathUtils.almostEqual(dVal, 0.))
				pw.printf("%s\t%s%n", voc == null ? i : voc.lookup(i), dVal);
		}
		pw.close();
	}
}
