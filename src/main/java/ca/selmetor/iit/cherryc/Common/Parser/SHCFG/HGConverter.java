/*
 * Turns a parse hypergraph over split-head nonterminals into a dependency tree. It first gives
 * every node a span by walking, from the root, the first edge of each node, then maps those spans
 * to word positions. Next it visits the nodes in pre-order and reads each node's symbol to set
 * head links or fill in words and tags. Only each node's first edge is used, so the graph is read
 * as a single derivation.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

import java.util.ArrayList;
import java.util.List;

public class HGConverter 
{
   public HGConverter()
   {
   }

   public static DepTree ShHgToDepTree(HyperGraph<CfgEI> hg)
   {
      //Step 1: determine boundaries for each hyper node.
      List<Point> lpBounds = new ArrayList<Point>(hg.nodeCount());
      // Raw positions 2k and 2k+1 both map to word k+1, e.g. 0 and 1 become 1, and 2 and 3 become
      // 2. This leaves position 0 free for ROOT.
      findNodeBoundaries(hg.root(), 0, lpBounds);
      for(Point p : lpBounds) {
         p.fst = (p.fst / 2) + 1;
         p.snd = (p.snd / 2) + 1;
      }
      
      // The root's right end is the last word, so the arrays hold every word plus the ROOT slot at
      // 0.
      int iLength = lpBounds.get(hg.root().index()).snd + 1;
      String[] tags = new String[iLength];
      String[] words = new String[iLength];
      int[] heads = new int[iLength];
      for(int i = 0; i < iLength; i++) 
         heads[i] = -1;
      words[0] = "ROOT";
      tags[0] = "ROOT";
      heads[0] = -1;

      for(HyperNode<CfgEI> hn : hg.nodesPreOrder()) {
         IHyperEdge<CfgEI> he = hn.firstEdge();
         Point p = lpBounds.get(he.parent().index());
         int iMid = -1;
         // iMid is set only for a two-child edge whose children meet at the same word after
         // halving. For example, raw spans (0,2) and (3,3) both reach word 2. Otherwise iMid stays
         // -1.
         if((he.childCount() == 2) && 
               lpBounds.get(he.children().get(0).index()).snd ==
                  lpBounds.get(he.children().get(1).index()).fst)
         {
            iMid = lpBounds.get(he.children().get(0).index()).snd;
         }
         // A start node makes the word where its two children meet a dependent of ROOT (index 0).
         if(he.parent().symbol().contains("~S~")) {
            assert ((heads[iMid] == -1) || (heads[iMid] == 0));
            heads[iMid] = 0;
         } else if (he.parent().symbol().contains("~L~") && 
               he.childCount() == 2)
         {
            assert ((heads[iMid] == -1) || (heads[iMid] == p.snd));
            heads[iMid] = p.snd;
         } else if (he.parent().symbol().contains("~ML~")) {
            // For ML with R as the first child, only the left end attaches to the right end. With
            // M as the first child, the meeting word also attaches to the right end.
            if (he.children().get(0).symbol().contains("~R~")) {
               heads[p.fst] = p.snd;
            } else if(he.children().get(0).symbol().contains("~M~")) {
               assert heads[p.fst] == -1 || heads[p.fst] == p.snd;
               heads[p.fst] = p.snd;
               assert heads[iMid] == -1 || heads[iMid] == p.snd;
               heads[iMid] = p.snd;
            } else 
               assert false;
         } else if (he.parent().symbol().contains("~R~") && he.childCount() == 2) {
            // Mirror of the L case: the meeting word attaches to the node's left end.
            assert ((heads[iMid] == -1) || (heads[iMid] == p.fst));
            heads[iMid] = p.fst;
         } else if (he.parent().symbol().contains("~MR~")) {
            // Mirror of ML, keyed on the second child's symbol, with dependents attaching to the
            // left end.
            if (he.children().get(1).symbol().contains("~L~")) {
               heads[p.snd] = p.fst;
            } else if(he.children().get(1).symbol().contains("~M~")) {
               assert heads[iMid] == -1 || heads[iMid] == p.fst;
               heads[iMid] = p.fst;
               assert heads[p.snd] == -1 || heads[p.snd] == p.fst;
               heads[p.snd] = p.fst;
            } else 
               assert false;
         } else if(he.isTerminal() && 
                   (he.parent().symbol().contains("~LT~") ||
                    he.parent().symbol().contains("~L~")))
         {
            // A terminal spans a single word. The word is the edge's lexical string, and the tag
            // is the right part of the symbol for left-side terminals and the left part for
            // right-side ones.
            assert p.fst == p.snd;
            words[p.fst] = he.info().lex();
            tags[p.fst] = (new NonTerm(he.parent())).rightTag;
         }
         else if(he.isTerminal() && 
               (he.parent().symbol().contains("~RT~") ||
                he.parent().symbol().contains("~R~")))
         {
            assert p.fst == p.snd;
            words[p.fst] = he.info().lex();
            tags[p.fst] = (new NonTerm(he.parent())).leftTag;
         }
      }
      // Any word never given a head keeps -1, as does ROOT.
      return new DepTree(new Sentence(words, tags), heads);
   }

   private static int findNodeBoundaries(HyperNode<CfgEI> hn, int iLeft, List<Point> lp)
   {
      // Gives each node a span over raw positions. A leaf gets (iLeft, iLeft), the first child
      // starts at iLeft, and each later child starts one past the previous child's end. The node's
      // right end is returned, so children at (0,0) and (1,1) give the parent (0,1).
      int iNext = iLeft;
      boolean bFirst = true;
      for(HyperNode<CfgEI> hnChild : hn.firstEdge().children()) {
         if (bFirst) {
            bFirst = false;
         } else {
            iNext++;
         }
         iNext = findNodeBoundaries(hnChild, iNext, lp);
      }
      // The list is padded with nulls because nodes are reached in an order unrelated to their
      // indices.
      while (lp.size() <= hn.index()) {
         lp.add(null);
      }
      lp.set(hn.index(), new Point(iLeft, iNext));
      return iNext;
   }
}
