/*
 * Starts the proxy on an empty data folder, checks that the plug-in writes its bundled config.yml
 * and commands.yml and loads the 7 bundled commands, then restarts on an edited commands.yml and
 * checks that the file is kept as written and its single command is loaded.
 */
package it.calnodex.mycommand_bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void firstStartWritesTheBundledFilesAndALaterStartKeepsAnEditedOne() throws Exception {
        // No test files are copied, so the plug-in writes its own.
        List<String> first = new StandInProxy(StandInProxy.folder(dir, false)).send("bmycmd-run /hello").stop();
        Path data = dir.resolve("plugins/BMyCmd");
        assertTrue(Files.readString(data.resolve("config.yml")).contains("ENABLE_CUSTOM_COMMANDS: true"));
        assertTrue(first.contains("INFO [BMyCmd] | Loaded 7 bungee custom commands."), String.join("\n", first));
        assertTrue(first.contains("INFO [BMyCmd] §aHello §eCONSOLE§a!"), String.join("\n", first));

        String edited = "only:\n  command: /only\n  type: TEXT\n  text: [Edited]\n";
        Files.writeString(data.resolve("commands.yml"), edited);
        List<String> second = new StandInProxy(dir).send("bmycmd-run /only").stop();
        // The second start must not overwrite a commands.yml that already exists.
        assertEquals(edited, Files.readString(data.resolve("commands.yml")));
        assertTrue(second.contains("INFO [BMyCmd] | Loaded 1 bungee custom commands."), String.join("\n", second));
        assertTrue(second.contains("INFO [BMyCmd] Edited"), String.join("\n", second));
    }
}
