package it.calnodex.mycommand_bungee;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in proxy of stubs/ on the built plug-in jar in a folder of its own, as the README
 * starts it, types on its console and collects what it prints.
 */
class StandInProxy {

    /**
     * The build must set plugin.jar; proxy.classpath and the -proxy jar are looked up beside it.
     */
    private static final Path PLUGIN_JAR = Path.of(System.getProperty("plugin.jar"));

    private final Process process;
    private final BufferedReader output;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();

    /** A run folder with the plug-in jar in plugins/ and, with testFiles, the test's config files. */
    static Path folder(Path dir, boolean testFiles) throws IOException {
        Path data = Files.createDirectories(dir.resolve("plugins/BMyCmd"));
        // Files.copy fails when the jar is already there, so folder runs once per directory and
        // later proxies use new StandInProxy(dir).
        Files.copy(PLUGIN_JAR, dir.resolve("plugins").resolve(PLUGIN_JAR.getFileName()));
        for (String file : testFiles ? List.of("config.yml", "commands.yml") : List.<String>of()) {
            Files.copy(StandInProxy.class.getResourceAsStream("/" + file), data.resolve(file));
        }
        return dir;
    }

    StandInProxy(Path dir) throws IOException {
        Path target = PLUGIN_JAR.getParent();
        // The proxy classes are in the jar named like the plug-in's with -proxy before .jar.
        String classpath = PLUGIN_JAR.toString().replace(".jar", "-proxy.jar") + java.io.File.pathSeparator
                + Files.readString(target.resolve("proxy.classpath")).trim();
        // lobby comes first, so joining players land on it unless redirected; errors share the
        // output so stack traces reach lines.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "net.md_5.bungee.BungeeCord", "lobby", "legacy")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // A proxy still running after 60 seconds is killed, so await and stop end instead of
        // blocking the test.
        CompletableFuture.runAsync(process::destroy, CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS));
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        console = new OutputStreamWriter(process.getOutputStream(), UTF_8);
    }

    StandInProxy send(String... commands) throws IOException {
        for (String command : commands) {
            console.write(command + "\n");
        }
        // Without the flush the proxy may never see the lines while await blocks on its output.
        console.flush();
        return this;
    }

    /** Reads what the proxy prints up to a line that contains text. */
    StandInProxy await(String text) throws IOException {
        // Lines after the match stay unread for the next await or stop.
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            lines.add(line);
            if (line.contains(text)) {
                return this;
            }
        }
        return fail("The proxy ended without printing " + text + ":\n" + String.join("\n", lines));
    }

    /** Ends the console input and returns every line the proxy printed. */
    List<String> stop() throws IOException, InterruptedException {
        // Closing standard input ends the proxy's console loop, after which it waits for scheduled
        // tasks and exits.
        console.close();
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            lines.add(line);
        }
        process.waitFor();
        return lines;
    }

    /** The lines sent to one player or the console, in order. */
    static List<String> to(String name, List<String> lines) {
        List<String> sent = new ArrayList<>();
        for (String line : lines) {
            // "Alex tab: ..." lines are not matched, since only "name: " right after the name
            // counts.
            if (line.startsWith(name + ": ")) {
                sent.add(line.substring(name.length() + 2));
            }
        }
        return sent;
    }
}
