package space.prireria.app.models

/**
 * Outcome of an operation: success or failure, with optional data either way.
 */
class Result<T>(val isSuccess: Boolean, val data: T? = null) {
    companion object {
        fun <T> success(data: T? = null): Result<T> = Result(true, data)

        fun <T> failure(data: T? = null): Result<T> = Result(false, data)
    }
}
