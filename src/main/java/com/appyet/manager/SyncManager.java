package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ErrorLogger;

/** Runs syncs in the background and tells the screens through the refresh broadcast when one ends. */
public class SyncManager {
    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs one module, or every module when moduleId is null. */
    public void startSync(final Long moduleId, final boolean forced) {
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(moduleId, forced);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                } finally {
                    pending.decrementAndGet();
                    Intent intent = new Intent(appContext.refreshAction);
                    if (moduleId != null) {
                        intent.putExtra("moduleid", moduleId.longValue());
                    }
                    intent.putExtra("forced", forced);
                    appContext.sendBroadcast(intent);
                }
            }
        });
    }

    private void sync(Long moduleId, boolean forced) {
    }

    public int getPendingCount() {
        return pending.get();
    }
}
