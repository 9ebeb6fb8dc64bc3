/*
 * Holds one immutable answer to a runtime challenge: the protocol version, the challenge value it
 * answers, a score, a summary and a list of detail lines. It can also render the details in a
 * compact form for logging.
 */
package com.bralelor.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The client's answer to a runtime challenge: its scan score, summary and details. */
public final class ClientDetectionReport {
    private final int protocolVersion;
    private final long challenge;
    private final int score;
    private final String summary;
    private final List<String> details;

    public ClientDetectionReport(int protocolVersion, long challenge, int score, String summary, List<String> details) {
        this.protocolVersion = protocolVersion; this.challenge = challenge; this.score = score;
        this.summary = summary == null ? "" : summary;
        // A null summary becomes "" and a null list becomes empty. A given list is copied into an
        // unmodifiable list, so later changes to the caller's list do not reach the report.
        this.details = details == null ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<String>(details));
    }

    public static ClientDetectionReport cleanReport(long challenge) {
        return new ClientDetectionReport(2, challenge, 0, "clean", null);
    }

    public int getProtocolVersion() { return protocolVersion; }

    public long getChallenge() { return challenge; }

    public int getScore() { return score; }

    public String getSummary() { return summary; }

    public List<String> getDetails() { return details; }

    /**
     * With sensitive set to false only the count is logged, so three details give "3 details".
     * With true the whole list is printed as List.toString renders it.
     */
    public String detailsForLog(boolean sensitive) {
        return sensitive ? details.toString() : details.size() + " details";
    }
}
