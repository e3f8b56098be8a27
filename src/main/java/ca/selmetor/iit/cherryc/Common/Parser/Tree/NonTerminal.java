/*
 * A parse-tree node with an ordered child list, built by the constructor and then addChild.
 * toString prints the bracketed form "(label child child)", recursing through each child's own
 * toString.
 */
package ca.selmetor.iit.cherryc.Common.Parser.Tree;

import java.util.ArrayList;
import java.util.List;

public class NonTerminal extends Node
//***********************************
{
	List<Node> m_children = new ArrayList<>();

	public NonTerminal(String sSymbol, String sFunction, Node par)
	//------------------------------------------------------------
	{
		m_symbol = sSymbol;
		m_function = sFunction;
		m_parent = par;
	}

	public void addChild(Node n)
	//--------------------------
	{
		m_children.add(n);
	}

	public int numChildren()
	//----------------------
	{
		return m_children.size();
	}

	public Iterable<Node> children()
	//-----------------------------
	{
		return m_children;
	}

	@Override
	public String toString()
	//----------------------
	{
		StringBuilder sb = new StringBuilder();
		// With label NP and children printing DT and NN the result is "(NP DT NN)"; with no
		// children it is "(NP)".
		sb.append("(");
		sb.append(label());
		for (Node n : m_children)
		{
			sb.append(" ");
			sb.append(n);
		}
		sb.append(")");
		return sb.toString();
	}
}
