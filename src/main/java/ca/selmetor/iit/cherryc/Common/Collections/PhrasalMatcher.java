package ca.selmetor.iit.cherryc.Common.Collections;

import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Phrase matcher backed by a token trie.
 * <p>
 * Phrases are stored as space-separated token sequences, each with an associated value.
 * A lookup starting at a token position returns the longest stored phrase beginning there as a SpanLabel.
 * @param <T> Corresponding match value type
 */
public class PhrasalMatcher<T>
{
    HashTrie<String> m_dict = new HashTrie<>();
    Map<Integer, T> m_values = new HashMap<>();

    /**
     * Adds a phrase to the matcher.
     * @param sKey Space-separated phrase to match
     * @param entry The payload associated with the phrase
     */
    public void addPhraseToMatcher(String sKey, T entry)
    {
        // Splits on single spaces only, so repeated spaces create empty tokens.
        int iNode = m_dict.insert(Arrays.asList(sKey.split(" ")));
        // A duplicate phrase gets the same id and replaces the earlier value.
        m_values.put(iNode, entry);
    }

    /**
     * Get the payload associated with a pattern.
     * @param sKey Space-separated phrase to look up
     * @return Value associated with the pattern, null if nonexistent
     */
    public T findPhrase(String sKey)
    {
        int iNode = m_dict.find(Arrays.asList(sKey.split(" ")));
        if(iNode == -1)
            return null;
        return m_values.get(iNode);
    }

    /**
     * Get the payload associated with a pattern.
     * @param list Tokens of the phrase to look up
     * @return Value associated with the pattern, null if nonexistent
     */
    public T findPhrase(List<String> list)
    {
        int iNode = m_dict.find(list);
        if(iNode == -1)
            return null;
        return m_values.get(iNode);
    }

    /**
     * Get the longest stored phrase that starts at the given token index.
     * @param i Index to begin longest match extraction
     * @param lsToks Tokens to generate possible matches from
     * @return The longest match starting at index i, null if none
     */
    public SpanLabel<T> longestMatch(int i, List<String> lsToks)
    {
        int iTrie = 0, iStri = i;
        Stack<Integer> triePath = new Stack<>();
        while(iTrie >= 0 && iStri < lsToks.size())
        {
            // Walks as far as tokens match; a failed step ends the loop with -1.
            iTrie = m_dict.walk(iTrie, lsToks.get(iStri++));
            // Only real nodes are kept, so the stack depth equals the matched token count.
            if(iTrie > 0)
                triePath.add(iTrie);

        }
        // Back off until the path ends on a complete phrase
        while(triePath.size() > 0 && m_dict.walkToEnd(triePath.peek()) == -1)
            triePath.pop();
        if(!triePath.isEmpty())
        {
            // Right index is inclusive; a 3-token match at i=2 spans 2 to 4 and takes sublist
            // [2,5).
            return new SpanLabel<T>(i, i + triePath.size() - 1, TokUtils.appendTokens(lsToks.subList(i, i + triePath.size()), " "), m_values.get(m_dict.walkToEnd(triePath.peek())));
        }
        return null;
    }

    /**
     * Get the amount of iNode - value mappings in the m_values collection.
     * @return value size
     */
    public int size() {return m_values.size();}

    /**
     * Get a collection of values in the m_values collection.
     * @return All values
     */
    public Iterable<T> values() {return m_values.values();}
}
