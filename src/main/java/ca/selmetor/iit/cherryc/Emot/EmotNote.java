/*
 * Models a note as an input file with one sentence per line, plus an optional output file of
 * concept lines. sentences() rereads both files on every call, groups the concepts by sentence
 * number and wraps each input line in an EmotSent with a 1-based index. EmotSent turns its
 * sentence into features, either by parsing feat:value tokens or by building n-gram, thesaurus and
 * lexicon features as EmotResourceManager selects. GetNotes builds notes from sorted directory
 * listings.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Clinical.Concept;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EmotNote {

	String m_sInputFile;
	String m_sOutputFile;
	/**
	 * -1 means the sentences have not been counted yet; sentences() overwrites this value on every
	 * call.
	 */
	private int m_numSentences = -1;

	public EmotNote(String sInFile, String sOutFile) {
		m_sInputFile = sInFile;
		m_sOutputFile = sOutFile;
	}

	public EmotNote(String sInFile) {
		m_sInputFile = sInFile;
		m_sOutputFile = null;
	}
	
	public int numSentences() {
		
		if (m_numSentences == -1) {
			
			List<EmotSent> lSents = sentences();
			m_numSentences = lSents.size();
		}
		return m_numSentences;
	}
	
	public String input() {
		return m_sInputFile;
	}

	public String output() {
		return m_sOutputFile;
	}

	public class EmotSent {
		String m_sentence;
		Set<Concept> m_concepts;
		ArrayRealFV m_fv = null;
		int m_index;
		EmotNote m_note;

		/**
		 * Concepts are copied into a TreeSet, so the sentence keeps its own set, ordered by
		 * Concept's natural ordering.
		 */
		EmotSent(int index, String sent, Set<Concept> concepts, EmotNote note) {
			m_index = index;
			m_sentence = sent;
			m_concepts = new TreeSet<Concept>(concepts);
			m_note = note;
		}

		public int index() {
			return m_index;
		}

		public String sentence() {
			return m_sentence;
		}

		public Set<String> labels() {
			Set<String> toRet = new TreeSet<String>();
			for (Concept c : m_concepts) {
				toRet.add(c.label);
			}
			return toRet;
		}

		/**
		 * Bag mode reads the sentence as precomputed feat:value tokens; otherwise a BIAS feature
		 * is built plus whichever n-gram, thesaurus and lexicon features res enables.
		 * Normalization applies to either branch when configured.
		 */
		public HashRealFV bowFeats(FeatureFactory ff, EmotResourceManager res) {
			HashRealFV hashFV = new HashRealFV();
			if (res.bagOfFeats()) {
				// BagOfFeats
				String[] rgsToks = TokUtils.whiteSpaceTokenize(m_sentence);
				for (int i = 0; i < rgsToks.length; i++) {
					String sTok = rgsToks[i];
					// The split uses the last colon, so a:b:2 yields feature a:b with value 2; a
					// non-numeric value makes parseDouble throw.
					int iLastColon = sTok.lastIndexOf(':');
					if (iLastColon == -1) {
						System.err.println("Warning, missing colon: "+sTok);
						continue;
					}
					String sFeat = sTok.substring(0, iLastColon);
					double dVal = Double.parseDouble(sTok.substring(iLastColon + 1));
					hashFV.append(ff.build(sFeat), dVal);
				}
			} else {
				hashFV.append(ff.build("BIAS"));
				String[] rgsToks = TokUtils.whiteSpaceTokenize(m_sentence.toLowerCase() + " <b>");
				for (int i = 0; i < rgsToks.length; i++) {
					String sWord = rgsToks[i];
					// The end marker gets no unigram but still takes part in bigrams and trigrams,
					// so [i, am, <b>] yields the bigrams (<b>,i), (i,am) and (am,<b>).
					if (i == rgsToks.length - 1){

					} else {
						if (res.unigram())
							hashFV.append(ff.build("1G",sWord));
					}
					// Positions before the start are padded with <b>, so the first token's trigram
					// is (<b>,<b>,i).
					String sPrevWord = "<b>";
					if (i > 0) {
						sPrevWord = rgsToks[i - 1];
					}
					if (res.bigram())
						hashFV.append(ff.build("2G",sPrevWord, sWord));
					String sPrevPrevWord = "<b>";
					if (i > 1) {
						sPrevPrevWord = rgsToks[i - 2];
					}
					if (res.trigram())
						hashFV.append(ff.build("3G",sPrevPrevWord, sPrevWord, sWord));
				}

				if (res.thesaurus() != null) {
					for (int i = 0; i < rgsToks.length; i++) {
						// A match is looked up from every start position, including the end
						// marker, and each non-null result adds one THSRS feature.
						SpanLabel<String>sLabel = res.thesaurus().longestMatch(i, (Arrays.asList(rgsToks)));
						if (sLabel != null) {
							hashFV.append(ff.build(new String[]{"THSRS",sLabel.label()}));
						}
					}

				}
				if (res.emotlex() != null) {
					for (int i = 0; i < rgsToks.length; i++) {
						// Each token occurrence that has lexicon entries adds one EMOT feature per
						// emotion, so a repeated word adds its emotions again.
						Set<String> emotset=res.emotlex().get(rgsToks[i]);		
						if (emotset!=null){
							for (String sEmot:emotset){							
								hashFV.append(ff.build(new String[]{"EMOT",sEmot}));
							}
						}
					}
				}
			}
			if (res.normalize())
				hashFV.normalize();
			return hashFV;
		}
		
		/**
		 * @param fvBase Base HashRealFV (each value will be appended with the prefix)
		 * @param sPrefix String prefix to add
		 * @param ff The appropriate FeatureFactory (for converting back and forth between Feats and Strings)
		 * @return a vector of the prefixed features
		 */
		public HashRealFV appendPrefix(HashRealFV fvBase, String sPrefix, FeatureFactory ff){
			HashRealFV fv = new HashRealFV();
			for (Pair<Feature, Double> pfd : fvBase.vals()){
				fv.append(ff.build(new String[]{sPrefix, pfd.fst.toString()}), pfd.snd);
			}
			return fv;
		}

		/**
		 * The first call's vector is cached in m_fv and returned on every later call, even when
		 * ff, fvoc or res differ.
		 */
		public ArrayRealFV bowFeats(FeatureFactory ff,Vocabulary<Feature> fvoc, EmotResourceManager res) {
			ArrayRealFV fv=m_fv;
			if (m_fv == null) {
				HashRealFV hashFV = bowFeats(ff,res);
				fv = new ArrayRealFV(hashFV, fvoc);
				m_fv = fv;
			}
			return fv;
		}

		public Set<Concept> concepts() {
			return Collections.unmodifiableSet(m_concepts);
		}
		
		public Set<Concept> boundarylessConcepts() {
			Set<Concept> toRet = new HashSet<Concept>();
			for (Concept c : concepts()) {
				// The result is a HashSet, so concepts that become equal once made boundaryless
				// are kept only once.
				toRet.add(c.boundaryLessVersion());
			}
			return toRet;
		}

		public String printConcept(String sCon, boolean bBag) {
			// The index is written twice, each followed by 0, e.g. index 3, bag true and "joy"
			// give c="BAG" 3:0 3:0||e="joy".
			return String.format("c=\"%s\" %s:%s %s:%s||e=\"%s\"", bBag ? ("BAG") : (sentence()), index(), 0, index(), 0, sCon);
		}

	}

	List<EmotSent> sentences() {
		List<EmotSent> toRet = new ArrayList<EmotSent>();
		List<Set<Concept>> lConSets = new ArrayList<Set<Concept>>();
		if (output() != null) {
			for (String sLine : new FileEnum(output())) {
				Concept c = new Concept(sLine);
				// The list grows until slot c.lSent exists, so each set sits at its concept's
				// sentence number.
				while (lConSets.size() <= c.lSent) {
					lConSets.add(new TreeSet<Concept>());
				}
				lConSets.get(c.lSent).add(c);
			}
		}
		List<String> lsSents = new ArrayList<String>();
		// Slot 0 holds null so that input line k sits at index k, matching the 1-based sentence
		// numbers in concepts.
		lsSents.add(null);
		for (String sLine : new FileEnum(input())) {
			lsSents.add(sLine);
		}
		// Padding gives every sentence a set; sentences without concepts get an empty one, and so
		// do all sentences when there is no output file.
		while (lConSets.size() < lsSents.size()) {
			lConSets.add(new TreeSet<Concept>());
		}
		// Starting at 1 skips the placeholder, so concepts numbered 0 or past the last input line
		// are never attached to a sentence.
		for (int i = 1; i < lsSents.size(); i++) {
			toRet.add(new EmotSent(i, lsSents.get(i), lConSets.get(i), this));
		}
		m_numSentences = toRet.size();
		return toRet;
	}

	/**
	 * @return Accepts only .con files.
	 */
	public static java.io.FilenameFilter GetConFilter() {
		return new java.io.FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".con");
			}
		};
	}

	/**
	 * @return Accepts only .txt files.
	 */
	public static java.io.FilenameFilter GetTxtFilter() {
		return new java.io.FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".txt");
			}
		};
	}

	/**
	 * @param sInDir  Directory in which all .txt files represent notes
	 * @param sOutDir Directory in which all .con files represent the output corresponding to the .txt files in sInDir in the same order
	 * @return list of EmotNote
	 */
	public static List<EmotNote> GetNotes(String sInDir, String sOutDir) {
		FilenameFilter conFilter = GetConFilter();
		FilenameFilter txtFilter = GetTxtFilter();
		List<EmotNote> toRet = new ArrayList<EmotNote>();
		List<String> lsInFiles = Arrays.asList((new File(sInDir)).list(txtFilter));
		Collections.sort(lsInFiles);
		List<String> lsOutFiles = Arrays.asList((new File(sOutDir)).list(conFilter));
		Collections.sort(lsOutFiles);
		// Files are paired by position after sorting, the i-th .txt with the i-th .con; names are
		// never compared, so the pairing depends on both directories sorting alike.
		for (Pair<String, String> pss : PairEnum.of(lsInFiles, lsOutFiles)) {
			toRet.add(new EmotNote(new File(sInDir, pss.fst).getAbsolutePath(), new File(sOutDir, pss.snd).getAbsolutePath()));
		}
		return toRet;
	}
	
	/**
	 * @param sSentDir  Directory in which all .txt files represent notes
	 * @return list of EmotNote without output files
	 */
	public static List<EmotNote> GetNotes(String sSentDir) {
		// Notes built here have no output file, so all of their sentences get empty concept sets.
		FilenameFilter txtFilter = new java.io.FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".txt");
			}
		};
		List<EmotNote> toRet = new ArrayList<EmotNote>();
		List<String> lsInFiles = Arrays.asList((new File(sSentDir)).list(txtFilter));
		Collections.sort(lsInFiles);
		for (String s : lsInFiles) {
			toRet.add(new EmotNote(new File(sSentDir, s).getAbsolutePath()));
		}
		return toRet;
	}

	/**
	 * @return sentences joined by a space as a string
	 */
	public String doc() {
		StringBuilder toRet = new StringBuilder();
		// A separator is added only after text exists, so leading empty lines add no space, while
		// later empty lines leave a double space.
		for (EmotSent s : sentences()) {
			if (toRet.length() > 0){
				toRet.append(" ");
			}
			toRet.append(s.sentence());
		}
		return toRet.toString();
	}


}
