/*
 * Represents an edge with exactly one child node. children() and reverseChildren() both return a
 * one-element list holding that child, and the weight is the info payload's score, read at call
 * time.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.Collections;
import java.util.List;

public class UnaryHyperEdge<T extends IEdgeInfo> implements IHyperEdge<T>
{
   int m_index;
   HyperNode<T> m_parent;
   HyperNode<T> m_child;
   T m_info;

   public UnaryHyperEdge(int index, HyperNode<T> parent, HyperNode<T> child, T info)
   {
      m_index = index;
      m_parent = parent;
      m_info = info;
      m_child = child;
   }

   public List<HyperNode<T>> children()
   {
      return Collections.singletonList(m_child);
   }

   public int childCount()
   {
      return 1;
   }

   public Iterable<HyperNode<T>> reverseChildren()
   {
      return Collections.singletonList(m_child);
   }

   public HyperNode<T> parent()
   {
      return m_parent;
   }

   public boolean isTerminal()
   {
      return false;
   }

   public int index()
   {
      return m_index;
   }

   public double weight()
   {
      return m_info.score();
   }

   public String sig()
   {
      StringBuffer sb = new StringBuffer();
      // Unlike the terminal edge, the signature joins the parent and child signatures and leaves
      // out the info label. Two unary edges between the same two nodes therefore give the same
      // signature.
      sb.append(m_parent.sig());
      sb.append(" ");
      sb.append(m_child.sig());
      return sb.toString();
   }

   public String toString()
   {
      // Uses the nodes' own toString and the raw weight, not the vocabulary lookup that
      // prettyPrint uses.
      StringBuffer sb = new StringBuffer();
      sb.append(m_parent);
      sb.append(" -> ");
      sb.append(m_child);
      sb.append(" : ");
      sb.append(weight());
      return sb.toString();
   }

   public T info()
   {
      return m_info;
   }

   public String prettyPrint(Vocabulary<?> nodeCodes)
   {
      // Same layout as the terminal edge, but the child's vocabulary entry goes inside the braces.
      StringBuilder sb = new StringBuilder();
      sb.append(nodeCodes.lookup(parent().code()));
      sb.append(" <- {");
      sb.append(nodeCodes.lookup(m_child.code()));
      sb.append("} ");
      sb.append(m_info.prettyPrint());
      sb.append("\t");
      sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
      return sb.toString();
   }
}
