package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.Runner;
import kd.bos.standin.Store;

/**
 * Base of the job tests: each test plays the host through the runner, on an empty store, and reads back what the
 * scenario printed and what it stored.
 */
public abstract class JobTestSupport {

    static {
        // dates are stored and printed in the zone the expected texts are written in, whatever the machine's zone
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Runner runner;

    @BeforeEach
    void resetHost() {
        Store.clear();
        FormView.takeRecords();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
        try {
            runner = new Runner(new PrintStream(output, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs scenario lines; "load NAME" loads the test data file data/NAME. Returns what the lines printed. */
    protected String run(String... lines) {
        output.reset();
        try {
            for (String line : lines) {
                runner.run(line.startsWith("load ") ? "load " + data(line.substring(5).trim()) : line);
            }
            return output.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the start lines (a class's usual user, data and form), then the test's own lines. */
    protected String run(String[] start, String... lines) {
        String[] all = Arrays.copyOf(start, start.length + lines.length);
        System.arraycopy(lines, 0, all, start.length, lines.length);
        return run(all);
    }

    /** Fails unless the output holds every part. */
    protected static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    /** Fails unless the output holds the parts, each after the one before. */
    protected static void inOrder(String out, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = out.indexOf(part, from);
            assertTrue(at >= 0, part + " missing or out of order in:\n" + out);
            from = at + part.length();
        }
    }

    /** As {@link #has}, with the entries of the maps printed in the output and in the parts compared in any order. */
    protected static void hasAnyOrder(String out, String... parts) {
        String ordered = keyOrder(out);
        for (String part : parts) {
            assertTrue(ordered.contains(keyOrder(part)), part + " missing in:\n" + out);
        }
    }

    /** Fails unless a map printed right after the prefix holds every entry (key=value), in whatever order it prints them. */
    protected static void hasEntries(String out, String prefix, String... entries) {
        List<String> wanted = new ArrayList<>();
        for (String entry : entries) {
            wanted.add(keyOrder(entry));
        }
        for (int at = out.indexOf(prefix + "{"); at >= 0; at = out.indexOf(prefix + "{", at + 1)) {
            int open = at + prefix.length();
            int end = closing(out, open);
            List<String> printed = new ArrayList<>();
            for (String entry : topLevelEntries(out.substring(open + 1, end < 0 ? out.length() : end))) {
                printed.add(keyOrder(entry));
            }
            if (printed.containsAll(wanted)) {
                return;
            }
        }
        assertTrue(false, prefix + Arrays.toString(entries) + " missing in:\n" + out);
    }

    /**
     * The text with the entries of every printed map ("{" after no name; a stored row "name{...}" keeps its field
     * order) sorted: a HashMap prints its entries in no fixed order.
     */
    protected static String keyOrder(String text) {
        StringBuilder ordered = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int end = text.charAt(i) == '{' ? closing(text, i) : -1;
            if (end < 0) {
                ordered.append(text.charAt(i++));
                continue;
            }
            List<String> entries = new ArrayList<>();
            for (String entry : topLevelEntries(text.substring(i + 1, end))) {
                entries.add(keyOrder(entry));
            }
            if (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)) && text.charAt(i - 1) != '_') {
                Collections.sort(entries);
            }
            ordered.append('{').append(String.join(", ", entries)).append('}');
            i = end + 1;
        }
        return ordered.toString();
    }

    /** Sets one field of a stored row, as another user or a task would have meanwhile. */
    protected static void store(String entity, long id, String field, Object value) {
        DynamicObject row = Store.load(entity, id);
        row.set(field, value);
        Store.save(row);
    }

    /** Today (yyyy-MM-dd), taken clear of midnight so that the code under test still sees the same day. */
    protected static String today() {
        while (LocalTime.now().isAfter(LocalTime.of(23, 59, 50))) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return LocalDate.now().toString();
    }

    /** The content of the file whose path the first group of the pattern finds in the output (a preview, a download). */
    protected static String file(String out, String pattern) throws IOException {
        Matcher path = Pattern.compile(pattern).matcher(out);
        assertTrue(path.find(), out);
        return new String(Files.readAllBytes(Paths.get(path.group(1))), StandardCharsets.UTF_8);
    }

    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                depth++;
            } else if (text.charAt(i) == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> topLevelEntries(String entries) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < entries.length(); i++) {
            char c = entries.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (depth == 0 && entries.startsWith(", ", i)) {
                parts.add(entries.substring(start, i));
                start = i + 2;
            }
        }
        parts.add(entries.substring(start));
        return parts;
    }

    private static String data(String name) throws URISyntaxException {
        return Paths.get(JobTestSupport.class.getResource("/data/" + name).toURI()).toString();
    }
}
