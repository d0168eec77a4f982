package evvirex.bsegt;

import mzuqe.nodjp;

/**
 * Receives a text message together with the nodjp it came from.
 */
public interface MessageListener {
    void onMessage(nodjp source, String message);
}
