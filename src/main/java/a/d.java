package a;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors of the task class i: background() runs jobs in the background, immediate() runs a
 * job at once on the calling thread.
 */
final class d
{
  private static final ExecutorService background = Executors.newCachedThreadPool();
  
  private static final Executor immediate = new Executor()
  {
    @Override
    public void execute(Runnable job)
    {
      job.run();
    }
  };
  
  static ExecutorService background(){
    return background;
  }
  
  static Executor immediate(){
    return immediate;
  }
}
