package com.bralelor.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralelor.HostFixture;
import org.junit.Test;

/** The runtime handshake through the host: a clean client's report is accepted and the player stays past the deadline. */
public class ClientHandshakeCleanTest {
    /** Only the runtime handshake acts, with a short deadline and its audit lines logged. */
    static final String CONFIG = "general {\n    B:enableDebugDetectionLogging=true\n"
            + "    B:enableSensitiveDetectionDebug=true\n}\nclient {\n    I:clientHandshakeTimeoutSeconds=3\n}\n"
            + "modlist_verification {\n    B:enableModlistVerification=false\n}\n";

    @Test
    public void cleanReportIsAccepted() throws Exception {
        HostFixture h = new HostFixture();
        h.write("config/bralelor/bralelor.cfg", CONFIG);
        h.start();
        try {
            h.run("join Steve");
            String out = h.await("BraleLor sensitive verification debug player=Steve score=0 details=[]", 5);
            assertTrue(out, out.contains("player=Steve uuid="));
            assertFalse(out, out.contains("failureReason"));
            out = h.run("wait 3.5", "bralelor debugstate");
            assertFalse(out, out.contains("disconnected"));
            assertTrue(out, out.contains("handshakeTrackers=1"));
        } finally {
            h.stop();
        }
    }
}
