/*
 * Wraps another Executor so that at most the given number of submitted runnables are in flight at
 * once: execute blocks until a semaphore permit is free, and the permit is returned when the
 * wrapped task finishes or when the hand-off itself throws.
 */
package concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import org.test.flashtest.util.LogUtil;

/**
 * Throttled executor.
 */
public class ThrottledExecutor implements Executor {
	
	final Semaphore semaphore;
	final Executor executor;
	
	public ThrottledExecutor(int concurrency, Executor executor){
		semaphore = new Semaphore(concurrency);
		this.executor = executor;
	}

	@Override
	public void execute(final Runnable runnable) {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			LogUtil.e(e);
			// On interrupt the runnable is dropped without running and the caller is told.
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException(e);
		}
		
		Runnable wrapper = new Runnable(){
			@Override
			public void run() {
				try{
					runnable.run();
				}finally{
					semaphore.release();
				}
			}
			
		};
		
		try {
			executor.execute(wrapper);
		} catch (RuntimeException e) {
			// The wrapper will never run, so its finally cannot return this permit; without this
			// release, each failed hand-off would lower the limit by one.
			semaphore.release();
			throw e;
		}
	}
}
