package com.bralelor.violation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Violation points of one player, per check, with decay and log/punish cooldowns (times in milliseconds). */
public class PlayerViolations {
    private final UUID uuid;
    private final String name;
    private final Map<String, Integer> byCheck = new TreeMap<String, Integer>();
    private final Map<String, Long> lastLog = new HashMap<String, Long>();
    private long lastPunish = Long.MIN_VALUE;
    private long lastDecay = Long.MIN_VALUE;

    public PlayerViolations(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** Adds points to a check and returns the new total over all checks. */
    public synchronized int add(String check, int amount) {
        Integer current = byCheck.get(check);
        byCheck.put(check, (current == null ? 0 : current) + amount);
        return getTotal();
    }

    public synchronized int getTotal() {
        int total = 0;
        for (int value : byCheck.values()) total += value;
        return total;
    }

    public synchronized Map<String, Integer> getByCheck() {
        return new TreeMap<String, Integer>(byCheck);
    }

    /** True at most once per cooldown for the check. */
    public synchronized boolean shouldLog(String check, long now, int cooldownSeconds) {
        Long last = lastLog.get(check);
        if (last != null && now - last < cooldownSeconds * 1000L) return false;
        lastLog.put(check, now);
        return true;
    }

    /** True at most once per cooldown. */
    public synchronized boolean shouldPunish(long now, int cooldownSeconds) {
        if (lastPunish != Long.MIN_VALUE && now - lastPunish < cooldownSeconds * 1000L) return false;
        lastPunish = now;
        return true;
    }

    public synchronized void reset() {
        byCheck.clear();
    }

    /** Takes one point from each check per elapsed decay period; the first call starts the clock. */
    public synchronized void decay(long now, int decaySeconds) {
        long period = Math.max(1, decaySeconds) * 1000L;
        if (lastDecay == Long.MIN_VALUE) {
            lastDecay = now;
            return;
        }
        long passes = (now - lastDecay) / period;
        if (passes <= 0) return;
        lastDecay += passes * period;
        for (Iterator<Map.Entry<String, Integer>> it = byCheck.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> entry = it.next();
            long left = entry.getValue() - passes;
            if (left <= 0) it.remove();
            else entry.setValue((int) left);
        }
    }
}
