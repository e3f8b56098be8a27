/*
 * Describes one hyper-edge that joins a parent node to zero or more child nodes. It carries a
 * weight, a signature string and an info payload of type T.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

import java.util.List;

public interface IHyperEdge<T extends IEdgeInfo>
{
   public List<HyperNode<T>> children(); 
   public int childCount();
   public Iterable<HyperNode<T>> reverseChildren();
   public HyperNode<T> parent();
   public boolean isTerminal();
   public int index();
   public double weight();
   public String sig();

   public String toString();

   public T info();
   public String prettyPrint(Vocabulary<?> nodeCodes);
}
