/*
 * Fits a string to an exact length by padding zeros on the left or keeping only its last
 * characters.
 */
package im.sum.utils;

public class stringNormalizer {

    public static String normalizeByLen(String in, int length){

        String rx = "";
        int xlen = in.length();

        if ( length == xlen ) return in;
        else {
            // For example, "42" with length 5 becomes "00042", while "123456" with length 4
            // becomes "3456".
            if (length > xlen){
                for (int i=0; i < (length - xlen); i++){
                    rx += "0";
                }
                rx += in;
                in = rx;
            }
            else{
                in = in.substring( xlen - length);
            }
         }
    return in;
    }

}
