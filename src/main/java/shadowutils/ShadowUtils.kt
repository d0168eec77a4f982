package shadowutils

import loaderrors.failure.ResourceLoadException

object ShadowUtils {

    /** API 28 to 30 build configured plugin resources only from provenance inputs. */
    fun requiresProvenance(sdkInt: Int): Boolean = sdkInt in 28..30

    /** Runs block; any failure surfaces as ResourceLoadException with errorCode as its message. */
    fun <T> runWithErrorCode(errorCode: String, block: () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            throw ResourceLoadException(errorCode, e)
        }
}
