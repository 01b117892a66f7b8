package a;

/**
 * A cancellation token handed to the continuations of i: isCancellationRequested() says whether
 * cancellation was asked for.
 */
public interface e
{
  boolean isCancellationRequested();
}
