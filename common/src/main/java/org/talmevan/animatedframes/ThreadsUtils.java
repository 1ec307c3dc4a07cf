package org.talmevan.animatedframes;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gestión de hilos de ejecución para operaciones asíncronas.
 */
public class ThreadsUtils {
    
    /**
     * A single thread runs media tasks one at a time in submission order. The daemon thread does
     * not keep the JVM alive on exit.
     */
    private static final ExecutorService MEDIA_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AnimatedFrames-Media");
        thread.setDaemon(true);
        return thread;
    });
    
    /**
     * Devuelve el executor dedicado a operaciones de video/audio.
     */
    public static Executor getMediaExecutor() {
        return MEDIA_EXECUTOR;
    }
    
    /**
     * Apaga el executor si todavía está activo.
     */
    public static void shutdown() {
        if (MEDIA_EXECUTOR != null && !MEDIA_EXECUTOR.isShutdown()) {
            // Queued tasks still finish, but new submissions are rejected from this point on.
            MEDIA_EXECUTOR.shutdown();
        }
    }
}
