/*
 * Acts as a launch trampoline: it reuses its own launch intent, tags it with this class name under
 * short_cut_class_name, starts EducationActivity with it, and finishes itself 20 ms later.
 */
package com.fenvitra.yidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class EducationPandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将启动参数转交给主界面，随后关闭本页
        Intent intent = getIntent();
        intent.putExtra("short_cut_class_name", EducationPandoraEntry.class.getName());
        intent.setClass(this, EducationActivity.class);
        startActivity(intent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 20);
    }
}
