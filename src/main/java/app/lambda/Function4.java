package app.lambda;

/**
 *
 * 四个参数的函数对象
 *
 */
public interface Function4<P1, P2, P3, P4, R> {
}
