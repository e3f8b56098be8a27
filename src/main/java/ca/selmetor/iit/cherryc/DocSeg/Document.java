package ca.selmetor.iit.cherryc.DocSeg;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class for holding a single document, where the text 
 * is kept in the form of lists of strings.  
 * A document consists of a sentence list, where segments occur 
 * between to-be-determined pairs of sentences.
 */
public class Document 
{
	/**
	 * One word list per line of the reference file, so sentence indexes equal reference line
	 * numbers.
	 */
	List<List<String>> m_sentences  = new ArrayList<>();
	
	/**
	 * Constructor builds a document from input data.
	 */
	public Document(String sRefFile, Pattern pSlide)
	{
		for (String sLine : new FileEnum(sRefFile))
		{
			String[] rgsToks = sLine.split("\t");
			// Only the last tab cell is the sentence text.
			String sText = rgsToks[rgsToks.length-1].toLowerCase();
			if (!sText.startsWith("(uttr-bullet"))
			{
				add(sText);
			}
			else
			{
				// Bullet lines keep an empty sentence so line positions stay aligned with the gold
				// segmentation.
				add("");
			}
		}
	}

	/**
	 * Return length of the document.
	 */
	public int length() 
	{
		return m_sentences.size();
	}

	/**
	 * Get a list of words across the sentences
	 * in a range of the document.
	 */
	public List<String> getSubdoc(int iStart, int iEnd) 
	{
		ArrayList<String> toRet = new ArrayList<>();
		for(int i=iStart; i<iEnd; i++)
			toRet.addAll(m_sentences.get(i));
		return toRet;
	}

	/**
	 * Add a sentence to the existing sentence list.
	 */
	public void add(String string) 
	{
		List<String> toAdd = 
			Arrays.asList(string.split(" "));
		// Splitting an empty string gives one empty token, so it is replaced by an empty list.
		if(string.isEmpty())
			toAdd = new ArrayList<>();
		m_sentences.add(new ArrayList<String>(toAdd));
	}

	/**
	 * Get iterable of sentences.
	 */
	public Collection<List<String>> sentences() 
	{
		return Collections.unmodifiableCollection(m_sentences);
	}
}
