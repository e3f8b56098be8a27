/*
 * Marks numbers, units, measures, months and dates in clinical text by wrapping each match in
 * <tag>...</tag> markup, using regular expressions compiled once into a table keyed by tag name.
 * applyTextPatternsToPlainText runs the passes in a fixed order, each over the output of the one
 * before, and later patterns read tags written by earlier ones: units need a closing number tag,
 * measures need number and unit tags, and dates need month and integer tags. Every pattern has
 * three groups, a prefix, the marked text and a suffix, which applyPatternToReplace puts back
 * around the new tags. The frequency, route, duration and dose patterns read those same tags, so
 * they suit only text that has already had the plain-text pass.
 */
package ca.selmetor.iit.cherryc.Clinical;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPatterns {
	/**
	 * Keys are also the tag names written into the text, so a pFLOAT match becomes
	 * <pFLOAT>...</pFLOAT>; the phrase patterns use lowercase keys such as freq.
	 */
	Hashtable<String, Pattern[]> patterns = new Hashtable<>(22);

	public TextPatterns(char purpose) {
		compileTextPatterns();
	}

	protected void compileTextPatterns() {
		String prefixSI="(?:yotta|zetta|exa|peta|tera|giga|mega|kilo|hecto|deka|deci|centi|milli|micro|nano|pico|femto|atto|zepto|yocto)";
		String prefixAbbSI="(?:Y|Z|E|P|T|G|M|k|h|da|d|c|m|&mu;|&#x3[Bb][Cc];|&micro;|&#181;|n|p|f|z|y)";
		String siUnits = "(?:(?:square\\s+)?meter|gram|ampere|kelvin|mole|candela|radian|steradian|Celsius"
				+ "|farad|coulomb|siemens|henry|volt|ohm|joule|newton|hertz|lux|lumen|weber|tesla|watt|pascal"
				+ "|becquerel|gray|sievert|katal|revolution|turn|hectare|liter|ton|knot|bar|barn|curie|roentgen|rad|rem"
				+ "|unit|(?:\\w+\\s+)?[Ii]nternational units?(?:\\s*\\(MIU\\))?"
				+ "|puff|caplet|tablet|gallon|quart|pint|gill|yard|minim|miles|foot|inch|dram)";
		String siUnitAbb = "(?:m|g|s|\"|A|K|mol|cd|rad|sr|&deg;C|F|C|S|H|V|ohm|J|N|Hz|lx|lm|Wb|T|W|Pa|Bq|Gy|Sv|kat"
				+ "|r|turn|ha|L|l|t|knot|bar|b|Ci|R|rd|rem|U|IU|MIU|puff|caplets?|tablets?|gal"
				+ "|qt|q|pt|gill|yd|minim|miles|foot|inch|dram|mmhg|gI)";
		String siUnitAbbPow = siUnitAbb;
		String pnumber="(?:INTEGER|FLOAT|FRACTION)";
		// \G lets a number start right where the previous match ended, because that match consumed
		// its suffix character; in "1 2" the space is used up by 1, and 2 is tagged only through
		// \G.
		String prefixForNumber="(^|\\G|[^\\w\\-\\.&#/^])";
		String postfixForNumber="([^\\w\\-\\./]|\\.\\s|\\.?$|\\.</pSENTENCE>)";  // Note: catching period at the end and period followed by a space, but not period followed by something else (such as in XX.65)
		String prefixForUnit="((?:</p" + pnumber + ">\\s*)|\\d-\\s*(?:\\d+\\s*)?)"; // after a tagged number, or after a range such as 1-3
		String postfixForUnit="([^\\w])";
		String prefixForWord="(^|[^\\w/])";
		String postfixForWord="(\\b)";
		String prefixForPhrase="()";
		String postfixForPhrase="()";

		String onedigit_number = "(?:one|two|three|four|five|six|seven|eight|nine)";
		String teen_number = "(?:ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen)";
		String tens_number = "(?:twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety)";
		String shortword_number = "(?:"+onedigit_number+"|"+teen_number+"|"+tens_number+"(?:-"+onedigit_number+")?)"
				+ "(?:\\s+(?:hundred|thousand|million|billion))?";
		String word_number = "(?:"+shortword_number+"(?:(?:(?<=hundred)\\s+and)?\\s+"+shortword_number+")*)";

		// Case-insensitive, so word numbers such as Twenty-One are tagged; digits may have a sign,
		// thousands groups split by comma or space (1,000 or 1 000), a ^POWER^ exponent or a scale
		// word as in 3 million. In 2.5 the 2 is followed by a period and a digit, which the suffix
		// rejects, so it is left for pFLOAT.
		Pattern pINTEGER[] = {
				Pattern.compile("(?i)" + prefixForNumber + "((?:-|\\+)?\\d+(?:(?:(?:,| )\\d{3})+|\\s*\\^POWER\\^\\d+|\\s+(?:hundred|thousand|million|billion))?|" + word_number + ")"+postfixForNumber)
				};
		patterns.put("pINTEGER", pINTEGER);

		Pattern pFLOAT[] = {Pattern.compile(prefixForNumber+"((?:-|\\+)?\\d+(?:,\\d{3})*\\.\\d+)"+postfixForNumber)};
		patterns.put("pFLOAT", pFLOAT);
		// In 1/2 neither side passes pINTEGER, since a slash is excluded from both number prefix
		// and suffix, so this pass tags the whole fraction; 12/05/2020 fails here too because a
		// slash follows, leaving it for the numeric date forms.
		Pattern pFRACTION[] = {Pattern.compile(prefixForNumber+"((?:-|\\+)?\\d+(?:,\\d{3})*/\\d+(?:,\\d{3})*)"+postfixForNumber)};
		patterns.put("pFRACTION", pFRACTION);
		String unit="(?:"+prefixSI+"?"+siUnits+"s?|"+prefixAbbSI+"?"+siUnitAbbPow+")";
		// A unit is tagged only after a closing number tag or a raw range such as 1-3, and needs a
		// non-word character after it; "5 mg/kg " becomes <pINTEGER>5</pINTEGER>
		// <pUNIT>mg/kg</pUNIT> followed by the space. A unit at the very end of the text has no
		// such character and stays untagged.
		Pattern pUNIT[] = {Pattern.compile(prefixForUnit+"("+unit+"(?:\\s*(?:/|per)\\s*"+unit+")*"+")"+postfixForUnit)};
		patterns.put("pUNIT", pUNIT);
		String timeAbb= "(?:y|d|h|mo|s)";
		// The first pattern skips ages: the lookbehind rejects years after "aged 65" once 65
		// carries an integer tag, and the lookahead rejects "years old" or "of age". Because this
		// pass runs before pUNIT, an s or d after a number becomes a time unit, and pUNIT then
		// sees a tag rather than a letter.
		Pattern pTIMEUNIT[] = {
				Pattern.compile("(?i)"+prefixForWord+"((?<!(?:aged|ages? of) <pINTEGER>\\d{1,3}</pINTEGER> )"
							+ "(?:century|centuries|decade|year|trimester|month|"
							+ "fortnight|week|weekend|day|night|hour|minute|second|millisecond|yr|mth|mnth|wk|"
							+ "hr|min|sec)s?(?!\\s+(?:old|of\\s+age)))"+postfixForWord),
				Pattern.compile(prefixForUnit+"("+timeAbb+"(?:\\s*(?:/|per)\\s*"+timeAbb+")?)"+postfixForUnit)
				};
		patterns.put("pTIMEUNIT", pTIMEUNIT);

		String number="(?:<p"+pnumber+">[^<]+</p"+pnumber+">)";
		// In 3-4 days the numbers were never tagged, so the second branch matches the raw 3-4
		// before the time unit tag; "2 to 3" uses the first branch, and "in" joins two measures.
		String measure="(?:"+number+"\\s+(?:(?:to|or)\\s+"+number+"\\s+)?(?:consecutive\\s+)?|(?:\\d+\\.)?\\d+-\\s*(?:\\d+\\s*)?)<p(?:TIME)?UNIT>[^<]+</p(?:TIME)?UNIT>";
		// measure, e.g. 3-4 days
		Pattern pMEASUR[] = {Pattern.compile(prefixForPhrase+"("+measure+"(?:\\s+in\\s+"+measure+")?"+")"+postfixForPhrase)};
		patterns.put("pMEASUR", pMEASUR);

		// Case-sensitive, unlike most other patterns, so lowercase may or mar are not taken as
		// months.
		Pattern pMONTH[] = {Pattern.compile(prefixForWord+"(January|February|March|April|May|June|July|August|"
				+ "September|October|November|December|Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sept?|Oct|Nov|Dec)"+postfixForWord)};
		patterns.put("pMONTH", pMONTH);

		String date = "(?:<pINTEGER>\\d{1,2}</pINTEGER>(?:\\s*(?:st|nd|rd|th))?)";
		String year = "(?:<pINTEGER>\\d{2,4}</pINTEGER>)";
		String month = "(?:<pMONTH>\\w{3,9}</pMONTH>)";
		// Numeric dates reach this pass untagged, since slashes and hyphens block both integer and
		// fraction tagging.
		String ddmmyy = "[0-3]?[0-9][/-][0-1]?[0-9][/-]\\d{2,4}";
		String yymmdd= "\\d{2,4}[/-][0-1]?[0-9][/-][0-3]?[0-9]";
		Pattern pDATE[] = {Pattern.compile("(?i)"+prefixForPhrase+
			"((?i)(?:(?:" + date +"|late|mid)[\\s-]+)?"
			+ "(?:" + month + 
				"|winter|spring|summer|autumn)(?:[\\s]+" + date +")?"
				+ "(?:[\\s,]+" + year +")?"
				+ "|" + ddmmyy + "|" + yymmdd +")"+postfixForPhrase)
		};
		patterns.put("pDATE", pDATE);

		//PERIODS
		String freq="(?:\\b(?:every|each|within)\\s+(?:<pMEASUR>.*?</pMEASUR>|<pTIMEUNIT>.*?</pTIMEUNIT>)|"
				+ "(?:(?:\\bonce|\\btwice|<pINTEGER>[^<]+</pINTEGER>\\s+times)(?:\\s+|-))?\\b(?:daily|(?:bi)?weekly|nightly|(?:bi)?monthly|(?:a|per)\\s+<pTIMEUNIT>.*?</pTIMEUNIT>)"
				+ "|at\\s+(?:the\\s+next\\s+<pINTEGER>[^<]+</pINTEGER>\\s+)?<pMEASUR>(?:[^<]|<(?!pMEASUR))+</pMEASUR>\\s+(?:intervals|periods)"
				+ "|(?:single|<pINTEGER>[^<]+</pINTEGER>)\\s+(?:\\w+\\s+){0,2}doses?(?:\\s+per\\s+<pTIMEUNIT>.*?</pTIMEUNIT>)?|/\\s*(?:d(?:ay)?|h(?:our)?|min(?:ute)?|week|month)\\b|\\b(?:continuous|bolus)\\b"
				+ "|\\b(?:o\\.?d|b\\.?d|b\\.?i\\.?d|q\\.?o\\.?d|t\\.?i\\.?d)(?:\\.|\\b)"+")";
		// Several frequencies may follow one another, joined by spaces, commas or "in", as in
		// twice daily, every 8 hours.
		Pattern pFREQ[] = {Pattern.compile(prefixForPhrase+"(?i)("+freq+"(?:(?:\\s|,|in)+"+freq+")*"+")"+postfixForPhrase)
		 };
		patterns.put("freq", pFREQ);

		//ROUTE
		String route="(?:intranasal|intramuscular(?:ly)?|intravenous(?:ly)?|intravascular(?:ly)?|intradermal(?:ly)?|intracervical(?:ly)?|oral(?:ly)?|infused|inhaler|subcutaneous(?:ly)?|(?:slow\\s+release)"
				+ "|injections?|injectable|infusions?|enteral(?:ly)?|parenteral(?:ly)?|IV|tablets?|capsules?|pills?)";
		Pattern pROUTE[] = {Pattern.compile(
				prefixForPhrase+"(?i)\\b("+route+"(?:(?:\\s|,|or)+"+route+")*)\\b"+postfixForPhrase)};
		patterns.put("route", pROUTE);

		//DURATION
		String intnum="(?:<p(?:INTEGER|FLOAT|FRACTION)>[^<]+</p[A-Z]+>)";
		// The lookbehind leaves "every 3 days" to freq; a measure counts as a duration only if a
		// time unit tag appears inside it.
		Pattern pDURATION[] = {
			Pattern.compile(prefixForPhrase+"(?i)("
					+ "(?:\\b(?:for|until|over)\\s+(?:\\w+\\s+){0,3})?"
					+ "(?<!(?:every|each)\\s{1,10})<pMEASUR>(?:[^<]|</?p(?!MEASUR))+"
					 	+ "<pTIMEUNIT>.*?</pMEASUR>(?:\\s+period\\b)?"
				+ "|for\\s+a\\s+<pTIMEUNIT>[^<]+</pTIMEUNIT>"
				+ "|(?:on|for)\\s+<pTIMEUNIT>days?</pTIMEUNIT>\\s+"+intnum+"(?:(?:\\s+|,|and|to)+"+intnum+")*"+")"+postfixForPhrase),
		};
		patterns.put("duration", pDURATION);

		//DOSE
		String dose="(?:\\b(?:up-)?titrat(?:ed|ing)\\b[^:;]*?)?(?:<pINTEGER>[^<]+</pINTEGER>\\s+doses?\\s+of\\s+)?(?:\\bup\\s+to\\s+)?(?:\\bapproximately\\s+)?<pMEASUR>(?:[^<]|</?p(?!MEASUR))+<pUNIT>.*?</pMEASUR>(?:/dose)?"
				+ "(?:\\s+of\\s+body(?:\\s+weight|-surface\\s+area))?"
				+ "(?:(?:\\s+"+freq+")*\\s+(?:[^<]|<p(?!MEASUR))*?(?:divided\\s+into|in)\\s+<pINTEGER>[^<]+</pINTEGER>\\s+(?:doses|fractions))?"
			     + "(?:(?:\\s+"+freq+")*\\s+by\\s+<pTIMEUNIT>[^<]+</pTIMEUNIT>\\s+<pINTEGER>[^<]+</pINTEGER>)?"
				 + "";
		Pattern pDOSE[] = {Pattern.compile(prefixForPhrase+"("+dose+
				"(?:(?:\\s+"+freq+")*\\s+to\\s+a\\s+maximum\\s+.*?"+dose+")?)"+postfixForPhrase)};
		patterns.put("dose", pDOSE);
	} //compileTextPatterns

	public String applyTextPatternsToPlainText(String text) {
		// The order matters: each later pattern depends on tags or untagged text left by the
		// earlier ones.
		String toApply[] = {"pINTEGER","pFLOAT","pFRACTION",
				"pTIMEUNIT","pUNIT","pMEASUR",
				"pMONTH","pDATE"
		};
		for (int i = 0; i < toApply.length; i++)
			text = applyPatternToReplace(toApply[i],text);
		return(text);
	}

	// Wraps group 2 of each match in <tag>...</tag>, keeping the surrounding groups 1 and 3
	protected String applyPatternToReplace(String tag, String text) {
		// The tag must be a key compiled above; an unknown tag gives a null array and a
		// NullPointerException at p.length.
		Pattern p[] = patterns.get(tag);
		for (int i = 0; i < p.length; i++) {
			Matcher m = p[i].matcher(text);
			// Patterns in one array run in sequence, each on the text already rewritten by the
			// previous one.
			text = m.replaceAll("$1<" + tag + ">" + "$2" + "</" + tag + ">" + "$3");
		}
		return(text);
	}

}
