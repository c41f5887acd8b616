package tv.vhx.api.client

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** Runs [block] on an io thread and waits for it: Room refuses the main thread, which the tests run on. */
fun <T : Any> onIo(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()
