/*
 * Holds one hypergraph node's chart cell: a numLeft by numRight score matrix that starts at a
 * default value. It also holds middle-split and best-edge matrices, which are allocated only when
 * first requested, as the Viterbi pass does.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;

public class SplitNodeEntry
{
    
    double[][] m_splits;
    int[][] m_mids;
    IHyperEdge<CfgEI>[][] m_edges;
    
    int m_numLeft;
    int m_numRight;
    NonTerm m_info;
    
    /**
     * The default of negative infinity is log 0, the starting value that log_add sums onto and
     * that Viterbi compares against.
     */
    public SplitNodeEntry(int numLeft, int numRight, NonTerm nonTerm){
        this(numLeft, numRight, nonTerm, Double.NEGATIVE_INFINITY);
    }
    
    public SplitNodeEntry(int numLeft, int numRight, NonTerm info, double dDefault){
        m_numLeft = numLeft;
        m_numRight = numRight;
        m_info = info;
        
        m_splits = new double[numLeft][numRight];
        
        for (int iLeft = 0; iLeft < numLeft; iLeft++){
            for (int iRight = 0; iRight < numRight; iRight++){
                m_splits[iLeft][iRight] = dDefault;
            }
        }      
    }
    
    public int numLeft(){
        return m_numLeft;
    }
    
    public int numRight(){
        return m_numRight;
    }
    
    public NonTerm info(){
        return m_info;
    }
    
    /**
     * Returns the live array, so callers write scores straight into this entry.
     */
    public double[][] splits(){
        return m_splits;
    }
    
    /**
     * Allocated on first call, so the inside and outside passes never pay for it.
     */
    public int[][] mids(){
        if (m_mids == null)
            m_mids = new int[m_numLeft][m_numRight];
        return m_mids;
    }
    
    public IHyperEdge<CfgEI>[][] edges(){
        if (m_edges == null)
            m_edges = new IHyperEdge[m_numLeft][m_numRight];
        return m_edges;
    }
}
