/*
 * Base for reporters that hold a context and an executor; subclasses create the executor in init,
 * so executor is null until init runs.
 */
package app.stream;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * A reporter that sends on its own executor, made by init().
 */
public abstract class ExecutorBase {
    public Context context;
    public ExecutorService executor;

    public abstract void init();
}
