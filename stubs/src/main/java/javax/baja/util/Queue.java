/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Queue
{
  public Queue(int capacity) { items = new LinkedBlockingQueue<>(capacity); }

  public void enqueue(Object item) { items.add(item); }

  Object dequeue() throws InterruptedException { return items.take(); }

  private final BlockingQueue<Object> items;
}
