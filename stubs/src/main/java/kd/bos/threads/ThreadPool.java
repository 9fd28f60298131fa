// Stand-in for the platform interface kd.bos.threads.ThreadPool.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
