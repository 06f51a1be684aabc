package com.midadex.forge.util.string;

/**
 * Detects whether a character is whitespace. 
 * This detector extends the behavior of {link java.lang.Character.isWhitespace}. 
 * For more information, see {link java.lang.Character}.
 */

public class WhitespaceDetector
{
    /**
     * Whether the character is whitespace.
     * 
     * @param ch The character
     * @return True if the specified character <code>ch</code> is white space, 
     * or false otherwise.
     * 
     * @see java.lang.Character#isWhitespace
     */
    public static boolean isWhitespace(char ch) {
        // Any character accepted by either check counts, so overlap between the two sets is
        // harmless; the extra check runs only when the standard one says no.
        if (Character.isWhitespace(ch) || isOtherWhitespace(ch)) 
            return true;
        else 
            return false;
    }
    
    /**
     * Whether the character is whitespace and not standard whitespace as
     * defined by {link java.lang.Character.isWhitespace}.
     * 
     * @param ch The character
     * @return True if the specified character <code>ch</code> is white space, 
     * or false otherwise.
     */
    protected static boolean isOtherWhitespace(char ch)
    {
        // Whitespace characters not detected by Character.isWhitespace
        
        boolean isWS = ch == 0x1680   || 
                        ( ch >= 0x2002   && 
                          ch <= 0x200B ) || 
                        ch == 0x202f   || 
                        ch == 0x205f   || 
                        ch == 0x3000   ;                 
        // The range test is inclusive at both ends, so 0x2002 through 0x200B covers ten
        // characters.
        return isWS;                          
    }        
}
