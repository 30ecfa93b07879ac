package okhttp3.a;

/** A task that gives its thread a formatted name while it runs. */
public abstract class b_2 implements Runnable {
    protected final String b;

    public b_2(String format, Object... args) {
        b = c_2.a(format, args);
    }

    protected abstract void c();

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        String oldName = currentThread.getName();
        currentThread.setName(b);
        try {
            c();
        } finally {
            currentThread.setName(oldName);
        }
    }
}
