package a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * uiThread() is the executor that runs jobs on the main thread.
 */
public final class a_2
{
  private static final Executor mainThread = new Executor()
  {
    @Override
    public void execute(Runnable job)
    {
      new Handler(Looper.getMainLooper()).post(job);
    }
  };
  
  static Executor uiThread(){
    return mainThread;
  }
}
