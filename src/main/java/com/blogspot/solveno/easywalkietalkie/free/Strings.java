/*
 * Static helpers that test and cut strings, escape regex patterns, split on literal separators and
 * parse integers without throwing on bad text. The cutting methods return an empty string for the
 * out-of-range cases they check instead of throwing.
 */
package com.blogspot.solveno.easywalkietalkie.free;

public class Strings {

	public static boolean isNatural( String str ) 
	{  return (str != null) ? str.matches("\\d+(\\d+)?") : false; }

	public static boolean isInteger( String str ) 
	{  return (str != null) ? str.matches("-?\\d+(\\d+)?") : false; }

	/**
	 * Accepts an optional minus, then digits, then an optional fraction: "-3.5" matches, while
	 * ".5" and "3." do not.
	 */
	public static boolean isNumeric( String str ) 
	{  return (str != null) ? str.matches("-?\\d+(\\.\\d+)?") : false; }

	public static String substr(String cadena, int desde) {
		// A start past the end gives "": substr("hello",1) is "ello" and substr("hello",9) is "".
		return (cadena.length() == 0) || (desde > cadena.length()) ? "" : cadena.substring(desde);
	}

	/**
	 * The whole range must fit: substr("hello",1,3) is "ell", while substr("hello",3,3) is "".
	 */
	public static String substr(String cadena, int desde, int largo) {
		return (cadena.length() == 0) || (desde+largo > cadena.length()) ? "" : cadena.substring(desde, (desde+largo));
	}

	public static String first(String cadena) {		
		return (cadena.length() == 0) ? "" : cadena.substring(0,1);
	}

	public static String first(String cadena, int cant) {
		return (cadena.length() == 0) ? "" : (cadena.length() >= cant) ?  cadena.substring(0,cant) : cadena;
	}
	
	public static String last(String cadena) {		
		return (cadena.length() == 0) ? "" : cadena.substring(cadena.length()-1,cadena.length());
	}

	public static String last(String cadena, int cant) {
		return (cadena.length() == 0) || (cant > cadena.length()) ? "" : cadena.substring(cadena.length()-cant,cadena.length());
	}
	
	public static String removeFirst(String cadena) {
		return (cadena.length() == 0) ? "" : cadena.substring(1);
	}

	public static String removeFirst(String cadena, int cant) {
		return (cadena.length() == 0) || (cant > cadena.length()) ? "" : cadena.substring(cant);
	}
	
	public static String removeLast(String cadena) {
		return (cadena.length() == 0) ? "" : cadena.substring(0,cadena.length()-1);
	}
	
	public static String removeLast(String cadena, int cant) {
		return (cadena.length() == 0) || (cant > cadena.length()) ? "" : cadena.substring(0,cadena.length()-cant);
	}
	
	
	public static String removeLeftSubstr (String cadena, String subcadena, int dir) {
		int p;
		// dir 1 uses the first match and any other value the last. Then p+1 characters are
		// removed, so the text is cut through the first character of the match. For "a.b.c" and
		// ".", dir 1 gives "b.c" and dir 0 gives "c"; with no match the text comes back unchanged.
		return (cadena.length() == 0) ? "" : (p=(dir==1) ? cadena.indexOf(subcadena) : cadena.lastIndexOf(subcadena))>=0 ? removeFirst(cadena,p+1) : cadena;
	}

	public static String removeRightSubstr (String cadena, String subcadena, int dir) {
		int p;
		// Keeps the text before the match: "a.b.c" with "." gives "a" for dir 1 and "a.b"
		// otherwise.
		return (cadena.length() == 0) ? "" : (p=(dir==1) ? cadena.indexOf(subcadena) : cadena.lastIndexOf(subcadena))>=0 ? substr(cadena,0,p) : cadena;
	}
	
	/**
	 * Builds a pattern that matches the sample's shape. Metacharacters are escaped, letters become
	 * [A-Za-z] and digits become \d, so "A1-b" yields [A-Za-z]\d-[A-Za-z].
	 */
	public static String createRegex(String s) {
        StringBuilder b = new StringBuilder();
        char ch;
        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            if ("\\.^$|?*+[]{}()".indexOf(ch) != -1) b.append('\\').append(ch);
            else if (Character.isLetter(ch)) b.append("[A-Za-z]");
            else if (Character.isDigit(ch)) b.append("\\d"); 
            else b.append(ch);
        }
        return b.toString();
    }

	public static String[] splitstr(String s, String separador) {
		
		// Quoting makes the separator literal, but String.split still drops trailing empty
		// strings, so "a|b||" with "|" gives [a, b].
		return s.split(java.util.regex.Pattern.quote(separador));
		
	}

	public static String str_replace(String cadena, String search, String replace) {

	     StringBuffer result = new StringBuffer(cadena);
	     int pos  = 0;

	     // Encontrar y reemplazar las subcadenas coincidentes.
	     while ((pos = result.indexOf(search, pos)) != -1) {
	   	result.replace(pos, pos + search.length(), replace);
	   	// The search resumes after the inserted text, so a replacement that contains the search is
	   	// not matched again: "aa" with "a" replaced by "aa" gives "aaaa".
	   	pos += replace.length();
	     }
	    return result.toString();
	}
	
	/**
	 * Null, empty or non-integer text gives 0, so "12a" gives 0. Digits beyond int range pass
	 * isInteger and make Integer.parseInt throw NumberFormatException.
	 */
	public static Integer parseInt ( String s ) {
		Integer intStr = 0;
		if ( ( s != null ) && ( s.length() > 0 ) ) {
			if ( isInteger ( s ) ) { intStr = Integer.parseInt(s); }
		}
		return intStr;		
	}
	
}
