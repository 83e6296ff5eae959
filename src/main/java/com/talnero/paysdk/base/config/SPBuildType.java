/*
 * The two build environments, Test and Prod, used to choose server hosts.
 */
package com.talnero.paysdk.base.config;

public enum  SPBuildType {
    Test("Test"),
    Prod("Prod");
    SPBuildType(String app){
    }
    private String type;
}
