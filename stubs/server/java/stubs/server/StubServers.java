// Stand-in for the app's servers (not part of the app): starts the stub API (HTTP 80, HTTPS 443) and the chat
// server (4300) in one process, and lets tests start that process, reuse it and reset its store.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * {@code java -cp <test class path> stubs.server.StubServers [--http 80] [--https 443] [--chat 4300]
 * [--seed stubs/server/seed.json] [--hosts stubs/hosts] [--dir target/stub-server]}.
 * The HTTPS certificate (self-signed, one SAN per host name of the hosts file) is made with keytool into
 * {@code <dir>/server.jks}; its trust store is {@code <dir>/truststore.jks}, password {@value #TRUST_PASSWORD}.
 */
public final class StubServers {
    public static final String TRUST_PASSWORD = "changeit";
    /** The loopback address the servers listen on; the hosts file maps every name to it. */
    public static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");
    static final String PING_REPLY = "idolinkz-stub-servers";
    private static final String READY = "STUB SERVERS READY";

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int httpPort = Integer.parseInt(opt.getOrDefault("http", String.valueOf(port("http", 80))));
        int httpsPort = Integer.parseInt(opt.getOrDefault("https", String.valueOf(port("https", 443))));
        int chatPort = Integer.parseInt(opt.getOrDefault("chat", String.valueOf(port("chat", 4300))));
        Path seed = Paths.get(opt.getOrDefault("seed", "stubs/server/seed.json")).toAbsolutePath();
        Path hosts = Paths.get(opt.getOrDefault("hosts", "stubs/hosts")).toAbsolutePath();
        Path dir = Files.createDirectories(Paths.get(opt.getOrDefault("dir", "target/stub-server")).toAbsolutePath());

        Store.load(seed);
        ApiServer api = new ApiServer(httpPort, httpsPort, tls(dir, hostNames(hosts)), dir, seed);
        ChatServer chat = new ChatServer(chatPort);
        api.start();
        chat.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            chat.stop();
            api.stop();
        }));
        System.out.println(READY + " http=" + httpPort + " https=" + httpsPort + " chat=" + chatPort
                + " truststore=" + dir.resolve("truststore.jks") + " password=" + TRUST_PASSWORD);
        System.out.flush();
    }

    /**
     * Makes sure the servers answer on {@link #ADDRESS}, starting them in a separate JVM (killed when this JVM exits)
     * when they do not; also points javax.net.ssl.trustStore at their trust store unless it is already set.
     */
    public static synchronized void ensureRunning() {
        Path base = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        Path dir = base.resolve("target/stub-server");
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.jks").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        }
        if (answers()) {
            return;
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dstub.address=" + ADDRESS, "-cp", cp,
                StubServers.class.getName(), "--http", String.valueOf(port("http", 80)),
                "--https", String.valueOf(port("https", 443)), "--chat", String.valueOf(port("chat", 4300)),
                "--seed", base.resolve("stubs/server/seed.json").toString(),
                "--hosts", base.resolve("stubs/hosts").toString(), "--dir", dir.toString()));
        try {
            Files.createDirectories(dir);
            Path log = dir.resolve("server.log");
            Process process = new ProcessBuilder(cmd).directory(base.toFile()).redirectErrorStream(true)
                    .redirectOutput(log.toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long deadline = System.currentTimeMillis() + 90000;
            while (!answers()) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IllegalStateException("stub servers did not start, see " + log + ":\n"
                            + new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stub servers", e);
        }
    }

    /** Whether the chat server has a client signed in as the user with this guid. */
    public static boolean signedIn(String guid) {
        String reply = request("GET /__stub/signed-in/" + guid + " HTTP/1.0\r\n\r\n");
        return reply != null && reply.endsWith("true");
    }

    /** Reloads the store from the seed file, dropping everything the calls so far have written. */
    public static void reset() {
        String reply = request("POST /__stub/reset HTTP/1.0\r\nContent-Length: 0\r\n\r\n");
        if (reply == null || !reply.contains("\"status\":true")) {
            throw new IllegalStateException("stub store reset failed: " + reply);
        }
    }

    private static int port(String name, int dflt) {
        return Integer.getInteger("stub." + name + ".port", dflt);
    }

    private static boolean answers() {
        String ping = request("GET /__stub/ping HTTP/1.0\r\n\r\n");
        return ping != null && ping.endsWith(PING_REPLY) && open(port("https", 443)) && open(port("chat", 4300));
    }

    private static boolean open(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ADDRESS, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String request(String head) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ADDRESS, port("http", 80)), 1000);
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    private static List<String> hostNames(Path hosts) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
            String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i]);
            }
        }
        return names;
    }

    /** Server key and trust store for every host name, made with keytool once per set of names. */
    private static SSLContext tls(Path dir, List<String> names) throws Exception {
        Path keyStore = dir.resolve("server.jks");
        Path trustStore = dir.resolve("truststore.jks");
        Path cert = dir.resolve("server.cer");
        Path stamp = dir.resolve("san.txt");
        String san = "SAN=dns:" + String.join(",dns:", names) + ",ip:" + ADDRESS;
        if (!Files.exists(keyStore) || !Files.exists(trustStore) || !Files.exists(stamp)
                || !new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(san)) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Files.deleteIfExists(cert);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=beta.appserver.example, O=Idolinkz stub servers",
                    "-ext", san, "-keystore", keyStore.toString(), "-storetype", "JKS",
                    "-storepass", TRUST_PASSWORD, "-keypass", TRUST_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(), "-storepass", TRUST_PASSWORD,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "JKS", "-storepass", TRUST_PASSWORD);
            Files.write(stamp, san.getBytes(StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, TRUST_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TRUST_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }
}
