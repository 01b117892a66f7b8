package a;

/**
 * The completion source of a new task: a() returns the task, and b(result), b(error) and c()
 * complete it. Only the first completion counts; later ones return false.
 */
public class j<TResult>
{
  private final i<TResult> task = new i<TResult>();
  
  public i<TResult> a(){
    return this.task;
  }
  
  public boolean b(TResult result){
    return this.task.b(result);
  }
  
  public boolean b(Exception error){
    return this.task.b(error);
  }
  
  public boolean c(){
    return this.task.h();
  }
}
