/*
 * Holds the WeChat and QQ app identifiers that EducationActivity passes to both SDKs.
 */
package com.fenvitra.yidu;

public class Constant {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public  static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

}
