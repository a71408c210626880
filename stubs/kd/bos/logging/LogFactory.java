// Stand-in of the host platform API: loggers writing one line per call to stderr.
package kd.bos.logging;

/**
 * Hands out loggers that write "LEVEL ClassName - message" lines to System.err.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    /** The logger: one line per call, stack traces after the line for throwables. */
    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, t);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", fill(format, args), null);
        }

        private void write(String level, String message, Throwable t) {
            synchronized (System.err) {
                System.err.println(level + " " + name + " - " + message);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        private static String fill(String format, Object[] args) {
            if (args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            int mark;
            String text = String.valueOf(format);
            while (argIndex < args.length && (mark = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, mark).append(args[argIndex++]);
                from = mark + 2;
            }
            sb.append(text.substring(from));
            while (argIndex < args.length) {
                sb.append(' ').append(args[argIndex++]);
            }
            return sb.toString();
        }
    }
}
