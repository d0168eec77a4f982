package goylr.bnffn;

/** Carries no state. */
public final class bvhjj {
}
