package com.bralelor;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import standin.Host;

/** BraleLor in the stand-in host on a temporary game directory, driven by console lines. */
public final class HostFixture {
    public final File dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Host host;
    private int lastLine;

    public HostFixture() throws IOException {
        dir = Files.createTempDirectory("bralelor").toFile();
        host = new Host(dir, new PrintStream(bytes, true, "UTF-8"));
    }

    public File file(String path) { return new File(dir, path); }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes mods/<name>.jar with an mcmod.info for modid (when not null) and the given entries. */
    public File jar(String name, String modid, String... entries) throws IOException {
        File jar = file("mods/" + name + ".jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            if (modid != null) {
                out.putNextEntry(new JarEntry("mcmod.info"));
                out.write(("[{\"modid\": \"" + modid + "\", \"name\": \"" + modid + "\", \"version\": \"1.0\"}]")
                        .getBytes(StandardCharsets.UTF_8));
            }
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            out.close();
        }
        return jar;
    }

    public void start() { host.start(BraleLor.class); }

    public void stop() { host.stop(); }

    public String output() { return new String(bytes.toByteArray(), StandardCharsets.UTF_8); }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            lastLine = output().length();
            host.run(line);
        }
        return output().substring(from);
    }

    /** Lets the game run until the output printed since the last console line began holds text (the game may print it before await). */
    public String await(String text, int seconds) {
        int from = lastLine;
        for (int i = 0; i < seconds * 4; i++) {
            if (output().substring(from).contains(text)) return output().substring(from);
            host.run("wait 0.25");
        }
        fail("no \"" + text + "\" within " + seconds + "s in:\n" + output().substring(from));
        return null;
    }
}
