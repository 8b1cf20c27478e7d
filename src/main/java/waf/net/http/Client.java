/*
 * Wraps one Commons HttpClient instance so callers can send GET and POST requests with
 * configurable request headers and read the reply as bytes or decoded text. Every request passes
 * through commit, which clears the response fields, applies the Accept, User-Agent, Content-Type,
 * Range, Referer and forwarding headers, and runs the method. On a 200 or 206 it also records
 * content type, charset, length and encoding from the response headers. One-shot calls such as
 * getByte, getString and doPost read the whole body and release the connection. openForGet instead
 * leaves the stream in the shared is field for a later readBytes or readString call, followed by
 * close. strLastURL links the calls: it is updated after each request and becomes the next Referer
 * when no referer is configured, and the response getters describe only the most recent request.
 */
package waf.net.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import waf.convert.Converter;
import waf.io.DataInputStream;
import waf.io.EventNotify;
import waf.util.zip.GZip;

public class Client {


    /**
     * The client lives as long as this object, so its connection manager and cookie state carry
     * over between calls; cookies from one response go out with later requests.
     */
    private org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
    /**
     * Live parameter object of the client's connection manager, fetched once in the constructor;
     * setConnectTimout and setReadTimeout write into it, so changes apply to later connections.
     */
    private org.apache.commons.httpclient.params.HttpConnectionManagerParams clientConfig = null;


    public Client() {
        clientConfig = httpClient.getHttpConnectionManager().getParams();
        // Selects the library's browser-compatibility cookie spec, which parses cookies more
        // leniently than the strict RFC-based specs.
        httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
    }

    /**
     * Manual driver that sets browser-like headers and fetches pages in sequence, so that cookies
     * and referers carry from one call to the next. It then scans one page for src attributes and
     * fetches each link found.
     */
    public static void main(String[] args) throws IOException {

        Client httpClient = new Client();

        //设置请求参数
        {
            // Set before the first request because commit reads these fields on every call.
            httpClient.setReferer("http://wap.cmvideo.cn/wl/hetiyanbao.jsp");
            httpClient.setRequestUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4");
            httpClient.setRequestContentType("application/x-www-form-urlencoded");
        }

        httpClient.getString("http://wap.cmvideo.cn/toWap1.jsp?destUrl=%2Fwap%2Fmh%2Fp%2Fsy%2Fmmyl%2Findex.jsp");

        httpClient.getString("http://wap.cmvideo.cn/wap/mh/p/sy/share/xqy/index.jsp?p=n10395727d2c603148067&ymbz=1&jjbz=1&topnid=10357140&xgnid=10357585&xhnid=10357581&djnid=10357582&rmnid=10357586&channelid=20041409001");
        httpClient.setReferer("http://wap.cmvideo.cn/wl/hetiyanbao.jsp");
        // Replaces the value set just above; only this referer is sent, and it stays fixed for all
        // following requests until changed.
        httpClient.setReferer("http://wap.cmvideo.cn/wap/mh/p/sy/share/xqy/index.jsp?p=n10395727d2c601835569&ymbz=1&jjbz=1&topnid=10357140&xgnid=10357585&xhnid=10357581&djnid=10357582&rmnid=10357586&channelid=20041409001");

        String xuancai ="http://wap.cmvideo.cn/toWap2.jsp?destUrl=%2Fwap%2Fmh%2Fp%2Fsy%2Fshare%2Fxqy%2Findex.jsp%3Fp%3Dn10395727d2c601835569%26ymbz%3D1%26jjbz%3D1%26topnid%3D10357140%26xgnid%3D10357585%26xhnid%3D10357581%26djnid%3D10357582%26rmnid%3D10357586%26channelid%3D20041409001";
        String xuancai2 ="http://wap.cmvideo.cn/wap/mh/p/sy/share/xqy/index.jsp?p=n10395727d2c601835569&ymbz=1&jjbz=1&topnid=10357140&xgnid=10357585&xhnid=10357581&djnid=10357582&rmnid=10357586&channelid=20041409001";
        httpClient.getString(xuancai);

        httpClient.getString(xuancai2);
        httpClient.getString(xuancai2);
        String a=httpClient.getString(xuancai2);
        System.out.println(a);

        httpClient.getString("http://172.23.27.128:8080/waf.sln.sms.platformmanager/test.jsp");
        httpClient.getString("http://172.23.27.128:8080/waf.sln.sms.platformmanager/test.jsp");

        String ret = httpClient.getString("http://www.apple.com.cn/retail/iphone4/");
        // Captures everything after src= up to the tag's closing bracket. For <script src="a.js"
        // type="x"> the group is a.js" type="x; cutting at the first space gives a.js", and
        // stripping quotes then leaves a.js.
        String linkPattern = "<(?:script|a)\\b.+?src=\"?(.+?)\"?>";
        Pattern p = Pattern.compile(linkPattern);
        Matcher m = p.matcher(ret);
        while (m.find()) {
            String linkAddr = m.group(1);
            int pos = linkAddr.indexOf(" ");
            if (pos > 0) {
                linkAddr = linkAddr.substring(0, pos);
            }
            linkAddr = linkAddr.replace("'", "");
            linkAddr = linkAddr.replace("\"", "");
            // Root-relative paths get the host prepended; any other path not starting with http is
            // resolved against the page's directory.
            if (linkAddr.startsWith("/")) {
                linkAddr = "http://www.apple.com.cn" + linkAddr;
            } else if (!linkAddr.startsWith("http")) {
                linkAddr = "http://www.apple.com.cn/retail/iphone4/" + linkAddr;
            }
            System.out.println(linkAddr);
            ret = httpClient.getString(linkAddr);
        }
        ret = httpClient.getString("http://reserve.apple.com/WebObjects/ProductReservation.woa/wa/reserveProduct?lang=zh&country=CN&prelaunch=MC605CH_A");

        int shft = 0;
        if (shft == 0) {
            return;
        }

        String strData = "<soap:Envelope xmlns:soap=' http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd=' http://www.w3.org/2001/XMLSchema' xmlns:xsi=' http://www.w3.org/2001/XMLSchema-instance'><soap:Header><ns2:RequestSOAPHeader xmlns:ns2=' http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1'><spId>YOUR_SP_ID</spId><spPassword>YOUR_SP_PASSWORD</spPassword><timeStamp>0250110247</timeStamp><productId>YOUR_PRODUCT_ID</productId><SAN></SAN><transactionId></transactionId><transEnd>0</transEnd><linkId>02191058190100800585</linkId><OA>tel:+8613800000000</OA><FA></FA><multicastMessaging>false</multicastMessaging></ns2:RequestSOAPHeader></soap:Header><soap:Body xmlns:ns1=' http://www.chinatelecom.com.cn/schema/ctcc/sms/send/v2_1/local'><ns1:sendSms><ns1:senderName>1066000000</ns1:senderName><ns1:charging><amount>100.0</amount><code></code></ns1:charging><ns1:message>abc</ns1:message><ns1:receiptRequest><endpoint>tel:+8613800000000</endpoint><interfaceName>sendSms</interfaceName><correlator>200902191101324735962</correlator></ns1:receiptRequest></ns1:sendSms></soap:Body></soap:Envelope>";

        //Send data
        URL url = new URL("http://127.0.0.1:8080/ISAG/FreeMoReceiver");
        URLConnection conn = url.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestProperty("Content-Length", Integer.toString(strData.length()));
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"http://tempuri.org/getWeather\"");

        OutputStream os = conn.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8");
        osw.write(strData);
        osw.flush();
        osw.close();

        //receive the data
        InputStream is = conn.getInputStream();

        URL realUrl = new URL("http://127.0.0.1:8080/ISAG/FreeMoReceiver");
        HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();

// POST请求
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        connection.setRequestProperty("content-type", "text/html;charset=utf-8");

        connection.setRequestProperty("SOAPAction", "\"http://tempuri.org/FreeMoReceiver\"");

        //开始获取数据
        connection.connect();
        PrintWriter out = new PrintWriter(connection.getOutputStream());
        out.print(strData);
        out.flush();
        out.close();

        int responseCode = connection.getResponseCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(line);
        }
        in.close();

        strData = new String(strData.getBytes(), "utf-8");
        NameValuePair data[] = {new NameValuePair("", strData)};
        byte b[] = httpClient.post("http://127.0.0.1:8080/ISAG/FreeMoReceiver", data);
        System.out.print(new String(b));
    }




    /**
     * Both values persist for every later request, and because commit sends Content-Type whenever
     * it is non-empty, GET requests carry the WML content type too.
     */
    public void enableWmlRequest() {
        setRequestAccept("text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        setRequestContentType("text/vnd.wap.wml;charset=UTF-8");
    }

    /**
     * Sent on every request as an x-forward-for header, even when empty.
     */
    private String requestXForwardFor = "";

    public String getRequestXForwardFor() {
        return requestXForwardFor;
    }

    public void setRequestXForwardFor(String xForwardFor) {
        requestXForwardFor = xForwardFor;
    }


    /**
     * 客户端http请求header中的Referer，为空时使用上次请求的URL。
     */
    private String referer = "";

    public String getReferer() {
        return referer;
    }

    /**
     * A non-empty value overrides the automatic last-URL referer on every later request until it
     * is set back to "".
     */
    public void setReferer(String referer) {
        this.referer = referer;
    }

    private int so_Timeout = 0;

    public int getSo_Timeout() {
        return so_Timeout;
    }

    public void setSo_Timeout(int soTimeout) {
        so_Timeout = soTimeout;
    }

    /**
     * Lowercased Content-Encoding of the last 200/206 response; commit resets it to "" before each
     * request.
     */
    private String respContentEncoding = "";

    public boolean isRespGzipEncoding() {
        return respGzipEncoding;
    }

    public void setRespGzipEncoding(boolean respGzipEncoding) {
        this.respGzipEncoding = respGzipEncoding;
    }

    /**
     * Set by commit when the encoding contains "gzip". The read methods do not consult it, so
     * callers decide whether to use readGZipString.
     */
    private boolean respGzipEncoding = false;

    public String getRespContentEncoding() {
        return respContentEncoding;
    }

    public void setRespContentEncoding(String respContentEncoding) {
        this.respContentEncoding = respContentEncoding;
    }

    /**
     * Always sent as User-Agent, even when empty.
     */
    private String requestUserAgent = "";

    public String getRequestUserAgent() {
        return requestUserAgent;
    }

    public void setRequestUserAgent(String requestUserAgent) {
        this.requestUserAgent = requestUserAgent;
    }

    private String requestContentType = "";

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }


    /**
     * Empty means no Range header. Nothing resets it once set, so the range applies to every
     * request that follows.
     */
    private String requestRange = "";

    /**
     * Sent on later requests as "Range: bytes=startByte-endByte".
     */
    public void setRequsetRange(int startByte, int endByte) {
        // For example, setRequsetRange(0, 1023) yields "bytes=0-1023", which covers the first 1024
        // bytes since both ends are inclusive.
        requestRange = "bytes=" + startByte + "-" + endByte;
    }

    /**
     * -1 means unknown: no Content-Length header, a status other than 200/206, or a failed
     * request.
     */
    private int respContentLen = -1;
    /**
     * Holds the Content-Type header with all spaces removed, e.g. "text/html;charset=GB2312".
     */
    private String respContentType = "";

    public int getRespContentLen() {
        return respContentLen;
    }

    public void setRespContentLen(int respContentLen) {
        this.respContentLen = respContentLen;
    }

    public String getRespContentType() {
        return respContentType;
    }

    public void setRespContentType(String respContentType) {
        this.respContentType = respContentType;
    }


    public int getRespStatusCode() {
        return respStatusCode;
    }

    public void setRespStatusCode(int respStatusCode) {
        this.respStatusCode = respStatusCode;
    }

    public String getRespStatusText() {
        return respStatusText;
    }

    public void setRespStatusText(String respStatusText) {
        this.respStatusText = respStatusText;
    }


    /**
     * Body stream of the most recent request, shared by commit, openForGet and the read methods;
     * each new request replaces it.
     */
    private InputStream is = null;
    /**
     * URL of the last request method that completed without throwing; commit uses it as the
     * Referer fallback.
     */
    private String strLastURL = "";
    /**
     * Cleared by commit; filled by doGet, getString, doPost with form pairs, and the read methods.
     */
    private byte[] respBuffer = null;

    public byte[] getRespBuffer() {
        return respBuffer;
    }

    public void setRespBuffer(byte[] respBuffer) {
        this.respBuffer = respBuffer;
    }

    public String getRespCharset() {
        return respCharset;
    }

    public void setRespCharset(String respCharset) {
        this.respCharset = respCharset;
    }

    /**
     * Stays "" when the response carried no charset parameter or the request failed.
     */
    private String respCharset = "";
    /**
     * -1 means no status line was received, for example when executeMethod threw.
     */
    private int respStatusCode = -1;
    private String respStatusText = "";

    public void setProxy(String proxyHost, int proxyPort) {
        // Stored in the shared host configuration, so every later request goes through this proxy.
        httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
    }

    //setConnectTimeout()设置的是连接目标URL的连接超时时间。2.setReadTimeout（）设置的是从主机读取数据超时。
//tcp 三次握手协议(SYN） 服务器有回应
    public void setConnectTimout(int timeout) {
        // Connect and socket timeouts receive the same millisecond value, so a later
        // setReadTimeout call changes only the read part; call this one first.
        this.clientConfig.setConnectionTimeout(timeout);
        this.clientConfig.setSoTimeout(timeout);

    }

//tcp 数据传输
    public void setReadTimeout(int timeout){
        // Socket read timeout in milliseconds, applied to connections the manager opens
        // afterwards.
        this.clientConfig.setSoTimeout(timeout);
    }//读取超时


    /**
     * Returns the raw body stream without reading or releasing it. The GetMethod is local, so the
     * caller owns the stream; the result is null for statuses other than 200/206 or on failure.
     */
    public InputStream getRespStream(String strURL) {
        GetMethod getMethod = null;
        is = null;

        // JVM-wide defaults for the JDK's own URL connections, set to 10 seconds on every call.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(10000));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(10000));

        try {
            getMethod = new GetMethod(strURL);
            is = commit(getMethod);
            strLastURL = strURL;
        } catch (Exception e) {
            if (getMethod != null) {
                getMethod.abort();
            }
        }
        return is;
    }

    /**
     * Same as getByte, but also keeps the bytes in respBuffer, which commit has just cleared.
     */
    public byte[] doGet(String strURL) {
        respBuffer = getByte(strURL);
        return respBuffer;
    }

    public long peekByte(String strURL) {
        return peekByte(strURL, null, 1, 0L);
    }

    public long peekByte(String strURL, EventNotify notify) {
        return peekByte(strURL, notify, 1, 0L);
    }

    public long peekByte(String strURL, EventNotify notify, int mode) {
        return peekByte(strURL, notify, mode, 0L);
    }

    /**
     * Streams the body through DataInputStream, reporting progress to notify, and returns the
     * count from peekAll, or from peek when limitBytes is not 0. The result is 0 when no body
     * stream was returned or an exception was caught.
     */
    public long peekByte(String strURL, EventNotify notify, int mode, long limitBytes) {
        long ret = 0L;
        GetMethod getMethod = null;

        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(10000));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(10000));

        try {
            getMethod = new GetMethod(strURL);
            is = commit(getMethod);
            // Overwrites the charset parsed in commit with the library's value, which falls back
            // to the library's default content charset when the header names none.
            respCharset = getMethod.getResponseCharSet();
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                if (limitBytes == 0L) {
                    ret = dis.peekAll(notify);
                } else {
                    ret = dis.peek(limitBytes, notify);
                }
            }
            strLastURL = strURL;
        } catch (Exception e) {
            e.printStackTrace();
            if (getMethod != null) {
                getMethod.abort();
            }
        }
        return ret;
    }

    /**
     * Reads the whole body and releases the connection; returns null for statuses other than
     * 200/206 or on failure, and leaves respBuffer untouched.
     */
    public byte[] getByte(String strURL) {
        byte b[] = null;
        GetMethod getMethod = null;

        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(10000));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(10000));

        try {
            getMethod = new GetMethod(strURL);
            is = commit(getMethod);
            // The library's charset, not commit's parsed one, is what getString later decodes
            // with.
            respCharset = getMethod.getResponseCharSet();
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                b = dis.readAll();
            }
            // Returns the connection to the manager for reuse; it runs only after the body has
            // been fully read.
            getMethod.releaseConnection();
            strLastURL = strURL;

        } catch (Exception e) {
            if (getMethod != null) {
                getMethod.abort();
            }
        }
        return b;
    }

    /**
     * Decodes the fetched bytes with the recorded charset. The result is "" when nothing was
     * fetched, and also "" when the charset name is unsupported, because the exception is caught
     * and strRet keeps its initial value.
     */
    public String getString(String strURL) {
        String strRet = "";
        byte byteRet[] = getByte(strURL);
        respBuffer = byteRet;

        if (byteRet == null) {
            strRet = "";
        } else if (this.respCharset != null && this.respCharset.length() > 0) {
            try {
                strRet = new String(byteRet, this.respCharset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("no charset");
            strRet = new String(byteRet);
        }
        return strRet;
    }

    /**
     * Turns each map entry into a form pair in keySet order; POST bodies therefore follow the
     * map's iteration order.
     */
    public byte[] doPost(String strURL, Map<String, String> map) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (String key : map.keySet()) {
            String value = map.get(key);
            list.add(new NameValuePair(key, value));
        }
        NameValuePair data[] = new NameValuePair[list.size()];
        list.toArray(data);
        return doPost(strURL, data);
    }

    public byte[] doPost(String strURL, NameValuePair data[]) {
        respBuffer = post(strURL, data);
        return respBuffer;
    }

    /**
     * Sends the bytes as the raw request body. commit sets Referer again afterwards and prefers
     * the configured referer when one exists.
     */
    public byte[] doPost(String strURL, byte bytes[]) {
        PostMethod postMethod = new PostMethod(strURL);
        postMethod.setRequestHeader("Referer", strLastURL);
        postMethod.setRequestBody(new ByteArrayInputStream(bytes));
        return doPost(strURL, postMethod);
    }

    /**
     * Reads the whole reply, releases the connection and records the URL; unlike doPost with form
     * pairs it does not fill respBuffer.
     */
    public byte[] doPost(String strURL, PostMethod postMethod) {
        InputStream is = commit(postMethod);
        DataInputStream dis = new DataInputStream(is);
        byte b[] = dis.readAll();
        postMethod.releaseConnection();
        strLastURL = strURL;
        return b;
    }

    /**
     * Form-encodes the pairs as the body; a non-empty requestContentType set on the client
     * replaces the content type in commit.
     */
    public byte[] post(String strURL, NameValuePair data[]) {
        PostMethod postMethod = new PostMethod(strURL);
        postMethod.setRequestHeader("Referer", strLastURL);
        postMethod.setRequestBody(data);
        return doPost(strURL, postMethod);
    }

    /**
     * Runs every request. It first clears the previous response fields so a failed call leaves no
     * stale status, type, length, charset or encoding. It never throws: errors end up in
     * respStatusText with an "HttpException:", "IOException:" or "Exception:" prefix, and null is
     * returned.
     */
    private InputStream commit(HttpMethod httpMethod) {
        //清空上次返回数据
        respBuffer = null;
        respStatusCode = -1;
        respStatusText = "";
        respContentType = "";
        respContentLen = -1;
        respCharset = "";
        respContentEncoding = "";
        respGzipEncoding = false;
        is = null;

        try {
            // Accept and User-Agent are always sent, with empty values if nothing was configured.
            httpMethod.setRequestHeader("Accept", getRequestAccept());
            httpMethod.setRequestHeader("User-Agent", getRequestUserAgent());
            // Sent only when set, so a POST without one keeps its form content type.
            if (getRequestContentType().length() > 0) {
                httpMethod.setRequestHeader("Content-Type", getRequestContentType());
            }
            // Asks the server to keep the socket open so the connection manager can reuse it for
            // the next request.
            httpMethod.addRequestHeader("Connection", "keep-alive");
            httpMethod.addRequestHeader("x-forward-for",getRequestXForwardFor());
            if (requestRange.length() > 0) {
                httpMethod.setRequestHeader("Range", requestRange);
            }
            if (this.getReferer().length() > 0) {
                httpMethod.setRequestHeader("Referer", this.getReferer());
            } else {
                // Before the first request strLastURL is "", so that request goes out with an
                // empty Referer.
                httpMethod.setRequestHeader("Referer", this.strLastURL);
            }

            int iStatus = httpClient.executeMethod(httpMethod);
            // The status code and text are recorded for every response, including error statuses
            // whose body is discarded.
            respStatusCode = httpMethod.getStatusCode();
            respStatusText = httpMethod.getStatusText();

            // Only a 200, or a 206 for a range, exposes the body stream and the header-derived
            // fields. Every other status, redirects included, returns null.
            if (iStatus == HttpStatus.SC_OK || iStatus == HttpStatus.SC_PARTIAL_CONTENT) {

                is = httpMethod.getResponseBodyAsStream();
                if (httpMethod.getResponseHeader("Content-Type") != null) {
                    String contentType = httpMethod.getResponseHeader("Content-Type").getValue();
                    //contentType="text/html; charset=GB2312"; 去掉charset=前后空格
                    contentType = contentType.replace(" ", "");
                    setRespContentType(contentType);

                    String charset = waf.lang.String.subStringToEnd(contentType, "charset=");
                    // 只取charset=之后到下一个分号前的部分
                    charset = charset.split(";", 2)[0];

                    // The charset keeps the header's case, e.g. "GB2312", because only spaces were
                    // removed.
                    respCharset = charset;
                }

                if (httpMethod.getResponseHeader("Content-Length") != null) {
                    String contentLength = httpMethod.getResponseHeader("Content-Length").getValue();
                    // Lowercases the value, strips any "contentlength" text and semicolons, trims,
                    // then parses with -1 as the fallback. For example, " 1024; " becomes "1024"
                    // and then 1024.
                    contentLength = contentLength.toLowerCase();
                    contentLength = contentLength.replace("contentlength", "");
                    contentLength = contentLength.replace(";", "").trim();
                    int len = Converter.str2Int(contentLength, -1);

                    setRespContentLen(len);
                }

                if (httpMethod.getResponseHeader("Content-Encoding") != null) {
                    String contentEncoding = httpMethod.getResponseHeader("Content-Encoding").getValue();
                    contentEncoding = contentEncoding.toLowerCase();
                    setRespContentEncoding(contentEncoding);

                    // Uses a substring test, so "x-gzip" also counts as gzip.
                    if (contentEncoding.indexOf("gzip") >= 0) {
                        setRespGzipEncoding(true);
                    }
                }
            } else if (isRedirect(iStatus)) {
                String strProxyHost = httpClient.getHostConfiguration().getProxyHost();

                if (strProxyHost != null && strProxyHost.length() > 0) {

                }
            }
        } catch (HttpException e) {
            respStatusText = String.format("HttpException:%s", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            respStatusText = String.format("IOException:%s", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            respStatusText = String.format("Exception:%s", e.getMessage());
            e.printStackTrace();
        }
        return is;
    }

    /**
     * True only for 301, 302, 303 and 307.
     */
    private boolean isRedirect(int iStatus) {
        boolean bRet = false;
        if (iStatus == HttpStatus.SC_MOVED_TEMPORARILY || iStatus == HttpStatus.SC_MOVED_PERMANENTLY
                || iStatus == HttpStatus.SC_SEE_OTHER || iStatus == HttpStatus.SC_TEMPORARY_REDIRECT) {
            bRet = true;
        }
        return bRet;
    }

    static String getRedirectURL(HttpMethod httpMethod) {
        String strNewURL = "";
        Header hostHeader = httpMethod.getRequestHeader("host");
        Header locationHeader = httpMethod.getResponseHeader("location");
        if (locationHeader != null) {
            String newPath = locationHeader.getValue();
            if (newPath.length() >= 1 && newPath.substring(0, 1).equals("/")) {
                newPath = newPath.substring(1, newPath.length());
            }
            if (newPath.length() >= 2 && newPath.substring(0, 2).equals("./")) {
                newPath = newPath.substring(2, newPath.length());
            }

            if (newPath != null && !newPath.equals("")) {
                strNewURL = "http://" + hostHeader.getValue() + "/" + newPath;
            } else {
                strNewURL = "http://" + hostHeader.getValue();
            }
        }
        return strNewURL;
    }

    /**
     * Returns the same field as getStrLastURL.
     */
    public String getLastURL() {
        return strLastURL;
    }

    /**
     * Sent as the Accept header on every request; empty by default.
     */
    private String requestAccept = "";

    public String getRequestAccept() {
        return requestAccept;
    }

    public void setRequestAccept(String requestAccept) {
        this.requestAccept = requestAccept;
    }

    /**
     * Kept only for the openForGet path so that close can release its connection later.
     */
    private org.apache.commons.httpclient.methods.GetMethod getMethod = null;

    /**
     * Starts a GET that follows redirects and leaves the body in is. Read it with readBytes or
     * readString, then call close; the stream is null for statuses other than 200/206.
     */
    public void openForGet(String strURL) {
        getMethod = null;
        is = null;

        try {
            getMethod = new org.apache.commons.httpclient.methods.GetMethod(strURL);
            getMethod.setFollowRedirects(true);
            is = commit(getMethod);
            strLastURL = strURL;
        } catch (Exception e) {

        }
    }

    /**
     * Drains the stream left by openForGet; returns null when there is no stream, and stores a
     * non-null result in respBuffer.
     */
    public byte[] readBytes() {
        byte b[] = null;
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            b = dis.readAll();
            if (b != null) {
                setRespBuffer(b);
            }

        }
        return b;
    }

    /**
     * Reads at most maxLen bytes into a scratch buffer, then copies exactly the count read. With
     * maxLen 4096 and 1000 bytes available, the result is a 1000-byte array. On IOException it
     * returns null, and a negative maxLen throws from the array allocation.
     */
    public byte[] readBytes(int maxLen) {
        byte b[] = null;
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            try {
                byte b2[] = new byte[maxLen];
                int readedLen = dis.readFully(b2, maxLen);

                b = new byte[readedLen];
                System.arraycopy(b2, 0, b, 0, readedLen);
                b2 = null;

                if (b != null) {
                    setRespBuffer(b);
                }

            } catch (IOException e) {

            }
        }
        return b;
    }

    /**
     * When a charset was recorded, the bytes are gunzipped and decoded with it; a null result
     * becomes "". Without a charset the bytes are decoded with the platform charset and not
     * decompressed.
     */
    public String readGZipString() {
        String ret = "";
        byte b[] = readBytes();

        if (b != null) {
            if (this.respCharset != null && this.respCharset.length() > 0) {
                ret = GZip.uncompress(b, this.respCharset);
                if (ret == null) {
                    ret = "";
                }
            } else {
                System.out.println("no charset");
                ret = new String(b);
            }
        }
        return ret;
    }

    /**
     * Detects the charset only when none was recorded. In that case the bytes are decoded with the
     * platform charset and searched for "utf-8", then "gb2312", then "gbk", with the first match
     * winning. If the body contains <meta charset="utf-8"> and no charset is recorded, respCharset
     * becomes "utf-8"; if nothing matches, the bytes are decoded as gbk.
     */
    public String readString() {
        String ret = "";
        byte b[] = readBytes();
        if (b != null) {
            if (this.respCharset == null || this.respCharset.length() == 0) {
                ret = new String(b);
            }
            // 从内容中探测字符集
            if (ret.toLowerCase().indexOf("utf-8") > 0) {
                respCharset = "utf-8";
            } else if (ret.toLowerCase().indexOf("gb2312") > 0) {
                respCharset = "gb2312";
            } else if (ret.toLowerCase().indexOf("gbk") > 0) {
                respCharset = "gbk";
            }
            if (this.respCharset != null && this.respCharset.length() > 0) {
                ret = Converter.bytes2String(b, this.respCharset);
            } else {
                System.out.println("no charset");
                ret = Converter.bytes2String(b, "gbk");
            }
        }
        return ret;
    }

    /**
     * Applies the same detection as readString, but only to the first limitLen bytes, so a marker
     * past that limit is not seen.
     */
    public String readString(int limitLen) {
        String ret = "";
        byte b[] = readBytes(limitLen);
        if (b != null) {
            if (this.respCharset == null || this.respCharset.length() == 0) {
                ret = new String(b);
            }
            // 从内容中探测字符集
            if (ret.toLowerCase().indexOf("utf-8") > 0) {
                respCharset = "utf-8";
            } else if (ret.toLowerCase().indexOf("gb2312") > 0) {
                respCharset = "gb2312";
            } else if (ret.toLowerCase().indexOf("gbk") > 0) {
                respCharset = "gbk";
            }
            if (this.respCharset != null && this.respCharset.length() > 0) {
                ret = Converter.bytes2String(b, this.respCharset);
            } else {
                ret = Converter.bytes2String(b, "gbk");
                System.out.println("no charset" + this.getLastURL());
            }
        }
        return ret;
    }

    /**
     * Releases only the method opened by openForGet, then closes every idle pooled connection,
     * since the idle limit is 0. It does nothing if openForGet was never called or close already
     * ran.
     */
    public void close() {
        try {
            if (getMethod != null) {
                getMethod.releaseConnection();
                getMethod = null;
                httpClient.getHttpConnectionManager().closeIdleConnections(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStrLastURL() {
        return strLastURL;
    }

    /**
     * Changes the Referer fallback that the next request uses when no referer is configured.
     */
    public void setStrLastURL(String strLastURL) {
        this.strLastURL = strLastURL;
    }

}
