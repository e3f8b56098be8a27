package ca.selmetor.iit.cherryc.DocSeg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Labeled index which can be attached to a document
 * and used to identify which part of the document the 
 * label covers.  Also labels are linked to a text 
 * which they should match.
 */
public class SegLabel 
{
	int m_index;
	String m_label;
	List<String> m_text = new ArrayList<>();
	
	/**
	 * Constructor creates an unlabelled label.
	 */
	public SegLabel(int i) 
	{
		m_index = i;
		m_label = "";
	}
	
	/**
	 * Constructor creates a labelled label.
	 */
	public SegLabel(int i, String sLabel)
	{
		m_index = i;
		m_label = sLabel;
	}
	
	/**
	 * Add words to the text for this label.
	 */
	public void addText(List<String> lsText)
	{
		// Text accumulates over calls, so several slide lines can feed one label.
		m_text.addAll(lsText);
	}
	
	/**
	 * get text string for this label.
	 */
	public List<String> text()
	{
		return Collections.unmodifiableList(m_text);
	}
	
	/**
	 * @return the index
	 */
	public int index()
	{
		return m_index;
	}

	/**
	 * @return the label
	 */
	public String label()
	{
		return m_label;
	}
}
