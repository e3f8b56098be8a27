/*
 * Parses bracketed tree text such as (S (NP (DT the)) (VP (VBZ runs))) into NonTerminal and
 * Terminal nodes and walks them in pre-order. The constructor starts a recursive-descent reader
 * whose helpers share one StringReader, marking before each read so that one character can be
 * pushed back with reset. terminals() builds on the pre-order iterator to list the leaves left to
 * right. The static flags IGNORE_FUNC and IGNORE_EMPTY are read while parsing, so they apply to
 * trees built from text after they are set.
 */
package ca.selmetor.iit.cherryc.Common.Parser.Tree;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Tree
//***************
{
    /**
     * When true, function tags are dropped during parsing, so NP-SBJ is stored as NP.
     */
    public static boolean IGNORE_FUNC  = true;
    /**
     * When true, children whose label is -NONE- are left out of their parent.
     */
    public static boolean IGNORE_EMPTY = true;

    protected Node m_root;

    public Tree(String sTree)
    //-----------------------
    {
        try
        {
            StringReader sr = new StringReader(sTree);
            // The asserts require one whole node and no text after it.
            m_root = readNode(sr, null);
            assert m_root != null;
            assert sr.read() == -1;
        }
        catch (IOException e)
        {
            System.err.println("Error reading tree");
            e.printStackTrace();
        }
    }

    public Tree(Node n)
    //-----------------
    {
        m_root = n;
    }

    public Iterable<Node> nodesInPreOrder()
    //-------------------------------------
    {
        return new Iterable<Node>()
        {
            @Override
            public Iterator<Node> iterator()
            //------------------------------
            {
                return new Iterator<Node>()
                {
                    Stack<Node> m_stack;

                    {
                        m_stack = new Stack<>();
                        m_stack.push(m_root);
                    }

                    @Override
                    public boolean hasNext()
                    //----------------------
                    {
                        return ! m_stack.isEmpty();
                    }

                    @Override
                    public Node next()
                    //-----------------
                    {
                        Node cur = m_stack.pop();
                        if (cur instanceof NonTerminal)
                        {
                            List<Node> lChildren =
                                    new ArrayList<>(((NonTerminal) cur).m_children);
                            // Children are pushed in reverse so the first child is on top: for
                            // children A, B the stack gets B then A, and A comes out next.
                            Collections.reverse(lChildren);
                            for (Node child : lChildren)
                                m_stack.push(child);
                            return cur;
                        }
                        else
                            return cur;
                    }

                    @Override
                    public void remove()
                    //------------------
                    {
                        throw new UnsupportedOperationException("Don't remove from trees, okay?");
                    }
                };
            }
        };
    }

    public Iterable<Terminal> terminals()
    //-----------------------------------
    {
        List<Terminal> lnt = new ArrayList<>();
        for (Node n : nodesInPreOrder())
        {
            if (n instanceof Terminal)
                lnt.add((Terminal)n);
        }
        return lnt;
    }

    @Override
    public String toString()
    //----------------------
    {
        return m_root.toString();
    }

    private Node readNode(StringReader sr, Node parent) throws IOException
    //----------------------------------------------------
    {
        consumeWhitespace(sr);

        // Mark then read lets a character other than '(' be pushed back, such as the parent's ')'
        // or the end of input; returning null tells the caller that no child is left.
        sr.mark(1);
        char c = (char)sr.read();
        if (c != '(') {
            sr.reset();
            return null;
        }

        String sSymbol = readSymbol(sr);
        String sFunction = readFunction(sr);

        if (IGNORE_FUNC) sFunction = "";

        // An empty token means '(' or ')' came next, so the node is a NonTerminal whose children
        // follow, as in (NP (DT the)); otherwise the token is a Terminal's word, as in (DT the).
        String sToken = readToken(sr);
        Node toRet = null;
        if (sToken.isEmpty()) {
            NonTerminal nt = new NonTerminal(sSymbol, sFunction, parent);
            toRet = nt;
            Node child;
            while ((child = readNode(sr, toRet)) != null) {
                if (IGNORE_EMPTY && child.isEmpty())
                    continue;
                nt.addChild(child);
            }
        }
        else {
            toRet = new Terminal(sSymbol, sFunction, sToken, parent);
        }

        // Consumes this node's closing ')', which the child loop or readToken left unread.
        int iTest = sr.read();
        assert (char)iTest == ')';
        return toRet;
    }

    private void consumeWhitespace(StringReader sr) throws IOException
    //-----------------------------------------------
    {
        sr.mark(1);
        // At end of input read returns -1, which casts to a non-whitespace char, so the loop stops
        // there.
        char c = (char) sr.read();
        while (Character.isWhitespace(c)) {
            sr.mark(1);
            c = (char) sr.read();
        }
        sr.reset();
    }

    private String readSymbol(StringReader sr) throws IOException
    //------------------------------------------
    {
        StringBuilder sb = new StringBuilder();
        sr.mark(1);
        char c = (char)sr.read();
        // A symbol that starts with '-' runs to the next '-' inclusive, so (-NONE- *) gives -NONE-
        // rather than an empty symbol with function NONE-.
        if (c == '-') {
            sb.append(c);
            sr.mark(1);
            c = (char)sr.read();
            while (c != '-') {
                sb.append(c);
                sr.mark(1);
                c = (char)sr.read();
            }
            sb.append(c);
        }
        else {
            // Other symbols stop before a bracket, a space or '-', leaving the '-' for
            // readFunction; NP-SBJ gives NP here.
            while (c != ')' && c != '(' && c != '-' &&
                    c != ' ') {
                sb.append(c);
                sr.mark(1);
                c = (char)sr.read();
            }
            sr.reset(); // back up to the delimiter
        }
        return sb.toString();
    }

    private String readFunction(StringReader sr) throws IOException
    //-------------------------------------------------------
    {
        sr.mark(1);
        char c = (char)sr.read();
        // No '-' means no function tag, so the character is pushed back.
        if (c != '-') {
            sr.reset();
            return "";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sr.mark(1);
            c = (char)sr.read();
            // The tag runs to a bracket or space and may itself contain '-'.
            while (c != ')' && c != '(' && c != ' ') {
                sb.append(c);
                sr.mark(1);
                c = (char)sr.read();
            }
            sr.reset();

            return sb.toString();
        }
    }

    private String readToken(StringReader sr) throws IOException
    //------------------
    {
        // Skips the space between the label and the word.
        consumeWhitespace(sr);

        StringBuilder sb = new StringBuilder();
        sr.mark(1);
        char c = (char)sr.read();
        while (c != ')' && c != '(' && c != ' ') {
            sb.append(c);
            sr.mark(1);
            c = (char)sr.read();
        }
        sr.reset();
        return sb.toString();
    }

    public Node root() { return m_root; }
}
