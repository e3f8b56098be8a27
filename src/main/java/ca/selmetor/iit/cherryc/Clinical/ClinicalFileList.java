/*
 * Reads a list file in which each line names, separated by single spaces, the nine data
 * directories for one hospital. Each line becomes a Hospital record, and hospitals() exposes them
 * in file order as a read-only list.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClinicalFileList {
	
	
	/**
	 * This is an inner class, so each instance needs an enclosing ClinicalFileList. Its fields
	 * follow the order of tokens on a line.
	 */
	public class Hospital
	{
		public String sConceptDir;
		public String sTextDir;
		public String sUmlsDir;
		public String sCtakesDir;
		public String sNegexDir;
		public String sTagDir1;
		public String sWordDir1;
		public String sWordDir2;
	    public String sWordDir3;
		
		public Hospital(String sCon, String sText, String sUmls, String sCtakes, String sNegex,
		                String sTag1, String sWord1, String sWord2, String sWord3) {
		  sConceptDir = sCon;
		  sTextDir = sText;
		  sUmlsDir = sUmls;
		  sCtakesDir = sCtakes;
		  sNegexDir = sNegex;
		  sTagDir1 = sTag1;
		  sWordDir1 = sWord1;
		  sWordDir2 = sWord2;
		  sWordDir3 = sWord3;
		}
	}

	List<Hospital> hospitals = new ArrayList<Hospital>();
	
	public ClinicalFileList(String sFileName)
	{
		for ( String sLine : new FileEnum(sFileName) )
		{
			String[] rgsToks = sLine.split(" ");
			// With assertions disabled, a line of fewer than nine tokens throws
			// ArrayIndexOutOfBoundsException, and extra tokens are ignored.
			assert(rgsToks.length == 9);
			hospitals.add( new Hospital(rgsToks[0],rgsToks[1],rgsToks[2],rgsToks[3],rgsToks[4], 
					                        rgsToks[5],rgsToks[6],rgsToks[7],rgsToks[8]) );
		}
	}
	
	public List<Hospital> hospitals() {
		return Collections.unmodifiableList(hospitals);
	}
}
