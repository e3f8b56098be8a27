/*
 * Matches a derivation when the set of concept labels taken from
 * SemiMarkovConceptBridge.ConceptsFromDeriv(deriv, 1) equals the label set copied at construction.
 * Repeated labels collapse and order is ignored.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Clinical.Concept;
import ca.selmetor.iit.cherryc.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.IDerivationMatcher;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches derivations whose concept labels are exactly the given label set
 *
 */
public class LabelSetDerivMatcher implements IDerivationMatcher {
	Set<String> m_labels;
	public LabelSetDerivMatcher(Set<String> set) {
		// Copying the set keeps later changes to the caller's set from altering what is matched.
		m_labels = new HashSet<String>(set);
	}

	@Override
	public boolean matches(Derivation deriv) {
		Set<Concept> concepts = SemiMarkovConceptBridge.ConceptsFromDeriv(deriv, 1);
		Set<String> labels = new HashSet<String> ();
		for(Concept c : concepts) labels.add(c.label);
		return m_labels.equals(labels);
	}
	@Override
	public String toString() {
		return m_labels.toString();
	}

}
