// Stand-in for the platform class kd.bos.threads.ThreadPools: runs each task at once on the caller's thread, so it sees the caller's RequestContext; a failure is logged, not thrown.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return task -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[" + name + "] task failed: " + e);
                e.printStackTrace();
            }
        };
    }
}
