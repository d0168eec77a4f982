package vbafu;

/** A function of one argument. */
public interface sbjnt<P, R> {
    R toogij(P p);
}
