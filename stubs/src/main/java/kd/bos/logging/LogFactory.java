// Stand-in for the platform class kd.bos.logging.LogFactory: the log is written to stderr.
package kd.bos.logging;

/**
 * Print to stderr, dropping format arguments that the platform's log fills into message
 * placeholders.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                System.err.println("INFO " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + ": " + e);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + e);
            }
        };
    }
}
