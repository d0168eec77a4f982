package mcsoo.ricsf;

/** A function without arguments. */
public interface eopxt<R> {
    R toogij();
}
