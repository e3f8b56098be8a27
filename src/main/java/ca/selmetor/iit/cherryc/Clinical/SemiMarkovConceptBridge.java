/*
 * Converts between clinical sentences with labelled concept spans and tagger derivations. Gold
 * concepts are laid over the tokens as one operation per concept and one outside operation per
 * remaining token, then closed with an end-of-sentence operation. The sentence's word shapes,
 * auxiliary tags, lowercase forms, token features, span lists, header and domain are attached to
 * the input. The reverse direction walks a derivation's operations to rebuild concepts, which the
 * evaluator and the label-set helper use.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SemiMarkovConceptBridge {
	/**
	 * Outside tokens in this set get their own label, such as O_the, while all other outside
	 * tokens share the bare label O_.
	 */
	private final static Set<String> commonWords = new HashSet<String>(
	    Arrays.asList(".", ",", ":", "and", "the", "was", "of", "to", "with", "a", "on", "in", "for", "is",
			  "no", "at", "/", ")", "(", "mg", "she", "he", "his", "her", "left", "right", "or", "an", "as",
			  "*", "p.o.", "this"));

	public static Set<String> commonWords() {
		return Collections.unmodifiableSet(commonWords);
	}

	private static Operation buildOutside(int iIndex, Input input) {
		String sWord = input.inSeq().get(iIndex);
		if (commonWords.contains(sWord)) {
			return new Operation(sWord, new StringBuilder("O_").append(sWord).toString(), false);
		} else {
			return new Operation(sWord, "O_", false);
		}
	}

	public static void ProjectConceptsOntoDeriv(Collection<Concept> conSet, Derivation d, ITagFeatureExtractor tfex) {
		int i = 0;

		if (conSet != null) {

			// Sorting lets one left-to-right pass place the concepts, and concepts that compare
			// equal under Concept's ordering collapse into one.
			TreeSet<Concept> sortedConSet = new TreeSet<Concept>(conSet);
			for (Concept c: sortedConSet) {
				// overlapping concepts are skipped
				if (i > c.left) {
					System.err.println(new StringBuilder("Dropping ").
							 append(c).append(" from ").append(sortedConSet).
							 toString());
					continue;
				}
				// Example: with five tokens and a concept on 1..2, token 0 gets an outside
				// operation, tokens 1 and 2 become one operation joined by a space, and i becomes
				// 3; a later concept starting at 2 is dropped, while one starting at 3 is kept.
				for (; i < c.left; i++) {
					d.add(buildOutside(i, d.input()));
				}
				d.add(new Operation(TokUtils.appendTokens(d.input().inSeq().subList(c.left, c.right + 1), " "), c.label));
				i = c.right + 1; // Exclusive
			}
		}
		// A null concept set leaves every token outside.
		for (; i < d.input().length(); i++) {
			d.add(buildOutside(i, d.input()));
		}
		d.add(new Operation(tfex.eos()));

		d.finish();
	}

	public static Derivation DerivFromConceptSet(ClinicalSentence cs, ITagFeatureExtractor tfex) {
		Derivation d = new Derivation(new Input(cs.txt));
		ProjectConceptsOntoDeriv(cs.goldConcepts, d, tfex);

		List<String> lsShapes = new ArrayList<String>();
		for (String sWord: d.input().inSeq()) {
			lsShapes.add(WordUtils.getWordShape(sWord));
		}
		d.input().addAuxList(lsShapes);
		for (List<String> lsAuxTags: cs.auxTags) {
			d.input().addAuxList(lsAuxTags);
		}

		List<String> lsLower = new ArrayList<String>();
		for (String sWord: d.input().inSeq()) {
			lsLower.add(sWord.toLowerCase());
		}
		d.input().addAuxList(lsLower);

		d.input().addAuxTokFeats(cs.auxWordFeats);

		// One span list is added for each auxiliary concept set, and a null set still adds a list
		// holding only nulls.
		for (List<Concept> lsAux: cs.auxConcepts) {
			List<SpanLabel<String>> lSpans = new ArrayList<SpanLabel<String>>();

			for (int j = 0; j < d.input().length(); j++) {
				lSpans.add(null);
			}
			if (lsAux != null) {
				for (Concept c: lsAux) {
					SpanLabel<String> sl = new SpanLabel<String>(c.left, c.right, c.str, c.label);
					// each token keeps the longest covering span
					for (int j = c.left; j <= c.right; j++) {
						if (lSpans.get(j) == null) {
							lSpans.set(j, sl);
						} else if (sl.size() > lSpans.get(j).size()) {
							lSpans.set(j, sl);
						}
					}
				}
			}
			d.input().addAuxSpanList(lSpans);
		}

		d.input().addHeaderInfo(cs.isHeader, cs.currentHeader);

		if (cs.hospital() != null && !cs.hospital().isEmpty()) {
			d.input().addDomain(cs.hospital());
		}

		return d;
	}

	public static Set<Concept> ConceptsFromDeriv(Derivation d, int iSent) {
		Set<Concept> concepts = new HashSet<Concept>();
		int i = 0;
		// i tracks the token position, and no-op operations do not advance it.
		for (Operation op: d.ops()) {
			if (!op.isNoOp()) {
				// Outside labels and empty targets make no concept; a two-token operation at
				// position 3 yields a concept on tokens 3..4, with the right end inclusive.
				if (!op.tgt().startsWith("O_") && !op.tgt().isEmpty()) {
					concepts.add(
					    new Concept(TokUtils.appendTokens(d.input().inSeq().subList(i, i + op.srcSize()), " "),
							op.tgt(), iSent, i, i + op.srcSize() - 1));
				}
				i += op.srcSize();
			}
		}

		return concepts;
	}

	public static Set<String> LabelSetFromDeriv(Derivation d) {
		Set<String> sLabels = new HashSet<String>();
		// The sentence index passed here does not change which labels are collected.
		for (Concept c:ConceptsFromDeriv(d, 1)) {
			sLabels.add(c.label);
		}
		return sLabels;
	}
}
