// Stand-in for the game's server (the purchase exchange): a loopback HTTP server at U:apiSrv taking POSTs at
// U:apiSrv + url.6. It decrypts the body with the IAP:key AES key, reads uid, purch (the store's purchase JSON,
// URL-encoded) and sig, checks the store's signature, and credits the purchase's worth (the number the product id
// ends with, in yen and coins) to the user's balance once per order: JSON result (0 credited, 1 already credited,
// 2 unreadable request or unknown product), worth, money (the balance).
package jp.co.obranix.framework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GameServer
{
    private static HttpServer                  server_;
    private static byte[]                      key_;
    private static String                      movedTo_;
    private static final Map<String, Integer>  balance_  = new HashMap<String, Integer>();
    private static final Set<String>           credited_ = new HashSet<String>();
    private static final List<String>          received_ = new ArrayList<String>();

    // starts the server once, at U:apiSrv; if that port is taken (another run on this machine, or another
    // Robolectric sandbox), at a free loopback port, and then points U:apiSrv there at each start
    public static synchronized void start()
    {
        try {
            if (server_ == null) {
                final URL api = new URL(Engine.get("U:apiSrv"));
                key_ = Arrays.copyOf(Engine.get("IAP:key").getBytes(StandardCharsets.UTF_8), 32);
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
                }
                catch (final BindException taken) {
                    server = HttpServer.create(new InetSocketAddress(api.getHost(), 0), 0);
                    movedTo_ = new URL(api.getProtocol(), api.getHost(), server.getAddress().getPort(), api.getFile()).toString();
                }
                server.createContext(new URL(Engine.get("U:apiSrv") + Engine.get("url.6")).getPath(), GameServer::exchange);
                server.start();
                server_ = server;
            }
            if (movedTo_ != null) {
                Engine.set("U:apiSrv", movedTo_);
            }
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    // a new account book: no balances, no requests
    public static synchronized void reset()
    {
        balance_.clear();
        received_.clear();
    }

    // the decrypted bodies of the requests so far
    public static synchronized List<String> received()
    {
        return new ArrayList<String>(received_);
    }

    private static void exchange(final HttpExchange ex) throws IOException
    {
        String answer;
        try {
            final byte[] body = ex.getRequestBody().readAllBytes();
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_, "AES"), new IvParameterSpec(body, 0, 16));
            final String form = new String(cipher.doFinal(body, 16, body.length - 16), StandardCharsets.UTF_8);
            final Map<String, String> fields = new HashMap<String, String>();
            for (final String kv : form.split("&")) {
                final int eq = kv.indexOf('=');
                fields.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
            final String purch = URLDecoder.decode(fields.get("purch"), "UTF-8");
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(PlayStore.publicKey());
            verifier.update(purch.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(fields.get("sig")))) {
                throw new SecurityException("purchase not signed by the store");
            }
            final JSONObject p = new JSONObject(purch);
            final int worth = Integer.parseInt(p.getString("productId").replaceAll("^.*?(\\d+)$", "$1"));
            answer = credit(form, fields.get("uid"), p.getString("orderId"), worth);
        }
        catch (final Exception ignored) {
            answer = "{\"result\":2,\"worth\":0,\"money\":0}";
        }
        final byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static synchronized String credit(final String form, final String uid, final String orderId, final int worth) throws Exception
    {
        received_.add(form);
        final boolean fresh = credited_.add(orderId);
        final int money = (balance_.containsKey(uid) ? balance_.get(uid) : 0) + (fresh ? worth : 0);
        balance_.put(uid, money);
        return new JSONObject().put("result", fresh ? 0 : 1).put("worth", worth).put("money", money).toString();
    }
}
