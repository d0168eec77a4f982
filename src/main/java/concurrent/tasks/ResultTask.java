/*
 * One unit of work whose run returns its result as an untyped Object.
 */
package concurrent.tasks;

public interface ResultTask {
    Object run();
}
