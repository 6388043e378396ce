/*
 * Drives bmycmd through the proxy that StandInProxy starts on the test config files. It checks the
 * list output, a reload after commands.yml gains an entry and again after the file stops parsing,
 * and the permission check and tab completion for a plain player.
 */
package it.calnodex.mycommand_bungee;

import static it.calnodex.mycommand_bungee.StandInProxy.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {

    @TempDir
    Path dir;

    @Test
    void listShowsTheLoadedCommands() throws Exception {
        List<String> out = new StandInProxy(StandInProxy.folder(dir, true)).send("bmycmd list").stop();
        // One console line per loaded command, so 16 entries; the 13th is the teleport command.
        assertEquals(16, to("CONSOLE", out).size());
        assertEquals("§f§e13) §alegacy §f/legacy §7BUNGEE_TP", to("CONSOLE", out).get(12));
    }

    @Test
    void reloadLoadsANewCommandAndKeepsTheOldOnesWhenTheFileBreaks() throws Exception {
        Path commands = StandInProxy.folder(dir, true).resolve("plugins/BMyCmd/commands.yml");
        // Waiting for the join makes sure the plug-in has loaded the file before it is appended
        // to, else the start itself would count the new entry.
        StandInProxy proxy = new StandInProxy(dir).send("join Alex 767").await("Alex is on lobby");
        Files.writeString(commands, "added:\n  command: /added\n  type: TEXT\n  text: [Added]\n  permission-required: false\n", StandardOpenOption.APPEND);
        // Waiting for Alex's output keeps the file whole until this reload has read it.
        proxy.send("bmycmd reload", "chat Alex /added").await("Alex: ");
        Files.writeString(commands, "broken: [");
        List<String> out = proxy.send("bmycmd reload", "chat Alex /added").stop();
        // 16 commands plus the appended one gives 17; the second reload fails, yet /added still
        // answers, so the earlier load stays in force.
        assertEquals(List.of("§f§aReloaded, 17 commands loaded.", "§f§cImpossible load the config files."), to("CONSOLE", out));
        assertEquals(List.of("§fAdded", "§fAdded"), to("Alex", out));
    }

    @Test
    void playersNeedTheAdminPermissionAndTabCompletesSubcommands() throws Exception {
        List<String> out = new StandInProxy(StandInProxy.folder(dir, true)).send("join Alex 767", "chat Alex /bmycmd list", "tab Alex /bmycmd r").stop();
        // Alex lacks bmycmd.admin, so list gives only the refusal, while tab completion is still
        // offered.
        assertEquals(List.of("§f§cNo permission"), to("Alex", out));
        assertTrue(out.contains("Alex tab: reload"), String.join("\n", out));
    }
}
