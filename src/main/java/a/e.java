package a;

/**
 * A cancellation token handed to the continuations of i: a() says whether cancellation was asked
 * for.
 */
public interface e
{
  boolean a();
}
