/*
 * Base for response parsers: parse(InputStream) reads the whole stream into a string, logs it and
 * hands it to the subclass's parse(String). It returns null when the stream is null, the text is
 * empty, or reading or JSON parsing fails. Every path past the null check closes the stream.
 * isFailContent and isSuccess let subclasses test the top-level "code" field, where 0 means
 * success and 1 means failure.
 */
package com.branovo.jiecaone.parser;

import android.content.Context;
import android.text.TextUtils;

import com.branovo.jiecaone.utils.HttpUtil;
import com.branovo.jiecaone.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser implements IParser {

    public static final int CODE_SUCCESS = 0;

    public static final int CODE_FAIL = 1;

    public static final int CODE_FAIL_BID_UPDATE = 1001;

    public static final String TAG = "Parser";

    protected boolean testParser = false;

    protected Context mContext;

    public BaseParser() {
    }

    public BaseParser(Context context) {
        mContext = context;
    }

    /**
     * IOException and JSONException are logged and turned into a null result; any other runtime
     * exception from a subclass still propagates, after the stream is closed.
     */
    public Object parse(InputStream is) {
        Object ret = null;
        if (is == null) {
            return ret;
        }
        String responseContent = null;
        try {
            responseContent = HttpUtil.inputStream2String(is);
            LogUtil.d(TAG, "Parser Response Content :" + responseContent);
            if (TextUtils.isEmpty(responseContent)) {
                return ret;
            }

            ret = parse(responseContent);
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "jsonException:" + getClass().getName(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.toString());
            }
        }

        return ret;
    }

    /**
     * Subclasses build their result from the full response text; a JSONException thrown here makes
     * parse(InputStream) log it and return null.
     */
    protected abstract Object parse(String responseContent) throws JSONException;

    protected boolean isFailContent(String response) {
        boolean isFail = false;
        try {
            JSONObject dataObject = new JSONObject(response);
            int errCode = dataObject.optInt("code", 0);
            String errorMsg = dataObject.optString("message", "");
            LogUtil.d(TAG, getClass().getName() + " ret-->errorCode=" + errCode + ",errorMsg=" + errorMsg);
            // A missing "code" counts as 0, so only an explicit 1 is a failure, and text that is
            // not a JSON object also gives false.
            isFail = (errCode == CODE_FAIL);

        } catch (JSONException e) {
        }
        return isFail;
    }

    protected boolean isSuccess(String response) {
        boolean isSuccess = false;
        try {
            JSONObject dataObject = new JSONObject(response);
            int errCode = dataObject.optInt("code", 0);
            LogUtil.d(TAG, getClass().getName() + " ret-->status=" + errCode);
            // Because a missing "code" defaults to 0, "{}" counts as success, while text that is
            // not a JSON object does not.
            isSuccess = (errCode == CODE_SUCCESS);
        } catch (JSONException e) {
        }
        return isSuccess;
    }
}
