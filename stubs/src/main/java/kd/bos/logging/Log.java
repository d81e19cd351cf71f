// Stand-in of the host platform, written from how this project calls it.
package kd.bos.logging;

/** Writes to stderr: stdout belongs to the start's output. */
public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }
}
