// Stand-in for QQ's SDK (not served by any registry): the request codes of QQ's activity.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 5101;
    public static final int REQUEST_APPBAR = 5102;
    public static final int REQUEST_QQ_SHARE = 5103;
    public static final int REQUEST_QZONE_SHARE = 5104;
}
