/*
 * Converts a small bracket markup ([b], [i], [sub], [sup], [br], newlines and "->") into HTML or
 * plain text by running fixed string replacements in table order. It also enlarges bare sub and
 * sup tags and guesses whether a string is HTML.
 */
package com.brilalio.view;

public class CodeFormatter {

	/**
	 * Each entry lines up by index with HTML and Plain, so all three arrays must keep the same
	 * length and order; "[b]x[/b]->y" becomes "<b>x</b>&rarr;y" in HTML and "x→y" in plain text.
	 */
	private static final String Patterns[] = {  "\n", "[br]", "[b]", "[/b]", "[i]", "[/i]", "[sub]", "[/sub]", "[sup]", "[/sup]",  "->"};
	private static final String HTML[] =	 {  "<br>", "<br>", "<b>", "</b>", "<i>", "</i>", "<sub><small><small>", "</small></small></sub>", "<sup><small><small>", "</small></small></sup>", 				"&rarr;"};
	private static final String Plain[] = 	 {  "\n",   "\n",	"",	   "",	  "",     "",	  "",			  			"",		     		 "",				"",					 			"\u2192"};
	
	/**
	 * Index-aligned with FixedHTML; each bare tag gains two nested small tags so subscripts and
	 * superscripts render smaller.
	 */
	private static final String UnformattedHTML[] =	{"<sub>", 	"</sub>", 	"<sup>", 	"</sup>"};
	private static final String FixedHTML[] =		{"<sub><small><small>", "</small></small></sub>", "<sup><small><small>", "</small></small></sup>"};

    /**
     * Adds specific styling to <sub> and <sup> extra components.
     */
    public static String HTMLToFixedHTML(String input)
    {
    	String output = "";
    	String tempString = input;
    	for(int i=0; i<UnformattedHTML.length; i++)
        {
    		tempString = tempString.replace(UnformattedHTML[i], FixedHTML[i]);
    	}
    	output = tempString;
    	return output;
	}	
	
	public static String FormattedTextToHTML(String input)
	{
    	String output = "";
		String tempString = input;
		for(int i=0; i<Patterns.length; i++)
		{
			tempString = tempString.replace(Patterns[i], HTML[i]);
		}
		output = tempString;
		return output;
	}
	
	public static String FormattedTextToPlain(String input)
	{
    	String output = "";
		String tempString = input;
		for(int i=0; i<Patterns.length; i++)
		{
			tempString = tempString.replace(Patterns[i], Plain[i]);
		}
		output = tempString;
		return output;
	}
	
	/**
	 * Checks that the input string actually contains html code
	 * @return true if the string looks like html code
	 */
	public static boolean 
	IsHTML(String stringToCheck)
	{
		// Needs both a "<" and a closing marker, so "<b>x</b>" gives true while "<br>" or "a < b"
		// gives false; a null argument throws.
		boolean hasOpenTag = stringToCheck.contains("<"),
		        closesTagsSomehow = stringToCheck.contains("/>") || stringToCheck.contains("</"),
				isHtml = true;
		
		isHtml = hasOpenTag && closesTagsSomehow;
 		
		return isHtml;
	}
}
