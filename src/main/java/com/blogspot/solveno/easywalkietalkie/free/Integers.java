package com.blogspot.solveno.easywalkietalkie.free;

public class Integers {

    /**
     * Accepts digits only, with no sign. "007" is true; "-1", "" and null are false.
     */
    public static boolean isNatural(String st) {// here st is our input string
        boolean match = false;
        if (st != null) {
            match = st.matches("\\d+(\\d+)?"); // for a valid case it should return true
        }
        return match;
    }

    public static boolean isInteger(String st) {// here st is our input string
        boolean match = false;
        if (st != null) {
            match = st.matches("-?\\d+(\\d+)?"); // for a valid case it should return true
        }
        return match;
    }

    /**
     * Allows an optional minus and fraction. A dot needs digits on both sides, so "1." and ".5"
     * are false.
     */
    public static boolean isNumeric(String st) {// here st is our input string
        boolean match = false;
        if (st != null) {
            match = st.matches("-?\\d+(\\.\\d+)?"); // for a valid case it should return true
        }
        return match;
    }

    /**
     * Returns 0 for null, empty or non-integer text. An out-of-range value such as "3000000000"
     * passes the check, and Integer.parseInt then throws NumberFormatException.
     */
    public static int parseInt(String s)   {
        int int_value=0;
        if(isInteger(s))    {
            if (s.length() > 0) {
                int_value = Integer.parseInt(s);
            }
        }
        return int_value;
    }

    /**
     * Same rules as parseInt, but within long range.
     */
    public static long parseLong(String s)   {
        long long_value=0;
        if(isInteger(s))    {
            if (s.length() > 0) {
                long_value = Long.parseLong(s);
            }
        }
        return long_value;
    }
}
