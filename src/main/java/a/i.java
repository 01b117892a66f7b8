/*
 * A task that completes once and then runs the continuations queued on it. trySetResult,
 * trySetError and trySetCancelled each take the lock, record the outcome, wake waiters on the lock
 * and run the queued continuations before releasing it. continueWith and continueWithTask either
 * queue a wrapper under the lock or, if the task is already complete, schedule the continuation on
 * the given executor straight away. Each returns the task of a new j, whose outcome the
 * continuation decides. onSuccess is built on continueWithTask, and forResult, forError and
 * cancelled hand out already completed tasks.
 */
package a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Completes at most once, with a result, an error or cancellation. Every field is read and written
 * under the lock object, and queued continuations run when the task completes.
 */
public class i<TResult>
{
  public static final ExecutorService BACKGROUND_EXECUTOR = d.background();
  public static final Executor UI_THREAD_EXECUTOR = a.a_2.uiThread();
  /**
   * Default executor for the shorter continueWith and onSuccess overloads.
   */
  private static final Executor IMMEDIATE_EXECUTOR = d.immediate();
  /**
   * Shared completed tasks handed out by forResult and cancelled. trueTask is built inline and the
   * others in the static block below, which runs after it in textual order.
   */
  private static i<?> nullTask;
  private static i<Boolean> falseTask;
  private static i<Boolean> trueTask = new i<Boolean>(Boolean.valueOf(true));
  private static i<?> cancelledTask;
  /**
   * complete guards every trySet method: once it is true, later completions return false.
   * cancelled and error record which outcome was set, so a task that is neither cancelled nor has
   * an error succeeded, even with a null result.
   */
  private boolean complete;
  private boolean cancelled;
  private TResult result;
  private Exception error;
  private final Object lock = new Object();
  /**
   * Filled only while complete is false and set to null once the wrappers have run.
   */
  private List<h<TResult, Void>> continuations = new ArrayList<h<TResult, Void>>();



  /**
   * These tasks are shared and already complete. The literal true picks the boolean constructor,
   * so cancelledTask is cancelled rather than holding true.
   */
  static
  {
    falseTask = new i<Boolean>(Boolean.valueOf(false));
    // nullTask goes through the TResult constructor, so it succeeds with a null result instead of
    // being cancelled.
    nullTask = new i<Object>(null);
    cancelledTask = new i<Object>(true);
  }
  
  /**
   * Used by create, and the task starts incomplete with an empty continuation list.
   */
  i(){}
  
  /**
   * Completes during construction, so the empty list runs nothing and is then dropped.
   */
  private i(TResult result){
    trySetResult(result);
  }
  
  /**
   * Reached only with a boolean literal: true cancels, and false succeeds with a null result.
   */
  private i(boolean cancelled)
  {
    if (cancelled) {
      trySetCancelled();
    } else {
      trySetResult(null);
    }
  }
  
  /**
   * a_2 is an inner class extending j, so it needs an enclosing instance, and a fresh incomplete
   * task is made here to be that instance.
   */
  public static <TResult> i<TResult>.a_2 create(){
    i<TResult> task = new i<TResult>();
    return task.new a_2();
  }
  
  /**
   * The error is set through a new j and that j's task is returned.
   */
  public static <TResult> i<TResult> forError(Exception error) {
    j<TResult> tcs = new j<TResult>();
    tcs.trySetError(error);
    return tcs.getTask();
  }
  
  /**
   * Null and Boolean values reuse the shared tasks: forResult(Boolean.TRUE) returns trueTask and
   * forResult(null) returns nullTask. Any other value goes through a new j. The raw cast lets one
   * shared Boolean task stand for any TResult that is a Boolean.
   */
  public static <TResult> i<TResult> forResult(TResult result){
    i task;
    
    if (result == null) {
      task = nullTask;
    } else { 
      if (result instanceof Boolean) {
        return (i) (((Boolean)result).booleanValue() ? trueTask : falseTask);
        
      }else {
        j<TResult> tcs = new j<TResult>();
        tcs.trySetResult(result);
        return tcs.getTask();
      }     
    }
    return task;    
  }
  
  /**
   * Schedules the continuation on the executor and calls tcs.trySetCancelled if the token already
   * asks for cancellation or the continuation throws CancellationException. Any other exception
   * goes to trySetError, and a normal return goes to trySetResult. The token is read once, when
   * the runnable starts.
   */
  private static <TContinuationResult, TResult> void completeImmediately(final j<TContinuationResult> tcs, final h<TResult, TContinuationResult> continuation, final i<TResult> task, Executor executor, final e token){
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        if ((token != null) && (token.isCancellationRequested())) {
          tcs.trySetCancelled();
        } else {
          try {
            // The completed source task is passed in, so the continuation can read its result,
            // error or cancelled flag without waiting.
            TContinuationResult result = continuation.then(task);
            tcs.trySetResult(result);
          } catch (CancellationException error) {
            // CancellationException is itself an Exception, so its catch must come first for it to
            // mean cancellation rather than an error.
            tcs.trySetCancelled();
          } catch (Exception error) {
            tcs.trySetError(error);
          }          
        }        
      }
    });
  }
  
  /**
   * Like completeImmediately, but the continuation returns a task, and the outcome is copied from
   * that task once it completes. A null task gives a null result. The token is checked again at
   * that point.
   */
  private static <TContinuationResult, TResult> void completeAfterTask(final j<TContinuationResult> tcs,
      final h<TResult, i<TContinuationResult>> continuation,final i<TResult> task,Executor executor,final e token){
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        if ((token != null) && (token.isCancellationRequested())) {
          tcs.trySetCancelled();
        } else {
          try {
            // Exceptions thrown by the continuation itself are caught below. Failures of the
            // returned task arrive later as that task's error.
            i<TContinuationResult> nextTask = continuation.then(task);
            if (nextTask == null) {
              tcs.trySetResult(null);
            } else {
              // The forwarder uses the one-argument continueWith, so it runs on the immediate
              // executor, on whichever thread completes nextTask.
              nextTask.continueWith(new h<TContinuationResult, Void>()
              {
                @Override
                public Void then(i<TContinuationResult> task)
                {
                  // The inner task's cancellation is tested before its error, and only a task with
                  // neither has its result copied.
                  if ((token != null) && (token.isCancellationRequested())) {
                    tcs.trySetCancelled();
                  } else if (task.isCancelled()) {
                    tcs.trySetCancelled();
                  } else if (task.isFaulted()) {
                    tcs.trySetError(task.getError());
                  } else {
                    tcs.trySetResult(task.getResult());
                  }               
                  return null;
                }
              });
            }
          } catch (CancellationException error) {
            tcs.trySetCancelled();
          } catch (Exception error) {
            tcs.trySetError(error);
          }
        }
      }
    });
  }
  
  /**
   * The cast is unchecked, and the shared task's result is always null, so no TResult value is
   * ever produced from it.
   */
  public static <TResult> i<TResult> cancelled(){
    return (i<TResult>) cancelledTask;
  }
  
  // Runs the pending continuations once, then drops the list.
  private void runContinuations(){
    synchronized (this.lock) {
      for (h<TResult, Void> continuation : this.continuations) {
        try {
          // A RuntimeException is rethrown as it is and a checked one is wrapped, so either one
          // leaves the loop and propagates out of the trySet call that completed the task.
          continuation.then(this);
        } catch (RuntimeException error) {
          throw error;
        } catch (Exception error) {
          throw new RuntimeException(error);
        }
      }
      // After this, continuations is null. Adders check isCompleted() under the same lock first,
      // so nothing is added later. Continuations run while the lock is held.
      this.continuations = null;
    }
  } 
  
  public <TContinuationResult> i<TContinuationResult> continueWith(h<TResult, TContinuationResult> continuation){
    // The immediate executor is used and no token is passed.
    return continueWith(continuation, IMMEDIATE_EXECUTOR, null);
  }
  
  public <TContinuationResult> i<TContinuationResult> continueWithTask(h<TResult, i<TContinuationResult>> continuation,Executor executor){
    // No token is passed, only the chosen executor.
    return continueWithTask(continuation, executor, null);
  }
  
  /**
   * The completed check and the add share one lock hold, so a completion cannot fall between them
   * and leave the wrapper never run. An already completed task has its continuation scheduled
   * after the lock is released.
   */
  public <TContinuationResult> i<TContinuationResult> continueWith(final h<TResult, TContinuationResult> continuation,final Executor executor,final e token){
    boolean completed;
    final j<TContinuationResult> tcs = new j<TContinuationResult>();
    synchronized (this.lock) {
      completed = isCompleted();
      if (!completed) {
        // The wrapper returns nothing itself. It only hands the real continuation to
        // completeImmediately once this task completes.
        this.continuations.add(new h<TResult, Void>()
        {
          @Override
          public Void then(i<TResult> task)
          {
            i.completeImmediately(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    if (completed) {
      completeImmediately(tcs, continuation, this, executor, token);
    }
    return tcs.getTask();
  }
  
  public <TContinuationResult> i<TContinuationResult> onSuccess(h<TResult, TContinuationResult> continuation){
    // The immediate executor is used and no token is passed.
    return onSuccess(continuation, IMMEDIATE_EXECUTOR, null);
  }
  
  /**
   * Uses the same check-then-queue pattern as continueWith, but through completeAfterTask, so the
   * returned task follows the task that the continuation returns.
   */
  public <TContinuationResult> i<TContinuationResult> continueWithTask(final h<TResult, i<TContinuationResult>> continuation,final Executor executor,final e token){
    boolean completed;
    final j<TContinuationResult> tcs = new j<TContinuationResult>();
    synchronized (this.lock) {
      completed = isCompleted();
      if (!completed) {
        this.continuations.add(new h<TResult, Void>()
        {
          @Override
          public Void then(i<TResult> task)
          {
            i.completeAfterTask(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    if (completed) {
      completeAfterTask(tcs, continuation, this, executor, token);
    }
    return tcs.getTask();
  }
  
  public boolean isCompleted(){
    // Read under the lock so a completion made on another thread is seen.
    synchronized (this.lock) {
      return this.complete;
    }
  }
  
  boolean trySetError(Exception error){
    synchronized (this.lock) {
      // Only the first completion counts, and later calls return false. Waiters on the lock are
      // woken and continuations run before the lock is released.
      if (this.complete) {
        return false;
      }
      this.complete = true;
      this.error = error;
      this.lock.notifyAll();
      runContinuations();
      return true;
    }
  }
  
  /**
   * Follows the same single-completion rule as trySetError, and a null result still counts as
   * success.
   */
  boolean trySetResult(TResult result){
    synchronized (this.lock) {
      if (this.complete) {
        return false;
      }
      this.complete = true;
      this.result = result;
      this.lock.notifyAll();
      runContinuations();
      return true;
    }
  }
  
  /**
   * A cancelled token or a cancelled task gives a cancelled task, and an error is passed on
   * unchanged. Only a successful task runs the continuation, on the immediate executor with no token.
   */
  public <TContinuationResult> i<TContinuationResult> onSuccess(final h<TResult, TContinuationResult> continuation,
      final Executor executor,final e token){
    return continueWithTask(new h<TResult, i<TContinuationResult>>()
    {
      @Override
      public i<TContinuationResult> then(i<TResult> task)
      {
        if ((token != null) && (token.isCancellationRequested())) {
          return i.cancelled();
        }
        if (task.isFaulted()) {
          return i.forError(task.getError());
        }
        if (task.isCancelled()) {
          return i.cancelled();
        }
        // The source task is already complete here, so this continueWith schedules the user
        // continuation at once, and its task becomes the outcome through completeAfterTask.
        return task.continueWith(continuation);
      }
    }, executor);
  }
  
  public boolean isCancelled()
  {
    synchronized (this.lock) {
      return this.cancelled;
    }
  }
  
  /**
   * Faulted means the error is non-null. trySetCancelled sets no error, so a cancelled task is
   * never faulted.
   */
  public boolean isFaulted()
  {
    synchronized (this.lock)
    {
      return this.error != null;
    }
  }
  
  /**
   * Does not wait for completion: the result is null before success and stays null for faulted or
   * cancelled tasks.
   */
  public TResult getResult(){
    synchronized (this.lock) {
      return this.result;
    }
  }
  
  public Exception getError(){
    synchronized (this.lock) {
      return this.error;
    }
  }
  
  /**
   * The third completion path, which sets cancelled but leaves result and error null.
   */
  boolean trySetCancelled()
  {
    synchronized (this.lock) {
      if (this.complete) {
        return false;
      }
      this.complete = true;
      this.cancelled = true;
      this.lock.notifyAll();
      runContinuations();
      return true;
    }
  }
  /**
   * Constructed by create, each instance is tied to the enclosing task made there.
   */
  public class a_2 extends j<TResult>{
    
    a_2(){}

  }

}
