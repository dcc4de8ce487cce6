// Stand-in for the operator's billing gateway (China Mobile's OrderSingleGame service),
// which can't be had here: a plain HTTP server on this machine that takes the order POST
// and answers with a status line that ActivationClient parses. It answers unpaid (115);
// only a test's own call, new BillingGateway(port, "1300"), makes it answer paid.
// Start:  java stubs/billing/BillingGateway.java [port]     (default 8080, 127.0.0.1 only)

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BillingGateway {
    public static final String UNPAID = "115";
    private final HttpServer server;
    public volatile String lastOrder = "";

    public BillingGateway(int port, final String status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", (HttpExchange ex) -> {
            InputStream in = ex.getRequestBody();
            StringBuilder order = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) order.append((char) c);
            lastOrder = order.toString();
            byte[] body = ("hRet=" + (status.equals("1300") ? 0 : 1) + "\r\nstatus=" + status + "\r\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BillingGateway gateway = new BillingGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080, UNPAID);
        System.out.println("billing gateway stand-in on 127.0.0.1:" + gateway.port() + ", answering unpaid");
    }
}
