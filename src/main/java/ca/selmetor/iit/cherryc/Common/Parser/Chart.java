/*
 * Allocates an iLen × iLen × iNumNT grid of Entry cells, all null, plus a top entry.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

public class Chart
{
    public Entry[][][] rgeChart;

    public Entry eTop = null;

    public Chart(int iLen, int iNumNT)
    {
        rgeChart = new Entry[iLen][iLen][iNumNT];
    }
}
