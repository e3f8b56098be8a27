/*
 * Aligns a source word sequence to a target word sequence by running a DPTagger whose operations
 * map source spans onto target spans. TagDict lists the target options, Extractor gives each
 * option emission features from morphological-dictionary stem overlap and transition features for
 * ordering, and fixed weights score them through Cache. align must prime TagDict with the target
 * words before tagging, since getOps reads the primed list. Each non-empty step of the best
 * derivation is then turned into a Link.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Does trivial morphological alignment by use of a morphological dictionary.
 * Can do an alignment between two sequences of words and extract
 * the matched words
 *<p>
 * TODO: bring the tagger code away from the morphological specificities (feature
 * names)
 *<p>
 * TODO: break apart the extractor class, since the 
 * emission and transition feature code is independent so
 * the morphological emission feature could be replaced by
 * a phonological distance.
 * 
 * @see MorphDictionary
 **/

public class PEMorphAlign {
	
	MorphDictionary m_morphoDict;
	TagDict m_tagDict;
	Extractor m_tfex;
	
	SimpleWV m_weights;
	
	/**
	 * One factory builds every feature name, so the names in the weights, the extractor and
	 * extractStrOps resolve to the same features.
	 */
	FeatureFactory m_ff = new FeatureFactory();
	
	/**
	 * Scores each request by extracting features and applying the fixed weights on the spot; the
	 * collect methods are unsupported, so only decoding and feature extraction work through it.
	 */
	private class Cache implements ITagScoreCache {

		Input m_input;
		
		public Cache(Input input){
			m_input = input;
		}
		@Override
		public double emScore(int iStart, int iEnd, Operation op) {
			return m_weights.score(m_tfex.extractEmFeats(m_input,  iStart, iEnd, op));
		}

		@Override
		public double transScore(int iStart, int iEnd, Operation op,
				Context conPrev) {
			return m_weights.score(m_tfex.extractTransFeats(m_input,  iStart, iEnd, op, conPrev));
		}

		@Override
		public HashRealFV getEmFeats(int iStart, int iEnd, Operation op) {
			return m_tfex.extractEmFeats(m_input,  iStart, iEnd, op);
		}

		@Override
		public HashRealFV getTransFeats(int iStart, int iEnd, Operation op,
				Context conPrev) {
			return m_tfex.extractTransFeats(m_input,  iStart, iEnd, op, conPrev);
		}

		@Override
		public HashRealFV getFullVec(int iStart, int iEnd, Operation op,
				Context conPrev) {
			HashRealFV fv = new HashRealFV();
			fv.append(getEmFeats(iStart, iEnd, op));
			fv.append(getTransFeats(iStart, iEnd, op, conPrev));
			return fv;
		}

		@Override
		public void collectEmission(int iStart, int iEnd, Operation op,
				double dEmWeight) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void collectTransition(int iStart, int iEnd, Operation op,
				Context conPrev, double dEdgeWeight) {
			throw new UnsupportedOperationException();
		}

		@Override
		public HashRealFV collectedVector() {
			throw new UnsupportedOperationException();
		}
		
	}

	private class Extractor implements ITagFeatureExtractor {

		@Override
		public HashRealFV extractEmFeats(Input input, int iStart, int iEnd, Operation op) {
			HashRealFV fv = new HashRealFV();
			if (op.isNoOp())
				return fv;
			String sTgt = getTgt(op.tgt(),input);
			sTgt = sTgt.toLowerCase();
			// Deletion is only recognised for a single source word; a multi-word span with an
			// empty target falls through to the later cases.
			if (iStart == iEnd && sTgt.isEmpty()){
				fv.append(m_ff.build("DEL"));
				return fv;
			}
			String sSrc = TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd+1), " ").toLowerCase();
			MorphDictionary.SurfaceForm surfSrc = m_morphoDict.findPhrase(sSrc);
			MorphDictionary.SurfaceForm surfTgt = m_morphoDict.findPhrase(sTgt);
			Set<String> srcStems = new HashSet<String>();
			
			if (surfSrc != null)
				for (MorphDictionary.Inflection i : surfSrc.derivations)
					srcStems.add(i.stem.lemma);
			Set<String> tgtStems = new HashSet<String>();
			if (surfTgt != null)
				for (MorphDictionary.Inflection i : surfTgt.derivations)
					tgtStems.add(i.stem.lemma);
			Set<String> intersect= new HashSet<String>(srcStems);
			intersect.retainAll(tgtStems);
			// MATCH needs a single source word equal to the target after lowercasing; any shared
			// lemma otherwise gives MORPH, or MORPHF if that lemma is one of the three listed.
			if (iStart == iEnd && sSrc.equals(sTgt)){
				fv.append(m_ff.build("MATCH"));
			}
			else if (!intersect.isEmpty()){
				if (intersect.contains("le") || intersect.contains("je") || intersect.contains("du"))
					fv.append(m_ff.build("MORPHF"));
				else
					fv.append(m_ff.build("MORPH"));
			}
			else if (iStart == iEnd && sTgt.indexOf(' ') == -1)
				fv.append(m_ff.build("SUB"));
			else
				fv.append(m_ff.build("SUBPHR"));
			
			return fv;
		}

		@Override
		public int order() {
			return 1;
		}

		@Override
		public HashRealFV extractTransFeats(Input input, int iStart, int iEnd,Operation op, Context con) {
			HashRealFV fv = new HashRealFV();
			if (op.tgtSize() > 0){
				// A target with no colon takes the target length as its left edge, so trailing
				// uncovered target words are charged as insertions.
				int iCurLeft = input.getAuxTags().get(0).size();
				if (op.tgt().contains(":"))
					iCurLeft = Integer.parseInt(op.tgt().split(":")[0]);
				int iPrevRight = -1;
				String sPrev = con.ngram()[0];
				// A previous context without a colon, such as the start or a deletion, counts as
				// ending before position 0.
				if (sPrev.contains(":"))
					iPrevRight = Integer.parseInt(sPrev.split(":")[1]);
				// With the previous target ending at 3, a current left edge of 4 adds nothing, 6
				// adds INS with value 2 (two skipped words), and 3 or less adds NONMONO.
				if (iCurLeft - iPrevRight <= 0)
					fv.append(m_ff.build("NONMONO"));
				else if (iCurLeft - iPrevRight > 1)
					fv.append(m_ff.build("INS"), 
							iCurLeft - iPrevRight - 1);
			}
			return fv;
		}

		@Override
		public ITagScoreCache getScoreCache(Input input,  IWeightVector weights) {
			return new Cache(input);
		}

		@Override
		public String eos() {
			return "*";
		}

		@Override
		public String toString() {
			return "MorphAlign extractor";
		}

		@Override
		public HashRealFV extractEmBase(Input input, int iStart, int iEnd) {
			throw new UnsupportedOperationException();
		}

		@Override
		public HashRealFV extractEmFeats(IFeatureVector fvBase, Operation op) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IFeatureVector makeEmpty() {
			return new HashRealFV();
		}
		
	}

	private class TagDict implements ITagDict {

		List<String> m_currentTgts;
		
		/**
		 * Offers the empty target for deletion, every single target word as "i:i", and every
		 * longer span "i:j" the dictionary knows as a phrase.
		 */
		public void prime(List<String> lsTargetWords) {
			m_currentTgts = new ArrayList<String>();
			m_currentTgts.add("");
			for (int i = 0; i < lsTargetWords.size(); i++){
				m_currentTgts.add(Integer.toString(i) + ":" + Integer.toString(i) );
			}
			for (int i = 0; i < lsTargetWords.size(); i++)
				for (int j = i+1; j < lsTargetWords.size(); j++)
					if (m_morphoDict.findPhrase(lsTargetWords.subList(i, j+1)) != null)
						m_currentTgts.add(
									Integer.toString(i)
									+ ":" +
									Integer.toString(j)
									);
		}
		
		@Override
		public Collection<Operation> getOps(List<String> src) {
			Collection<Operation> opSet= new ArrayList<Operation>();
			// Source spans are only allowed when they are one word or a known dictionary phrase,
			// and each allowed span may map to any primed target.
			if (src.size() == 1|| m_morphoDict.findPhrase(src) != null){
				String sSrc = TokUtils.appendTokens(src, " ");
				for (String sTgt : m_currentTgts)
					opSet.add(new Operation(sSrc, sTgt, true));
			}
			return opSet;
		}
		
	}
	
	/**
	 * Source and target points are inclusive word indices; the target is (-1,-1) for a deletion,
	 * and type is 1 for MATCH, 2 for MORPH, 3 for MORPHF and 0 otherwise.
	 */
	public class Link {
		public Point src,tgt;
		public int type;
		
		public Link(Point s, Point t, int ty) {
			src = s; tgt = t; type = ty;
		}
		
		public String toString(){
			return String.format("%s,%s,%s", src, tgt, type);
		}
	}
	
	public PEMorphAlign(MorphDictionary m){
		m_morphoDict = m;
		
		m_tagDict = new TagDict();
		
		m_tfex = new Extractor();
		
		m_weights = new SimpleWV();
		
		// MATCH costs nothing, so a perfect alignment scores 0; SUB at -2 ties with DEL plus one
		// INS, and the -1e3 weights outweigh any realistic sum of the other costs.
		m_weights.add(m_ff.build("MATCH"), 0);
		m_weights.add(m_ff.build("MORPHF"), -0.2);
		m_weights.add(m_ff.build("MORPH"), -0.1);
		m_weights.add(m_ff.build("DEL"), -1);
		m_weights.add(m_ff.build("SUB"), -2);
		m_weights.add(m_ff.build("INS"), -1);
		m_weights.add(m_ff.build("NONMONO"), -1e3);
		m_weights.add(m_ff.build("SUBPHR"), -1e3);
		
	}
			
	/**
	 * Performs alignment between the provided source and
	 * target sequences
	 **/
	public List<Link> align(String[] rgsSrc, String[] rgsTgt){
		m_tagDict.prime(Arrays.asList(rgsTgt));
		
		DPTagger dec = new DPTagger(m_weights, m_tfex, m_tagDict,
				1000, 5);
		
		Input in = new Input(Arrays.asList(rgsSrc));
		
		// The target words ride along as the first auxiliary list, which the extractor and getTgt
		// read back by index.
		in.addAuxList(Arrays.asList(rgsTgt));
		
		Derivation d = dec.tag(in);
		System.err.println(dec.extractFeatures(d));
		return extractStrOps(d,rgsTgt);
	}
	
	/**
	 * Turns an "i:j" target into the target words i through j joined by spaces; the empty and "*"
	 * targets are returned as they are.
	 */
	private String getTgt(String sTgt, Input input){
		if (sTgt.isEmpty() || sTgt.equals("*"))
			return sTgt;
		else {
			String[] rgsToks = sTgt.split(":");
			int i = Integer.parseInt(rgsToks[0]);
			int j = Integer.parseInt(rgsToks[1]);
			return TokUtils.appendTokens(input.getAuxTags().get(0).subList(i, j+1), " ");
		}
	}
	
	private List<Link> extractStrOps(Derivation d, String[] rgsTgt) {
		List<Link> lsOps = new ArrayList<Link>();
		// Tracks the source position by adding each operation's source size, including no-ops, so
		// spans stay aligned with the input.
		int i = 0;
		for (Operation op : d.ops()){
			if (!op.isNoOp()){
				// Re-extracts the emission features because the derivation keeps operations, not
				// their labels; the single feature found decides the link type.
				HashRealFV fv = m_tfex.extractEmFeats(d.input(), i, i + op.srcSize()-1, op);
				int iType = 0;
				if (fv.keys().contains(m_ff.build("MATCH")))
					iType = 1;
				else if (fv.keys().contains(m_ff.build("MORPH")))
					iType = 2;
				else if (fv.keys().contains(m_ff.build("MORPHF")))
					iType = 3;
				Point psrc = new Point(i, i + op.srcSize()-1);
				Point ptgt = new Point(-1,-1);
				if (!op.tgt().isEmpty() && !op.tgt().equals("*")) {
					String[] rgsToks = op.tgt().split(":");
					int left = Integer.parseInt(rgsToks[0]);
					int right = Integer.parseInt(rgsToks[1]);
					ptgt = new Point(left,right);
				}
				lsOps.add(new Link(psrc,ptgt,iType));
			}
			i += op.srcSize();
		}
		return lsOps;
	}
}
