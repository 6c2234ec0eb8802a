// Stand-in for the official Technic launcher, a host program that is not rebuilt here. It only
// writes the arguments it was given, one a line, to launcher-args.txt in its working folder.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class TechnicLauncher {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get("launcher-args.txt"), Arrays.asList(args));
    }
}
