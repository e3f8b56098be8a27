/*
 * Represents a leaf edge: a parent node with no children, whose weight is the info payload's
 * score. Both child views return empty lists, so callers that loop over children do nothing.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.Collections;
import java.util.List;

public class TermHyperEdge<T extends IEdgeInfo> implements IHyperEdge<T>
{
   int m_index;
   HyperNode<T> m_parent;
   T m_info;

   public TermHyperEdge(int index, HyperNode<T> parent, T info)
   {
      m_index = index;
      m_parent = parent;
      m_info = info;
   }

   public int childCount()
   {
      return 0;
   }

   public List<HyperNode<T>> children()
   {
      return Collections.emptyList();
   }

   public int index()
   {
      return m_index;
   }

   public T info()
   {
      return m_info;
   }

   public boolean isTerminal()
   {
      return true;
   }

   public HyperNode<T> parent()
   {
      return m_parent;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(m_parent);
      sb.append(" -> ");
      sb.append(m_info.prettyPrint());
      sb.append(" : ");
      sb.append(weight());
      return sb.toString();
   }

   public String prettyPrint(Vocabulary<?> nodeCodes)
   {
      StringBuilder sb = new StringBuilder();
      // Prints the parent's vocabulary entry, empty braces for the missing children and the info
      // label. The weight follows with four decimals, e.g. 0.5 as "0.5000", passed to
      // WordUtils.padLeft with width 10.
      sb.append(nodeCodes.lookup(parent().code()));
      sb.append(" <- {} ");
      sb.append(m_info.prettyPrint());
      sb.append("\t");
      sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
      return sb.toString();
   }

   public Iterable<HyperNode<T>> reverseChildren()
   {
      return Collections.emptyList();
   }

   public String sig()
   {
      StringBuilder sb = new StringBuilder();
      // The signature is the parent's signature plus the info label, so two terminal edges under
      // one parent differ only by their label.
      sb.append(m_parent.sig());
      sb.append(" ");
      sb.append(m_info.prettyPrint());
      return sb.toString();
   }

   public double weight()
   {
      // The score is read from the info on every call, so a later CfgEI.changeScore shows up in
      // the weight.
      return m_info.score();
   }
}
