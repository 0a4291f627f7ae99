/*
 * Runs a list of suspend interceptors over one subject; each one receives the chain and may call
 * proceed or proceedWithSubject to run the rest. A shared index names the next interceptor and
 * becomes -1 once all have run, so later proceed calls just return the subject. setSubject
 * restarts from 0.
 */
package app.interceptor

import kotlin.coroutines.CoroutineContext

class RealInterceptorChain<T : Any>(
    context: Any,
    private val interceptors: List<suspend InterceptorChainBase<T>.(T) -> Unit>,
    private var subject: T,
    private val ctx: CoroutineContext
) : InterceptorChainBase<T>(context) {

    private var index = 0

    override fun getContext(): CoroutineContext = ctx

    override suspend fun setSubject(subject: T): T {
        index = 0
        this.subject = subject
        return proceed()
    }

    override fun getSubject(): T = subject

    override suspend fun proceed(): T {
        if (index < 0) return subject
        if (index >= interceptors.size) {
            index = -1
            return subject
        }
        return invokeNext()
    }

    override suspend fun proceedWithSubject(subject: T): T {
        this.subject = subject
        return proceed()
    }

    // Runs the remaining interceptors in order; an index of -1 marks the chain as finished.
    suspend fun invokeNext(): T {
        while (true) {
            val i = index
            if (i == -1 || i >= interceptors.size) {
                if (i >= interceptors.size && i != -1) index = -1
                return subject
            }
            val interceptor = interceptors[i]
            index = i + 1
            // If this interceptor already proceeded, the nested call ran the rest and set index to
            // -1, so the loop returns at once.
            interceptor(this, subject)
        }
    }
}
