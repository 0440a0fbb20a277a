/*
 * Builds the account repository by wiring a remote source and a database-backed local source, both
 * obtained through getInstance with the same context.
 */
package com.mivarex.bsaccount.injection

import android.content.Context
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.database.AppDatabase

object Injection {
    fun provideAccountRepository(context: Context): BSAccountRepository {
        // The local source also needs the database's DAO, so the database is opened here before
        // the repository is assembled.
        return BSAccountRepository.getInstance(
            BSAccountRemoteDateSource.getInstance(context),
            BSAccountLocalDataSource.getInstance(
                context,
                AppDatabase.getInstance(context).BSARegAppDao()
            )
        )
    }
}
