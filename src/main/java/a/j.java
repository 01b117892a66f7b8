package a;

/**
 * The completion source of a new task: getTask() returns the task, and trySetResult(result),
 * trySetError(error) and trySetCancelled() complete it. Only the first completion counts; later
 * ones return false.
 */
public class j<TResult>
{
  private final i<TResult> task = new i<TResult>();
  
  public i<TResult> getTask(){
    return this.task;
  }
  
  public boolean trySetResult(TResult result){
    return this.task.trySetResult(result);
  }
  
  public boolean trySetError(Exception error){
    return this.task.trySetError(error);
  }
  
  public boolean trySetCancelled(){
    return this.task.trySetCancelled();
  }
}
