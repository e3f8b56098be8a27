/*
 * Base of parse-tree nodes: a symbol, an optional function tag and a parent, which label() joins
 * as symbol-function.
 */
package ca.selmetor.iit.cherryc.Common.Parser.Tree;

public abstract class Node
//**************************
{
    String m_symbol;
    String m_function;
    Node m_parent;

    public String label() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_symbol);
        // m_function must not be null; an empty function gives the bare symbol, so NP rather than
        // NP-SBJ.
        if (!m_function.isEmpty()) {
            sb.append("-");
            sb.append(m_function);
        }
        return sb.toString();
    }

    public boolean isEmpty() {
        return label().equals("-NONE-");
    }

    public String symbol() { return m_symbol; }
}
