/*
 * Fetches HTTP resources on Android, either saving a GET response to a file with progress
 * broadcasts or reading a GET/POST response into memory, and picks the connection route from the
 * active network. download and sendHttp (through makeConnection) first check networkAvailible and
 * normalise the scheme with schemeOf. A plain http request on a wap APN is rewritten to a fixed
 * gateway address with the real host in an X-Online-Host header. Otherwise a non-wifi link uses
 * the system default proxy from getProxyHostAndPort, and wifi or a missing proxy connects
 * directly. Every failure comes back as a default HttpResponse, so callers check its fields rather
 * than catching exceptions.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络相关的一些操作，它负责实际的网络工作，将网络资料进行转换
 */
public final class NetworkUtil
{

    /**
     * Local broadcast action sent by download each time the whole-percent progress changes;
     * receivers read the step and the connection URL from the two extra keys below.
     */
    public static final String INTENT_BC_ACTION_DOWNLOADSTEP_UPDATE = "sina.mobile.tianqitong.INTENT_BC_ACTION_DOWNLOADSTEP_UPDATE";
    public static final String INTENT_EXTRA_KEY_DOWNLOAD_STEP_KEY = "download_step";
    public static final String INTENT_EXTRA_KEY_DOWNLOAD_URL = "download_url";
    public static final String INTENT_BC_ACTION_DOWNLOADFAILED = "sina.mobile.tianqitong.INTENT_BC_ACTION_DOWNLOADFAILED";

    /**
     * Default code of a fresh HttpResponse, so it marks every failure path (no network, non-200
     * status, caught exception), not only a server error.
     */
    public static final int HTTP_NETWORKDOWN = 500;
    public static final int HTTP_TIMEOUT = -500;

    /**
     * Holds only static helpers, so instances are not allowed.
     */
    private NetworkUtil()
    {
    
    }

    /**
     * 网络是否可用
     * 
     * @param context
     */
    public static boolean networkAvailible(final Context context)
    {
        // getActiveNetworkInfo returns null when no network is active, which the null check below
        // turns into false.
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();

        return ((ani != null) && ani.isAvailable());
    }

    /**
     * 网络否为wifi连接
     * 
     * @param context
     */
    private static boolean isWifi(final Context context)
    {
        // The check keeps the getActiveNetworkInfo() call below from running when no active
        // network was found.
        if (!networkAvailible(context))
        {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 当前是否为wap接入点（cmwap/uniwap/3gwap）
     * 
     * @param context
     */
    private static boolean isWapNet(final Context context)
    {
        ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();

        // Wifi is never treated as wap; for mobile links the APN name from getExtraInfo is matched
        // exactly and case-sensitively against the three names below.
        if ((info != null) && (info.getType() != ConnectivityManager.TYPE_WIFI))
        {
            String currentAPN = info.getExtraInfo();

            if ((currentAPN != null) && !currentAPN.equals(""))
            {
                if (currentAPN.equals("cmwap")||currentAPN.equals("uniwap")||currentAPN.equals("3gwap"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取网络的host和port
     * 
     * @param context
     */
    private static String[] getProxyHostAndPort(final Context context)
    {
        if (isWifi(context))
        {
            // An empty host and port -1 make the caller's test choose a direct connection with no
            // proxy.
            return new String[]
            {
                    "", "-1"
            };
        }
        else
        {
            // On a mobile link the platform's default proxy is used; when none is set the host can
            // be null and the port -1, and either one sends the caller down the direct-connection
            // branch.
            String pHost = Proxy.getDefaultHost();
            // The port goes out as text and callers turn it back into an int with
            // Integer.parseInt.
            String pPort = Proxy.getDefaultPort()+"";
            return new String[]
            {
                    pHost, pPort
            };
        }

    }

    /**
     * 下载一个文件
     * 
     * @param context
     * @param urlStr
     *            使用绝对路径
     * @param file
     *            文件的保存路径
     */
    public static final HttpResponse download(final Context context, final String urlStr, final File file)
    {
        // Only context and urlStr are checked here; file is first used when the response is
        // written.
        if ((context == null) || (urlStr == null))
        {
            throw new IllegalArgumentException();
        }

        // Without an active network no connection is tried and the caller gets the default
        // response with code HTTP_NETWORKDOWN.
        if (!networkAvailible(context))
        {
            return new HttpResponse();
        }

        HttpURLConnection conn = null;

        // Downloads are always GET with no request body.
        String method = "GET";

        InputStream httpIs = null;// 网络输入流
        BufferedInputStream bis = null;// 缓冲输入流
        BufferedOutputStream bos = null;// 缓冲输出流

        try
        {
            HttpResponse response = new HttpResponse();
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();

            URI uri = new URI(urlStr);
            // The query of urlStr is kept.
            qparams.addAll(URLEncodedUtils.parse(uri, "UTF-8"));
            // The URL is rebuilt from scheme, host, port, path and the re-encoded UTF-8 query; the
            // fragment is dropped and any scheme other than https becomes http.
            URL url = URIUtils.createURI(schemeOf(uri), uri.getHost(), uri.getPort(), uri.getPath(),
                    URLEncodedUtils.format(qparams, "UTF-8"), null).toURL();
            // Only plain http goes through the wap gateway; https keeps its TLS through the proxy
            // below.
            if (isWapNet(context) && !"https".equals(url.getProtocol()))
            {
                String tempUrl = url.toString();
                int beginIdx = tempUrl.startsWith("https") ? 8 : 7;//前缀为https的时候，取8index开始
                int contentBeginIdx = tempUrl.indexOf('/', beginIdx);
                StringBuffer urlStringBuffer = new StringBuffer();
                urlStringBuffer.append("http://").append("10.0.0.172").append(tempUrl.substring(contentBeginIdx));
                conn = (HttpURLConnection)new URL(urlStringBuffer.toString()).openConnection();
                conn.setRequestProperty("X-Online-Host", tempUrl.substring(beginIdx, contentBeginIdx));
            }
            else
            {
                // 获得网络环境
                String[] inf = getProxyHostAndPort(context);
                String host = inf[0];
                // A port of -1 (wifi or no proxy) selects the direct branch below.
                int port = Integer.parseInt(inf[1]);

                if ((host == null) || (host.length() == 0) || (port == -1))
                {
                    conn = (HttpURLConnection)url.openConnection();
                }
                else
                {
                    // 第一步，用一个InetSocketAddress对象来描述proxy服务器的地址和端口
                    InetSocketAddress isa = new InetSocketAddress(host, port);

                    // 第二步，用上面的isa对象值，和Proxy.Type对象的一个成员，创建一个Proxy对象
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, isa);

                    conn = (HttpURLConnection)url.openConnection(proxy);
                }
            }

            conn.setRequestMethod(method);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setChunkedStreamingMode(0);
            // Connecting and each read may each wait up to 15 seconds before an IOException, which
            // ends in the default response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "*, */*");
            conn.setRequestProperty("accept-charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.connect();

            // 处理一下返回
            response.code = conn.getResponseCode();
            // Any status other than 200 returns a new default response, so its code is
            // HTTP_NETWORKDOWN and the server's status is not passed on.
            if (response.code != HttpURLConnection.HTTP_OK)
            {
                return new HttpResponse();
            }

            httpIs = conn.getInputStream();
            bis = new BufferedInputStream(httpIs);

            // Wifi reads use a 100 KiB buffer and other links 10 KiB; isWifi asks the connectivity
            // service again here.
            int bufSize = isWifi(context) ? 1024 * 100 : 1024 * 10;
            // 开始读取数据
            file.createNewFile();
            // FileOutputStream replaces any existing contents of the file, and createNewFile just
            // above only makes sure the file exists.
            bos = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[bufSize];
            int num = -1;

            long currentReadLength = 0;
            String contentLength = conn.getHeaderField("Content-Length");
            // Without a Content-Length header totalLength is -1; currentReadLength then never
            // grows, so tstep stays 0 and no progress broadcast is sent.
            long totalLength = (contentLength != null) ? Long.parseLong(contentLength) : -1;
            int step = 0;

            while (true)
            {
                // 先读取数据
                num = bis.read(buffer);
                // 读取结束，跳出循环
                if (num == -1)
                {
                    break;
                }
                // 将收到的数据保存到文件
                bos.write(buffer, 0, num);

                // tstep uses the bytes counted before this chunk is added. Example: totalLength
                // 1000 read in chunks of 300, 300, 300 and 100 gives tstep 0, 30, 60 and 90, so
                // broadcasts carry 30, 60 and 90.
                int tstep = (int)((currentReadLength * 100) / totalLength);
                if (totalLength != -1)
                {
                    currentReadLength +=   num;
                }
                // A broadcast goes out only when the whole-percent value changes, not for every
                // chunk.
                if (step != tstep)
                {
                    step = tstep;
                    Intent bc = new Intent(INTENT_BC_ACTION_DOWNLOADSTEP_UPDATE);
                    bc.putExtra(INTENT_EXTRA_KEY_DOWNLOAD_STEP_KEY, step);
                    bc.putExtra(INTENT_EXTRA_KEY_DOWNLOAD_URL, conn.getURL().toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(bc);
                }
            }
            // The flush pushes the last buffered bytes to the file before the response reports it;
            // closing happens in finally.
            bos.flush();
            response.file = file;
            return response;
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // This finally block runs on every return above as well, so the connection is released
            // and the streams are closed on success, on a non-200 status and on a caught
            // exception.
            if (conn != null)
            {
                conn.disconnect();
            }
            closeStreams(new InputStream[]
            {
                    bis, httpIs
            }, new OutputStream[]
            {
                    bos
            });
        }
        // Reached only after one of the caught exceptions above, which yields the default
        // response.
        return new HttpResponse();
    }

    /**
     * Http发送
     * 
     * @return 没有联网或请求失败时返回默认的HttpResponse
     */
    public static final HttpResponse sendHttp(final Context context, final String urlStr,
            HashMap<String, String> getAttrs, byte[] postData)
    {
        // Same preconditions and network check as download: null context or URL throws, and no
        // network returns the default response.
        if ((context == null) || (urlStr == null))
        {
            throw new IllegalArgumentException();
        }

        if (!networkAvailible(context))
        {
            return new HttpResponse();
        }

        // Null maps and null bodies become empty ones, so makeConnection gets no query parameters
        // and the request is sent without a body.
        if (getAttrs == null)
        {
            getAttrs = new HashMap<String, String>();
        }
        if (postData == null)
        {
            postData = new byte[0];
        }

        String method = "GET";
        // The method follows the body alone: any non-empty postData makes the request a POST,
        // otherwise it is a GET.
        if (postData.length > 0)
            method = "POST";

        HttpURLConnection conn = null;

        InputStream httpIs = null;// 网络输入流
        BufferedInputStream bis = null;// 缓冲输入流
        ByteArrayOutputStream baos = null;// 全部塞入内存
        BufferedOutputStream bos = null;// 缓冲输出流

        try
        {
            // 构造请求
            HttpResponse response = new HttpResponse();
            // makeConnection writes the POST body before returning, so connect and getResponseCode
            // below send a request that is already complete.
            conn = makeConnection(context, method, getAttrs, urlStr, postData);

            conn.connect();

            // 处理一下返回
            response.code = conn.getResponseCode();
            if (response.code != HttpURLConnection.HTTP_OK)
            {
                return new HttpResponse();
            }

            // The whole response body is kept in memory; bos wraps baos, so closing bos in finally
            // also closes baos.
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos);

            httpIs = conn.getInputStream();
            bis = new BufferedInputStream(httpIs);

            int bufSize = isWifi(context) ? 1024 * 100 : 1024 * 10;
            // 开始读取数据
            byte[] buffer = new byte[bufSize];
            int num = -1;
            while (true)
            {
                // 先读取数据
                num = bis.read(buffer);
                // 读取结束，跳出循环
                if (num == -1)
                {
                    break;
                }
                // 将收到的数据保存到内存
                bos.write(buffer, 0, num);
            }
            // Flushing moves the buffered tail into baos before toByteArray copies it out.
            bos.flush();

            // 返回数据
            response.content = baos.toByteArray();
            return response;
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
            // Only bos is passed as an output stream because closing it also closes baos
            // underneath.
            closeStreams(new InputStream[]
            {
                    bis, httpIs
            }, new OutputStream[]
            {
                    bos
            });
        }
        // Reached after a caught URISyntaxException or IOException (including a failed body write
        // in makeConnection), giving the default response.
        return new HttpResponse();
    }

    /**
     * 取得请求所用的协议，https保持为https，其余使用http
     * 
     * @param uri
     */
    private static String schemeOf(final URI uri)
    {
        String scheme = uri.getScheme();
        // The comparison ignores case but the result is always lowercase, and a missing or other
        // scheme such as ftp becomes http.
        return ((scheme != null) && scheme.equalsIgnoreCase("https")) ? "https" : "http";
    }

    /**
     * 关闭一些流
     * 
     * @param iss
     * @param oss
     */
    private static void closeStreams(final InputStream[] iss, final OutputStream[] oss)
    {
        // Each stream is closed on its own, so a null entry or an IOException from one close does
        // not stop the remaining streams from being closed.
        for (InputStream is : iss)
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        for (OutputStream os : oss)
        {
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据参数构造一个HttpURLConnection
     * 
     * @param method
     *            请求方式。GET/POST
     * @param getAttrs
     *            GET部分参数
     * @param urlStr
     * @param postData
     *            POST部分数据，可以为空（长度为0）
     * @throws URISyntaxException
     * @throws IOException
     */
    private static HttpURLConnection makeConnection(final Context context, final String method,
            final HashMap<String, String> getAttrs, final String urlStr, final byte[] postData)
            throws URISyntaxException, IOException
    {
        // Only getAttrs build the query; any query already in urlStr is not carried into the
        // rebuilt URL. HashMap order is not fixed, so parameter order may vary.
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();

        if (getAttrs != null)
        {
            Set<String> keys = getAttrs.keySet();
            for (String key : keys)
            {
                String value = getAttrs.get(key);
                qparams.add(new BasicNameValuePair(key, value));
            }
        }

        URI uri = new URI(urlStr);

        URL url = URIUtils.createURI(schemeOf(uri), uri.getHost(), uri.getPort(), uri.getPath(),
                                     URLEncodedUtils.format(qparams, "UTF-8"), null).toURL();
        // 打开连接
        HttpURLConnection conn = null;

        // 是wap的话，通过此方式进行请求. As in download, https keeps its TLS through the proxy below.
        if (isWapNet(context) && !"https".equals(url.getProtocol()))
        {
            String tempUrl = url.toString();
            int beginIdx = tempUrl.startsWith("https") ? 8 : 7;//前缀为https的时候，取8index开始
            int contentBeginIdx = tempUrl.indexOf('/', beginIdx);
            StringBuffer urlStringBuffer = new StringBuffer();
            urlStringBuffer.append("http://").append("10.0.0.172").append(tempUrl.substring(contentBeginIdx));
            conn = (HttpURLConnection)new URL(urlStringBuffer.toString()).openConnection();
            conn.setRequestProperty("X-Online-Host", tempUrl.substring(beginIdx, contentBeginIdx));
        }
        else
        {
            // 获得网络环境
            String[] inf = getProxyHostAndPort(context);

            String host = inf[0];
            int port = Integer.parseInt(inf[1]);

            if ((host == null) || (host.length() == 0) || (port == -1))
            {
                conn = (HttpURLConnection)url.openConnection();
            }
            else
            {
                InetSocketAddress isa = new InetSocketAddress(host, port);
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, isa);
                conn = (HttpURLConnection)url.openConnection(proxy);
            }
        }

        conn.setRequestMethod(method);
        // doOutput is turned on only for POST, as getOutputStream below needs it.
        if (method.equals("POST"))
        {
            // 发送数据
            conn.setDoOutput(true);
        }
        else
        {
            conn.setDoOutput(false);
        }

        // 接受数据
        conn.setDoInput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "*, */*");
        conn.setRequestProperty("accept-charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // 如果有数据就写进去
        if (postData != null && postData.length != 0)
        {
            try
            {
                OutputStream output = conn.getOutputStream();
                output.write(postData);
                output.close();
            } catch (IOException e)
            {
                // The caller never gets this connection, so it is released here.
                conn.disconnect();
                throw e;
            }
        }

        // The returned connection belongs to the caller, which must disconnect it when done.
        return conn;
    }

    /**
     * 获得当前网络接入点名称
     * 
     * @param context
     *            Context
     * @return 接入点名称
     */
    public static String getApnName(final Context context)
    {
        ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();

        // No active network and wifi both give an empty name, so a non-empty result is always a
        // mobile APN.
        if (info == null)
        {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {

            return "";
        }
        String currentAPN = info.getExtraInfo();

        return ((currentAPN == null) || currentAPN.equals("")) ? "" : currentAPN;
    }

    /**
     * 是否是飞行模式
     * 
     * @param context
     *            Context
     * @return 是否处于飞行模式
     */
    public static boolean isAirplaneModeOn(final Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // When wifi is enabled or enabling the answer is false without reading the airplane-mode
        // setting.
        if ((wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                || (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING))
        {
            return false;
        }
        // The setting is read with default 0, so a missing value counts as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Result holder shared by download and sendHttp: success is code 200 with content filled
     * (sendHttp) or file set (download); any failure leaves code HTTP_NETWORKDOWN, empty content
     * and a null file.
     */
    public static final class HttpResponse
    {
        /** 返回的代码，默认为HTTP_NETWORKDOWN */
        public int code = HTTP_NETWORKDOWN;

        /**
         * Starts empty rather than null so callers can read its length without a null check.
         */
        public byte[] content = new byte[0];// 直接从Server取回的一部份字节
                                            // 若为空，表示首次连接时失败了
        public File file = null;
    }

}
