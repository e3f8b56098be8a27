/*
 * Splits a node symbol of the form leftTag~symbol~rightTag into its three parts, and sig joins
 * them back with tildes.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;

import java.io.Serializable;

public class NonTerm implements Serializable
{
   private static final long serialVersionUID = 1L;
   String leftTag;
   String rightTag;
   String symbol;

   NonTerm(HyperNode<CfgEI> hn)
   {
      this(hn.symbol());
   }

   NonTerm(String sSymbol)
   {
      // The -1 limit keeps empty trailing parts, so "NN~L~" yields an empty right tag rather than
      // only two tokens.
      String[] rgsToks = sSymbol.split("~", -1);
      assert rgsToks.length == 3;
      leftTag = rgsToks[0];
      symbol = rgsToks[1];
      rightTag = rgsToks[2];
   }

   String sig()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(leftTag);
      sb.append("~");
      sb.append(symbol);
      sb.append("~");
      sb.append(rightTag);
      return sb.toString();
   }
}
