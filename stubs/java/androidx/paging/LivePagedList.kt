// Stand-in for paging-runtime-ktx 2.1 (not served here): the DataSource.Factory.toLiveData pair over LivePagedListBuilder.
@file:JvmName("LivePagedListKt")
package androidx.paging

import androidx.lifecycle.LiveData

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(pageSize: Int): LiveData<PagedList<Value>> =
    toLiveData(PagedList.Config.Builder().setPageSize(pageSize).build())
