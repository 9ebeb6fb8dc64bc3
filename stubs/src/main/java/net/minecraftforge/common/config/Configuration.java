// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the .cfg text form.
//   # comment
//   category {
//       B:key=true
//       I:key=12
//       S:key=text
//   }
// load() throws a RuntimeException on a malformed file (an unclosed brace, a line that is not X:key=value).
// hasChanged() is true only when a getter added a missing key or a remove dropped one, until save().
package net.minecraftforge.common.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Configuration {
    private final File file;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<String, ConfigCategory>();
    boolean changed;

    /**
     * Reads nothing; Forge's constructor already loads the file, so callers here must call load().
     */
    public Configuration(File file) { this.file = file; }

    public void load() {
        categories.clear();
        changed = false;
        if (!file.exists()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new RuntimeException("Cannot read " + file, failure);
        }
        ConfigCategory current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (current == null && line.endsWith("{") && line.length() > 1) {
                current = getCategory(unquote(line.substring(0, line.length() - 1).trim()));
            } else if (current != null && line.equals("}")) {
                current = null;
            } else {
                int equals = line.indexOf('=');
                // A Forge list value (S:key < ... >) has no '=' and throws here, though Forge
                // reads it.
                if (current == null || line.length() < 4 || line.charAt(1) != ':' || !Character.isLetter(line.charAt(0)) || equals < 3)
                    throw new RuntimeException("Malformed config " + file + " line " + (i + 1) + ": " + line);
                current.properties.put(unquote(line.substring(2, equals).trim()), new Property(line.charAt(0), line.substring(equals + 1)));
            }
        }
        if (current != null) throw new RuntimeException("Malformed config " + file + ": category " + current.getName() + " is not closed");
    }

    public void save() {
        StringBuilder text = new StringBuilder("# Configuration file\n");
        for (ConfigCategory category : categories.values()) {
            text.append('\n').append(category.getName()).append(" {\n");
            boolean first = true;
            for (Map.Entry<String, Property> entry : category.properties.entrySet()) {
                Property property = entry.getValue();
                if (!first) text.append('\n');
                first = false;
                if (property.comment != null)
                    for (String line : property.comment.split("\n")) text.append("    # ").append(line).append('\n');
                text.append("    ").append(property.type).append(':').append(quote(entry.getKey())).append('=')
                        .append(property.value.replace('\n', ' ')).append('\n');
            }
            text.append("}\n");
        }
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                out.write(text.toString());
            } finally {
                out.close();
            }
        } catch (IOException failure) {
            throw new RuntimeException("Cannot write " + file, failure);
        }
        changed = false;
    }

    public boolean hasChanged() { return changed; }

    public boolean hasKey(String category, String key) {
        ConfigCategory found = categories.get(category);
        return found != null && found.containsKey(key);
    }

    public ConfigCategory getCategory(String category) {
        ConfigCategory found = categories.get(category);
        if (found == null) categories.put(category, found = new ConfigCategory(this, category));
        return found;
    }

    public Property get(String category, String key, String defaultValue, String comment) {
        return get(category, key, defaultValue, comment, 'S');
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = get(category, name, String.valueOf(defaultValue), comment + " [default: " + defaultValue + "]", 'B').value.trim();
        return "true".equalsIgnoreCase(value) || !"false".equalsIgnoreCase(value) && defaultValue;
    }

    /** The value clamped to [min, max]; the default when it is not a number. */
    public int getInt(String name, String category, int defaultValue, int min, int max, String comment) {
        Property property = get(category, name, String.valueOf(defaultValue),
                comment + " [range: " + min + " ~ " + max + ", default: " + defaultValue + "]", 'I');
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(property.value.trim())));
        } catch (NumberFormatException notNumber) {
            return defaultValue;
        }
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(category, name, defaultValue, comment + " [default: " + defaultValue + "]", 'S').value;
    }

    private Property get(String category, String key, String defaultValue, String comment, char type) {
        ConfigCategory found = getCategory(category);
        Property property = found.properties.get(key);
        if (property == null) {
            found.properties.put(key, property = new Property(type, defaultValue));
            changed = true;
        }
        property.type = type;
        property.comment = comment;
        return property;
    }

    private static String quote(String key) { return key.matches("[\\w.-]+") ? key : "\"" + key + "\""; }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}
