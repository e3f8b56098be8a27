/*
 * Loads a morphological dictionary file into linked lemma and word-form records and matches token
 * sequences against the word forms. Each parsed line names a form with its features and a stem
 * with a cluster code, part of speech and features. The constructor reuses or creates the Stem
 * keyed by lemma, cluster and raw part of speech, reuses or creates the SurfaceForm held in a
 * PhrasalMatcher under the lowercased form, and joins the two with an Inflection added to both.
 * Along the way it records the cluster codes, parts of speech, features and tenses seen, and
 * matchAll later covers a token list greedily with the longest matches.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.PhrasalMatcher;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Morph dictionary stores morphological data.
 * 
 */
public class MorphDictionary {

	public static enum Gender {masc, femi, none};
	public static enum Number {sing, plur, none};
	public static enum Person {none, p1, p2, p3}
	/**
	 * Expects (form TAB form-features (stem TAB stem-features)); groups 1 to 4 capture these four
	 * parts, where form and stem cannot contain tabs and the feature groups cannot contain
	 * parentheses.
	 */
	public static Pattern dmfParser = Pattern.compile("[(]([^\t]*)\t([^()]*)[(]([^\t]*)\t([^()]*)[)][)]");
	public static Pattern codeCheck = Pattern.compile("[a-z]*[0-9]*");
	public static Set<String> PronASet = new HashSet<String>(Arrays.asList("prea", "poia", "poda"));
	public static Set<String> PronTSet = new HashSet<String>(Arrays.asList("pret", "poit", "podt"));
	
	/**
	 * Refines a coarse tag from its features: Dete becomes DDef with ddef or DInd with dind, and
	 * Pron becomes PronS with psuj, PronA with any of prea, poia or poda, or PronT with any of
	 * pret, poit or podt, checked in that order; any other tag, or one with none of these
	 * features, is returned as given.
	 */
	public static String tagTransform(String sTag, Collection<String> lsFeats) {
		if (sTag.equals("Dete")) {
			if (lsFeats.contains("ddef"))
				return "DDef";
			if (lsFeats.contains("dind"))
				return "DInd";
		}
		if (sTag.equals("Pron")) {
			if (lsFeats.contains("psuj"))
				return "PronS";
			
			for (String sPronA : PronASet) {
				if (lsFeats.contains(sPronA)) return "PronA";
			}
			for (String sPronT : PronTSet) {
				if (lsFeats.contains(sPronT)) return "PronT";
			}
		}
		return sTag;
	}
	
	/**
	 * One reading of a surface form: the stem it comes from plus the gender, number, person, tense
	 * and leftover features that the form line adds to the stem's.
	 */
	public class Inflection {
		SurfaceForm form; 
		Stem stem;
		Gender gender = Gender.none;
		Number number = Number.none;
		String tense = "";
		Person person = Person.none;
		Set<String> features = new HashSet<String>();
		
		public Inflection(SurfaceForm _form, Stem _stem, String[] rgsFormFeats) {
			form = _form;
			stem = _stem;
			
			// Copied into an ArrayList because the removals below need a modifiable list.
			List<String> lsFeats = new ArrayList<String>(Arrays.asList(rgsFormFeats));
			
			// For verbs the second form feature is the tense; it is taken out before the first
			// entry is dropped, since removing index 0 first would shift it.
			if (stem.pos.equals("Verb")) {
				tense = lsFeats.get(1);
				lsFeats.remove(1);
			}
			
			lsFeats.remove(0);
		
			// Features already on the stem are discarded so the inflection keeps only what the
			// form adds.
			Set<String> featSet = new HashSet<String>(lsFeats);
			featSet.removeAll(stem.features);
			lsFeats = null;

			gender = Gender.none;
			if (featSet.contains("masc")) gender = Gender.masc;
			featSet.remove("masc");
			// When both genders appear femi wins because it is tested second; likewise sing beats
			// plur and p3 beats p2 and p1 below.
			if (featSet.contains("femi")) gender = Gender.femi;
			featSet.remove("femi");
			
			number = Number.none;
			if (featSet.contains("plur")) number = Number.plur;
			featSet.remove("plur");
			if (featSet.contains("sing")) number = Number.sing;
			featSet.remove("sing");
			
			person = Person.none;
			if (featSet.contains("p1")) person = Person.p1;
			featSet.remove("p1");
			if (featSet.contains("p2")) person = Person.p2;
			featSet.remove("p2");
			if (featSet.contains("p3")) person = Person.p3;
			featSet.remove("p3");
			
			// Whatever remains that is not gender, number or person is kept as a free feature.
			features.addAll(featSet);
		}
		
		public boolean isVerb() {
			// True only when a non-empty tense was read, which can happen only for stems whose
			// part of speech is Verb.
			return !tense.isEmpty();
		}
		
		public Set<String> features() {
			// Returns a new set joining the form's own features with the stem's, so changing it
			// leaves the Inflection untouched.
			Set<String> feats = new HashSet<String>();
			feats.addAll(features);
			feats.addAll(stem.features);
			return feats;
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof Inflection) {
				Inflection i = (Inflection) obj;
				// Stems here compare by lemma, part of speech and cluster only, while the form and
				// the inflection's own fields must all match.
				if (i.form.equals(form) && i.stem.equals(stem) && i.gender.equals(gender) 
						&& i.number.equals(number) && i.tense.equals(tense) 
						&& i.person.equals(person) && i.features.equals(features)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}
	
	/**
	 * A lemma with its cluster code, refined part of speech and features, collecting every
	 * Inflection built from it.
	 */
	public class Stem {
		String lemma; 
		String pos;
		String cluster;
		Set<String> features;
		List<Inflection> inflections;
		
		public Stem(String sLemma, String sPos, String sCluster, List<String> lsFeats) {
			lemma = sLemma;
			features = new HashSet<String>(lsFeats);
			// The stored pos is the refined tag from tagTransform, while the constructor's stem
			// key and posStrings use the raw tag.
			pos = tagTransform(sPos, lsFeats);
			cluster = sCluster;
			inflections = new ArrayList<Inflection>();
		}
		
		public int hashCode() {
			// Combines the three fields compared by equals as (lemma*37 + pos)*37 + cluster in int
			// arithmetic that wraps on overflow; features are left out, in line with equals.
			int iHash = 0;
			iHash += lemma.hashCode();
			iHash *= 37;
			iHash += pos.hashCode();
			iHash *= 37;
			iHash += cluster.hashCode();
			return iHash;
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof Stem) {
				Stem s = (Stem) obj;
				if (s.lemma.equals(lemma) 
						&& s.pos.equals(pos) 
						&& s.cluster.equals(cluster)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
		
		/**
		 * Stricter than equals: the feature sets must match as well.
		 */
		public boolean allFieldsEquals(Stem s) {
			if (lemma.equals(s.lemma) 
					&& pos.equals(s.pos) 
					&& cluster.equals(s.cluster)
					&& features.equals(s.features)) {
				return true;
			} else {
				return false;
			}
		}
		
		public void addInflection(Inflection inf) {
			inflections.add(inf);
		}
	}
	
	/**
	 * A word form together with every Inflection the dictionary gives it.
	 */
	public class SurfaceForm {
		String token;
		List<Inflection> derivations;
		
		public SurfaceForm(String sForm) {
			token = sForm;
			derivations = new ArrayList<Inflection>();
		}
		
		public void addDerivation(Inflection inf) {
			derivations.add(inf);
		}
	}
	
	/**
	 * Word forms keyed by their lowercased text, used for lookup and longest matching.
	 */
	PhrasalMatcher<SurfaceForm> dictionary;
	/**
	 * Cluster codes, raw parts of speech, features and tenses seen while loading.
	 */
	Set<String> codeStrings;
	Set<String> posStrings;
	Set<String> featStrings;
	Set<String> tenseStrings;
	/**
	 * Stems keyed by lemma||cluster||raw part of speech.
	 */
	Map<String, Stem> stemDict;
	
	public MorphDictionary(String sDictFile) {
		dictionary = new PhrasalMatcher<SurfaceForm>();
		codeStrings = new HashSet<String>();
		posStrings = new HashSet<String>();
		featStrings = new HashSet<String>();
		tenseStrings = new HashSet<String>();
		stemDict = new HashMap<String, Stem>();

		for (String sLine : new FileEnum(sDictFile, "UTF8")) {
			if (sLine.startsWith("#")) {
				continue;
			}
			Matcher m = dmfParser.matcher(sLine);
			if (m.find()) {
				String sForm = m.group(1).toLowerCase();
				// Feature groups are trimmed and then split on single spaces.
				String[] rgsFormFeats = m.group(2).trim().split(" ");
				String sStem = m.group(3).toLowerCase();
				String[] rgsStemFeats = m.group(4).trim().split(" ");

				String sPos = rgsStemFeats[1];
				// Affix lines are skipped before anything is recorded.
				if (sPos.equals("Affi")) {
					continue;
				}
				String sCluster = rgsStemFeats[0];
				
				posStrings.add(sPos);
				codeStrings.add(sCluster);
				
				/* Build Stems */
				
				String sStemCode = sStem + "||" + sCluster + "||" + sPos;
				// Only the first line for a stem key sets that stem's features; later lines with
				// the same key reuse it even if their stem features differ.
				Stem stem = stemDict.get(sStemCode);
				
				if (stem == null) {
					// Stem features follow the cluster code and part of speech at positions 0 and
					// 1.
					List<String> lsFeats = Arrays.asList(rgsStemFeats).subList(2, rgsStemFeats.length);
					
					for (String sFeat : lsFeats) {
						featStrings.add(sFeat);
					}
					stem = new Stem(sStem, sPos, sCluster, lsFeats);
					stemDict.put(sStemCode, stem);
				}
				
				/* Build SurfaceForms */
				
				SurfaceForm form = dictionary.findPhrase(sForm.toLowerCase());
				// A form seen before gains another Inflection instead of a second entry.
				if (form == null) {
					// The word is not in the dictionary yet.
					form = new SurfaceForm(sForm);
					dictionary.addPhraseToMatcher(sForm.toLowerCase(), form);
				}
				
				/* Inflect them together */
				
				Inflection inf = new Inflection(form, stem, rgsFormFeats);
				if (inf.isVerb()) tenseStrings.add(inf.tense);
				for (String sFeat : inf.features) {
					featStrings.add(sFeat);
				}
				form.addDerivation(inf);
				stem.addInflection(inf);
				
			} else {
				// An unparsed line stops the load only when assertions are enabled; otherwise it
				// is skipped.
				assert false : "Error parsing dmf line";
			}
		}
		
		// Reports the matcher's size and the number of stems on standard error.
		System.err.println("Loaded dictionary with " + dictionary.size() 
			+ " lexemes and " + stemDict.size() + " lemmas");
	}


	public SpanLabel<SurfaceForm> match(int i, List<String> lsToks) {
		// matchAll treats a null result as no match starting at token i.
		return dictionary.longestMatch(i, lsToks);
	}


	/** Greedily cover the tokens with longest matches; a token with no
	 * match gets its own span with a new, empty SurfaceForm.
	 * @param lsToks
	 * @return the list of matched spans
	 */
	public List<SpanLabel<SurfaceForm>> matchAll(List<String> lsToks) {
		int i = 0;
		List<SpanLabel<SurfaceForm>> lsForms = new ArrayList<>();
		while (i < lsToks.size()) {
			SpanLabel<SurfaceForm> sl = match(i, lsToks);
			if (sl == null) {
				// An unmatched token becomes a one-token span i..i with a fresh SurfaceForm that
				// has no derivations and is not added to the dictionary.
				lsForms.add(new SpanLabel<MorphDictionary.SurfaceForm>(i, i, lsToks.get(i), new SurfaceForm(lsToks.get(i))));
				i++;
			} else {
				lsForms.add(sl);
				// The right end is inclusive, so a match over tokens 0 and 1 of [a, b, c] moves i
				// to 2.
				i = sl.right() + 1;
			}
		}
		return lsForms;
	}
	
	public SurfaceForm findPhrase(String s) {
		// The constructor stores keys lowercased, and this method does not lowercase s.
		return dictionary.findPhrase(s);
	}


	public Iterable<SurfaceForm> forms() {
		// All stored SurfaceForms, as held by the matcher.
		return dictionary.values();
	}


	public SurfaceForm findPhrase(List<String> list) {
		// Token-list version of the lookup above.
		return dictionary.findPhrase(list);
	}
}
