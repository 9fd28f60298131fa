package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormView;
import kd.bos.standin.Runner;
import kd.bos.standin.Store;

/**
 * Base of the job tests: each test plays the host through the runner, on an empty store, and reads back what the
 * scenario printed and what it stored.
 */
public abstract class JobTestSupport {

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

    /** Fails unless the output holds every part. */
    protected static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    private static String data(String name) throws URISyntaxException {
        return Paths.get(JobTestSupport.class.getResource("/data/" + name).toURI()).toString();
    }
}
