package androidx.core.app;

/**
 * The project's base for its queued background services (downloads, push handling, stats upload).
 */
public abstract class TpgJobIntentService extends JobIntentService {
}
