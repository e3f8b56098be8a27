package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * Wraps a parsed sentence: words, part-of-speech tags  
 */
public class Sentence {

	/** All the words in the sentence  */
	String[] m_words; 
	/** Part-of-speech tag for each word */
	String[] m_tags;
	/** Part-of-speech tag prefix (length 2) */
	String[] m_atags;
	
	/** Auxiliary tag sequences */
	List<List<String>> m_auxTags = new ArrayList<List<String>>(); 
	
	int[][] m_filters;
	
	/**
	 * Create a sentence object, from the words and part-of-speech tags. 
	 */
	public Sentence(String[] words, String[] tags){
		assert words.length == tags.length;
		m_words = Arrays.copyOf(words, words.length);
		m_tags = Arrays.copyOf(tags, tags.length);
		m_atags = new String[m_tags.length];
		for( int i = 0; i < m_atags.length; i++)
			m_atags[i] = m_tags[i].substring(0,Math.min(2, m_tags[i].length()));
		
		m_filters = null;
	}
	
	/**
	 * Create a sentence object, copying it from another sentence. 
	 */
	public Sentence(Sentence other){
		m_words = Arrays.copyOf(other.m_words, other.m_words.length);
		m_tags = Arrays.copyOf(other.m_tags, other.m_tags.length);
		m_atags = Arrays.copyOf(other.m_atags, other.m_atags.length);
		this.m_auxTags = new ArrayList<List<String>>(other.m_auxTags.size());
		for( List<String> ls : other.m_auxTags)
			m_auxTags.add(new ArrayList<String>(ls));
		// The filter table is shared, not copied, so both sentences see the same arrays;
		// filteredHeads hands out clones to keep it unchanged.
		m_filters = other.m_filters;
	}
	
	/**
	 * Create a sentence from a sentence with the filter string added
	 * @param sent
	 * @param filtString
	 */
	public Sentence(Sentence sent, String filtString){
		this(sent);
		// An empty filter string leaves the filters shared with the copied sentence, so every head
		// stays allowed unless the source had filters.
		if(filtString.isEmpty()) return;

		// One slot per word, indexed by modifier position; a word absent from the string keeps a
		// null slot, which filteredHeads reads as all heads allowed.
		m_filters = new int[m_words.length][];
		// Format is tab-separated "mod:head,head,...", e.g. "1:0,2\t2:1" lets word 1 take heads 0
		// or 2 and word 2 take head 1.
		for( String sTab : filtString.split("\t")){
			String[] rgsStripIndex = sTab.split(":");
			Integer iMod = Integer.parseInt(rgsStripIndex[0]);
			String[] rgsComma = rgsStripIndex[1].split(",");
			m_filters[iMod] = new int[rgsComma.length];
			int iHead = 0;
			for( String sComma : rgsStripIndex[1].split(",")){
				m_filters[iMod][iHead++] = Integer.parseInt(sComma);
			}
		}
	}
	
	/**
	 * Get number of words in this.
	 * @return
	 */
	public int length(){ return m_words.length; }
	
	/**
	 * Add string "ROOT" to front of word and tag arrays.
	 */
	public void addRoot(){
		// Checks only the first tag, so calling this twice adds ROOT once; an empty sentence would
		// throw here.
		if( !m_tags[0].equals("ROOT")){
			m_words = ArrayUtils.addToFront( m_words, "ROOT");
			m_tags = ArrayUtils.addToFront( m_tags, "ROOT");
			m_atags = ArrayUtils.addToFront( m_atags, "ROOT");
			for( List<String> lCur : m_auxTags)
				lCur.add(0, "ROOT");
		}
	}
	
	/**
	 * Deep equality test where word strings and part-of-speech tags must match.
	 */
	@Override
	public boolean equals(Object o){
		if( o == this)
			return true;
		if(! (o instanceof Sentence) )
			return false;
		Sentence so = (Sentence) o;
		if(! Arrays.deepEquals(m_words, so.m_words) )
			return false;
		if(! Arrays.deepEquals(m_tags, so.m_tags) )
			return false;
		return true;
	}
	
	/** Get words (array) */
	public String[] words(){ return m_words; }
	/** Get tags (array) */
	public String[] tags(){ return m_tags; }
	public String[] atags(){ return m_atags; }
	
	/**
	 * Returns every index 0..length-1 when no filter exists for this word, e.g. a length of 3
	 * gives {0,1,2}.
	 */
	public int[] filteredHeads(int iIndex){
		if( m_filters == null || m_filters[iIndex] == null){
			int[] rgiSeq = new int[m_words.length];
			for( int i = 0; i < m_words.length; i++) rgiSeq[i] = i;
			return rgiSeq;
		}
		return m_filters[iIndex].clone();
	}
	/** Get word at index, or if out of range, return "%EOS%")  */
	public String word(int iIndex){
		// Protect from bad array accesses 
		if( iIndex < 0 || iIndex >= m_tags.length)
			return "%EOS%";
		// If token is defined, return valid token 
		return m_words[iIndex];
	}
	/** Get tag at index, or if out of range, return "%EOS%")  */
	public String tag(int iIndex){
		// Protect from bad array accesses 
		if( iIndex < 0 || iIndex >= m_tags.length)
			return "%EOS%";
		// If tag is defined, return valid tag 
		return m_tags[iIndex];
	}
	
	/**
	 * Fix any "tiny" differences in notation (dash-wrapped tags, parentheses), 
	 * such that our various internal data structures are consistent.
	 */
	public void standardizeNotation(){
		// Starts at 1 to leave position 0 alone, which is expected to hold ROOT.
		for( int i = 1; i < m_tags.length; i++)
			m_tags[i] = stripDashes(m_tags[i]);
		for( int i = 1; i < m_words.length; i++)
			m_words[i] = fixLex(m_words[i]);
	}
	
	/** Strips the first and last character of tags that start with a dash, ex "-NONE-" to "NONE".*/
	private String stripDashes(String sTag) {
		if( sTag.startsWith("-"))
			return sTag.substring(Math.min(sTag.length()-1,1),sTag.length()-1);
		return sTag;
	}
	
	/** Replaces parentheses with "-LRB-" and "-RRB-" */
	private String fixLex(String sLex) {
		if( sLex.equals("("))
			return "-LRB-";
		if( sLex.equals(")"))
			return "-RRB-";
		return sLex;
	}
	
	/**
	 * Generate tagged sentence representation, with one token per word.
	 * Format: "the_DT sun_NN rises_VBZ"
	 * @return Tagged sentence representation.
	 */
	public String taggedSentence(){
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for( int i = 0; i < m_words.length; i++){
			if( bFirst) bFirst = false; else sb.append(" ");
			sb.append(String.format("%s_%s", m_words[i], m_tags[i]));
		}
		return sb.toString();
	}
	
	/** Get auxiliary sets of tags */
	public List<List<String>> auxTags(){ return m_auxTags; }
	
	/**
	 * Add list of auxiliary tags. These should have the same length as tags(),
	 * or one less when the sentence starts with "ROOT".
	 * @param rgsTags
	 */
	public void addAuxTags(String[] rgsTags){
		// Aux tags must line up with the tags index for index; a list one shorter is given a ROOT
		// in front so the indices line up.
		if( rgsTags.length == m_tags.length)
			m_auxTags.add(new ArrayList<String>(Arrays.asList(rgsTags)));
		else {
			if( rgsTags.length != m_tags.length - 1 || !m_tags[0].equals("ROOT")){
				System.err.println("Problem with");
				System.err.println(TokUtils.appendTokens(rgsTags, " "));
				System.err.println(TokUtils.appendTokens(m_tags, " "));
				// With assertions off the mismatch is only printed and the ROOT-padded list is
				// still stored.
				assert false;
			}
			String[] rgsToAdd = ArrayUtils.addToFront(rgsTags, "ROOT");
			m_auxTags.add(new ArrayList<String>(Arrays.asList(rgsToAdd)));
		}
	}
	
	/**
	 * Get POS tag prefix (length 2) at index.
	 * @param i Index to retrieve
	 * @return Tag Prefix as String.
	 */
	public String atag(int i){ return m_atags[i]; }

	/**
	 * Strip ROOT pseudo-word from front of sentence 
	 */
	public void stripRoot() {
		if( m_tags[0].equals("ROOT")) {
			m_words = Arrays.asList(m_words).subList(1, m_words.length).toArray(new String[0]);
			m_tags = Arrays.asList(m_tags).subList(1, m_tags.length).toArray(new String[0]);
			m_atags = Arrays.asList(m_atags).subList(1, m_atags.length).toArray(new String[0]);
			for( int i = 0; i < m_auxTags.size(); i++){
				List<String> lCur = m_auxTags.get(i);
				// Every aux list is assumed to start with the ROOT entry added by addAuxTags, so
				// its first element is dropped to stay aligned.
				m_auxTags.set(i, new ArrayList<String>(lCur.subList(1, lCur.size())));
			}
		}
	}
	
	/**
	 * Replace the POS tags (and their prefixes), adding "ROOT" in front
	 * when the given tags are one shorter than the current ones.
	 * @param rgsTags
	 */
	public void setPos(String[] rgsTags) {
		if( rgsTags.length == m_tags.length){
			// The caller's array is stored directly, not copied, so later changes to it show
			// through.
			m_tags = rgsTags;
			m_atags = new String[m_tags.length];
			for( int i = 0; i < m_atags.length; i++)
				m_atags[i] = m_tags[i].substring(0,Math.min(2, m_tags[i].length()));
		}
		else {
			// As in addAuxTags, a mismatch is only printed when assertions are off, and the tags
			// are still replaced.
			if( rgsTags.length != m_tags.length - 1 || !m_tags[0].equals("ROOT")){
				System.err.println("Problem with");
				System.err.println(TokUtils.appendTokens(rgsTags, " "));
				System.err.println(TokUtils.appendTokens(m_tags, " "));
				assert false;
			}
			String[] rgsToAdd = ArrayUtils.addToFront(rgsTags, "ROOT");
			m_tags = rgsToAdd;
			m_atags = new String[m_tags.length];
			for( int i = 0; i < m_atags.length; i++)
				m_atags[i] = m_tags[i].substring(0,Math.min(2, m_tags[i].length()));
		}
	}
}
