package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ErrorLogger;

/** Runs syncs (feed refreshes) in the background, one after another, and counts the pending ones. */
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
                }
            }
        });
    }

    /** The feed manager fetches the feeds and sends the refresh broadcast. */
    private void sync(Long moduleId, boolean forced) {
        if (moduleId == null) {
            appContext.feedManager.refreshAll(forced);
        } else {
            appContext.feedManager.refreshModule(moduleId, forced);
        }
    }

    public int getPendingCount() {
        return pending.get();
    }
}
