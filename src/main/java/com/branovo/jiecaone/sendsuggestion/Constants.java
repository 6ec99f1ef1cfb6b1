/*
 * Preference file name and keys for the remembered contact entry, plus the endpoint that
 * suggestions are posted to.
 */
package com.branovo.jiecaone.sendsuggestion;

class Constants {

    // 向SP文件写入时需要用到的名字
    static final String SPKEY_BOOLEAN_SAVE_CONTACT = "should_save";
    static final String SPKEY_STR_CONTACT = "contact";
    static final String SPNAME = "com.sina.basicfunc.sendsuggestion";

    static final String URL = "http://feedback.example/app/feed.php";
}
