// Stand-in for the pay SDK's page exit check: no cashier page blocks leaving it here.
package com.talnero.paysdk.utils;

public class PageExitChecker {
    public static boolean isExitBlocked(String url) {
        return false;
    }
}
