/*
 * Holds one hypergraph node: its index, which the graph uses as the chart position, an optional
 * integer code, a symbol, and the edges it parents, which the graph's addEdge appends.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HyperNode<T extends IEdgeInfo> {

	int m_index;

	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	int m_code;
	String m_symbol;
	List<IHyperEdge<T>> m_edges = new ArrayList<IHyperEdge<T>>(1);

	public HyperNode(int index, String symbol)
	{
		m_index = index;
		m_symbol = symbol;
	}

	public HyperNode(int index, int code, String symbol)
	{
		m_index = index;
		m_code = code;
		m_symbol = symbol;
	}

	public void addEdge(IHyperEdge<T> iHyperEdge)
	{
		m_edges.add(iHyperEdge);
	}

	public int index()
	{
		return m_index;
	}

	public int code()
	{
		return m_code;
	}

	public List<IHyperEdge<T>> edges()
	{
		return Collections.unmodifiableList(m_edges);
	}

	@Override
	public String toString()
	{
		// Symbol and index joined by an underscore, e.g. NP_3.
		StringBuffer sb = new StringBuffer();
		sb.append(m_symbol);
		sb.append("_");
		sb.append(m_index);
		return sb.toString();
	}

	public String symbol()
	{
		return m_symbol;
	}

	/**
	 * Requires at least one edge, since List.get throws on an empty list.
	 */
	public IHyperEdge<T> firstEdge()
	{
		return m_edges.get(0);
	}

	public String sig()
	{
		return m_symbol;
	}
}
