package ru.brasaren.jacebook.app

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object NotificationScheduler {
    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval. This work sets no input, so
        // it is never silent.
        val request = PeriodicWorkRequestBuilder<NotificationPollWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "jacebook-notification-poll",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun syncOnce(context: Context, silent: Boolean) {
        val request = OneTimeWorkRequestBuilder<NotificationPollWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(
                Data.Builder()
                    .putBoolean(NotificationPollWorker.KEY_SILENT, silent)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "jacebook-notification-sync",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
