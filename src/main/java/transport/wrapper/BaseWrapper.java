/*
 * Runs a packet link over one Connection with loops on the shared executor. The read loop moves
 * incoming chunks into receiveQueue, and the process loop passes each chunk to handleData. The
 * write loop takes queued packets, stamps a sequence number and sends them. For packets that
 * expect an ack, it waits on writeLock until ackReceived is true. Sent packets go to recycleQueue
 * for nextPacket to reuse, and an optional heartbeat loop also feeds writeQueue. With a null
 * connection no loops start. release stops every loop and empties the queues.
 */
package transport.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;
import core.ExecutorProvider;
import fantastic.Packet;
import girl.Connection;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseWrapper {
  private Connection connection;
  protected BaseParser parser;
  private WriteTask writeTask;
  private int sequence = 0;
  /**
   * Unbounded, so sendPacket never waits for room; only the write loop takes from it.
   */
  private BlockingQueue<Packet> writeQueue = new LinkedBlockingDeque<>();
  private ReadTask readTask;
  /**
   * Sent packets kept for reuse, so a packet given to sendPacket may come back from nextPacket
   * later and should not be kept.
   */
  private BlockingQueue<Packet> recycleQueue = new LinkedBlockingDeque<>();
  private ProcessTask processTask;
  /**
   * Holds up to 512000 chunks; when full, put in enqueueReceived blocks and the read loop stops
   * reading until the process loop catches up.
   */
  protected BlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>(512000);
  protected final Object writeLock = new Object();
  /**
   * Volatile because the write loop reads it while other threads set it; a waiting write loop
   * stops once it is true and writeLock is notified.
   */
  protected volatile boolean ackReceived = false;
  private HeartbeatTask heartbeatTask;
  private Executor executor;

  public BaseWrapper(BaseParser parser, Connection connection) {
    this.connection = connection;
    this.parser = parser;
    this.executor = ExecutorProvider.getInstance().getExecutor();
    if(connection != null) {
      this.readTask = new ReadTask();
      executor.execute(readTask);

      this.processTask = new ProcessTask();
      executor.execute(processTask);

      this.writeTask = new WriteTask();
      executor.execute(writeTask);
    }
  }

  private void sendData(byte[] data) {
    Logcat.d("BaseWrapper", "sendData: " + ByteUtils.toHexString(data));
    if (connection != null) {
      try {
        // A failed write is only logged; if the packet expects an ack, the missing answer makes
        // the write loop resend it.
        connection.write(data, 5);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      Logcat.d("BaseWrapper", "mOutputStream = null");
    }
  }


  protected abstract Packet createPacket();

  /**
   * The task is created and started once; later calls only set its interval. stopHeartbeat drops
   * the task, so the next start makes a new one.
   */
  protected void startHeartbeat(long interval) {
    Logcat.d("BaseWrapper", "startHeartThread: " + interval);
    if(heartbeatTask == null) {
      heartbeatTask = new HeartbeatTask();
      heartbeatTask.setInterval(interval);
      executor.execute(heartbeatTask);
    } else {
      heartbeatTask.setInterval(interval);
    }
  }

  protected void stopHeartbeat() {
    if(heartbeatTask != null) {
      heartbeatTask.cancel();
      heartbeatTask = null;
    }

  }

  public void sendPacket(Packet packet) {
    try {
      writeQueue.put(packet);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public Packet nextPacket() {
    Packet packet = null;
    try {
      // Waits at most 5 ms for a recycled packet, then builds a new one, so this returns null only
      // if createPacket does.
      packet = recycleQueue.poll(5, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (packet == null) {
      packet = createPacket();
    }
    return packet;
  }

  public void release() {
    Logcat.e("BaseWrapper", "release...." + this);
    // Packets queued just before release, such as a stop or teardown request, still go out: no
    // answer is awaited any more, and the write task gets a moment to send them.
    ackReceived = true;
    synchronized (writeLock) {
      writeLock.notifyAll();
    }
    // At most 20 rounds of 5 ms, about 100 ms. Emptiness is tested before the sleep, so even an
    // empty queue gets one 5 ms pause, letting the write loop finish a packet it has just taken.
    for (int i = 0; i < 20 && writeTask != null; i++) {
      boolean sent = writeQueue.isEmpty();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        break;
      }
      if (sent) {
        break;
      }
    }
    if (readTask != null) {
      // Cancel only sets a flag. Each loop exits at its next check, up to one read or poll timeout
      // later, and is not interrupted.
      readTask.cancel();
      readTask = null;
    }

    receiveQueue.clear();
    if(heartbeatTask != null) {
      heartbeatTask.cancel();
      heartbeatTask = null;
    }
    if (writeTask != null) {
      writeTask.cancel();
      writeTask = null;
    }
    if (processTask != null) {
      processTask.cancel();
      processTask = null;
    }
    recycleQueue.clear();
    writeQueue.clear();
    sequence = 0;
    connection = null;
    receivedBytes.set(0);
  }

  private class ReadTask implements Runnable {

    private volatile boolean canceled = false;

    ReadTask() {
      Logcat.d("BaseWrapper", "ReadTask created");
    }

    void cancel() {
      Logcat.d("BaseWrapper", "interrupt ReadTask thread");
      canceled = true;
    }

    @Override
    public void run() {
      // One 64 KiB buffer is reused for every read, so only the first read bytes are passed on, as
      // their own array.
      byte[] buffer = new byte[1024 * 64];
      while (!canceled) {
        try {
          if(connection != null) {
            int read = connection.read(buffer, 50);
            if (read > 0) {
              receivedBytes.addAndGet(read);
              if(receivedBytes.get() > Long.MAX_VALUE) {
                receivedBytes.set(0);
              }
              byte[] data = ByteUtils.subBytes(buffer, 0, read);
              enqueueReceived(data);
            }
          } else {
            Logcat.e("BaseWrapper", "mConnectionPort = null!!!");
          }
        } catch (Exception e) {
          e.printStackTrace();
          // The link is broken: the connection tells its listener, and reading ends here instead
          // of failing again at once, forever.
          break;
        }
      }
      Logcat.d("BaseWrapper", "ReadTask task finished");
    }
  }

  protected void enqueueReceived(byte[] data) {
    try {
      receiveQueue.put(data);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected abstract void handleData(byte[] data);

  private class ProcessTask implements Runnable {

    private volatile boolean canceled = false;

    ProcessTask() {
      Logcat.d("BaseWrapper", "ProcessTask()");
    }

    void cancel() {
      Logcat.d("BaseWrapper", "process canceled...");
      canceled = true;
    }

    @Override
    public void run() {
      while (!canceled) {
        try {
          // The 5 ms poll lets an idle loop notice cancel quickly; handleData runs on this one
          // thread, in queue order.
          byte[] data = receiveQueue.poll(5, TimeUnit.MILLISECONDS);
          if (data != null) {
            handleData(data);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      Logcat.d("BaseWrapper", "process task finished");
    }
  }

  private class HeartbeatTask implements Runnable {

    private volatile boolean canceled = false;
    private volatile long interval = 500;

    void cancel() {
      canceled = true;
    }

    public void setInterval(long interval) {
      this.interval = interval;
    }

    @Override
    public void run() {
      while (!canceled) {
        Packet emptyPacket = nextPacket();
        // A null heartbeat ends the loop; startHeartbeat will not start a new one while
        // heartbeatTask is still set.
        Packet heartPacket = emptyPacket.buildHeartbeat(emptyPacket);
        if(heartPacket == null) {
          break;
        }
        sendPacket(heartPacket);
        try {
          Thread.sleep(interval);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      Logcat.d("BaseWrapper", "heartbeat task finished");
    }
  }

  private class WriteTask implements Runnable {

    private volatile boolean canceled = false;

    void cancel() {
      Logcat.d("BaseWrapper", "write canceled...");
      canceled = true;
    }

    @Override
    public void run() {
      while (!canceled) {
        try {
          Packet packet = writeQueue.poll(5, TimeUnit.MILLISECONDS);
          if (packet != null) {
            // Pre-incremented here and on each resend, so a packet first sent as 7 that gets no
            // ack goes out again as 8 to 12.
            packet.setSequence(++sequence);
            // Cleared before the send, so an ack that comes back at once is not lost.
            ackReceived = false;
            sendData(packet.getData());

            if (!packet.expectsAck()) {
              recycleQueue.put(packet);
              continue;
            }

            // wait up to 200 ms for an ack, resending up to 5 times
            int count = 1;
            // Trace: count starts at 1, and each round waits up to 200 ms; if there is still no
            // ack, it resends and raises count. After the fifth resend, count is 6 and the loop
            // ends without waiting again: at most six sends and about one second of waiting. The
            // packet is recycled either way.
            while (!ackReceived && count <= 5) {
              synchronized (writeLock) {
                // Checked again under the lock, so an ack that arrived after the loop test does
                // not cost a full 200 ms wait.
                if (!ackReceived) {
                  try {
                    writeLock.wait(200);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              }
              if (!ackReceived) {
                packet.setSequence(++sequence);
                Logcat.d("BaseWrapper",
                    "retry send data," + ByteUtils.toHexString(packet.getData()) + " count = " + count);
                sendData(packet.getData());
                count++;
              }
            }
            recycleQueue.put(packet);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      Logcat.d("BaseWrapper", "write task finished");
    }
  }

  /**
   * Bytes read since the last takeReceivedBytes; the read loop adds to it and release resets it.
   */
  private final AtomicLong receivedBytes = new AtomicLong();
  public long takeReceivedBytes() {
    // Reading and zeroing in one atomic step loses no bytes counted in between.
    return receivedBytes.getAndSet(0);
  }
}
