/*
 * Deploying only copies the user folder's YAML files into build/, whereas Rime compiles schemas
 * and dictionaries into binary files there.
 */
package librime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for librime, the native Rime engine, which is not rebuilt here. It works from the
 * user's files: deploying copies each *.yaml of the user folder into the folder's build/.
 */
public final class Librime {

    private static File userDir;

    private Librime() {
    }

    public static void setup(String userDataDir) {
        userDir = new File(userDataDir);
    }

    /**
     * Returns null when every file was deployed, or a message naming the file that could not be.
     */
    public static String deploy() {
        File build = new File(userDir, "build");
        File[] files = userDir.listFiles((dir, name) -> name.endsWith(".yaml"));
        if (files == null) {
            return "cannot read " + userDir;
        }
        build.mkdirs();
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(build, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return "cannot deploy " + file.getName() + ": " + e;
            }
        }
        return null;
    }
}
