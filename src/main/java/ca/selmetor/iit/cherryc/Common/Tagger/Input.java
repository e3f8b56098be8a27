/*
 * Holds one input token sequence plus optional side data: auxiliary tag rows, alternative span
 * lists, a header flag and header tokens, domain labels, per-token feature sets and sentence
 * features. The constructor copies the tokens and creates one empty feature set per token, so the
 * per-token data lines up with positions. reverse flips the tokens, the per-token sets, the aux
 * rows and each span list together, which keeps them aligned. The getters return read-only views
 * backed by the internal lists.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Input {
    /**
     * Defaults to 0 and is set only by the two-argument constructor.
     */
    int m_index;
    List<String> m_inSeq;
    List<List<String>> m_tagSeqs;
    List<List<SpanLabel<String>>> m_altSpans;
    boolean m_isHeader = false;
    /**
     * Stays null until addHeaderInfo is called, and before that header() throws
     * NullPointerException from Collections.unmodifiableList.
     */
    List<String> m_header = null;
    List<String> m_domains;
    List<Set<String>> m_tokFeats;
    List<String> m_sentFeats;
    
    public Input(List<String> inSeq) {
        m_index = 0;
        m_inSeq = new ArrayList<String>(inSeq);
        m_tagSeqs = new ArrayList<List<String>>();
        m_altSpans = new ArrayList<List<SpanLabel<String>>>();
        m_domains = new ArrayList<String>();
        m_tokFeats = new ArrayList<Set<String>>();
        m_sentFeats = new ArrayList<String>();
        
        for (int i = 0; i < m_inSeq.size(); ++i)
        	m_tokFeats.add(new HashSet<String>());
    }
    
    public Input(List<String> inSeq, int index) {
        this(inSeq);
        m_index = index;
    }
    
    public List<String> inSeq() {
        return Collections.unmodifiableList(m_inSeq);
    }
    public int length() {
    	return m_inSeq.size();
    }
    
    public String[] inSeqArray() {
        return inSeq().toArray(new String[0]);
    }

    public int numAux() {
        return m_tagSeqs.size();
    }
    
    public String[] getAuxArray(int i) {
        return m_tagSeqs.get(i).toArray(new String[0]);
    }
    
    public List<List<String>> getAuxTags() {
    	return Collections.unmodifiableList(m_tagSeqs);
    }
    
    public void addAuxList(List<String> lsAuxTags) {
        // Each row is copied, so later changes to the caller's list do not reach it.
        m_tagSeqs.add(new ArrayList<String>(lsAuxTags));
    }
    
    public void addAuxSpanList(List<SpanLabel<String>> lSpans) {
    	// Span lists are stored by reference, unlike aux rows, so reverse also reverses the
    	// caller's list in place.
    	m_altSpans.add(lSpans);
    }
    
    public List<List<SpanLabel<String>>> getAuxSpans() {
    	return Collections.unmodifiableList(m_altSpans);
    }

    public void addHeaderInfo(boolean isHeader, List<String> currentHeader) {
        m_isHeader = isHeader;
        m_header = currentHeader;
    }
    
    public boolean isHeader() {
        return m_isHeader;
    }
    
    public List<String> header() {
        return Collections.unmodifiableList(m_header);
    }
    
    public void addDomain(String sDom) {
    	m_domains.add(sDom);
    }
    
    public List<String> domains() {
    	return Collections.unmodifiableList(m_domains);
    }
    
    public void addAuxTokFeats(List<Set<String>> auxWordFeats) {
        // Merges into the existing per-token sets with addAll, so repeated calls add up. The loop
        // runs over the argument's size, so with assertions off a longer list throws
        // IndexOutOfBoundsException.
        assert(auxWordFeats.size() == m_inSeq.size());
        
        for (int i = 0; i < auxWordFeats.size(); ++i)
        	m_tokFeats.get(i).addAll(auxWordFeats.get(i));        	
    }

    public List<Set<String>> getAuxTokFeats() {
    	return Collections.unmodifiableList(m_tokFeats);
    }
    
    public void addSentFeat(String sFeat) {
        m_sentFeats.add(sFeat);
    }
    
    public List<String> getSentFeats() {
        return Collections.unmodifiableList(m_sentFeats);
    }
    
    public int index() {
        return m_index;
    }
    
    /**
     * Domains, sentence features and the header have no positions, so they are left as they are.
     */
    public void reverse() {
    	Collections.reverse(m_inSeq);
    	Collections.reverse(m_tokFeats);
    	
    	for (List<SpanLabel<String>> lsl : m_altSpans) {
    		Collections.reverse(lsl);
    	}
    	
    	for (List<String> ls: m_tagSeqs) {
    		Collections.reverse(ls);
    	}
    }
}
