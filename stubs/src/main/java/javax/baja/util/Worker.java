/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.util;

/**
 * Runs the Runnables put in its queue, in order, on a thread of its own.
 */
public class Worker
{
  public Worker(Queue todo) { this.todo = todo; }

  public Queue getTodo() { return todo; }
  public boolean isRunning() { return thread != null; }

  public synchronized void start(String name)
  {
    thread = new Thread(this::work, name);
    thread.start();
  }

  public synchronized void stop()
  {
    if (thread != null) thread.interrupt();
    thread = null;
  }

  private void work()
  {
    while (thread == Thread.currentThread())
    {
      try { ((Runnable)todo.dequeue()).run(); }
      catch (InterruptedException e) {}
      catch (RuntimeException e) { e.printStackTrace(); }
    }
  }

  private final Queue todo;
  private volatile Thread thread;
}
