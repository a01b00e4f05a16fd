package com.elvitec.lookspot.lnservices;

/**
 * The code, result and description of one web service answer.
 */
public class CommonResult {
    protected String code;
    protected String result;
    protected String description;

    public CommonResult(String code, String result, String description) {
        this.code = code;
        this.result = result;
        this.description = description;
    }
}
