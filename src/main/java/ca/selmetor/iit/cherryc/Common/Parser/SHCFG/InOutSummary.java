/*
 * Bundles a hypergraph's inside and outside charts with a list of per-edge SplitProd records that
 * package code appends through add. The inside probability is read once at construction from split
 * [0][0] of the root's inside entry, so the inside chart must already be filled.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InOutSummary 
{
   List<SplitProd> m_edges;
   SplitNodeEntry[] m_inChart;
   SplitNodeEntry[] m_outChart;
   double m_insideProb;

   public InOutSummary(HyperGraph<CfgEI> hg, 
                       SplitNodeEntry[] inChart, 
                       SplitNodeEntry[] outChart)
   {
      // The capacity is only a size hint; the list starts empty.
      m_edges = new ArrayList<SplitProd>(hg.edgeCount());
      m_inChart = inChart;
      m_outChart = outChart;
      m_insideProb = m_inChart[hg.root().index()].splits()[0][0];
   }
   public List<SplitProd> edges()
   {
      return Collections.unmodifiableList(m_edges);
   }

   public double insideProb()
   {
      return m_insideProb;
   }

   void add(SplitProd spCnt)
   {
      m_edges.add(spCnt);
   }

   public List<SplitNodeEntry> inChart()
   {
      // Returns read-only list views backed by the stored arrays, so later changes to those arrays
      // show through.
      return Collections.unmodifiableList(Arrays.asList(m_inChart));
   }
   public Iterable<SplitNodeEntry> outChart()
   {
      return Collections.unmodifiableList(Arrays.asList(m_outChart));
   }
}
