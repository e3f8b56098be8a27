/*
 * Supplies the tagger's features for document coding, where each input position is one candidate
 * code, and its stored feature vector comes from a per-document list held by reference. Emission
 * features take that vector and append YES or NO to every feature, depending on whether the
 * operation's target is empty. No-ops get an empty vector. Transition features pair the codes
 * found in the context's history with the code of the current candidate. Codes come from the
 * input's first aux list, and symptom marks from its second.
 */
package ca.selmetor.iit.cherryc.DocCoder;

import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Tagger.WordTagScoreCache;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The position into this is the position in the documents.
 * Feature vectors from the original document are copied over
 * and edited to represent the potential tagging operations.
 *
 */
public class IndexFeatureExtractor 
implements ITagFeatureExtractor, Serializable
{
	private static final long serialVersionUID = 1L;
	int m_order = 0;
	/**
	 * Not serialized with the extractor. It is indexed first by input.index(), then by position
	 * within that document.
	 */
	transient List<List<HashRealFV>> m_featIndex =
		new ArrayList<List<HashRealFV>>();
	FeatureFactory m_ff;
	public IndexFeatureExtractor(List<List<HashRealFV>> featList,
			int iOrder, FeatureFactory ff)
	{
		m_order = iOrder;
		m_featIndex = featList;
		m_ff = ff;
	}
	
	public String eos() { return "%EOS%";}

	/**
	 * Only single positions are scored. Positions at or past the input length, such as the
	 * end-of-sequence slot, get an empty vector.
	 */
	public IFeatureVector extractEmBase(Input input, int iStart, int iEnd) 
	{
		assert iStart == iEnd;
		if (iStart < input.length()) {
			return new HashRealFV(
					m_featIndex.get(input.index()).get(iStart));
		}
		return new HashRealFV();
	}
	
	public IFeatureVector extractEmFeats(
			HashRealFV fvBase, Operation op) {
		if (op.isNoOp()) {
			return new HashRealFV();
		}
		else {
			// An empty target means the candidate is left uncoded, so every base feature gains NO.
			if (op.tgt().isEmpty()) {
				return fvBase.appendToAll("NO", m_ff);
			}
			else {
				return fvBase.appendToAll("YES", m_ff);
			}
		}
	}

	public IFeatureVector extractEmFeats(Input input, int iStart,
			int iEnd, Operation op) {
		return extractEmFeats(extractEmBase(input, iStart, iEnd), op);
	}

	public HashRealFV 
	extractTransFeats(Input input, int iStart,
			int iEnd, Operation op, Context con) {
		HashRealFV fv = new HashRealFV();
		List<String> lsAux = input.getAuxTags().get(0);
		List<String> lsAux2 = input.getAuxTags().get(1);
		List<String> lsCodes = new ArrayList<String>();
		List<String> lsShortCodes = new ArrayList<String>();
		List<String> lsSymps = new ArrayList<String>();
		List<String> lsBin = new ArrayList<String>();
		// Context tokens that start with a digit are candidate positions and map to their codes.
		// Any other token becomes "*".
		for (String s : con.ngram()) {
			if (Character.isDigit(s.charAt(0))) {
				Integer iTok = Integer.parseInt(s);
				lsCodes.add(lsAux.get(iTok));
				String sShortCode = lsAux.get(iTok);
				sShortCode = sShortCode.split("[.]")[0];
				lsShortCodes.add(sShortCode);
				lsSymps.add(lsAux2.get(iTok));
				lsBin.add("Y");
			} else {
				lsCodes.add("*");
				lsShortCodes.add("*");
				lsSymps.add("*");
				lsBin.add("*");
			}
		}
		// No transition features when there is nothing to emit or iStart lies past the last
		// candidate.
		if (op.isNoOp() || (op.tgtSize() == 0) ||
				iStart >= input.length()) {
			return fv;
		}
		String sCurCode = op.tgt();

		if (op.isNoOp() == false && iStart < input.length()) {
			sCurCode = lsAux.get(iStart);
		}
		
		// Each offset gives one feature: the offset, the history string appendTokens builds from
		// it, and the current code.
		for (int iOffSet = 0; iOffSet < lsCodes.size(); ++iOffSet) {
			String sCodeCon = TokUtils.appendTokens(lsCodes, "~", iOffSet);
			fv.append(m_ff.build(new String[] {"CC_TRN",
					Integer.toString(iOffSet),
					sCodeCon, sCurCode}));
		}
		return fv;
	}

	public ITagScoreCache getScoreCache(Input input, IWeightVector weights) {
		return new WordTagScoreCache(input, this, weights);
	}

	public int order() { return m_order;}

	public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
		assert fvBase instanceof HashRealFV;
		return extractEmFeats((HashRealFV)fvBase, op);
	}

	public IFeatureVector makeEmpty() {
		return new HashRealFV();
	}
	
	public String toString() {
		return "Index feature extractor";
	}
}
