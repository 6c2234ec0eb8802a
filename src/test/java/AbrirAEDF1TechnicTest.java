/*
 * Tests AbrirAEDF1Technic against a loopback HTTP server that serves a jar built from the
 * TechnicLauncher class, with the download address and expected SHA-256 passed in through system
 * properties. Prepare mode must print the launcher path, write the profile marker and settings,
 * and reuse the jar without a second download. Dialog mode must do nothing on Cancel and start the
 * launcher on OK. Folders that are not this profile, or a download whose hash differs, must be
 * refused with a fixed message. All tests share the server, its request counter and the served
 * bytes, which one test swaps and restores.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbrirAEDF1TechnicTest {
    /**
     * Counts every request the server answers, so a test can show that a second prepare downloaded
     * nothing.
     */
    static final AtomicInteger requests = new AtomicInteger();
    static HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test thread may swap it.
     */
    static volatile byte[] served;

    // Serves the stand-in launcher in place of the Technic site. This runs before anything touches
    // AbrirAEDF1Technic, whose OFFICIAL and SHA read the settings once.
    @BeforeAll
    static void serveLauncher() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Main-Class attribute names the jar's only entry as its entry point.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "TechnicLauncher");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new JarEntry("TechnicLauncher.class"));
            out.write(TechnicLauncher.class.getResourceAsStream("TechnicLauncher.class").readAllBytes());
        }
        served = jar.toByteArray();
        // Port 0 lets the system pick a free port, which is read back when the download address is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served;
            exchange.sendResponseHeaders(200, body.length);
            try (var out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty("aedf1.official", "http://127.0.0.1:" + server.getAddress().getPort() + "/TechnicLauncher.jar");
        // The hash covers the exact served bytes in lowercase hex, so changing served makes the
        // next download fail the check.
        System.setProperty("aedf1.sha", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(served)));
    }

    @AfterAll
    static void stopServer() { server.stop(0); }

    /**
     * Captures what main prints and restores System.out in the finally block even if main throws;
     * trim drops the trailing line break.
     */
    static String prepareMode(Path folder) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try { AbrirAEDF1Technic.main(new String[] {"--preparar", folder.toString()}); } finally { System.setOut(out); }
        return printed.toString("UTF-8").trim();
    }

    @Test
    void prepareModePrintsTheLauncherAndReusesIt(@TempDir Path temp) throws Exception {
        Path folder = temp.resolve("perfil");
        String printed = prepareMode(folder);
        // The expected path uses the folder's real path, because prepare has created the folder
        // and the printed path must match it exactly.
        Path launcher = folder.toRealPath().resolve("TechnicLauncher-1183.jar");
        assertEquals(launcher.toString(), printed);
        assertEquals(AbrirAEDF1Technic.MARK, Files.readString(folder.resolve(".perfil-samplestudio")));
        assertEquals("{\"directory\":\"portable\"}\n", Files.readString(folder.resolve("technic/settings.json")));
        assertArrayEquals(served, Files.readAllBytes(launcher));
        // Recording the count first lets the second call prove that the existing launcher was
        // reused rather than fetched again.
        int before = requests.get();
        assertEquals(printed, prepareMode(folder));
        assertEquals(before, requests.get());
    }

    // Answers the confirm dialog that main shows, as a user would.
    static void answerDialog(int answer) {
        // Started before main, because main's modal dialog blocks; every 100 ms it looks for a
        // showing JDialog, sets the answer on the JOptionPane at index 0 of its content pane to
        // close it, and then stops itself.
        new Timer(100, event -> {
            for (Window window : Window.getWindows()) if (window.isShowing() && window instanceof JDialog) {
                ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).setValue(answer);
                ((Timer) event.getSource()).stop();
            }
        }).start();
    }

    @Test
    void dialogModeStartsTheLauncherOnlyAfterOk(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // Points the home folder at the temp directory so dialog mode writes there, and restores
        // it afterwards.
        System.setProperty("user.home", home.toString());
        try {
            answerDialog(JOptionPane.CANCEL_OPTION);
            AbrirAEDF1Technic.main(new String[0]);
            assertFalse(Files.exists(home.resolve("SampleStudio")));
            answerDialog(JOptionPane.OK_OPTION);
            AbrirAEDF1Technic.main(new String[0]);
        } finally { System.setProperty("user.home", userHome); }
        Path arguments = home.resolve("SampleStudio/Technic-AEDF1/launcher-args.txt");
        // The launcher runs on its own, so this polls up to 300 times at 100 ms, about 30 seconds,
        // until all four argument lines are written.
        for (int wait = 0; wait < 300 && !(Files.exists(arguments) && Files.readAllLines(arguments).size() == 4); wait++) Thread.sleep(100);
        assertEquals(List.of("-platformApiUrl", AbrirAEDF1Technic.ROOT + "platform/", "-solderApiUrl", AbrirAEDF1Technic.ROOT + "catalog/"), Files.readAllLines(arguments));
    }

    /**
     * Expects prepare to throw an IOException whose message equals the given text exactly.
     */
    static void refused(String message, Path folder) {
        assertEquals(message, assertThrows(IOException.class, () -> AbrirAEDF1Technic.prepare(folder)).getMessage());
    }

    @Test
    void prepareRefusesFoldersThatAreNotThisProfile(@TempDir Path temp) throws Exception {
        // A non-empty folder without the marker file counts as foreign.
        Path used = Files.createDirectories(temp.resolve("usada"));
        Files.writeString(used.resolve("outro.txt"), "x");
        refused("Escolha uma pasta vazia para o novo Technic.", used);
        Path other = Files.createDirectories(temp.resolve("outra"));
        Files.writeString(other.resolve(".perfil-samplestudio"), "outra-instalacao");
        refused("A pasta já pertence a outra instalação.", other);
        Path moved = Files.createDirectories(temp.resolve("movida/technic"));
        // The marker is valid here, so the refusal comes from settings.json naming a directory
        // other than portable.
        Files.writeString(moved.resolve("../.perfil-samplestudio"), AbrirAEDF1Technic.MARK);
        Files.writeString(moved.resolve("settings.json"), "{\"directory\":\"/outro\"}");
        refused("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.", moved.getParent());
        Path changed = temp.resolve("mudou");
        // prepare returns the launcher path; appending one byte changes its hash, so a later
        // prepare must refuse the folder.
        Files.writeString(AbrirAEDF1Technic.prepare(changed), "x", StandardOpenOption.APPEND);
        refused("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.", changed);
        // A symbolic link to a valid profile is still refused.
        refused("Escolha uma pasta própria da instalação.", Files.createSymbolicLink(temp.resolve("atalho"), changed));
    }

    @Test
    void aDownloadThatDoesNotMatchLeavesNothing(@TempDir Path folder) throws Exception {
        byte[] launcher = served;
        // Restored in finally so later tests download the real jar again.
        served = "outro conteúdo".getBytes("UTF-8");
        try { refused("O download do site do Technic divergiu. Interrompido.", folder); } finally { served = launcher; }
        // After the failed check only the marker and the technic folder remain, with no launcher
        // jar left behind.
        try (var names = Files.list(folder)) {
            assertEquals(Set.of(".perfil-samplestudio", "technic"), names.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
    }
}
