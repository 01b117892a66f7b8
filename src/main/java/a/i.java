package a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Completes at most once, with a result, an error or cancellation. Every field is read and written
 * under the d_2 lock, and continuations queued in i_2 run when the task completes.
 */
public class i<TResult>
{
  public static final ExecutorService a_4 = d.a();
  public static final Executor b = a.a_2.b();
  private static final Executor c = d.b();
  private static i<?> j;
  private static i<Boolean> l;
  private static i<Boolean> k = new i<Boolean>(Boolean.valueOf(true));
  private static i<?> m;
  private boolean e;
  private boolean f;
  private TResult g;
  private Exception h;
  private final Object d_2 = new Object();
  private List<h<TResult, Void>> i_2 = new ArrayList<h<TResult, Void>>();



  /**
   * These tasks are shared and already complete. j holds a null result, k holds true, l holds
   * false and m is cancelled. The literal true picks the boolean constructor, so m is cancelled
   * rather than holding true.
   */
  static
  {
    l = new i<Boolean>(Boolean.valueOf(false));
    j = new i<Object>(null);
    m = new i<Object>(true);
  }
  
  i(){};
  
  private i(TResult result){
    b(result);
  }
  
  private i(boolean cancelled)
  {
    if (cancelled) {
      h();
    } else {
      // The cast selects the TResult overload of b over the Exception one.
      b((TResult) null);
    }
  }
  
  /**
   * Creates a fresh incomplete task and returns an inner a_2 bound to it.
   */
  public static <TResult> i<TResult>.a_2 a(){
    i<TResult> task = new i<TResult>();
    return task.new a_2();
  }
  
  public static <TResult> i<TResult> a(Exception error) {
    j<TResult> tcs = new j<TResult>();
    tcs.b(error);
    return tcs.a();
  }
  
  /**
   * Null and Boolean results return shared instances, so two calls can hand back the same object.
   */
  public static <TResult> i<TResult> a(TResult result){
    i task;
    
    if (result == null) {
      task = j;
    } else { 
      if (result instanceof Boolean) {
        return (i) (((Boolean)result).booleanValue() ? k : l);
        
      }else {
        j<TResult> tcs = new j<TResult>();
        tcs.b(result);
        return tcs.a();
      }     
    }
    return task;    
  }
  
  /**
   * The token is checked when the executor runs the job, not when it is queued. A
   * CancellationException from the continuation cancels the result, and any other exception
   * becomes its error.
   */
  private static <TContinuationResult, TResult> void c(final j<TContinuationResult> tcs, final h<TResult, TContinuationResult> continuation, final i<TResult> task, Executor executor, final e token){
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        if ((token != null) && (token.a())) {
          tcs.c();
        } else {
          try {
            TContinuationResult result = continuation.then(task);
            tcs.b(result);
          } catch (CancellationException error) {
            tcs.c();
          } catch (Exception error) {
            tcs.b(error);
          }          
        }        
      }
    });
  }
  
  /**
   * Like c, but the continuation returns a task, and the outcome is copied from that task once it
   * completes. A null task gives a null result. The token is checked again at that point.
   */
  private static <TContinuationResult, TResult> void d(final j<TContinuationResult> tcs,
      final h<TResult, i<TContinuationResult>> continuation,final i<TResult> task,Executor executor,final e token){
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        if ((token != null) && (token.a())) {
          tcs.c();
        } else {
          try {
            i<TContinuationResult> nextTask = continuation.then(task);
            if (nextTask == null) {
              tcs.b((TContinuationResult) null);
            } else {
              nextTask.a(new h<TContinuationResult, Void>()
              {
                @Override
                public Void then(i<TContinuationResult> task)
                {
                  if ((token != null) && (token.a())) {
                    tcs.c();
                  } else if (task.c()) {
                    tcs.c();
                  } else if (task.d()) {
                    tcs.b(task.f());
                  } else {
                    tcs.b(task.e());
                  }               
                  return null;
                }
              });
            }
          } catch (CancellationException error) {
            tcs.c();
          } catch (Exception error) {
            tcs.b(error);
          }
        }
      }
    });
  }
  
  /**
   * The cast is unchecked; this task is cancelled and never holds a result.
   */
  public static <TResult> i<TResult> g(){
    return (i<TResult>) m;
  }
  
  // Runs the pending continuations once, then drops the list.
  private void i(){
    synchronized (this.d_2) {
      for (h<TResult, Void> continuation : this.i_2) {
        try {
          continuation.then(this);
        } catch (RuntimeException error) {
          throw error;
        } catch (Exception error) {
          throw new RuntimeException(error);
        }
      }
      // After this, i_2 is null. Adders check b() under the same lock first, so nothing is added
      // later. Continuations run while d_2 is held.
      this.i_2 = null;
    }
  } 
  
  public <TContinuationResult> i<TContinuationResult> a(h<TResult, TContinuationResult> continuation){
    return a(continuation, c, null);
  }
  
  /**
   * This overload takes a task-returning continuation and forwards to b, not to the three-argument
   * a.
   */
  public <TContinuationResult> i<TContinuationResult> a(h<TResult, i<TContinuationResult>> continuation,Executor executor){
    return b(continuation, executor, null);
  }
  
  public <TContinuationResult> i<TContinuationResult> a(final h<TResult, TContinuationResult> continuation,final Executor executor,final e token){
    boolean completed;
    final j<TContinuationResult> tcs = new j<TContinuationResult>();
    // The completion check and the enqueue share the lock used by completion, so a continuation
    // cannot be lost between them. When the task is already complete, the continuation is
    // scheduled after the lock is released.
    synchronized (this.d_2) {
      completed = b();
      if (!completed) {
        this.i_2.add(new h<TResult, Void>()
        {
          @Override
          public Void then(i<TResult> task)
          {
            i.c(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    if (completed) {
      c(tcs, continuation, this, executor, token);
    }
    return tcs.a();
  }
  
  public <TContinuationResult> i<TContinuationResult> b(h<TResult, TContinuationResult> continuation){
    return c(continuation, c, null);
  }
  
  public <TContinuationResult> i<TContinuationResult> b(final h<TResult, i<TContinuationResult>> continuation,final Executor executor,final e token){
    boolean completed;
    final j<TContinuationResult> tcs = new j<TContinuationResult>();
    synchronized (this.d_2) {
      completed = b();
      if (!completed) {
        this.i_2.add(new h<TResult, Void>()
        {
          @Override
          public Void then(i<TResult> task)
          {
            i.d(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    if (completed) {
      d(tcs, continuation, this, executor, token);
    }
    return tcs.a();
  }
  
  public boolean b(){
    synchronized (this.d_2) {
      return this.e;
    }
  }
  
  boolean b(Exception error){
    synchronized (this.d_2) {
      // Only the first completion counts, and later calls return false. Waiters on d_2 are woken
      // and continuations run before the lock is released.
      if (this.e) {
        return false;
      }
      this.e = true;
      this.h = error;
      this.d_2.notifyAll();
      i();
      return true;
    }
  }
  
  boolean b(TResult result){
    synchronized (this.d_2) {
      if (this.e) {
        return false;
      }
      this.e = true;
      this.g = result;
      this.d_2.notifyAll();
      i();
      return true;
    }
  }
  
  /**
   * A cancelled token or a cancelled task gives a cancelled task, and an error is passed on
   * unchanged. Only a successful task runs the continuation, on executor c with no token.
   */
  public <TContinuationResult> i<TContinuationResult> c(final h<TResult, TContinuationResult> continuation,
      final Executor executor,final e token){
    return a(new h<TResult, i<TContinuationResult>>()
    {
      @Override
      public i<TContinuationResult> then(i<TResult> task)
      {
        if ((token != null) && (token.a())) {
          return i.g();
        }
        if (task.d()) {
          return i.a(task.f());
        }
        if (task.c()) {
          return i.g();
        }
        return task.a(continuation);
      }
    }, executor);
  }
  
  public boolean c()
  {
    synchronized (this.d_2) {
      return this.f;
    }
  }
  
  /**
   * Faulted means a non-null error, so completing with a null exception leaves the task completed
   * but neither faulted nor cancelled.
   */
  public boolean d()
  {
    synchronized (this.d_2)
    {
      return this.h != null;
    }
  }
  
  public TResult e(){
    synchronized (this.d_2) {
      return this.g;
    }
  }
  
  public Exception f(){
    synchronized (this.d_2) {
      return this.h;
    }
  }
  
  boolean h()
  {
    synchronized (this.d_2) {
      if (this.e) {
        return false;
      }
      this.e = true;
      this.f = true;
      this.d_2.notifyAll();
      i();
      return true;
    }
  }
  public class a_2 extends j<TResult>{
    
    a_2(){}

  }

}
