/*
 * Adds French transition features on top of another tag feature extractor. Every
 * ITagFeatureExtractor call except extractTransFeats and getScoreCache is forwarded unchanged to
 * the wrapped extractor, so emission features, the end-of-sentence symbol, the empty vector and
 * the model order all come from it. extractTransFeats does not consult the wrapped extractor and
 * builds its own vector with the factory: one back-off n-gram feature per context suffix, plus an
 * Illegal+ flag when a tag ending in + does not continue the previous tag. getScoreCache hands
 * this wrapper to the WordTagScoreCache it creates.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Tagger.WordTagScoreCache;

import java.io.Serializable;

/** An ITagFeatureExtractor which provides French-specific features and 
 * wraps a given foundation ITagFeatureExtractor.
 */
public class FrenchTagExtractor implements ITagFeatureExtractor, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Receives every forwarded call; set once by the constructor.
	 */
	ITagFeatureExtractor m_baseExtractor;
	/**
	 * Supplies the builder that extractTransFeats fills with its feature names.
	 */
	IFeatureFactory m_ff;
	private final boolean m_transBackoff = false;
	private final boolean m_WiTrn = false;
	
	/** Create a new FrenchTagExtractor which wraps a given foundation
	 * feature-extractor and uses a given feature-factory.
	 * @param tagex
	 * @param ff
	 */
	public FrenchTagExtractor(ITagFeatureExtractor tagex, IFeatureFactory ff) {
		m_baseExtractor = tagex;
		m_ff = ff;
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#eos()
	 */
	@Override
	public String eos() {
		return m_baseExtractor.eos();
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#extractEmBase(ca.selmetor.iit.cherryc.Common.Tagger.Input, int, int)
	 */
	@Override
	public IFeatureVector extractEmBase(Input input, int iStart, int iEnd) {
		return m_baseExtractor.extractEmBase(input, iStart, iEnd);
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#extractEmFeats(ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector, ca.selmetor.iit.cherryc.Common.Tagger.Operation)
	 */
	@Override
	public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
		return m_baseExtractor.extractEmFeats(fvBase, op);
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#extractEmFeats(ca.selmetor.iit.cherryc.Common.Tagger.Input, int, int, ca.selmetor.iit.cherryc.Common.Tagger.Operation)
	 */
	@Override
	public IFeatureVector extractEmFeats(Input input, int iStart, int iEnd,
			Operation op) {
		return m_baseExtractor.extractEmFeats(input, iStart, iEnd, op);
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#extractTransFeats(ca.selmetor.iit.cherryc.Common.Tagger.Input, int, int, ca.selmetor.iit.cherryc.Common.Tagger.Operation, ca.selmetor.iit.cherryc.Common.Tagger.Context)
	 */
	@Override
	public IFeatureVector extractTransFeats(
			Input input, int iStart, int iEnd, Operation op, Context con) {
		IFeatureFactory.Builder builder = m_ff.makeBuilder();
		// With an empty context no feature is collected and an empty vector is returned.
		if (con.ngramLen() > 0) {
			if (con.ngramLen() > 0) {
				// Each pass drops one more of the oldest context tags, so context [A, B] with
				// target C gives TRN A B C, then TRN B C: ngramLen features in all, the last
				// pairing the target with only the final context tag.
				for (int iOffSet = 0; iOffSet < con.ngramLen(); ++iOffSet) {
					builder.start("TRN");  // backoff
					for (int i = iOffSet; i < con.ngramLen(); ++i) {
						builder.collect(con.ngram()[i]);
					}
					builder.collect(op.tgt()).flush();
				}
			}

			// The last context entry is the tag that the target is checked against below.
			String sPrev = con.ngram()[con.ngramLen() - 1];
			// A target ending in + must continue the previous tag: if the previous tag also ends
			// in +, the two must be identical (N+ after N+ passes, N+ after V+ is flagged);
			// otherwise the target minus its + must equal it (N+ after N passes, N+ after V is
			// flagged).
			if (!m_transBackoff && op.tgt().endsWith("+")) {
				if (sPrev.endsWith("+")) {
					if (!op.tgt().equals(sPrev)) {
						builder.start("Illegal+").flush();
					}
				} else {
					if (!op.tgt().substring(0, op.tgt().length() - 1)
							.equals(sPrev)) {
						builder.start("Illegal+").flush();
					}
				}
			}
		}

		return builder.makeVector();
	}
	
	/**
	 * Maps a tag to its number: sing is tested first, so a tag containing both sing and plur gives
	 * sing, and one with neither gives neut.
	 */
	private String toNum (String s) {
		if (s.contains("sing")) return "sing";
		if (s.contains("plur")) return "plur";
		return "neut";
	}
	
	/**
	 * Maps a tag to its gender: masc is tested before femi, and a tag with neither gives neut.
	 */
	private String toGen (String s) {
		if (s.contains("masc")) return "masc";
		if (s.contains("femi")) return "femi";
		return "neut";
	}
	
	/**
	 * Keeps the text before the first hyphen, so Noun-masc-sing gives Noun; a tag without a hyphen
	 * is returned whole.
	 */
	private String toPos(String s) {
		if (s.contains("-")) return s.substring(0, s.indexOf('-'));
		return s;
	}
	
	/**
	 * Builds a new array of the same length with toGen applied to each entry; the input array is
	 * not changed.
	 */
	private String[] genToks(String[] ngram) {
    	String toRet[] = new String[ngram.length];
    	for (int i = 0; i < ngram.length; i++) {
			toRet[i] = toGen(ngram[i]);
		}
		return toRet;
	}
	
	/**
	 * Same as genToks but applies toNum to each entry.
	 */
	private String[] numToks(String[] ngram) {
    	String toRet[] = new String[ngram.length];
    	for (int i = 0; i < ngram.length; i++) {
			toRet[i] = toNum(ngram[i]);
		}
		return toRet;
	}
	
	/**
	 * Same as genToks but applies toPos to each entry.
	 */
	private String[] posToks(String[] ngram) {
    	String toRet[] = new String[ngram.length];
    	for (int i = 0; i < ngram.length; i++) {
			toRet[i] = toPos(ngram[i]);
		}
		return toRet;
	}
	
	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#getScoreCache(ca.selmetor.iit.cherryc.Common.Tagger.Input, ca.selmetor.iit.cherryc.Common.Learn.IWeightVector)
	 */
	@Override
	public ITagScoreCache getScoreCache(Input input, IWeightVector weights) {
		// Passes this wrapper, not the wrapped extractor, along with the input and weights; a new
		// cache is made on every call.
		return new WordTagScoreCache(input, this, weights);
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#makeEmpty()
	 */
	@Override
	public IFeatureVector makeEmpty() {
		return m_baseExtractor.makeEmpty();
	}

	/* (non-Javadoc)
	 * @see ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor#order()
	 */
	@Override
	public int order() {
		return m_baseExtractor.order();
	}
	
	public String toString() {
		return new StringBuilder("FrenchTagEx, with Tfex=").append(m_baseExtractor).toString();
	}
}
