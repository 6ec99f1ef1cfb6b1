/*
 * Sends one HTTP request from a background task, signs it with an MD5 digest and hands the
 * response to the parser given at construction. For POST, the URL's query pairs and the pairs from
 * setPostParams are merged and sorted, then joined with URL-encoded values and followed by the
 * sign key; the digest becomes the "si" post pair. For GET, only the query pairs are signed, and
 * "&si=" is added to the URL. The outcome goes into a TaskResult, and setPostParams must be called
 * before a POST runs.
 */
package com.branovo.jiecaone.control;

import android.content.Context;
import android.os.Bundle;

import com.example.myusefuldemo.net.IHandleHttpMessage;
import com.example.myusefuldemo.net.WeiboHttpRequest;
import com.branovo.jiecaone.parser.IParser;
import com.branovo.jiecaone.utils.HttpUtil;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *  描述：封装基本的网络访问
 */
public class RequestTask extends GenericTask
{
	public static final String PARAM_URL 			= "url";
	public static final String PARAM_HTTP_METHOD	= "httpmethod";
	public static final String HTTP_POST			= "POST";
	public static final String HTTP_GET				= "GET";
	
	private static final String TAG = "RequestTask";
	/** 签名用的密钥，追加在排序后的参数串之后 */
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";
	private TaskParams	  	mParams;
	private String			mType;
	private String	 		mUrl;
	private Object 			mExtra;
	private boolean mBackgroundEnable = false;
	private Context mContext;
	private IParser mParser;
	
	/**post请求需要的请求参数*/
	private List<NameValuePair> mPostParams;
	
	public RequestTask(Context context,IParser parser)
	{		
		mContext = context;
		mParser = parser;
	}

	public void setBackGroundEnable(boolean backgroundEnable) {
		this.mBackgroundEnable = backgroundEnable;
	}
	
	public void setPostParams(List<NameValuePair> params){
		mPostParams = params;
	}

	/**
	 * 获取任务参数
	 * @see android.os.AsyncTask
	 * @return TaskParams
	 */
	public TaskParams getParams() 
	{
		return mParams;
	}

	/**
	 * 获取服务类类型
	 * @return
	 */
	public String getType() 
	{
		return mType;
	}
	
	/**
	 * 设置请求处理类处理型
	 * @param type
	 */
	public void setType(String type)
	{
		mType = type;
	}
	
	/**
	 * 获取请求的URL
	 * @return
	 */
	public String 	getRequestUrl()
	{
		return mUrl;
	}
	
	/**
	 * 返回附加对象
	 * @return
	 */
	public Object getExtra(){ return mExtra; }
 
	/**
	 * 设置任务关联的对象
	 * @param relativeObj
	 */
	public void  setExtra(Object relativeObj){ mExtra = relativeObj; }
	
	@Override
	protected void onPostExecute(TaskResult result) 
	{
		// A cancelled task skips the superclass step, so its result is never delivered.
		if(!isCancelled())
		{
			super.onPostExecute(result);
		}
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) 
	{
		// The caller receives state code -1 with no object when params are missing or the request
		// fails before a response is read.
		final TaskResult result = new TaskResult(-1,this,null);
		
		mParams = params[0];
		
		if(mParams == null)
		{
			LogUtil.e(TAG, "params is null");
			
			return result;
		}
		
		mUrl = mParams.getString(PARAM_URL);
		// A local copy is signed and extended, so getRequestUrl keeps returning the URL as it was
		// passed in.
		String url = mUrl;
		try
		{
			final WeiboHttpRequest wr = new WeiboHttpRequest();
			Bundle bundle = null;
			String httpMethod = null;
			
			if (HTTP_POST.equals(mParams.getString(PARAM_HTTP_METHOD)))
			{
					httpMethod = HTTP_POST;
					
					int position = url.indexOf('?');
					String [] getParam = null;
					int getParamLength = 0;
					if (position > 0) {
						String getparamStr = url.substring(position + 1);
						getParam = getparamStr.split("&");
						getParamLength = (getParam == null) ? 0 : getParam.length;
					}
					String[] tempParams = new String[getParamLength + mPostParams.size()];
					
					if(getParam != null){
						for(int i=0; i<getParam.length; i++){
							// The limit of 2 keeps any '=' inside a value, and a pair with no '='
							// becomes "name=" with an empty value.
							String[] paramItem = getParam[i].split("=", 2);
							tempParams[i] = paramItem[0] + "=" + ((paramItem.length>1) ? paramItem[1] : "");
						}
					}
					
					for(int i=0; i<mPostParams.size(); i++){
						tempParams[i+getParamLength] = mPostParams.get(i).getName() + "=" + mPostParams.get(i).getValue();
					}
					// Sorting compares whole "name=value" strings, so "a=1" comes before "ab=2"
					// because '=' sorts before 'b'. For example, post pair b=2 with URL query
					// c=3&a=1 gives the signed string "a=1&b=2&c=3" followed by the key.
					Arrays.sort(tempParams);
					String key = "";
					for(int i=0; i<tempParams.length; i++){
						String[] paraValues = tempParams[i].split("=", 2);
						key += ((i == 0) ? "" : "&") +  paraValues[0] + "=" + ((paraValues.length>1)?URLEncoder.encode(paraValues[1]):"");
					}
					key += SIGN_KEY;
					
					// The digest is added to the same list that was given to setPostParams, so
					// that list now holds "si" as well.
					mPostParams.add(new BasicNameValuePair("si", MD5.md5(key)));
					
					bundle = HttpUtil.converParams(mPostParams);
					LogUtil.i(TAG, "bundle: " + bundle);
				
			}else{
				
				int position = url.indexOf('?');
				if (position > 0) {
					String getparamStr = url.substring(position + 1);
					String[] getParam = getparamStr.split("&");
					// Unlike POST, only the query string is signed, and the URL that is sent keeps
					// its own order and encoding, adding only the si pair.
					Arrays.sort(getParam);
					
					String key = "";
					for(int i=0; i<getParam.length; i++){
						String[] paraValues = getParam[i].split("=", 2);
						key += ((i == 0) ? "" : "&") + paraValues[0] + "="+((paraValues.length>1)?URLEncoder.encode(paraValues[1]):"");
					}
					key += SIGN_KEY;
					String si = MD5.md5(key);
					url = mUrl + "&si=" + si;				
				}
				
				
				httpMethod = HTTP_GET;
				bundle = new Bundle();
			}
			
			LogUtil.i(TAG, "request url: " + url);
			// The anonymous handler fills in result, which is returned as it stands after this
			// call.
			wr.openUrlHttpMessage(mContext,url, httpMethod,bundle, null, 902, new IHandleHttpMessage() {
				
				@Override
				public void onRecvHttpRequst(HttpRequest httpRequest) 
				{	
				}
				
				@Override
				public Object onRecvHttpResponse(HttpResponse response) throws IOException 
				{
					int stateCode = response.getStatusLine().getStatusCode();
					result.stateCode = stateCode;
					// 206 is treated like 200, and a parsed body is recorded as 200.
					if (stateCode == HttpStatus.SC_OK || stateCode == HttpStatus.SC_PARTIAL_CONTENT) 
					{
						HttpEntity entity = response.getEntity();
						InputStream inputStream = entity.getContent();
						if (inputStream != null && mParser != null) 
						{
							Object obj = mParser.parse(inputStream); //解析返回的数据
							result.stateCode = HttpStatus.SC_OK;
							result.retObj = obj;
						} else if (inputStream != null) {
							String str = HttpUtil.inputStream2String(inputStream);
							LogUtil.d(TAG, "InputStream :" + str);
						}

					}
					
					return null;
				}
			},true);
			
		}catch (Exception e)
		{
			// Errors are logged, not thrown, and the result keeps whatever state code was set
			// before the failure.
			LogUtil.e(TAG,e.getMessage());
		}
		return result;
	}
}
