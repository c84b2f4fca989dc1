package unnamed.appengine;

/**
 * Starts the AppEngine program once per test run from its MIDlet in MicroEmulator's headless host,
 * on the 240x320 device that the start command uses (RMS in memory, so the run starts as a first run).
 */
final class MidletHost {

    abstract static class Condition {
        abstract boolean met() throws Exception;
    }

    /**
     * Synchronized so that tests asking at the same time start the MIDlet only once; later calls
     * return the running instance.
     */
    static synchronized AppEngine engine() throws Exception {
        if (AppEngine.getInstance() == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "unnamed.appengine.MonkeyApp"});
            waitFor("the first scene", new Condition() {
                boolean met() { return AppEngine.getInstance() != null && AppEngine.getInstance().scene != null; }
            });
            // The menu scene starts its fade on the first tick; keys wait until it has run.
            long end = System.currentTimeMillis() + 5000;
            // Waits up to five seconds for the fade to begin, since checking for its end right
            // away would pass before it has started.
            while (!AppEngine.getInstance().isFading() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            waitFor("the first fade", new Condition() {
                boolean met() { return !AppEngine.getInstance().isFading(); }
            });
        }
        return AppEngine.getInstance();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 40000);
    }

    /**
     * Polls every 20 ms and throws AssertionError once the timeout has passed; the condition is
     * checked at least once, even with a zero timeout.
     */
    static void waitFor(String what, Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
