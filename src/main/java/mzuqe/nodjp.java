package mzuqe;

/** Carries no state. */
public class nodjp {
}
