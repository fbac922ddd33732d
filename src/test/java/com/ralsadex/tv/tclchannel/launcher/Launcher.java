package com.ralsadex.tv.tclchannel.launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app from the command line (README, "Start"): starts the stand-in server, launches the
 * manifest's launcher activity (or the deep link in -Dlauncher.uri) and plays the steps it is given
 * in -Dlauncher.steps (separated by ';') or in the file -Dlauncher.file (one a line):
 * <pre>
 *   DPAD_CENTER, BACK, ...   a remote-control key (KeyEvent.KEYCODE_ name without the prefix)
 *   hold:DPAD_CENTER         a long press of the key
 *   say:some words           the device's speech recognizer hears the words
 *   text:some words          text typed into the focused view
 *   wait:3000                let 3000 ms of clock time pass
 *   shot:target/screen.png   save a PNG of the screen
 * </pre>
 * After the launch and after each step it prints the foreground activity, the focused view and
 * the visible texts. Not named *Test, so `mvn test` runs it only when asked with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TvResources.class, StartIfNeededShadow.class}, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Launcher {

    @BeforeClass
    public static void startServer() {
        System.out.println("stand-in server: " + AppHost.startServer());
    }

    private static List<String> steps() throws Exception {
        List<String> steps = new ArrayList<>();
        String file = System.getProperty("launcher.file");
        if (file != null && !file.isEmpty()) {
            steps.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        String inline = System.getProperty("launcher.steps");
        if (inline != null) {
            for (String step : inline.split(";")) {
                steps.add(step);
            }
        }
        List<String> result = new ArrayList<>();
        for (String step : steps) {
            if (!step.trim().isEmpty() && !step.trim().startsWith("#")) {
                result.add(step.trim());
            }
        }
        return result;
    }

    @Test
    public void run() throws Exception {
        List<String> steps = steps();
        AppHost host = new AppHost();
        String uri = System.getProperty("launcher.uri");
        host.launch(uri);
        System.out.println("> launch " + (uri == null ? "" : uri) + "\n" + host.describe());
        for (String step : steps) {
            if (step.startsWith("wait:")) {
                host.waitMs(Long.parseLong(step.substring(5).trim()));
            } else if (step.startsWith("text:")) {
                host.type(step.substring(5));
            } else if (step.startsWith("hold:")) {
                host.hold(step.substring(5).trim());
            } else if (step.startsWith("say:")) {
                if (!host.say(step.substring(4).trim())) {
                    System.out.println("  (no speech recognizer was listening)");
                }
            } else if (step.startsWith("shot:")) {
                File file = new File(step.substring(5).trim());
                host.screenshot(file);
                System.out.println("  saved " + file.getAbsolutePath());
            } else {
                host.key(step.startsWith("key:") ? step.substring(4).trim() : step);
            }
            System.out.println("> " + step + "\n" + host.describe());
        }
    }
}
