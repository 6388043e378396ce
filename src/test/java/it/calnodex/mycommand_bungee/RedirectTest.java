/*
 * Checks that joining players are sent to the server mapped to their protocol version, and that
 * nothing moves them when the mapping is turned off.
 */
package it.calnodex.mycommand_bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml of src/test/resources maps protocol 47 to legacy and 5 to a server the proxy lacks; /hub moves to lobby. */
class RedirectTest {

    @TempDir
    Path dir;

    @Test
    void joiningPlayersGoToTheServerOfTheirVersionAndMayLeaveIt() throws Exception {
        List<String> out = new StandInProxy(StandInProxy.folder(dir, true)).send("join Alex 47", "join Sam 767", "join Leo 5", "chat Alex /hub").stop();
        // Leo's protocol 5 maps to a missing server, so he stays on lobby; /hub later moves Alex
        // off legacy, since only joins are redirected.
        assertEquals(List.of("Alex is on legacy", "Sam is on lobby", "Leo is on lobby", "Alex is on lobby"),
                out.stream().filter(line -> line.contains(" is on ")).toList());
    }

    @Test
    void nothingIsRedirectedWhenTurnedOff() throws Exception {
        Path config = StandInProxy.folder(dir, true).resolve("plugins/BMyCmd/config.yml");
        // With redirecting off, protocol 47 no longer leads to legacy and Alex stays on the first
        // server.
        Files.writeString(config, Files.readString(config).replace("ENABLE_REDIRECT_BY_VERSION: true", "ENABLE_REDIRECT_BY_VERSION: false"));
        assertTrue(new StandInProxy(dir).send("join Alex 47").stop().contains("Alex is on lobby"));
    }
}
