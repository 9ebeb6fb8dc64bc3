package com.bralelor.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralelor.HostFixture;
import org.junit.Test;

/** The runtime handshake and the client scanner through the host: a forbidden client class on the game class loader; a client without BraleLor. */
public class ClientHandshakeTest {
    @Test
    public void forbiddenClassKicksAndSilentClientTimesOut() throws Exception {
        HostFixture h = new HostFixture();
        h.write("config/bralelor/bralelor.cfg", ClientHandshakeCleanTest.CONFIG + "verificationMessages {\n"
                + "    S:runtime_integrity=Integrity failed\n    S:timeout=No BraleLor answer\n}\n");
        h.jar("xeno", null, "forgefuck/", "forgefuck/team/", "forgefuck/team/xenobyte/", "forgefuck/team/xenobyte/XenoByte.class");
        h.start();
        try {
            // the handshake scan reports the class; score 6 >= clientDetectionThreshold 2 under KICK
            h.run("join Steve");
            h.await("Steve disconnected: Integrity failed", 5);
            String out = h.output();
            assertTrue(out, out.contains("player=Steve score=6 details=[forbidden client component visible: forgefuck.team.xenobyte.XenoByte]"));
            assertTrue(out, out.matches("(?s).*player=Steve uuid=\\S+ failureReason=runtime_integrity_invalid details=client integrity score=6 action=KICK\n.*"));
            // a client without BraleLor: no report before the 3 s deadline
            out = h.run("join Bob vanilla", "wait 2");
            assertFalse(out, out.contains("Bob disconnected"));
            h.await("Bob disconnected: No BraleLor answer", 4);
            assertTrue(h.output().matches("(?s).*player=Bob uuid=\\S+ failureReason=handshake_timeout details=.*"));
            out = h.run("bralelor debugstate");
            assertTrue(out, out.contains("handshakeTrackers=0"));
        } finally {
            h.stop();
        }
    }
}
