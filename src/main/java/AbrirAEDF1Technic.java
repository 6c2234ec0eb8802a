/*
 * Prepares a separate launcher profile in a folder and starts the launcher from it. `prepare`
 * claims the folder with a marker file and forces portable settings. It downloads the launcher jar
 * only if absent, and checks it against a SHA-256 hash. `main` either prints the prepared jar path
 * (`--preparar <folder>`) or asks for confirmation, then runs the jar with this program's API
 * URLs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class AbrirAEDF1Technic {
    /**
     * Base URL for both API arguments passed to the launcher; it must end in a slash because
     * "platform/" and "catalog/" are appended directly.
     */
    static final String ROOT = "https://samplestudio.example/downloads/aedf1/technic-separado/api/";
    static final String OFFICIAL = System.getProperty("aedf1.official", "https://launcher.technicpack.net/launcher4/1183/TechnicLauncher.jar");
    /**
     * Compared by exact string equality with the output of `sha`, so an override must be lowercase
     * hexadecimal.
     */
    static final String SHA = System.getProperty("aedf1.sha", "1ed347b61959ffa8adb0764fa84bc1405a82a34f43277edef4f5fe3ce10d0d73");
    static final String MARK = "samplestudio-technic-portatil-1";

    /**
     * Streams the file in 64 KiB chunks, so memory use does not grow with file size, and returns
     * lowercase hex with two characters per byte.
     */
    static String sha(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns the signed byte into 0..255, so byte -1 prints as "ff" rather
        // than a sign-extended value.
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    static Path prepare(Path requested) throws Exception {
        Path folder = requested.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(folder)) throw new IOException("Escolha uma pasta própria da instalação.");
        Files.createDirectories(folder);
        // Resolving the real path after creation also follows links in parent directories, so
        // later paths point at the actual folder.
        folder = folder.toRealPath();
        // The marker file claims the folder for this profile; a new profile needs an empty folder.
        Path marker = folder.resolve(".perfil-samplestudio");
        // With NOFOLLOW_LINKS, a marker that is a dangling link still counts as present and is
        // then rejected by the symlink check below.
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> contents = Files.newDirectoryStream(folder)) {
                if (contents.iterator().hasNext()) throw new IOException("Escolha uma pasta vazia para o novo Technic.");
            }
            // CREATE_NEW fails if the marker appears between the emptiness check and this write.
            Files.write(marker, MARK.getBytes("US-ASCII"), StandardOpenOption.CREATE_NEW);
        } else if (Files.isSymbolicLink(marker) || !new String(Files.readAllBytes(marker), "US-ASCII").equals(MARK)) {
            throw new IOException("A pasta já pertence a outra instalação.");
        }
        // Keeps the launcher's data inside this folder (portable mode).
        Path portable = folder.resolve("technic");
        if (Files.isSymbolicLink(portable)) throw new IOException("Pasta portátil inválida.");
        Files.createDirectories(portable);
        Path settings = portable.resolve("settings.json");
        if (Files.isSymbolicLink(settings)) throw new IOException("Preferências portáteis inválidas.");
        if (!Files.exists(settings)) Files.write(settings, "{\"directory\":\"portable\"}\n".getBytes("UTF-8"), StandardOpenOption.CREATE_NEW);
        else if (!new String(Files.readAllBytes(settings), "UTF-8").matches("(?s).*\"directory\"\\s*:\\s*\"portable\".*")) throw new IOException("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.");
        Path launcher = folder.resolve("TechnicLauncher-1183.jar");
        if (Files.isSymbolicLink(launcher)) throw new IOException("Arquivo de launcher inválido.");
        if (!Files.exists(launcher)) {
            // Download to a temporary file and only keep it if the checksum matches.
            Path temporary = Files.createTempFile(folder, ".technic-", ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(OFFICIAL).openConnection();
                connection.setConnectTimeout(20000); connection.setReadTimeout(45000);
                connection.setRequestProperty("User-Agent", "SampleStudio-AEDF1/1.0");
                try (InputStream in = connection.getInputStream()) { Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING); } finally { connection.disconnect(); }
                // On a mismatch the finally block deletes the partial file, and no launcher jar is
                // left behind.
                if (!sha(temporary).equals(SHA)) throw new IOException("O download do site do Technic divergiu. Interrompido.");
                // Without REPLACE_EXISTING, the move fails if a launcher jar appeared meanwhile.
                Files.move(temporary, launcher);
            } finally { Files.deleteIfExists(temporary); }
        }
        // Runs on every call, so a jar that already existed is re-verified, not only a fresh
        // download.
        if (!sha(launcher).equals(SHA)) throw new IOException("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.");
        return launcher;
    }

    public static void main(String[] args) {
        // Prepare-only mode requires exactly two arguments; any other argument list uses the
        // default home folder and the confirmation dialog.
        boolean prepareOnly = args.length == 2 && args[0].equals("--preparar");
        try {
            Path folder = prepareOnly ? Paths.get(args[1]) : Paths.get(System.getProperty("user.home"), "SampleStudio", "Technic-AEDF1");
            if (!prepareOnly && JOptionPane.showConfirmDialog(null, "Abrir o Technic oficial em um perfil separado?\nA pasta será " + folder + ".\nO download vem do site do Technic.", "AEDF1 no Technic", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            Path launcher = prepare(folder);
            if (prepareOnly) { System.out.println(launcher); return; }
            String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
            Path java = Paths.get(System.getProperty("java.home"), "bin", executable);
            // The child process is started in the profile folder and not waited on, so this
            // program ends while the launcher keeps running.
            new ProcessBuilder(java.toString(), "-jar", launcher.toString(), "-platformApiUrl", ROOT + "platform/", "-solderApiUrl", ROOT + "catalog/").directory(launcher.getParent().toFile()).start();
        } catch (Exception error) {
            if (prepareOnly) System.err.println(error.getMessage()); else JOptionPane.showMessageDialog(null, error.getMessage(), "AEDF1 no Technic", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
