/*
 * Sends an activation request as a form-encoded POST and turns the server's reply into an
 * activation result and a user message. Callers build the body with clearParams and addParam, then
 * call start2, which runs the request on a new thread. run stores the outcome in the static
 * activated flag, in freeActivation and in message, which getMessage returns. The reply is read
 * only when the HTTP code is 200. Its status is the text after "status=" up to the next carriage
 * return.
 */
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ActivationClient implements Runnable {

    /**
     * Static, so the result is shared by every instance and outlives the client object; it is set
     * true only for status 1300 or 1301.
     */
    public static boolean activated = false;
    /**
     * 200 after a normal reply, -1 when the request throws; nothing else in this class reads it.
     */
    private int responseCode;
    private String message;
    /**
     * Form body built by addParam. It starts null, so clearParams must run before the first
     * addParam, which calls equals on it.
     */
    private String requestParams;
    /**
     * Copied from message before message is replaced, so the fallback failure text can embed the
     * unparsed reply.
     */
    private String rawResponse; // 服务器原始返回内容
    /**
     * True after status 1301 and false after 1300; every other outcome leaves it as it was.
     */
    public boolean freeActivation;

    /**
     * Runs the request on its own thread so the caller is not blocked; the result fields are set
     * only when run finishes.
     */
    public final void start2() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Throws NumberFormatException for non-numeric text, which the parsing catch in run turns into
     * the generic failure message.
     */
    private static int parseStatus(String s) {
        return Integer.valueOf(s).intValue();
    }

    public final String getMessage() { return message; }

    /**
     * Inserts "&" only when the body already holds a pair. From an empty body, addParam("a","1")
     * gives "a=1", then addParam("b","2") gives "a=1&b=2". Keys and values are appended as given,
     * with no URL encoding.
     */
    public final void addParam(String key, String value) {
        if (!this.requestParams.equals("")) {
            StringBuffer b = new StringBuffer(String.valueOf(this.requestParams));
            b.append("&");
            this.requestParams = b.toString();
        }
        StringBuffer b = new StringBuffer(String.valueOf(this.requestParams));
        b.append(key);
        b.append("=");
        b.append(value);
        this.requestParams = b.toString();
    }

    public final void clearParams() { this.requestParams = ""; }

    /**
     * synchronized, so two start2 calls on one instance run their requests one after the other
     * instead of interleaving writes to message.
     */
    public final synchronized void run() {
        message = "";
        HttpConnection hc = null;
        DataOutputStream dos = null;
        InputStream is = null;
        try {
            String url = Gamelet.instance.getAppProperty("Activation-URL"); // 计费网关地址，见 JAD
            hc = (HttpConnection)Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("X-Online-Host", "activation.example");
            hc.setRequestProperty("Accept", "*/*");
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Content-Length is set from this byte count, so it must come from the same bytes
            // written to the stream below.
            byte[] data = requestParams.toString().getBytes();
            hc.setRequestProperty("Content-Length", Integer.toString(data.length));

            dos = hc.openDataOutputStream();
            dos.write(data);
            dos.close();

            responseCode = hc.getResponseCode();
            if (responseCode == 200) {
                is = hc.openInputStream();
                // getLength is -1 when the server sends no length; nothing is read then and
                // message stays empty.
                int len = (int) hc.getLength();
                if (len > 0) {
                    byte[] res = new byte[len];
                    is.read(res);
                    message = new String(res);
                }
            } else {
                message = "1"; // 服务器返回非 200
            }
        } catch (Exception e) {
            System.out.println("error" + e.getMessage());
            responseCode = -1;
            message = "2"; // 请求异常
        } finally {
            try {
                if (hc != null) hc.close();
                if (dos != null) dos.close();
                if (is != null) is.close();
            } catch (Exception e) {}
        }

        // 根据服务器返回的状态码设置激活结果与提示信息
        rawResponse = message;
        // Non-200 and failed requests leave message as "1" or "2". The first substring then starts
        // past the end of the string and throws. Those cases, like an empty body, therefore reach
        // the fallback branch with that code in rawResponse.
        try {
            // 结果未使用，但返回内容过短时会抛出异常
            message.substring(message.indexOf("hRet=") + 5);
            String statusPart = message.substring(message.indexOf("status=") + 7);
            // For a body holding "status=1300\r\n", statusPart is "1300\r\n" and status is "1300".
            // With no carriage return after the status, substring(0, -1) throws and the fallback
            // message is used.
            String status = statusPart.substring(0, statusPart.indexOf("\r")).trim();
            if (status.trim().equals("1300")) {
                freeActivation = false;
                activated = true;
                message = "\u60a8\u5df2\u8d2d\u4e70\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u6263\u8d3912\u5143,\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002\uff08\u72b6\u6001\u7801\uff1a1300\uff09";
            } else if (status.trim().equals("1301")) {
                activated = true;
                freeActivation = true;
                message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002\uff08\u72b6\u6001\u7801\uff1a1301\uff09";
            } else if (status.trim().equals("1312")) {
                activated = false;
                message = "\u7528\u6237\u8bf7\u6c42\u6d88\u8d39\u4e1a\u52a1\u6240\u5c5e\u7684\u5957\u9910\u4e0d\u5b58\u5728\u8ba2\u8d2d\u5173\u7cfb\uff08\u72b6\u6001\u7801\uff1a1312\uff09";
            } else if (status.trim().equals("1316")) {
                activated = false;
                message = "\u7528\u6237\u4e0d\u5b58\u5728\u8be5\u5957\u9910\u8ba2\u8d2d\u5173\u7cfb\uff08\u72b6\u6001\u7801\uff1a1316\uff09";
            } else if (status.trim().equals("115")) {
                activated = false;
                message = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d\uff08\u72b6\u6001\u7801\uff1a115\uff09";
            } else if (status.trim().equals("118")) {
                activated = false;
                message = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a118\uff09";
            } else if (status.trim().equals("139")) {
                activated = false;
                message = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a139\uff09";
            } else if (status.trim().equals("140")) {
                activated = false;
                message = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a140\uff09";
            } else if (status.trim().equals("141")) {
                activated = false;
                message = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a141\uff09";
            } else if (status.trim().equals("1832")) {
                activated = false;
                message = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c\u656c\u8bf7\u671f\u5f85\uff08\u72b6\u6001\u7801\uff1a1832\uff09";
            } else if (status.trim().equals("1836")) {
                activated = false;
                message = "\u6b64\u4e1a\u52a1\u4ee3\u6d4b\u8bd5\uff08\u72b6\u6001\u7801\uff1a1836\uff09";
            } else if (status.trim().equals("1874")) {
                activated = false;
                message = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a1874\uff09";
            } else if (status.trim().equals("1875")) {
                activated = false;
                message = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b\u673a\u53f7\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff08\u72b6\u6001\u7801\uff1a1875\uff09";
            } else if (status.trim().equals("1877")) {
                activated = false;
                message = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee\uff08\u72b6\u6001\u7801\uff1a1877\uff09";
            } else if (parseStatus(status) >= 9000) {
                activated = false;
                message = "\u7cfb\u7edf\u7e41\u5fd9,\u73b0\u5728\u65e0\u6cd5\u4f7f\u7528,\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\uff08\u72b6\u6001\u7801\uff1a"
                        + parseStatus(status) + "\uff09";
            } else {
                // Any other numeric code below 9000 ends here, and the status text is shown as
                // received.
                activated = false;
                message = "\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1a" + status
                        + "\uff09\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5";
            }
        } catch (Exception e) {
            // Any exception during parsing lands here, and the whole raw reply is shown in place
            // of a status code.
            activated = false;
            message = "\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1a" + rawResponse
                    + "\uff09\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5";
        }

        ((GameCanvas) null).onActivationFinished();
    }
}
