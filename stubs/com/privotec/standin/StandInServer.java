// Stand-in for the network between the app and Google's web services and the tile servers: a
// local HTTP server that is the JVM's HTTP and HTTPS proxy. Absolute-URI requests are answered
// directly; CONNECT tunnels end in TLS with a certificate for the asked host, signed by a CA made
// at start and trusted by the run. The answers come from StandInServices; nothing leaves the host.
package com.privotec.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    private static final String PORT_PROPERTY = "standin.port";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final byte[] SHA256_RSA = {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 13, 1, 1, 11};
    private static final byte[] COMMON_NAME = {6, 3, 0x55, 4, 3};
    private static final byte[] BASIC_CONSTRAINTS = {6, 3, 0x55, 0x1d, 0x13};
    private static final byte[] SUBJECT_ALT_NAME = {6, 3, 0x55, 0x1d, 0x11};
    private static final String CA_NAME = "Stand-in CA";

    private static final Map<String, SSLContext> sHostContexts = new ConcurrentHashMap<>();
    private static final AtomicInteger sSerial = new AtomicInteger(1);
    private static KeyPair sCaKeys;
    private static KeyPair sHostKeys;
    private static X509Certificate sCaCert;

    private StandInServer() {
    }

    /** Starts the server once per JVM, points the proxy settings at it, trusts its CA; returns its port. */
    public static synchronized int start() throws Exception {
        // A later call in the same JVM reuses the port kept in this property rather than opening a
        // second server.
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) {
            return Integer.parseInt(running);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        sCaKeys = generator.generateKeyPair();
        sHostKeys = generator.generateKeyPair();
        sCaCert = certificate(CA_NAME, sCaKeys.getPublic(), null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", sCaCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        // After this, connections built from the default SSL context or from HttpsURLConnection's
        // default factory trust only this CA, not the platform's usual roots.
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket(0, 50, loopback);
        String port = String.valueOf(server.getLocalPort());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", loopback.getHostAddress());
            System.setProperty(scheme + ".proxyPort", port);
        }
        // With the list cleared, requests to localhost and loopback addresses also go through this
        // proxy, which the JVM's default list would send direct.
        System.clearProperty("http.nonProxyHosts");
        System.setProperty(PORT_PROPERTY, port);
        return server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            String[] request = readRequestLine(s.getInputStream());
            if (request != null && "CONNECT".equals(request[0])) {
                String host = request[1].substring(0, request[1].lastIndexOf(':'));
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // All hosts share one key pair and only the certificate differs by host name; each
                // host's context is built once and then cached.
                SSLContext context = sHostContexts.computeIfAbsent(host, StandInServer::hostContext);
                try (SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                    tls.setUseClientMode(false);
                    // Requests on the tunnel are answered in turn by path and query alone; the
                    // method and headers are not looked at, and a request body is not read.
                    for (String[] r = readRequestLine(tls.getInputStream()); r != null; r = readRequestLine(tls.getInputStream())) {
                        respond(tls.getOutputStream(), host, r[1]);
                    }
                }
            } else {
                for (String[] r = request; r != null; r = readRequestLine(s.getInputStream())) {
                    // absolute form: http://host[:port]/path?query
                    String rest = r[1].substring(r[1].indexOf("//") + 2);
                    int slash = rest.indexOf('/');
                    String host = (slash < 0 ? rest : rest.substring(0, slash)).replaceFirst(":\\d+$", "");
                    respond(s.getOutputStream(), host, slash < 0 ? "/" : rest.substring(slash));
                }
            }
        } catch (Exception e) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    private static void respond(OutputStream out, String host, String pathAndQuery) throws IOException {
        int q = pathAndQuery.indexOf('?');
        StandInServices.Answer a = StandInServices.answer(host, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? "" : pathAndQuery.substring(q + 1));
        // Every status other than 200 carries the reason phrase Error, and only the type and
        // length headers are sent.
        String head = "HTTP/1.1 " + a.status + (a.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + a.type
                + "\r\nContent-Length: " + a.body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(a.body);
        out.flush();
    }

    /** Reads the request head up to its blank line; returns the request line's words. */
    private static String[] readRequestLine(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int ends = 0;
        while (ends < 4 && (c = in.read()) != -1) {
            head.write(c);
            ends = (c == '\r' || c == '\n') ? ends + 1 : 0;
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int eol = text.indexOf("\r\n");
        String[] words = (eol < 0 ? text : text.substring(0, eol)).split(" ");
        return words.length < 3 ? null : words;
    }

    private static SSLContext hostContext(String host) {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            Certificate[] chain = {certificate(host, sHostKeys.getPublic(), host), sCaCert};
            keys.setKeyEntry("host", sHostKeys.getPrivate(), PASSWORD, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An X.509 v3 certificate signed by the CA: the CA's own when dnsName is null, else a host's. */
    private static X509Certificate certificate(String name, PublicKey key, String dnsName) throws Exception {
        byte[] algorithm = der(0x30, SHA256_RSA, new byte[]{5, 0});
        byte[] validity = der(0x30, der(0x17, ascii("000101000000Z")), der(0x17, ascii("491231235959Z")));
        byte[] extension = dnsName == null
                ? der(0x30, BASIC_CONSTRAINTS, der(1, new byte[]{-1}), der(4, der(0x30, der(1, new byte[]{-1}))))
                : der(0x30, SUBJECT_ALT_NAME, der(4, der(0x30, der(0x82, ascii(dnsName)))));
        byte[] tbs = der(0x30, der(0xa0, der(2, new byte[]{2})),
                der(2, BigInteger.valueOf(sSerial.getAndIncrement()).toByteArray()), algorithm,
                x500Name(CA_NAME), validity, x500Name(name), key.getEncoded(), der(0xa3, der(0x30, extension)));
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(sCaKeys.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] der = der(0x30, tbs, algorithm, der(3, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] x500Name(String commonName) {
        return der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** One DER tag-length-value holding the parts in order. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n >= 256) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 128) {
            out.write(0x81);
        }
        out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
