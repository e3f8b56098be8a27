/*
 * Maps key sequences to integer ids through a trie stored in one list, with the root at index 0
 * and each node mapping a key to its child's index. insert creates missing children and reserves a
 * terminal id for the last node. find walks without creating and returns that id, or -1 if the
 * path breaks or no sequence ends there.
 */
package ca.selmetor.iit.cherryc.Common.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generic Trie using HashMaps
 *
 * @param <Key> The data type contained inside
 */
@SuppressWarnings("all")
public class HashTrie<Key>
{
    @SuppressWarnings("serial")
	private class TrieNode extends HashMap<Key, Integer> { int end = -1; }

    /**
     * Terminal ids are appended as null slots, so they never equal a node index, and walking from
     * one returns -1.
     */
    private List<TrieNode> nodes = new ArrayList<>();

    {
        nodes.add(new TrieNode());
    }

    public int insert(List<Key> l)
    {
        int iCur = 0;
        for(Key k : l)
            iCur = walk(iCur, k, true);
        iCur = walkToEnd(iCur, true);
        return iCur;
    }

    public int find(List<Key> toFind)
    {
        int iCur = 0;
        for(int iKey = 0; iCur != -1 && iKey < toFind.size(); iCur = walk(iCur, toFind.get(iKey++), false));
        if(iCur != -1)
            iCur = walkToEnd(iCur, false);
        return iCur;
    }

    private int walk(int index, Key key, boolean addIfAbsent)
    {
        if(index < 0 || index >= nodes.size() || nodes.get(index) == null)
        {
            return -1;
        }
        Integer next = nodes.get(index).get(key);
        if(next == null)
        {
            if(addIfAbsent)
            {
                next = nodes.size();
                nodes.get(index).put(key, next);
                nodes.add(new TrieNode());
            }
            else
            {
                return -1;
            }
        }
        return next;
    }

    private int walkToEnd(int index, boolean addIfAbsent)
    {
        if(addIfAbsent && nodes.get(index).end == -1)
        {
            // An empty sequence gets the root's terminal id, and inserting the same sequence again
            // returns the id it already has.
            nodes.get(index).end = nodes.size();
            nodes.add(null);
        }
        return nodes.get(index).end;
    }

    public int walk(int index, Key key)
    {
        return walk(index, key, false);
    }

    public int walkToEnd(int index)
    {
        return walkToEnd(index, false);
    }

    public int size() {return nodes.size();}
}
