/*
 * Pairs a code string with a reason string; both are set in the constructor and can be replaced,
 * but the class declares no getters.
 */
package com.melrator.stream.Model;

public class Flag {
    private String code;
    private String reason;

    public Flag(String code, String reason){
        this.code = code;
        this.reason = reason;
    }
    public void setReason(String reason){
        this.reason = reason;
    }
    public void setCode(String code){
        this.code = code;
    }
}
