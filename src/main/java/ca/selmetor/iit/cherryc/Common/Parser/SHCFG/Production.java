/*
 * Holds one grammar rule as symbol indices: a parent, a left child and a right child, where -1
 * marks an absent child. It also holds three flags that say whether the left, middle and right
 * boundary tags decorate symbols. The naming methods build "tag~symbol~tag" strings, writing a tag
 * only where its flag is set. name() joins them into a readable rule, taking tags and words from a
 * Sentence and symbol strings from a Vocabulary.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

public class Production
{
    /**
     * Vocabulary index of the parent symbol, resolved in name() through voc.lookup(parent()).
     */
    int m_iParent;
    /**
     * Left and right child symbol indices; -1 means that side has no child, which is what
     * isTerminal(), isUnary() and child() test.
     */
    int m_iLeft;
    int m_iRight;
    /**
     * When set, the tag at that boundary position (left, middle or right) is written next to the
     * symbol names.
     */
    boolean m_bLeft;
    boolean m_bMid;
    boolean m_bRight;
    int m_index;
    
    public Production(int iIndex, int iParent, int iLeft, int iRight, boolean bLeft, boolean bMid, boolean bRight){	
        m_iParent = iParent;
        m_iLeft = iLeft;
        m_iRight = iRight;
        m_bLeft = bLeft;
        m_bMid = bMid;
        m_bRight = bRight;
        m_index = iIndex;
    }
    
    int parent(){
        return m_iParent;
    }
    
    int left(){
        return m_iLeft;
    }
    
    int right(){
        return m_iRight;
    }
    
    public int index(){
        return m_index;
    }
    
    /**
     * Gives the middle position unchanged when the middle tag is used and one past it otherwise,
     * so iMid 3 gives 4 when m_bMid is false.
     */
    public int getMid(int iMid){
    	
    	if (!m_bMid)
    		return iMid + 1;
    	return iMid;
    	
    }
    
    /**
     * With only the left flag set, sPar "NP" and left tag "DT", this gives "DT~NP~"; with no flags
     * it gives "~NP~".
     */
    public String parentName(String sPar, String sLeftTag, String sRightTag){
        StringBuilder sb = new StringBuilder();
        if (m_bLeft)
            sb.append(sLeftTag);
        
        sb.append("~");
        sb.append(sPar);
        sb.append("~");
        
        if (m_bRight)
            sb.append(sRightTag);
        
        return sb.toString();
    }
    
    /**
     * Same pattern as parentName(), but the trailing tag is the middle one, because a left child
     * spans from the left boundary to the middle.
     */
    public String leftName(String sLeft, String sLeftTag, String sMidTag){
        StringBuilder sb = new StringBuilder();
        if (m_bLeft)
            sb.append(sLeftTag);
        
        sb.append("~");
        sb.append(sLeft);
        sb.append("~");
        
        if (m_bMid)
            sb.append(sMidTag);
        
        return sb.toString();
    }
    
    /**
     * A right child spans from the middle boundary to the right one, so the middle tag leads and
     * the right tag trails.
     */
    public String rightName(String sRight, String sMidTag, String sRightTag){
        StringBuilder sb = new StringBuilder();
        if (m_bMid)
            sb.append(sMidTag);
        
        sb.append("~");
        sb.append(sRight);
        sb.append("~");
        
        if (m_bRight)
            sb.append(sRightTag);
        
        return sb.toString();
    }
        
    
    /**
     * Both children absent means a lexical rule, and name() then prints the word at iLeft instead
     * of child symbols.
     */
    public boolean isTerminal(){
        if (m_iLeft == -1 && m_iRight == -1)
            return true;
        return false;
    }
    
    public boolean isUnary(){
        // True only when exactly one side is -1.
        if (m_iLeft == -1 && m_iRight != -1 || m_iLeft != -1 && m_iRight == -1)
                return true;
        return false;
    }
    
    /**
     * Returns whichever child index is not -1. The final -1 is reached only for a non-unary rule
     * when assertions are off.
     */
    public int child(){
        assert isUnary();
        if (m_iLeft == -1)
            return m_iRight;
        else if (m_iRight == -1)
            return m_iLeft;
        return -1;    
    }
    
    /**
     * Rejects boundary positions that coincide wherever both of their flags are set, for example
     * left and right flags with iLeft = iRight = 2. When the middle tag is unused, it also rejects
     * iMid equal to iRight.
     */
    public boolean isValid(int iLeft, int iMid, int iRight){
        if (m_bLeft && m_bRight && iLeft == iRight)
            return false;
        if (m_bLeft && m_bMid && iLeft == iMid)
            return false;
        if (m_bMid && m_bRight && iMid == iRight)
            return false;
        if (!m_bMid && iMid == iRight)
            return false;
        return true;
    }
    
    /**
     * Builds "parent children" with tags from input at iLeft, iMid and iRight. A binary rule with
     * all flags set gives "L~P~R L~A~M M~B~R", where L, M and R are tags and P, A and B are
     * symbols.
     */
    public String name(Sentence input, int iLeft, int iMid, int iRight, Vocabulary<String> voc){
        String sLeftTag = input.tag(iLeft);
        String sRightTag = input.tag(iRight);
        String sPar = voc.lookup(parent());
        StringBuilder sb = new StringBuilder();
        
        sb.append(parentName(sPar, sLeftTag, sRightTag));
        sb.append(" ");
        
        if (isTerminal()){
            sb.append(input.word(iLeft));
        }else if (isUnary()){
            if (m_bLeft)
                sb.append(sLeftTag);
            
            sb.append("~");
            sb.append(voc.lookup(child()));
            sb.append("~");
            
            if (m_bRight)
                sb.append(sRightTag);
        }else{
            // The middle tag is read only for binary rules, so terminal and unary rules never
            // touch input at iMid.
            String sMidTag = input.tag(iMid);
            if (m_bLeft)
                sb.append(sLeftTag);
            
            sb.append("~");
            sb.append(voc.lookup(left()));
            sb.append("~");
            if (m_bMid)
                sb.append(sMidTag);

            // The space separates the two children; the middle tag appears on both sides of it
            // when m_bMid is set.
            sb.append(" ");

            if (m_bMid)
                sb.append(sMidTag);
            
            sb.append("~");
            sb.append(voc.lookup(right()));
            sb.append("~");
            
            if (m_bRight)
                sb.append(sRightTag);
        }
        
        return sb.toString();
    }
}
