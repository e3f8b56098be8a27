/*
 * Maps sequences of ints in [0, keySize) to node indices in a trie held in a preallocated array of
 * nodeSize slots, with the root at 0. insert returns the node reached by the last key, so any
 * prefix of an inserted sequence is also found. find returns -1 when a step has no child.
 */
package ca.selmetor.iit.cherryc.Common.Collections;

import java.util.Arrays;
import java.util.List;

public class IntTrie
{
    private class TrieNode
    {
        int[] adj;

        public TrieNode()
        {
            adj = new int[keySize];
            Arrays.fill(adj, -1);
        }
    }

    private TrieNode[] nodes;
    private int maxNode = 0;
    private int keySize;

    public IntTrie(int keySize, int nodeSize)
    {
        this.keySize = keySize;
        nodes = new TrieNode[nodeSize];
        nodes[0] = new TrieNode();
        maxNode++;
    }

    public int insert(List<Integer> l)
    {
        int iCur = 0;
        for(int k : l)
            iCur = walk(iCur, k, true);
        return iCur;
    }

    public int find(List<Integer> toFind)
    {
        int iCur = 0;
        for(int iKey = 0; iCur != -1 && iKey < toFind.size(); iCur = walk(iCur, toFind.get(iKey++), false));
        return iCur;
    }

    private int walk(int index, int key, boolean addIfAbsent)
    {
        // A negative key gives -1, but a key of keySize or more throws on the adj lookup.
        if(key < 0 || index < 0 || index >= maxNode || nodes[index] == null)
        {
            return -1;
        }
        int next = nodes[index].adj[key];
        if(next == -1)
        {
            if(addIfAbsent)
            {
                next = maxNode;
                nodes[index].adj[key] = next;
                // Creating more than nodeSize nodes, root included, throws here because the array
                // never grows.
                nodes[maxNode] = new TrieNode();
                maxNode++;
            }
            else
            {
                return -1;
            }
        }
        return next;
    }

    public int walk(int index, int key)
    {
        return walk(index, key, false);
    }

    public int size() {return maxNode;}
}
