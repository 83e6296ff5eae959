/*
 * The two kinds of server base URL that SPConfigManager resolves.
 */
package com.talnero.paysdk.base.config;

public enum SPHostType {
    GateWay("gateWay"),
    CashierUrl("cashierUrl");
    SPHostType(String app){
    }
    private String type;
}
