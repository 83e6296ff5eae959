// Stand-in for the pay SDK's phone formatter: digits only, without the +91 country code or a leading 0.
package com.talnero.paysdk.utils;

public class PhoneFormatter {
    public static String format(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if ((digits.length() == 12 && digits.startsWith("91")) || (digits.length() == 11 && digits.startsWith("0"))) {
            digits = digits.substring(digits.length() - 10);
        }
        return digits;
    }
}
