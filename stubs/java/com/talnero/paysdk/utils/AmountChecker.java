// Stand-in for the pay SDK's amount check: a number above 0 with at most 2 decimals.
package com.talnero.paysdk.utils;

import java.math.BigDecimal;

public class AmountChecker {
    public static boolean isValid(String amount) {
        return amount != null && amount.matches("\\d+(\\.\\d{1,2})?") && new BigDecimal(amount).signum() > 0;
    }
}
