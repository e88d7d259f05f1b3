package com.fenvitra.yidu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's start here: launches it under Robolectric as the launcher does, then plays the script
 * side. Each line of the file named by -Dmessages is a message type and, after a space, its params;
 * every reply is printed as "type -> reply". Left out of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSide {
    @Test
    public void run() throws Exception {
        App.launch();
        BirdgeScript script = new BirdgeScript();
        AtomicLong lastReply = new AtomicLong(System.currentTimeMillis());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] message = line.trim().split(" ", 2);
            script.sendMessage(message[0], reply -> {
                System.out.println(message[0] + " -> " + reply);
                lastReply.set(System.currentTimeMillis());
            }, message.length > 1 ? message[1] : "");
        }
        App.runUntil(() -> System.currentTimeMillis() - lastReply.get() > 2000);
    }
}
