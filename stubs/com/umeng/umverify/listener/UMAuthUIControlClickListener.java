// Stand-in for Umeng's one-tap verify SDK (not served by any registry): a click on its sign-in page.
package com.umeng.umverify.listener;

import android.content.Context;

public interface UMAuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
