/*
 * Runs inside-outside and Viterbi passes over a parse hypergraph in log space. Scores are indexed
 * by split numbers at the left, right and middle boundaries of each edge's SplitProd. The
 * constructor caches one SplitProd per edge index. inside() sums scores bottom-up, outside() uses
 * the finished inside chart to push scores top-down from the root, and scoreEdges turns both into
 * per-edge expected counts. viterbi() keeps the best edge and middle split instead of a sum, and
 * reconstructVitSplits walks those choices back down to emit split tags.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;

import java.util.ArrayList;
import java.util.List;

public class SplitInsideOutside
{
    HyperGraph<CfgEI> m_hg;
    Grammar m_grammar;
    /**
     * Indexed by edge index, so every edge index must lie in [0, edgeCount).
     */
    SplitProd[] m_localGrammar;
    
    public SplitInsideOutside(HyperGraph<CfgEI> hg, Grammar gram){
        m_hg = hg;
        m_grammar = gram;
        m_localGrammar = new SplitProd[m_hg.edgeCount()];
        for (IHyperEdge<CfgEI> he: m_hg.edges()){
            SplitProd sp = m_grammar.production(he);
            assert sp != null;
            m_localGrammar[he.index()] = sp;
        }
    }
    
    /**
     * Order matters: outside() reads the inside chart, and scoring reads both charts.
     */
    public InOutSummary scoreEdges(){
        SplitNodeEntry[] insideChart = inside(m_hg);
        SplitNodeEntry[] outsideChart = outside(m_hg, insideChart);
        return scoreEdges(m_hg, insideChart, outsideChart);
    }

    //Construct the inside chart.
    private SplitNodeEntry[] inside(HyperGraph<CfgEI> hg){
        //Allocate the inside chart.
        SplitNodeEntry[] inChart = allocateChart(hg);

        //Fill up the inside chart.
        for (HyperNode<CfgEI> hn : hg.nodesInsideOrder()){
            // Relies on nodesInsideOrder visiting children before parents, so each child entry is
            // complete before it is read here.
            for (IHyperEdge<CfgEI> he : hn.edges()) {
                //Grab the split production.
                SplitProd gloc = getLocalGrammar(he);
                
                //Grab the parent.
                SplitNodeEntry nParent = inChart[he.parent().index()];
                
                //Grab the children.
                List<SplitNodeEntry> lnChildren = new ArrayList();
                for(HyperNode<CfgEI> hnChild : he.children()){
                    lnChildren.add(inChart[hnChild.index()]);
                }
                
                //Check that everything is compatible.
                checkCompatibility(gloc, nParent, lnChildren);
                
                // Left child scores are indexed [left][mid] and right child scores [mid][right]. A
                // side is null when the rule has no child there, so only the rule score counts for
                // it.
                double[][] rgdLeftChild = selectLeftChild(gloc.prodType(), lnChildren);
                double[][] rgdRightChild = selectRightChild(gloc.prodType(), lnChildren);
                
                //Compute the score.
                for (int iLeft = 0; iLeft < gloc.leftCnt(); iLeft++){
                    for (int iRight = 0; iRight < gloc.rightCnt(); iRight++){
                        // For a binary edge the term is rule[l][r][m] + inLeft[l][m] +
                        // inRight[m][r]. Infinite terms are skipped below, so an entry no
                        // derivation reaches keeps its negative-infinity default, and the rest are
                        // summed by log_add.
                        for (int iMid = 0; iMid < gloc.midCnt(); iMid++){
                            //Score the derivation.
                            double dScore = gloc.splits()[iLeft][iRight][iMid];
                            if (rgdLeftChild != null){
                                dScore += rgdLeftChild[iLeft][iMid];
                            }
                            
                            if (rgdRightChild != null){
                                dScore += rgdRightChild[iMid][iRight];
                            }
                                           
                            //Insert it, if there is one.
                            if (!Double.isInfinite(dScore))
                                nParent.splits()[iLeft][iRight] = MathUtils.log_add(nParent.splits()[iLeft][iRight], dScore);
                        }
                    }
                }
            }
        }
        
        return inChart; 
    }
    
    //Construct the Viterbi chart, keeping the best edge and mid split per entry.
    private SplitNodeEntry[] viterbi(HyperGraph<CfgEI> hg){
        //Allocate the chart.
        SplitNodeEntry[] inChart = allocateChart(hg);

        //Fill up the chart.
        for (HyperNode<CfgEI> hn : hg.nodesInsideOrder()){
            for (IHyperEdge<CfgEI> he : hn.edges()) {
                //Grab the split production.
                SplitProd gloc = getLocalGrammar(he);
                
                //Grab the parent.
                SplitNodeEntry nParent = inChart[he.parent().index()];
                
                //Grab the children.
                List<SplitNodeEntry> lnChildren = new ArrayList();
                for(HyperNode<CfgEI> hnChild : he.children()){
                    lnChildren.add(inChart[hnChild.index()]);
                }
                
                //Check that everything is compatible.
                checkCompatibility(gloc, nParent, lnChildren);
                
                double[][] rgdLeftChild = selectLeftChild(gloc.prodType(), lnChildren);
                double[][] rgdRightChild = selectRightChild(gloc.prodType(), lnChildren);
                
                //Compute the score.
                for (int iLeft = 0; iLeft < gloc.leftCnt(); iLeft++){
                    for (int iRight = 0; iRight < gloc.rightCnt(); iRight++){
                        for (int iMid = 0; iMid < gloc.midCnt(); iMid++){
                            //Score the derivation.
                            double dScore = gloc.splits()[iLeft][iRight][iMid];
                            if (rgdLeftChild != null){
                                dScore += rgdLeftChild[iLeft][iMid];
                            }
                            
                            if (rgdRightChild != null){
                                dScore += rgdRightChild[iMid][iRight];
                            }
                                           
                            //Keep it, if it is the best so far.
                            if (nParent.edges()[iLeft][iRight] == null || dScore > nParent.splits()[iLeft][iRight]){
                                nParent.splits()[iLeft][iRight] = dScore;
                                nParent.edges()[iLeft][iRight] = he;
                                nParent.mids()[iLeft][iRight] = iMid;
                            }
                        }
                    }
                }
            }
        }
        
        return inChart;
    }
    
    /**
     * The walk starts at the root with split pair (0, 0), the only cell of a root sized 1 by 1.
     */
    public List<String> vitSplitTags(){
        List<String> lsTags = new ArrayList();
        SplitNodeEntry[] vitChart = viterbi(m_hg);
        reconstructVitSplits(m_hg.root().index(), 0, 0, vitChart, lsTags);
        return lsTags;
    }
    
    /**
     * Follows the best edge stored for cell (iLeft, iRight). A left-type terminal emits its right
     * tag with iRight, and a right-type terminal emits its left tag with iLeft. For example,
     * rightTag "NN" at split 3 gives "NN_3".
     */
    private void reconstructVitSplits(int iIndex, int iLeft, int iRight, SplitNodeEntry[] vitChart, List<String> lsTags){
        SplitNodeEntry curEntry = vitChart[iIndex];
        IHyperEdge<CfgEI> curEdge = curEntry.edges()[iLeft][iRight];
        SplitProd sp = getLocalGrammar(curEdge);
        if (curEdge.isTerminal()){
            if (sp.prodType() == ProdType.left){
                assert !sp.parentInfo().rightTag.isEmpty();
                lsTags.add(String.format("%s_%s", sp.parentInfo().rightTag, iRight));
            }else if (sp.prodType() == ProdType.right){
                assert !sp.parentInfo().leftTag.isEmpty();    
                lsTags.add(String.format("%s_%s", sp.parentInfo().leftTag, iLeft));
            }else{
                assert false;
            }
        }else if (sp.prodType() == ProdType.left || sp.prodType() == ProdType.right){
            int iMid = curEntry.mids()[iLeft][iRight];
            if (sp.prodType() == ProdType.left)
                reconstructVitSplits(curEdge.children().get(0).index(), iMid, iRight, vitChart, lsTags);
            else
                reconstructVitSplits(curEdge.children().get(0).index(), iLeft, iMid, vitChart, lsTags);
        }else if (sp.prodType() == ProdType.binary){
            // The left child is visited before the right, so tags are added in left-to-right
            // order.
            int iMid = curEntry.mids()[iLeft][iRight];
            reconstructVitSplits(curEdge.children().get(0).index(), iLeft, iMid, vitChart, lsTags);
            reconstructVitSplits(curEdge.children().get(1).index(), iMid, iRight, vitChart, lsTags);
        }else{
            assert false;
        }    
    }
    
    /**
     * Prints one line per left-type terminal in pre-order. Each line holds word_tag, the Viterbi
     * tag, and the right splits whose expected count is non-zero at four decimals.
     */
    public void printSplitTags(){
        List<String> lsTags = vitSplitTags();
        InOutSummary ioSum = scoreEdges();
        
        int iPrinted = 0;
        for(HyperNode<CfgEI> hn : m_hg.nodesPreOrder()){
            //TODO: assert only one edge.
            if (hn.firstEdge().isTerminal()){
                SplitProd sp = getLocalGrammar(hn.firstEdge());
                if (sp.prodType() == ProdType.left){
                    StringBuilder sb = new StringBuilder();
                    sb.append(hn.firstEdge().info().lex());
                    sb.append("_");
                    if (sp.prodType() == ProdType.left)
                        sb.append(sp.parentInfo().rightTag);
                    else
                        sb.append(sp.parentInfo().leftTag);

                    sb.append("\t");
                    // The tag list index moves forward two entries for each printed line.
                    sb.append(lsTags.get(iPrinted));
                    if (sp.prodType() == ProdType.left){
                        for (int iSplit = 0; iSplit < sp.rightCnt(); iSplit++){
                            // Counts that format as "0.0000" are left out, so only splits with
                            // visible mass are printed.
                            String sExpec = String.format("%1.4f", ioSum.edges().get(hn.firstEdge().index()).splits()[0][iSplit][0]);
                            if (!sExpec.equals("0.0000")){  
                                sb.append("\t");
                                sb.append(iSplit);
                                sb.append(" ");
                                sb.append(sExpec);
                            }
                        }
                    }
                    if (sp.prodType() == ProdType.right){
                        for (int iSplit = 0; iSplit < sp.leftCnt(); iSplit++){
                            sb.append("\t");
                            sb.append(iSplit);
                            sb.append(" ");
                            sb.append(String.format("%1.4f", ioSum.edges().get(hn.firstEdge().index()).splits()[iSplit][0][0]));
                        }
                    }
                    System.out.println(sb.toString());
                    iPrinted += 2;
                }
            }
        }
    }
    
    /**
     * Outside scores start at the root with log 1 = 0 and flow from parents to children. This
     * needs nodesOutsideOrder to finish a parent before any of its children.
     */
    private SplitNodeEntry[] outside(HyperGraph<CfgEI> hg, SplitNodeEntry[] inChart){
        //Allocate the outside chart.
        SplitNodeEntry[] outChart = allocateChart(hg);
       
        //Initialize the root items.
        SplitNodeEntry sneRoot = outChart[hg.root().index()];
        // The root must have exactly one left split and one right split, the same cell that
        // scoreEdges reads as Z(x).
        assert sneRoot.numLeft() == 1 && sneRoot.numRight() == 1;
        sneRoot.splits()[0][0] = 0;
        
        //Build the outside chart.
        for (HyperNode<CfgEI> hn : hg.nodesOutsideOrder()){
            for (IHyperEdge<CfgEI> he : hn.edges()) {
                //Grab the split production.
                SplitProd gloc = getLocalGrammar(he);
                
                //Grab the parent.
                SplitNodeEntry nOutParent = outChart[he.parent().index()];
                
                //Grab the children.
                List<SplitNodeEntry> lnInChildren = new ArrayList();
                List<SplitNodeEntry> lnOutChildren = new ArrayList();
                for(HyperNode<CfgEI> hnChild : he.children()){
                    lnInChildren.add(inChart[hnChild.index()]);
                    lnOutChildren.add(outChart[hnChild.index()]);
                }
                
                // These arrays are the child entries' own matrices, so the log_add writes below
                // update the outside chart directly.
                double[][] rgdInLeftChild = selectLeftChild(gloc.prodType(), lnInChildren);
                double[][] rgdInRightChild = selectRightChild(gloc.prodType(), lnInChildren);
                double[][] rgdOutLeftChild = selectLeftChild(gloc.prodType(), lnOutChildren);
                double[][] rgdOutRightChild = selectRightChild(gloc.prodType(), lnOutChildren);
                
                //Compute the scores for the children.
                for (int iLeft = 0; iLeft < gloc.leftCnt(); iLeft++){
                    for (int iRight = 0; iRight < gloc.rightCnt(); iRight++){
                        for (int iMid = 0; iMid < gloc.midCnt(); iMid++){
                            //Left Child
                            if (rgdOutLeftChild != null){
                                // Outside of the left child at (l, m) gathers rule[l][r][m] +
                                // outParent[l][r] + inRight[m][r], summed over r.
                                double dScore = gloc.splits()[iLeft][iRight][iMid] + nOutParent.splits()[iLeft][iRight];
                                if (rgdInRightChild != null)
                                    dScore += rgdInRightChild[iMid][iRight];
                                if (!Double.isInfinite(dScore))
                                    rgdOutLeftChild[iLeft][iMid] = MathUtils.log_add(rgdOutLeftChild[iLeft][iMid], dScore);
                            }

                            //Right Child
                            if (rgdOutRightChild != null){
                                // Mirrors the left case: outside of the right child at (m, r)
                                // gathers the rule, the parent's outside and inLeft[l][m], summed
                                // over l.
                                double dScore = gloc.splits()[iLeft][iRight][iMid] + nOutParent.splits()[iLeft][iRight];
                                if (rgdInLeftChild != null)
                                    dScore += rgdInLeftChild[iLeft][iMid];
                                if (!Double.isInfinite(dScore))
                                    rgdOutRightChild[iMid][iRight] = MathUtils.log_add(rgdOutRightChild[iMid][iRight], dScore);
                            }
                        }
                    }
                }
            }
        }
        
        return outChart;
    }
    
    /**
     * The expected count of each edge and split triple is exp(rule + outParent + inside of
     * children - log Z). For example, a numerator of -2.3 with log Z of -1.6 gives exp(-0.7),
     * about 0.497.
     */
    private InOutSummary scoreEdges(HyperGraph<CfgEI> hg, SplitNodeEntry[] inChart, SplitNodeEntry[] outChart){
        //Grab the Z(x).
        double dInRoot = inChart[hg.root().index()].splits()[0][0];
        
        //Construct the summary object.
        InOutSummary toRet = new InOutSummary(hg, inChart, outChart);
        
        //Compute the counts for each edge.
        for (IHyperEdge<CfgEI> he : hg.edges()) {            
            //Allocate this split prod.
            SplitProd spGram = getLocalGrammar(he);
            // Every [left][right][mid] cell of spCnt within spGram's counts is overwritten below.
            SplitProd spCnt = new SplitProd(spGram);
            
            //Grab the parent.
            SplitNodeEntry nOutParent = outChart[he.parent().index()];
                
            //Grab the children.
            List<SplitNodeEntry> lnInChildren = new ArrayList();
            for(HyperNode<CfgEI> hnChild : he.children()){
                lnInChildren.add(inChart[hnChild.index()]);
            }
                
            double[][] rgdInLeftChild = selectLeftChild(spGram.prodType(), lnInChildren);
            double[][] rgdInRightChild = selectRightChild(spGram.prodType(), lnInChildren);
            
            for (int iLeft = 0; iLeft < spGram.leftCnt(); iLeft++){
                for (int iRight = 0; iRight < spGram.rightCnt(); iRight++){
                    for (int iMid = 0; iMid < spGram.midCnt(); iMid++){
                        //Compute the derivation score.
                        double dScore = spGram.splits()[iLeft][iRight][iMid] + nOutParent.splits()[iLeft][iRight] - dInRoot;
                        if (rgdInLeftChild != null)
                            dScore += rgdInLeftChild[iLeft][iMid];
                        
                        if (rgdInRightChild != null)
                            dScore += rgdInRightChild[iMid][iRight];
                        
                        // An impossible derivation has a score of negative infinity, and Math.exp
                        // turns it into a count of exactly 0.
                        spCnt.splits()[iLeft][iRight][iMid] =  Math.exp(dScore);
                    }
                }
            }
            
            // Edges are added in hg.edges() order, which printSplitTags relies on when it looks
            // counts up by edge index.
            toRet.add(spCnt);
        }
           
        return toRet;
    }
    
    /**
     * Binary rules take child 0 as the left child. A right-type rule with one child also uses it
     * as the left side, since its split pair is (left, mid). All other cases return null.
     */
    private double[][] selectLeftChild(ProdType pt, List<SplitNodeEntry> lnChildren){
        if (pt == ProdType.binary || (pt == ProdType.right && lnChildren.size() == 1))
            return lnChildren.get(0).splits();
        return null;    
    }
    
    /**
     * Binary rules take child 1, and a one-child left-type rule puts its child on the right, at
     * split pair (mid, right).
     */
    private double[][] selectRightChild(ProdType pt, List<SplitNodeEntry> lnChildren){
        if (pt == ProdType.binary)
            return lnChildren.get(1).splits();
        if (pt == ProdType.left && lnChildren.size() == 1)
            return lnChildren.get(0).splits();
        return null;    
    }
    
    /**
     * These are Java assertions, so they run only when assertions are enabled.
     */
    private void checkCompatibility(SplitProd gloc, SplitNodeEntry nParent, List<SplitNodeEntry> lnChildren){
        assert gloc.leftCnt() == nParent.numLeft();
        assert gloc.rightCnt() == nParent.numRight(); 
        assert gloc.numChildren() == lnChildren.size();
    }
    
    /**
     * Each node is sized from its first edge's SplitProd, so all edges into a node must agree on
     * leftCnt and rightCnt, which checkCompatibility asserts.
     */
    private SplitNodeEntry[] allocateChart(HyperGraph<CfgEI> hg){
        //Allocate the entries.
        SplitNodeEntry[] nodes = new SplitNodeEntry[hg.nodeCount()];
        
        //For each entry, ask the grammar for the required size.
        for (HyperNode<CfgEI> hn : hg.nodesInsideOrder()){
             SplitProd sp = getLocalGrammar(hn.firstEdge());
             nodes[hn.index()] = new SplitNodeEntry(sp.leftCnt(), sp.rightCnt(), sp.parentInfo());
        }
        return nodes;
    }
    
    /**
     * Returns the SplitProd cached at the edge's index by the constructor.
     */
    private SplitProd getLocalGrammar(IHyperEdge<CfgEI> he){
        return m_localGrammar[he.index()];
    }

}
