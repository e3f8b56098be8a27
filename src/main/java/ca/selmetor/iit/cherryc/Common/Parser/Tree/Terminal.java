/*
 * A leaf node of a parse tree that adds the word (lex) to a symbol and function, and prints itself
 * in bracketed form.
 */
package ca.selmetor.iit.cherryc.Common.Parser.Tree;

public class Terminal extends Node
//********************************
{
    String m_lex;

    public Terminal(String sSymbol, String sFunction, String sLex, Node par)
    //----------------------------------------------------------------------
    {
        m_symbol = sSymbol;
        m_function = sFunction;
        m_lex = sLex;
        m_parent = par;
    }

    public String lex()
    //-----------------
    {
        return m_lex;
    }

    @Override
    public String toString()
    //----------------------
    {
        // Prints e.g. (DT the); a ')' in the label or lex would end the node early when Tree reads
        // this text back.
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        assert ! label().contains(")");
        sb.append(label());
        sb.append(" ");
        assert ! m_lex.contains(")");
        sb.append(m_lex);
        sb.append(")");

        return sb.toString();
    }
}
