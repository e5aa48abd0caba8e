/*
 * Starts the python stub servers in one child process, on ports the system picks. It gives tests
 * their base urls, host strings in the form the programs take, settings files, and authenticated
 * reads of octane and alm state. The constructor blocks until the process has printed a name and
 * url line for all four servers, so url is complete as soon as construction ends. run swaps
 * System.out to capture a program's output and echoes it afterwards. Each instance owns its
 * process until close destroys it.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Starts the server stand-ins of stubs/ on free ports for one test, and reads their state back. */
class Stubs implements AutoCloseable {
    /**
     * Like Runnable but allowed to throw checked exceptions, so main calls and reflective invokes
     * can be passed as lambdas.
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Server name (octane, jira, alm, azure) mapped to its base url, filled by the constructor
     * from the process output.
     */
    final Map<String, String> url = new HashMap<>();
    private final Process process;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Port 0 lets the system choose free ports. Extra options such as --data follow the port
     * flags.
     */
    Stubs(String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/servers.py",
                "--octane-port", "0", "--jira-port", "0", "--alm-port", "0", "--azure-port", "0"));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reads "name url" lines until four distinct names are known. End of stream before that
        // means the process exited, and the exception reports the urls seen so far.
        while (url.size() < 4) {
            String line = out.readLine();
            if (line == null) {
                throw new IOException("the stand-ins did not start: " + url);
            }
            url.put(line.split(" ")[0], line.split(" ")[1]);
        }
    }

    /** The stand-ins started on stubs/seed.json as changed by change, written to dir. */
    static Stubs withSeed(Path dir, Consumer<JSONObject> change) throws IOException {
        // The seed is read fresh from disk on each call, so changes from earlier calls never build
        // up.
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/seed.json")));
        change.accept(seed);
        Path data = dir.resolve("seed.json");
        Files.writeString(data, seed.toString());
        return new Stubs("--data", data.toString());
    }

    @Override
    public void close() {
        // Process.destroy asks the process to end and does not wait for it.
        process.destroy();
    }

    /** host:port of a stand-in, as the programs take it. */
    String host(String server) {
        return url.get(server).substring("http://".length());
    }

    /** Runs a program's main and gives what it printed. */
    static String run(Main main) throws Exception {
        // Restoring in finally means a failing program never leaves System.out redirected. The
        // captured text is echoed to the real stdout only when main returns normally.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(original);
        }
        original.print(printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** A sample settings file of samples/, pointed at these stand-ins and with its files in dir. */
    Path settings(String name, Path dir, String... replacements) throws IOException {
        // Sample urls on 8081, 8082 and 8083 are pointed at the octane, jira and alm servers. The
        // four file keys get dir plus a forward slash put before their value on each line, so a
        // bare file name lands in dir.
        String text = Files.readString(Path.of("samples", name + ".properties"))
                .replace("http://127.0.0.1:8081", url.get("octane")).replace("http://127.0.0.1:8082", url.get("jira"))
                .replace("http://127.0.0.1:8083", url.get("alm"))
                .replaceAll("(?m)^(DiffFile|inputReport|SummaryFile|JIRAquerytime)=", "$1=" + dir.toString().replace("\\", "/") + "/");
        // Replacements come as key and value pairs, each rewriting the whole line of that key. The
        // key is used as a regex, and a key absent from the sample changes nothing.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replaceAll("(?m)^" + replacements[i] + "=.*$", replacements[i] + "=" + replacements[i + 1]);
        }
        Path file = dir.resolve(name + ".properties");
        Files.writeString(file, text);
        return file;
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header, dropping its attributes, and joins
     * them into one Cookie header value.
     */
    private static String cookies(HttpResponse<?> response) {
        return String.join("; ", response.headers().allValues("set-cookie").stream().map(c -> c.split(";")[0]).toList());
    }

    /** GET of an Octane /api/ path, signed in with the seed's API key. */
    JSONObject octane(String path) throws Exception {
        // Signs in again on every call by posting the client id and secret as JSON, then sends its
        // cookies with the GET.
        HttpResponse<String> signIn = send(HttpRequest.newBuilder(URI.create(url.get("octane") + "/authentication/sign_in"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"client_id\":\"1001_sync_key\",\"client_secret\":\"OctaneSecret1\"}")));
        return new JSONObject(send(HttpRequest.newBuilder(URI.create(url.get("octane") + "/api/shared_spaces/1001" + path))
                .header("Cookie", cookies(signIn))).body());
    }

    /** The status of an Octane sign-in with a user's name and password. */
    int octaneSignIn(String user, String password) throws Exception {
        // Only the status code is returned; the body is ignored.
        return send(HttpRequest.newBuilder(URI.create(url.get("octane") + "/authentication/sign_in"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("user", user).put("password", password).toString()))).statusCode();
    }

    /** GET of an ALM /qcbin/ path, in a new session of the seed's user. */
    JSONObject alm(String path) throws Exception {
        // Three requests: authenticate with basic auth to get the first cookies, open a site
        // session with them, then GET with both cookie sets joined.
        String basic = "Basic " + Base64.getEncoder().encodeToString("almadmin:AlmPass1".getBytes());
        String lwsso = cookies(send(HttpRequest.newBuilder(URI.create(url.get("alm") + "/qcbin/authentication-point/authenticate"))
                .header("Authorization", basic)));
        String session = cookies(send(HttpRequest.newBuilder(URI.create(url.get("alm") + "/qcbin/rest/site-session"))
                .header("Cookie", lwsso).POST(HttpRequest.BodyPublishers.noBody())));
        return new JSONObject(send(HttpRequest.newBuilder(URI.create(url.get("alm") + "/qcbin" + path))
                .header("Cookie", lwsso + "; " + session)).body());
    }
}
