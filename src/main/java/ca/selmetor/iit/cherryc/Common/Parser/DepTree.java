/*
 * Represents a dependency analysis as a Sentence plus a parallel array of head indices, where a
 * head of -1 at position 0 marks a root token. Trees are built from a sentence and head array,
 * from one line of word_tag_head tokens, or read lazily from a file. In that file each tree is
 * three tab-separated lines (words, tags, heads), optional auxiliary tag lines after them, and a
 * blank line. The print methods write these formats back and drop the root column when one is
 * present. countMatchingHeads compares two trees' head arrays position by position for scoring.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DepTree
{
    /**
     * Parallel to m_input: m_heads[i] is the head index of token i, and it is -1 at position 0
     * when a root token is present.
     */
    int[] m_heads;
    Sentence m_input;


    // If rgiHeads[0] is not -1, a root token is added and -1 is prepended as its head.
    public DepTree(Sentence input, int[] rgiHeads)
    {
        // Works on a new Sentence built from input, so addRoot and standardizeNotation act on that
        // object rather than on input itself.
        m_input = new Sentence(input);
        if(rgiHeads[0] != -1)
        {
            m_input.addRoot();
            // Only positions shift, not values: rgiHeads {2, 0} becomes {-1, 2, 0}.
            m_heads = new int[rgiHeads.length + 1];
            m_heads[0] = -1;
            for(int i = 0 ; i < rgiHeads.length ; i++)
                m_heads[i+1] = rgiHeads[i];
        }
        else
            m_heads = Arrays.copyOf(rgiHeads, rgiHeads.length);
        // Checked only when assertions are enabled.
        assert m_input.length() == m_heads.length;
        m_input.standardizeNotation();
    }

    /**
     * Splits on single spaces and then on "_", so "the_DT_2 dog_NN_0" gives words {the, dog}, tags
     * {DT, NN} and heads {2, 0}. No root is added and standardizeNotation is not called. A token
     * with fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-integer head
     * throws NumberFormatException.
     */
    public DepTree(String sLine)
    {
        String[] rgsToks = sLine.split(" ");
        String[] rgsWords = new String[rgsToks.length];
        String[] rgsTags = new String[rgsToks.length];
        int[] rgiHeads = new int[rgsToks.length];

        int i = 0;
        for(String sWord : rgsToks)
        {
            String[] rgsParts = sWord.split("_");
            rgsWords[i] = rgsParts[0];
            rgsTags[i] = rgsParts[1];
            rgiHeads[i] = Integer.parseInt(rgsParts[2]);
            i++;
        }
        m_input = new Sentence(rgsWords, rgsTags);
        m_heads = rgiHeads;
    }

    /**
     * Each call to iterator() opens the file again and reads one tree ahead; hasNext is true while
     * that look-ahead tree is non-null.
     */
    public static Iterable<DepTree> ReadFromMST(final String sFileName, final String sEncoding)
    {
        return new Iterable<DepTree>()
        {
            public Iterator<DepTree> iterator()
            {
                return new Iterator<DepTree>()
                {
                    Iterator<String> m_fe;
                    DepTree m_dt;
 
                    {
                        // The instance initializer reads the first tree as soon as the iterator is
                        // created.
                        m_fe = new FileEnum(sFileName,sEncoding).iterator();
                        m_dt = ReadFromMST(m_fe);
                    }

                    public boolean hasNext()
                    {
						if(m_dt != null)
							return true;
						return false;
                    }

                    public DepTree next()
                    {
                        DepTree result = m_dt;
                        // After the look-ahead becomes null, next returns null instead of throwing
                        // NoSuchElementException.
                        if(m_dt != null)
							m_dt = ReadFromMST(m_fe);
                        return result;
                    }

                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Reads one tree: it skips leading blank lines, takes the words, tags and heads lines, then
     * adds each later non-empty line as aux tags until a blank line or end of input. It returns
     * null if input ends before the heads line.
     */
    private static DepTree ReadFromMST(Iterator<String> mFe)
    {
        String sLine = null;

        if(mFe.hasNext())
        {
            sLine = mFe.next();
            //Multiple newlines
            while(sLine.isEmpty() && mFe.hasNext())
                sLine = mFe.next();
            // Reached only when input ran out while still on blank lines.
            if(sLine.isEmpty())
                return null;

            String[] rgsWords = sLine.split("\t");

            if(mFe.hasNext())
                sLine = mFe.next();
            else
                return null;
            String[] rgsTags = sLine.split("\t");

            if(mFe.hasNext())
                sLine = mFe.next();
            else
                return null;
            String[] rgsHeads = sLine.split("\t");

            int[] rgiHeads = new int[rgsHeads.length];
            int i = 0;
            for(String sHead : rgsHeads)
                rgiHeads[i++] = Integer.parseInt(sHead);
            // Goes through the rooting constructor, so a first head other than -1 gets a root
            // token prepended.
            DepTree dt = new DepTree(new Sentence(rgsWords, rgsTags),
                          rgiHeads);
            while(mFe.hasNext())
            {
                sLine = mFe.next();
                if(sLine.isEmpty())
                    break;
                // The blank line that ends this loop is consumed, so the next call starts at the
                // following tree.
                dt.addAuxTags(sLine.split("\t"));
            }

            return dt;
        }
        else
            return null;
    }
    public static Iterable<DepTree> ReadFromMST(String sTrainFile)
    {
        return ReadFromMST(sTrainFile, "");
    }

    public int head(int iIndex)
    {
        assert iIndex < m_input.length();
        return m_heads[iIndex];
    }

    public int length()
    {
        return m_input.length();
    }

    /**
     * Unlike printMST, this includes position 0 even when it is the root, so the root's head of -1
     * appears in the output.
     */
    public String printOneLine()
    {
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        for(int i = 0 ; i < m_input.length() ; i++)
        {
            if(bFirst)
                bFirst = false;
            else
                sb.append(" ");

            sb.append(String.format("%s_%s_%s",
                m_input.words()[i], m_input.tags()[i], m_heads[i]));
        }
        return sb.toString();
    }

    public String printMST()
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        // Offset passed to appendTokens is 1 when position 0 holds the root (head -1), and 0
        // otherwise.
        int iOffset = 1;

        if(m_heads[0] != -1)
            iOffset = 0;
        sb.append(TokUtils.appendTokens(m_input.words(), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_input.tags(), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_heads, "\t", iOffset));

        // Each aux tag list goes on its own line with the same offset, mirroring the trailing
        // lines the reader accepts.
        for(List<String> lsAuxTags : m_input.auxTags())
            {
            sb.append(newLine);
            sb.append(TokUtils.appendTokens(lsAuxTags, "\t", iOffset));
            }

        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if(o instanceof DepTree)
        {
            DepTree trOther = (DepTree)o;
            if(length() != trOther.length())
                return false;
            if(! Arrays.equals(m_heads, trOther.m_heads))
                return false;
            if(! m_input.equals(trOther.m_input))
                return false;
            return true;
        }
        else
            return false;
    }

    /**
     * Returns Point(matches, tried) over positions 1 onward. With no filter, gold heads {-1, 2, 0,
     * 2} against {-1, 2, 3, 2} try 3 positions and match 2, giving (2, 3). A non-empty sGPos is
     * split on spaces and indexed by position, position 0 included. Tokens tagged ``, '', :, comma
     * or period are skipped and not counted as tried.
     */
    public Point countMatchingHeads(DepTree trResp, String sGPos)
    {
        int iMatches = 0;
        int iTried = 0;
        String[] sGoldTags = null;
        boolean bIgnorePunc = ! sGPos.isEmpty();
        if(bIgnorePunc)
        	sGoldTags = sGPos.split(" ");

        // Starts at 1 so that root position 0 is never scored.
        for(int i = 1 ; i < m_input.length(); i++)
        {
        	if(bIgnorePunc 
					&& (sGoldTags[i].equals("``")
						|| sGoldTags[i].equals("''")
						|| sGoldTags[i].equals(":")
						|| sGoldTags[i].equals(",")
						|| sGoldTags[i].equals(".")))
				continue;
            if(m_heads[i] == trResp.m_heads[i])
                iMatches++;
            iTried++;
        }
        return new Point(iMatches, iTried);
    }

    public Sentence sentence()
    {
        return m_input;
    }

    public Sentence sentence(String sFilterString)
    {
        return new Sentence(m_input, sFilterString);
    }

    public void addAuxTags(String[] rgsTags)
    {
        m_input.addAuxTags(rgsTags);
    }

    //Strip extra root
    public void stripRoot()
    {
        // Acts only when a root is present: it drops position 0 and decrements every remaining
        // head, so arcs to the root become -1. For example, {-1, 2, 0, 2} becomes {1, -1, 1}.
        if(m_heads[0] == -1)
        {
            int[] newHeads = new int[m_heads.length -1];
            m_input.stripRoot();
            for(int i = 1 ; i < m_heads.length; i++)
                newHeads[i -1 ] = m_heads[i] - 1;
            m_heads = newHeads;
        }
    }

    /**
     * Same layout as printMST, but with an extra first row from buildSequence and words passed
     * through truncateAll with 6.
     */
    public String printDebug()
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();

        int iOffset = 1;
        if(m_heads[0] != -1)
            iOffset = 0;
        sb.append(TokUtils.appendTokens(ArrayUtils.buildSequence(m_input.length()), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(ArrayUtils.truncateAll(m_input.words(), 6), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_input.tags(), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_heads, "\t", iOffset));

        for(List<String> lsAuxTags : m_input.auxTags())
        {
            sb.append(newLine);
            sb.append(TokUtils.appendTokens(lsAuxTags, "\t", iOffset));
        }

        return sb.toString();
    }
}
