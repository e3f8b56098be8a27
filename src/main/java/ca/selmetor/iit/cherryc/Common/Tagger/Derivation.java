/*
 * Holds one tagging derivation, which is an ordered list of Operations from source token to target
 * tag, together with the Input those operations cover. The list always ends with an
 * end-of-sequence operation whose source is empty, so it counts as a no-op. Derivations built from
 * gold data are finished at once. The Input-only constructor starts empty and unfinished, so a
 * decoder can call add and then finish, which asserts that the non-no-op sources spell out the
 * input. output, tagOut and countMatching read the targets back, while ReadFromMST and printMST
 * read and write blocks of tab-separated lines, one sentence per block.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class Derivation {
	/**
	 * Matches a whole line of tab-separated digit fields where at least one field is exactly "0";
	 * isDepRow adds range checks on top of this.
	 */
	private static Pattern depRegex = Pattern.compile("([0-9]+\\t)*0(\\t[0-9]+)*");
    List<Operation> m_ops;
    Input m_input;
    /**
     * Only the Input-only constructor clears this flag, and add asserts that it is false.
     */
    boolean m_bFinal = true;
	    
	/**
	 * The input is rebuilt from the sources of non-no-op operations, so an empty word (which makes
	 * a no-op) and the EOS operation are both left out of it.
	 */
	public Derivation(List<String> lsWords, List<String> lsTags, String sEOS) {
        buildOpsFromParallelArrays(lsWords, lsTags, sEOS);
        
        ArrayList<String> sInput = new ArrayList<String>();
	       
        for (Operation op : m_ops) 
	        if (!op.isNoOp())
	        	sInput.add(op.src());
	       
	    m_input = new Input(sInput);
    }
    
	/**
	 * 
	 * @param in - Pre-defined input which may have auxiliary data available
	 * @param sEOS - String to append to end of output to signify EOS point
	 */
    public Derivation(Input in, List<String> lsTags, String sEOS) {
        // The given Input is kept as it is, so unlike the list constructor its sequence is not
        // filtered for empty words.
        buildOpsFromParallelArrays(in.inSeq(), lsTags, sEOS);
    	m_input = in;
    }
    
    public Derivation(DepTree dt, String sEOS) {
    	Sentence sent = dt.sentence();
        sent.stripRoot();
        List<String> lsWords = Arrays.asList(sent.words());
        // The first auxiliary tag row of the sentence becomes the target tags, while sent.tags()
        // is kept below as an auxiliary row on the input.
        List<String> lsTags = sent.auxTags().get(0);
        buildOpsFromParallelArrays(lsWords, lsTags, sEOS);
        
        ArrayList<String> sInput = new ArrayList<String>();
	        
        for (Operation op : m_ops) 
	        if (!op.isNoOp())
	        	sInput.add(op.src());
	        
	    m_input = new Input(sInput);
	    m_input.addAuxList(Arrays.asList(sent.tags()));
    }
    
    public Derivation(Input input) {
        m_input = input;
        m_ops = new ArrayList<Operation>();
        // Starts with no operations at all, not even EOS, so the caller must add every one,
        // including the end marker.
        m_bFinal = false;
    }

    public Derivation(Derivation other) {
        m_input = other.m_input;
        // Copies the operation list but shares the same Input object with the other derivation.
        m_ops = new ArrayList<Operation>(other.m_ops);
        m_bFinal = other.m_bFinal;
    }

    public Derivation(List<String> lsWords, List<String> lsTags, List<List<String>> llsAuxTags, String eos) {
        // The extra rows are added after the input has been built, and addAuxList copies each one.
        this(lsWords, lsTags, eos);
        for (List<String> lsAuxTags : llsAuxTags)
            m_input.addAuxList(lsAuxTags);
    }


    private void buildOpsFromParallelArrays(List<String> lsWords, List<String> lsTags, String sEOS) {
        // Words and tags are paired position by position, with one operation per pair.
        assert (lsWords.size() == lsTags.size());
        
        m_ops = new ArrayList<Operation>();
        for (Pair<String, String> pss : PairEnum.of(lsWords, lsTags))
            m_ops.add(new Operation(pss.fst, pss.snd));
        
        // The EOS operation has an empty source, so output, tagOut and the input rebuild all skip
        // it.
        m_ops.add(new Operation(sEOS));
    }
    
    public void add(Operation op) {
        assert (!m_bFinal);
        m_ops.add(op);
    }
    
    public void reverse() {
    	Collections.reverse(m_ops); // reverses only the operations, does nothing to the input
    }

    /**
     * Reverses all operations except the final one, which stays last.
     */
    public void reverseAll() {
    	// On an empty operation list, get(-1) throws IndexOutOfBoundsException.
    	Operation opFinal = m_ops.get(m_ops.size() - 1); //should be the end of string token
    	m_ops.remove(m_ops.size() - 1);
    	Collections.reverse(m_ops);
    	m_ops.add(opFinal);
    }
    
    public void finish() {
    	List<String> sEffectiveInput = new ArrayList<String>();
    	
    	for (Operation op : m_ops)
    		if (!op.isNoOp())
    			sEffectiveInput.add(op.src());
    	
    	// Compares space-joined strings, so the check only runs when assertions are enabled.
    	assert TokUtils.appendTokens(m_input.inSeq(), " ").equals(TokUtils.appendTokens(sEffectiveInput, " "));
        m_bFinal = true;
    }
    
    public List<Operation> ops() {
        // A read-only view backed by the list, so later calls to add show through it.
        return Collections.unmodifiableList(m_ops);
    }
    
    public Input input() {
        return m_input;
    }
    
    /**
     * Compares operations position by position; the input and the finished flag are not compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Derivation))
            return false;
        
        Derivation dOther = (Derivation)obj;
        
        for (Pair<Operation, Operation> popop : PairEnum.of(m_ops, dOther.m_ops))
            if (!popop.fst.equals(popop.snd))
                return false;
        
        return true;
    }
    
    /**
     * No-ops are skipped, so for the operations [a->N, b->V, ->EOS] this returns [N, V].
     */
    public List<String> output() {
        ArrayList<String> sOutput = new ArrayList<String>();
        
        for (Operation op : m_ops)
            if (!op.isNoOp())
                sOutput.add(op.tgt());
        
        return sOutput;
    }
    
    /**
     * Repeats each target once per source token, so a phrasal operation "New York"->NNP with
     * srcSize 2 yields [NNP, NNP] and the result lines up with the tokens.
     */
    public List<String> tagOut() {
    	ArrayList<String> sOutput = new ArrayList<String>();
    	
    	for (Operation op : m_ops) {
    		if (!op.isNoOp()) {
    			for (int i = 0; i < op.srcSize(); i++) {
    				sOutput.add(op.tgt());
    			}
    		}
    	}
    	
    	return sOutput;
    }
    
    /**
     * The receiver is the gold derivation; for gold [N,V,D] and response [N,N,D] this returns
     * Point(2, 3), meaning right and tried.
     */
    public Point countMatching(Derivation dResp) {
    	int iRight = 0;
    	int iTried = 0;
    	
    	List<String> lsGold = this.tagOut();
    	List<String> lsResp = dResp.tagOut();
    	
    	assert(lsGold.size() == lsResp.size());
    	    	
    	for (Pair<String, String> pss : PairEnum.of(lsGold, lsResp)) {
    		iTried++;    			
    		if (pss.fst.equals(pss.snd))
    			iRight++;
    	}
    	
    	return new Point(iRight, iTried);
    }
    
	public String toString() {
        return TokUtils.appendTokens(m_ops, " ; ");
    }
    
    /**
     * Each call to iterator() starts again from fe.iterator() and reads one derivation ahead.
     * hasNext reports whether that lookahead exists, and next returns it and reads the following
     * one. Once the lookahead is null, next returns null instead of throwing.
     */
    public static Iterable<Derivation> ReadFromMST(final Iterable<String> fe, final String sEOS) {        
        return new Iterable<Derivation>() {
            @Override
            public Iterator<Derivation> iterator() {
                return new Iterator<Derivation>() {
                    Iterator<String> m_fe = fe.iterator();
                    Derivation m_dt = ReadFromMST(m_fe, sEOS);
                    
                    @Override
                    public boolean hasNext() {
                        if (m_dt != null)
                            return true;
                        else
                            return false;
                    }
                    
                    @Override
                    public Derivation next() {
                        Derivation result = m_dt;
                        
                        if (m_dt != null)
                            m_dt = ReadFromMST(m_fe, sEOS);
                        
                        return result;
                    }
                    
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();                         
                    }
                }; // end of return statement
            }
        };
    }
    
    /**
     * Skips blank lines, then takes the words line, the tags line and the following lines up to a
     * blank line or the end as extra rows. It returns null if the source runs out before the words
     * line or right after it.
     */
    private static Derivation ReadFromMST(Iterator<String> mFe, String sEOS) {
        String sLine = null;
        
        if (mFe.hasNext()) {
        	// clear blank lines
            for (sLine = mFe.next(); sLine.isEmpty() && mFe.hasNext(); sLine = mFe.next());
            
            // The source ended while only blank lines were left, so there is no sentence to read.
            if (sLine.isEmpty())
                return null;
            
            String[] rgsWords = sLine.split("\t");
            
            if (mFe.hasNext()) {
                sLine = mFe.next();
                String[] rgsTags = sLine.split("\t");
                List<List<String>> llsAuxTags = new ArrayList<List<String>>();
                
                // The blank line that ends the block is consumed here, so the next call starts on
                // the following block.
                while (mFe.hasNext() && !(sLine = mFe.next()).isEmpty()) {
                	// Lines of tab-separated head indices (no leading zeros, none above the word count)
                	// holding a root head "0" are dependency rows and are dropped; all other extra
                	// lines, bit-string cluster rows too, are aux rows.
                	if (!isDepRow(sLine, rgsWords.length)) // skip dependencies
                		llsAuxTags.add(Arrays.asList(sLine.split("\t")));
                }
                
                return new Derivation(Arrays.asList(rgsWords),
                               Arrays.asList(rgsTags),
                               llsAuxTags,
                               sEOS);
            } else
                return null;
        } else
            return null;
    }

    /**
     * With 3 words, "2\t0\t2" is a dependency row. "0\t12" is not, because its field is longer
     * than the one digit allowed, and "01\t0" is not because of the leading zero. The length check
     * runs before parseInt, which keeps very long digit strings from overflowing it.
     */
    private static boolean isDepRow(String sLine, int iWords) {
        if (!depRegex.matcher(sLine).matches())
            return false;
        int iMaxLen = String.valueOf(iWords).length();
        for (String s : sLine.split("\t"))
            if ((s.length() > 1 && s.charAt(0) == '0') || s.length() > iMaxLen
                    || Integer.parseInt(s) > iWords)
                return false;
        return true;
    }

    /**
     * Writes the input words, then the tags from output() with EOS left out, then each aux row,
     * joined by the line separator and with no trailing newline.
     */
    public String printMST() {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append(TokUtils.appendTokens(m_input.inSeq(), "\t"));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(output(), "\t"));
        
        for (int i = 0; i < m_input.numAux(); ++i) {
            String[] rgsAuxTags = m_input.getAuxArray(i);
            sb.append(newLine);
            sb.append(TokUtils.appendTokens(rgsAuxTags, "\t"));
        }
                
        return sb.toString();
    }
    
    /**
     * The EOS operation adds 0 here, because its one-argument constructor sets its source size to
     * 0.
     */
    public int toksCovered() {
    	int iToks = 0;
    	for (Operation op : m_ops)
    		iToks += op.m_srcSize;
    	return iToks;
    }

}
