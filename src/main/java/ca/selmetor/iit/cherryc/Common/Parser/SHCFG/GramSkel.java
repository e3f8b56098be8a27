/*
 * Builds a small grammar skeleton from productions written as text. It interns nonterminal names
 * in a vocabulary and sorts each production into one of five lists: start, terminal, unary, and
 * two groups of binary productions. The name helpers then combine a production's symbols with the
 * sentence tags at the span ends to build node names. firstOrder and secondOrder supply two fixed
 * grammars built this way.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GramSkel 
{
   List<Production> m_prods;
   List<Production> m_termProds;
   List<Production> m_unaProds;
   List<Production> m_firstBinProds;
   List<Production> m_secondBinProds;
   List<Production> m_startProds;
   Vocabulary<String> m_voc;
   int m_startIndex;

   public GramSkel(String sStart, String[] rgsProds)
   {
      m_prods = new ArrayList<Production>();
      m_termProds = new ArrayList<Production>();
      m_unaProds = new ArrayList<Production>();
      m_firstBinProds = new ArrayList<Production>();
      m_secondBinProds = new ArrayList<Production>();
      m_startProds = new ArrayList<Production>();
      m_voc = new Vocabulary<String>();
      m_startIndex = -1;
      // The start symbol is interned before any production symbol, and its index is later compared
      // with each production's parent.
      m_startIndex = m_voc.lookupIndex(sStart);
      
      for(String sProd : rgsProds) {
         // Each production is four space-separated tokens: parent, left child, right child, then a
         // three-character mask, e.g. "L L M 011".
         String[] rgsToks = sProd.split(" ");
         assert rgsToks.length == 4;
         int[] rgiNTs = new int[3];
         for(int k = 0; k < 3; k++) {
            // An underscore marks an absent child. It is stored as -1 and never added to the
            // vocabulary.
            if (rgsToks[k].equals("_")) {
               rgiNTs[k] = -1;
            } else {
               rgiNTs[k] = m_voc.lookupIndex(rgsToks[k]);
            }
         }
         char[] rgcMask = rgsToks[3].toCharArray();
         assert rgcMask.length == 3;
         boolean[] rgbMask = new boolean[3];
         for(int k = 0; k < 3; k++) {
            // Only the character '1' sets a mask flag; any other character counts as false.
            rgbMask[k] = rgcMask[k] == '1';
         }

         // The index equals the production's position in m_prods, which getProduction relies on.
         int iIndex = m_prods.size();
         Production p = new Production(iIndex, rgiNTs[0], rgiNTs[1], rgiNTs[2], rgbMask[0], rgbMask[1], rgbMask[2]);
         m_prods.add(p);
         
         // The order of these tests matters. A production whose parent is the start symbol goes to
         // the start list even if it is terminal or unary, and each production lands in exactly
         // one list.
         if (p.parent() == m_startIndex) {
            m_startProds.add(p);
         } else if (p.isTerminal()) {
            m_termProds.add(p);
         } else if (p.isUnary()) {
            m_unaProds.add(p);
         } else if (!rgsToks[3].equals("011") && !rgsToks[3].equals("110")) {
            m_firstBinProds.add(p);
         } else {
            m_secondBinProds.add(p);
         }
      }
   }
   
   public int numNT()
   {
      // Counts every interned symbol, including the start symbol; underscores never count.
      return m_voc.size();
   }

   public Collection<Production> termProds()
   {
      return m_termProds;
   }

   public Collection<Production> unaProds()
   {
      return m_unaProds;
   }

   public Collection<Production> firstBinProds()
   {
      return m_firstBinProds;
   }

   public Collection<Production> secondBinProds()
   {
      return m_secondBinProds;
   }

   public Collection<Production> startProds()
   {
      return m_startProds;
   }

   public Production getProduction(int iIndex)
   {
      return m_prods.get(iIndex);
   }

   public Vocabulary<String> voc()
   {
      return m_voc;
   }
   
   public String parentName(Production p, Sentence input, int iLeft, int iRight)
   {
      // Passes the parent's name and the tags at the two span ends to Production.parentName.
      return p.parentName(m_voc.lookup(p.parent()), input.tag(iLeft), input.tag(iRight));
   }

   public String leftName(Production p, Sentence input, int iLeft, int iMid)
   {
      // Callers may ask for a left name only when the production has a left child; likewise for a
      // right name below.
      assert p.left() != -1;
      return p.leftName(m_voc.lookup(p.left()), input.tag(iLeft), input.tag(iMid));
   }

   public String rightName(Production p, Sentence input, int iMid, int iRight)
   {
      assert p.right() != -1;
      return p.rightName(m_voc.lookup(p.right()), input.tag(iMid), input.tag(iRight));
   }

   public String childName(Production p, Sentence input, int iPos)
   {
      assert p.isUnary();
      // A unary production keeps its one child on one side, with -1 on the other. The child's name
      // uses the tag at iPos for both ends.
      if (p.left() == -1) {
         return p.rightName(m_voc.lookup(p.right()), input.tag(iPos), input.tag(iPos));
      } else {
         return p.leftName(m_voc.lookup(p.left()), input.tag(iPos), input.tag(iPos));
      }
   }

   public static GramSkel firstOrder() 
   {
      // Eight productions with start symbol S. By the sorting above, "S L R 010" goes to the start
      // list.
      return new GramSkel("S", 
                          new String[]{"S L R 010", 
            "LT _ _ 001",
            "RT _ _ 100",
            "L _ LT 001",
            "L L M 011",
            "R RT _ 100",
            "R M R 110",
            "M R L 101"});
   }

   public static GramSkel secondOrder() 
   {
      // Same as firstOrder, except that L and R expand through ML and MR, which get their own
      // productions, for twelve in all.
      return new GramSkel("S", 
                          new String[]{"S L R 010", 
            "LT _ _ 001",
            "RT _ _ 100",
            "L _ LT 001",
            "L L ML 011",
            "R RT _ 100",
            "R MR R 110",
            "M R L 101",
            "ML R LT 101",
            "ML M ML 111",
            "MR RT L 101",
            "MR MR M 111"});
   }

   public String printProd(Production p)
   {
      // Unary is checked first and prints its single child through p.child().
      if (p.isUnary()) {
         return String.format("%s -> %s", 
                              m_voc.lookup(p.parent()),
                              m_voc.lookup(p.child()));
      }
      // A terminal production has no children, so only the parent is printed. The final format
      // needs both children present.
      if (p.isTerminal()) {
         return String.format("%s", 
                              m_voc.lookup(p.parent()));
      }
      return String.format("%s -> %s %s", 
                           m_voc.lookup(p.parent()),
                           m_voc.lookup(p.left()),
                           m_voc.lookup(p.right()));
   }
}
