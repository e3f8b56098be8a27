/*
 * Holds a labeled token span together with its source text, where left and right are inclusive
 * token indices.
 */
package ca.selmetor.iit.cherryc.Common.Collections;

/**
 * Represents a labeled sequence of tokens
 * @param <T> Label type
 */
public class SpanLabel<T>
{
    int left;
    int right;
    T label;
    String src;

    public SpanLabel(int iLeft, int iRight, String sSrc, T sLabel)
    {
        this.left = iLeft;
        this.right = iRight;
        this.src = sSrc;
        this.label = sLabel;
    }

    public int left()
    {
        return left;
    }

    public int right()
    {
        return right;
    }

    public T label()
    {
        return label;
    }

    public String src()
    {
       return src;
    }

    @Override
    public String toString()
    {
        return String.format("c=\"%s\" %s %s||t=\"%s\"", src, left, right, label);
    }

    /**
     * Both ends count, so left 2 and right 4 give a size of 3.
     */
    public int size()
    {
        return right - left + 1;
    }

}
