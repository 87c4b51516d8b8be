/*
 * Converts non-negative ints to and from a positional base-52 string, most significant digit
 * first, where each character's digit value is its index in baseDigits.
 */
package com.jalvalia.android.utils;

public class Base52Encoder {

  private static final char[] baseDigits = "0123456789BCDFGHJKLMNPQRSTVWXYZbcdfghjklmnpqrstvwxyz".toCharArray();
    
  public static int decode(String code) {
    int base = 1;
    int value = 0;
    // Walks right to left, multiplying each digit's index by a place value that grows 52-fold per
    // step; for "11" that is 1*1 + 1*52 = 53.
    for (int i = code.length(); i > 0; i--) {
        char c = code.charAt(i - 1);
        int digit = -1;
        if (baseDigits != null) {
            for (int j = 0; j < baseDigits.length; j++) {
                if (c == baseDigits[j]) {
                    digit = j;
                    break;
                }
            }
        }
        value += digit * base;
        base *= baseDigits.length;
    }
    return value;
  }
    
  public static String encode(int val) {
    StringBuilder buf = new StringBuilder();

    if(val == 0) {
      buf.append("0");
    }

    while(val != 0) {
      // Prepends each remainder so the most significant digit ends up first; 53 gives remainder 1,
      // then 1, producing "11".
      buf.insert(0, baseDigits[val % baseDigits.length]);
      val /= baseDigits.length;
    }

    return buf.toString();
  }
}
