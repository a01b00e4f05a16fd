package com.elvitec.lookspot.lnservices;

/**
 * The answer to an accepted image: the result is the service's verdict code for the picture.
 */
public class UploadImageResult extends CommonResult {

    public UploadImageResult(String code, String result, String description) {
        super(code, result, description);
    }

    public String getRetCode() {
        return result;
    }

    public String getMessage() {
        return description;
    }
}
