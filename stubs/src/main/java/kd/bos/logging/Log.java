package kd.bos.logging;

/** Stand-in for the host platform's logger: writes to standard error, "{}" filled from the arguments. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[]{e});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int at = 0;
        Throwable thrown = null;
        for (Object arg : args) {
            int i = msg == null ? -1 : msg.indexOf("{}", at);
            if (i < 0) {
                thrown = arg instanceof Throwable ? (Throwable) arg : thrown;
                continue;
            }
            sb.append(msg, at, i).append(arg);
            at = i + 2;
        }
        sb.append(msg == null ? "null" : msg.substring(at));
        System.err.println(sb);
        if (thrown != null && !"INFO".equals(level)) {
            thrown.printStackTrace();
        }
    }
}
