package a;

/**
 * A continuation of a task: runs once the task is complete and gives the next result.
 */
public interface h<TTaskResult, TContinuationResult>
{
  TContinuationResult then(i<TTaskResult> task) throws Exception;
}
