/*
 * Stores a score, a split point, a production number and an adjacency flag. Of the three
 * constructors, only the (score, split) form sets prod to -1.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

public class Entry
{
    public double score;
    public int split;
    public int prod;
    boolean isAdjacent;

    public Entry(double scr, int splt)
    {
        score = scr;
        split = splt;
        isAdjacent = false;
        prod = -1;
    }

    public Entry(double scr, int splt, boolean adj)
    {
        score = scr;
        split = splt;
        // prod stays 0 here, not the -1 that the (score, split) constructor sets.
        isAdjacent = adj;
    }

    public Entry(double scr, int splt, int prd)
    {
        score = scr;
        split= splt;
        prod = prd;
        isAdjacent = false;
    }
}
