/*
 * Parses a tab-separated resource config in the constructor and exposes the result through
 * getters, some of which EmotNote.EmotSent.bowFeats reads. A line's first field names a directive:
 * THESAURUS and EMOTLEX load the file named in the second field, CHARACTERGRAMS parses an integer,
 * and the other keywords set boolean flags. Unknown keywords are ignored, and a repeated resource
 * directive replaces the earlier one.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Common.Collections.PhrasalMatcher;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmotResourceManager {

		/**
		 * Null means the directive was absent; bowFeats checks for null before using either
		 * resource.
		 */
		private PhrasalMatcher<String> m_thesaurus=null;
		private Map<String,Set<String>> m_emotlex=null;
		private boolean m_bagOfFeats=false,m_unigram=false,m_bigram=false,m_trigram=false,m_normalize=false;
		private boolean m_noBalance=false, m_bigJoint=false;
		private int m_characterGrams=0;
	public EmotResourceManager(String sResConfig) {
		for (String sRes: new FileEnum(sResConfig)) {
			String[] rgsToks=sRes.split("\t");
			if (sRes.startsWith("#")){
				//comment, skip
			}else if (rgsToks[0].equals("THESAURUS")){
				String sLabel=null;
				m_thesaurus=new PhrasalMatcher<String>();
				for (String sLine:new FileEnum(rgsToks[1])){
					if (!sLine.isEmpty()){
						// A line with two leading tabs is a phrase under the most recent label,
						// with underscores turned into spaces. A label line has no leading tab,
						// and single-tab lines are skipped. A phrase that comes before any label
						// is added with a null label.
						if (sLine.startsWith("\t\t")){
							//new word
							m_thesaurus.addPhraseToMatcher(sLine.substring(2).replace('_',' '), sLabel);
						}else if (!sLine.startsWith("\t")){
							//new concept label
							sLabel=sLine.substring(0);
							
						}					
					}
				}
			}else if (rgsToks[0].equals("EMOTLEX")){
				m_emotlex=new HashMap<String,Set<String>>();
				for (String sLine:new FileEnum(rgsToks[1])){
					String[] rgsTab=sLine.split("\t");
					// Each line needs at least three tab fields: word, emotion and flag. Only flag
					// 1 keeps the pair, and a word's emotions accumulate in one set.
					if (rgsTab[2].equals("1")){
						Set<String> emotSet=m_emotlex.get(rgsTab[0]);
						if (emotSet==null){
							emotSet=new HashSet<String>();
							m_emotlex.put(rgsTab[0],emotSet);
						}
						emotSet.add(rgsTab[1]);
					}
				}
			}else if (rgsToks[0].equals("CHARACTERGRAMS")){
				m_characterGrams=Integer.parseInt(rgsToks[1]);
			}else if (rgsToks[0].equals("BAG")){
				m_bagOfFeats=true;
			}else if (rgsToks[0].equals("UNIGRAM")){
				m_unigram=true;
			}else if (rgsToks[0].equals("BIGRAM")){
				m_bigram=true;
			}else if (rgsToks[0].equals("TRIGRAM")){
				m_trigram=true;
			}else if (rgsToks[0].equals("NORMALIZE")){
				m_normalize=true;
			}else if (rgsToks[0].equals("NOBALANCE")){
				m_noBalance=true;
			}else if (rgsToks[0].equals("BIGJOINT")){
				m_bigJoint=true;
			}
		}
		// This only warns: in bag mode, bowFeats reads precomputed feat:value tokens and never
		// consults these settings.
		if (m_bagOfFeats && (m_unigram || m_bigram || m_trigram || m_emotlex!=null || m_thesaurus!=null))
			System.err.println("Warning, BAG is on, all other system-extracted features will be suppressed");
	}

	public PhrasalMatcher<String> thesaurus(){
		return m_thesaurus;
	}

	public Map<String,Set<String>> emotlex(){
		return m_emotlex;
	}


	public boolean bagOfFeats(){
		return m_bagOfFeats;
	}

	public boolean unigram(){
		return m_unigram;
	}

	public boolean bigram(){
		return m_bigram;
	}

	public boolean trigram(){
		return m_trigram;
	}

	public boolean normalize(){
		return m_normalize;
	}

	public boolean nobalance(){
		return m_noBalance;
	}
	
	public boolean bigJoint(){
		return m_bigJoint;
	}

	public int characterGrams() {
		return m_characterGrams;
	}

}
